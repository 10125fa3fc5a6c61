/*
 * Contract for drivers that open and close a device, deliver events to a listener and track an
 * active flag.
 */
package com.obrimex.device;

import android.content.Context;

import java.util.Map;

/**
 * <b>DeviceDriver</b> 设备基础接口 <br/>
 * 功能:<br/>
 * 1.设备的打开,开始数据流处理<br/>
 * 2.设备的关闭，数据流的抓取<br/>
 */
public interface IDeviceDriver {
	/** Get current device. */
	IDevice getDevice();
	/**
	 * Receives the context, init parameters and event listener in one call.
	 */
	public boolean openDevice(Context context, Map<String, ?> deviceInitParams,
			IDeviceEventListener deviceEventListener);
	public boolean closeDevice();
	
	public boolean isActive();
	
	public void active();
	
	public void inactive();
	
	public void setEventListener(IDeviceEventListener eventListener);
	
}
