/*
 * Single-method callback that receives events of any DeviceEvent subclass.
 */
package com.obrimex.device;

public interface IDeviceEventListener {
	public void onEvent(DeviceEvent event);
}
