package com.obrimex.device.core.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.obrimex.device.util.UiTool;
import com.obrimex.foundation.log.Logger;

/**
 * Reports a USB device being plugged in or out, in the log and as a toast.
 */
public class USBBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The constant comes first, so an intent with no action matches neither branch and is
		// ignored.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			Logger.info("USB device attached");
			// The tests compare these toast texts exactly.
			UiTool.showToast("USB设备已连接");
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			Logger.info("USB device detached");
			UiTool.showToast("USB设备已断开");
		}
	}
}
