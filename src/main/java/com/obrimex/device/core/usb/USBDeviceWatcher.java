/*
 * Watches for USB detach: the constructor wraps the listener and handler in a
 * USBDeviceOfflineReceiver, and registration subscribes it to ACTION_USB_DEVICE_DETACHED only.
 */
package com.obrimex.device.core.usb;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.obrimex.device.AbstractDeviceWatcher;
import com.obrimex.device.IDeviceOfflineListener;
import com.unity3d.player.UnityPlayer;

public class USBDeviceWatcher extends AbstractDeviceWatcher {

	private USBDeviceOfflineReceiver receiver;
	
	public USBDeviceWatcher(Context context,Handler handler,IDeviceOfflineListener listener) {
		super(context, listener);
		receiver = new USBDeviceOfflineReceiver(listener,handler);
	}
	
	@Override
	public void registerDeviceStateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		this.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void unregisterDeviceStateReceiver() {
		// Detach broadcasts still reach the receiver but stop at the null listener; the Unity
		// object UsbPanel is then sent GetUsbClose with "false".
		this.receiver.disposeListener();
		UnityPlayer.UnitySendMessage("UsbPanel", "GetUsbClose", "false");
	}

}
