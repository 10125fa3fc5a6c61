/*
 * Forwards USB broadcasts to an IDeviceOfflineListener on a Handler's thread: onReceive stores the
 * intent's device and posts a runnable that passes it on.
 */
package com.obrimex.device.core.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.obrimex.device.IDeviceOfflineListener;
import com.obrimex.foundation.log.Logger;

public class USBDeviceOfflineReceiver extends BroadcastReceiver {

	private Handler handler;
	
	/**
	 * Reads the device field when it runs, so a broadcast arriving before the post runs replaces
	 * the device passed.
	 */
	private Runnable onDeviceOffline = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onDeviceOffline(device);
			}
		}
	};
	
	private UsbDevice device;
	private IDeviceOfflineListener listener;
	
	public USBDeviceOfflineReceiver(IDeviceOfflineListener listener,Handler handler) {
		this.handler = handler;
		this.listener = listener;
	}
	
	/**
	 * Posts pending now or made later then find no listener and do nothing.
	 */
	public void disposeListener() {
		this.listener = null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(UsbManager.ACTION_USB_DEVICE_DETACHED.equalsIgnoreCase(action)) {
			Logger.info("USB device action: disconnected!");
		}else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
		}
		// Posted for every action received, not only detach; which actions arrive depends on the
		// registering filter.
		device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// deliver the callback through the handler
		this.handler.post(onDeviceOffline);
	}

}
