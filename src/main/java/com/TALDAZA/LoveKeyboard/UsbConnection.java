/*
 * Opens a USB piano keyboard without a Unity callback channel, using Unity's current activity as
 * its context, and reports results only as toasts and log lines. createConnection builds the
 * driver and starts tryConnectDevice. That opens the driver on a named background thread and posts
 * the outcome to handler, which activates the driver on success. The listener logs disconnects and
 * shows how many keys each key event carries.
 */
package com.TALDAZA.LoveKeyboard;

import android.os.Handler;
import android.os.Message;

import com.obrimex.device.DeviceEvent;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.DeviceType;
import com.obrimex.device.IDeviceEventListener;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.core.usb.USBPianoDeviceDriver;
import com.obrimex.device.util.UiTool;
import com.obrimex.foundation.log.Logger;
import com.obrimex.foundation.thread.MutexThreadManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class UsbConnection {

	// 谱例事件
	private static final int MESSAGE_TYPE_SCORE_EVENT = 992;
	// 琴键事件
	private static final int MESSAGE_TYPE_PIANO_EVENT = 991;
	// 设备事件
	private static final int MESSAGE_TYPE_DEVICE_EVENT = 500;

	public void createConnection() {

		// The driver is stored in a field because the handler calls active on this same instance
		// after a successful open.
		driver = new USBPianoDeviceDriver();
		// Unlike MainActivity, no "type" entry is added, and the handler needs none because this
		// class handles USB only.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", UnityPlayer.currentActivity);
		tryConnectDevice(params);

	}

	private USBPianoDeviceDriver driver;

	private void tryConnectDevice(final Map<String, Object> params) {
		// Uses the same thread name as MainActivity.tryConnectDevice, so both classes pass the
		// same key to MutexThreadManager.
		MutexThreadManager.runThread(
				"org.sinyos.client.thread.device.connection", new Runnable() {
					@Override
					public void run() {
						boolean isConnected = driver.openDevice(
								UnityPlayer.currentActivity
										.getApplicationContext(), params,
								pianoEventListener);

						Message msg = new Message();
						msg.obj = isConnected;
						msg.what = MESSAGE_TYPE_DEVICE_EVENT;
						handler.sendMessage(msg);
					}
				});
	}

	private PianoDeviceEventListener pianoEventListener = new PianoDeviceEventListener();

	class PianoDeviceEventListener implements IDeviceEventListener {

		@Override
		public void onEvent(DeviceEvent event) {
			Logger.debug("on event: " + event.eventName);

			// Disconnects are only logged; no state changes and nothing is sent to Unity.
			if (event instanceof DeviceOfflineEvent) {
				DeviceOfflineEvent offlineEvent = (DeviceOfflineEvent) event;

				if (offlineEvent.getDeviceType() == DeviceType.USB) {
					Logger.debug("usb device disconnected!");
					
				} else if (offlineEvent.getDeviceType() == DeviceType.BLE) {
					
					Logger.debug("ble device disconnected!");
				}
			}

			if (event instanceof PianoDeviceEvent) {
				
				PianoDeviceEvent pEvent = (PianoDeviceEvent) event;
				Logger.debug("连接成功");
				Logger.debug("------" + pEvent.keyIds.length);
				// Shows the number of keys in the event, for example "3" for a three-note chord.
				UiTool.showToast(pEvent.keyIds.length+"");
				
			}
		}
	}

	/**
	 * With no looper argument, the Handler is bound to the looper of the thread that constructs
	 * this UsbConnection.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_TYPE_SCORE_EVENT:
				boolean status = (Boolean) msg.obj;
				break;
			case MESSAGE_TYPE_DEVICE_EVENT:
				Boolean isConnected = (Boolean) msg.obj;

				if (isConnected) {
					driver.active();
					UiTool.showToast("钢琴连接成功！弹对第一个音符开始哦");
				} else {
					Logger.debug("connect device failed!");
					UiTool.showToast("钢琴连接失败！");
				}
				break;
			default:
				break;
			}
		}
	};
}
