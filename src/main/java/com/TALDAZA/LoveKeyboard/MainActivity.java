/*
 * Bridges a Unity scene to a piano keyboard attached over USB or Bluetooth LE, and to microphone
 * recording, reporting every result to named Unity objects through UnitySendMessage. A connection
 * starts with createusbConnection, or with createbleConnection followed by connected(mac); both
 * put the new driver in the shared driver field, and tryConnectDevice opens it on a background
 * thread. The open result goes to the main-looper handler, which activates the driver and records
 * curDeviceType. PianoDeviceEventListener then forwards pressed keys, or a "-1,-1" disconnect
 * signal, to Unity. onStop closes a USB connection and onRestart reopens it; UnzipFile is a
 * separate extraction helper.
 */
package com.TALDAZA.LoveKeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obrimex.audio.AudioRecorder2Mp3Util;
import com.obrimex.device.AbstractPianoDeviceDriver;
import com.obrimex.device.DeviceEvent;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.DeviceType;
import com.obrimex.device.IDeviceEventListener;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.core.ble.BluetoothEntity;
import com.obrimex.device.core.ble.BluetoothManager;
import com.obrimex.device.core.ble.BluetoothPianoDeviceDriver;
import com.obrimex.device.core.usb.USBBroadcastReceiver;
import com.obrimex.device.core.usb.USBPianoDeviceDriver;
import com.obrimex.device.util.UiTool;
import com.obrimex.foundation.log.LogService;
import com.obrimex.foundation.log.Logger;
import com.obrimex.foundation.thread.MutexThreadManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	private static String TAG = "unity";

	Context mContext = null;
	private AudioRecorder2Mp3Util util = null;// 录音生成Mp3文件类
	private String mp3 = null;// 保存MP3文件
	// 回放使用
	private String raw = null;

	/**
	 * Set only by the handler after a successful open, and put back to NONE only by an offline
	 * event of the same type; onStop reads it to decide whether to close USB.
	 */
	private DeviceType curDeviceType = DeviceType.NONE;

	/**
	 * Message codes for the handler; only MESSAGE_TYPE_DEVICE_EVENT is posted in this class.
	 */
	private static final int MESSAGE_TYPE_PIANO_EVENT = 991;
	// 谱例事件
	private static final int MESSAGE_TYPE_SCORE_EVENT = 992;
	// 设备事件
	private static final int MESSAGE_TYPE_DEVICE_EVENT = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// log service
		Intent intent = new Intent();
		intent.setClass(this, LogService.class);
		startService(intent);

		// The application context outlives this activity, so later UiTool.showToast calls still
		// have a usable context.
		UiTool.context = this.getApplicationContext();

		// usb connect status
		usbReceiver = new USBBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter
				.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered here and unregistered in onDestroy; the two must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(usbReceiver, intentFilter);
		
		
	}

	private USBBroadcastReceiver usbReceiver;

	@Override
	protected void onDestroy() {
		unregisterReceiver(usbReceiver);
		super.onDestroy();
	}

	/**
	 * Set only by onStop while a USB device is active, and cleared by onRestart before it
	 * reconnects, so each stop leads to at most one reconnect.
	 */
	private boolean needReConnect = false;

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart called.");
		if (needReConnect) {
			needReConnect = false;
			createusbConnection();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop called.");
		// Only USB is torn down on stop; a Bluetooth connection stays open while the activity is
		// hidden.
		if (curDeviceType == DeviceType.USB) {
			needReConnect = true;
			CloseConnect();
		}
	}
	
	/**
	 * Replaces any earlier driver; the type ordinal in params is echoed into msg.arg1 so the
	 * handler can tell USB from Bluetooth.
	 */
	public void createusbConnection() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				driver = new USBPianoDeviceDriver();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("context", MainActivity.this);
				params.put("type", DeviceType.USB.ordinal());
				tryConnectDevice(params);
			}
		});
	}

	
	/**
	 * Sends "true" or "false"; needs driver to have been created by one of the create methods.
	 */
	public void getblestatus(){
		UnityPlayer.UnitySendMessage("CommonInformation", "GetBlueStatus", driver.getDevice().isAlive()+"");
	}
	/**
	 * Creates no driver and relies on createbleConnection having set driver; a null mac is ignored
	 * without any reply to Unity.
	 */
	public void connected(String mac) {
		if (mac != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mac", mac);
			params.put("type", DeviceType.BLE.ordinal());
			tryConnectDevice(params);
		}
	}

	private AbstractPianoDeviceDriver driver;

	public void createbleConnection() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				driver = new BluetoothPianoDeviceDriver();
				try {
					bleManager = new BluetoothManager(MainActivity.this,
							new SearchDeviceListener());
					// Scans for 5000 ms; the found devices arrive in
					// SearchDeviceListener.finishDiscovery.
					bleManager.startDiscovery(5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure to build or start the scanner reports the same BleSearchFail
					// message as SearchDeviceListener.onFail.
					UnityPlayer.UnitySendMessage("CommonInformation", "BleSearchFail", "");
				}
			}
		});
	}

	/**
	 * 录音mp3到缓存 pathfilename:Unity保留的路径接口
	 * 
	 */
	public void MicrophoneRecordStart(String pathfilename) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The recorder is created once with fixed paths and reused for later recordings.
				if (util == null) {
					util = new AudioRecorder2Mp3Util(null,
							"sdcard/homework.raw", "sdcard/homework.mp3");
				}
				// raw and mp3 are set only by MicrophoneRecordStop, so cleanFile(3) runs before
				// every recording after the first stop.
				if (mp3 != null || raw != null) {
					util.cleanFile(3);
				}
				util.startRecording();
			}
		});

	}

	/**
	 * Runs on the calling thread, unlike start and stop, which post to the UI thread.
	 */
	public void MicrophoneRecordReset() {
		if (util != null) {
			util.Reset();
		}
	}

	/**
	 * 停止录音
	 */
	public void MicrophoneRecordStop() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				// Needs util from MicrophoneRecordStart; the paths are read before close, and the
				// mp3 path is what Unity receives.
				util.stopRecordingAndConvertFile();
				raw = util.getFilePath(1);
				mp3 = util.getFilePath(2);
				util.close();

				// 报告缓存路径，并播放，扔给Unity3d去处理
				UnityPlayer.UnitySendMessage("Main Camera", "RecordListener",
						mp3);

			}
		});

	}

	public  void ShowMessage(String msg) {
		Log.i("ShowMessage", "ShowMessage " + msg);
		UiTool.showToast(msg);

	}

	public void CloseConnect() {
		Log.i("CloseConnect", "CloseConnect");
		// Needs driver to exist; onStop calls this only after a USB connection was made.
		driver.closeDevice();
	}

	/**
	 * Writes each entry under targetDir; a trailing "/" is added, so "out" and "out/" give the
	 * same prefix. Any exception stops the remaining entries and is only printed, and the
	 * end-of-unzip log line is still written.
	 */
	public void UnzipFile(String zipFile, String targetDir) {
		Log.i("upZipFile", "解压开始");
		File srcZipFile = new File(zipFile);
		String prefixion = targetDir.endsWith("/") ? targetDir : targetDir
				+ "/";
		File baseDir = new File(prefixion);
		try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(
				srcZipFile))) {
			// read content of zip file
			while (true) {
				ZipEntry currentZipEntry = zipInput.getNextEntry();
				if (currentZipEntry == null)
					break;
				// get file name in zip file
				String fileName = currentZipEntry.getName();
				Log.i("filename", " filename = " + fileName);
				// the final file
				File tempFile = new File(prefixion + fileName);
				// Entry names such as "../x" resolve outside baseDir and are skipped rather than
				// written.
				if (!isInsideDir(baseDir, tempFile)) {
					Log.i("filename", " skip = " + fileName);
					continue;
				}
				// check if dir already exsits
				if (!tempFile.getParentFile().exists()) {
					Log.i("filename", " mkdir = " + fileName);
					tempFile.getParentFile().mkdirs();
				}
				// if current entry is a directory
				if (currentZipEntry.isDirectory()) {
					if (!tempFile.exists()) {
						Log.i("filename", " mkdir = " + fileName);
						tempFile.mkdir();

					} else {
						tempFile.delete();
						Log.i("filename", "delete and mkdir = " + fileName);
						tempFile.mkdir();
					}

				} else {
					if (!tempFile.exists()) {
						Log.i("filename", " Path = " + prefixion + fileName);
						tempFile.createNewFile();
					}
					try (FileOutputStream tempOutputStream = new FileOutputStream(
							tempFile)) {
						byte[] buffer = new byte[1024];
						int hasRead;

						// Copies the current entry in 1024-byte chunks; read returns -1 at the end
						// of the entry, which ends the loop.
						while ((hasRead = zipInput.read(buffer)) > 0) {
							tempOutputStream.write(buffer, 0, hasRead);

						}
						tempOutputStream.flush();
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("upZipFile", "解压结束");
	}

	/**
	 * The separator is appended so that a sibling does not pass. For example, with base
	 * "/data/out", the path "/data/out2/f" does not start with "/data/out/" and so does not count
	 * as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * openDevice runs on a named MutexThreadManager thread, and its result is posted to the
	 * main-looper handler, where driver.active and the Unity replies happen. params must contain
	 * "type", because it is parsed with Integer.parseInt.
	 */
	private void tryConnectDevice(final Map<String, Object> params) {
		MutexThreadManager.runThread(
				"org.sinyos.client.thread.device.connection", new Runnable() {
					@Override
					public void run() {
						boolean isConnected = driver.openDevice(
								getApplicationContext(), params,
								pianoEventListener);

						Message msg = new Message();
						msg.obj = isConnected;
						msg.what = MESSAGE_TYPE_DEVICE_EVENT;
						msg.arg1 = Integer.parseInt(params.get("type")
								.toString());
						handler.sendMessage(msg);
					}
				});
	}

	private List<BluetoothEntity> blueToothList;

	private BluetoothManager bleManager;

	private PianoDeviceEventListener pianoEventListener = new PianoDeviceEventListener();

	class PianoDeviceEventListener implements IDeviceEventListener {

		@Override
		public void onEvent(DeviceEvent event) {
			Logger.debug("on event: " + event.eventName);

			// On disconnect, curDeviceType is cleared only if it matches the lost type, and
			// "-1,-1" goes down the same channel as key presses.
			if (event instanceof DeviceOfflineEvent) {
				DeviceOfflineEvent offlineEvent = (DeviceOfflineEvent) event;

				if (offlineEvent.getDeviceType() == DeviceType.USB) {
					Logger.debug("usb device disconnected!");
					if (curDeviceType == DeviceType.USB) {
						curDeviceType = DeviceType.NONE;
					}

					UnityPlayer.UnitySendMessage("KeyboardReceiver",
							"GetKeyboardMessage", "-1,-1");
					UnityPlayer.UnitySendMessage("CommonInformation",
							"UsbConnectClose", "断开USB连接");
				} else if (offlineEvent.getDeviceType() == DeviceType.BLE) {
					if (curDeviceType == DeviceType.BLE) {
						curDeviceType = DeviceType.NONE;
					}
					UnityPlayer.UnitySendMessage("KeyboardReceiver",
							"GetKeyboardMessage", "-1,-1");
					UnityPlayer.UnitySendMessage("CommonInformation",
							"BleCloseLitener", "断开蓝牙连接");

					Logger.debug("ble device disconnected!");
				}
			}

			if (event instanceof PianoDeviceEvent) {
				StringBuffer keyids = new StringBuffer();
				PianoDeviceEvent pEvent = (PianoDeviceEvent) event;
				
				Logger.debug("连接成功");

				// Key ids are joined with commas, for example {60, 64, 67} becomes "60,64,67";
				// null or empty keyIds still sends an empty string.
				if (pEvent.keyIds != null && pEvent.keyIds.length > 0) {
					for (int i = 0; i < pEvent.keyIds.length; i++) {
						keyids.append(pEvent.keyIds[i]);
						if ((i + 1) != pEvent.keyIds.length) {
							keyids.append(",");
						}
					}
				}
				UnityPlayer.UnitySendMessage("KeyboardReceiver",
						"GetKeyboardMessage", keyids.toString());
			}

		}
	}

	/**
	 * Only onFail and finishDiscovery reply to Unity; the other callbacks just log.
	 */
	class SearchDeviceListener implements
			BluetoothManager.IBlueToothCallback {

		@Override
		public void onFail(String reason) {
			Logger.debug("search faild: " + reason);
			UnityPlayer.UnitySendMessage("CommonInformation", "BleSearchFail",
					"");
		}

		@Override
		public void startDiscovery() {
			Logger.debug("search start...");
		}

		@Override
		public void findBlueTooth(BluetoothEntity bl) {
			Logger.debug("find ble device: " + bl.getName() + " address: "
					+ bl.getAddress());
		}

		@Override
		public void finishDiscovery(List<BluetoothEntity> blueToothList) {

			Logger.debug("find ble device total count: " + blueToothList.size());
			JSONObject searchble = new JSONObject();

			try {
				// With two devices found, this produces
				// {"size":2,"list":[{"name":…,"mac":…},{…}]}. After a JSONException, whatever was
				// built so far is still sent.
				searchble.put("size", blueToothList.size());
				JSONArray blelist = new JSONArray();
				for (int i = 0; i < blueToothList.size(); i++) {
					JSONObject ble = new JSONObject();
					ble.put("name", blueToothList.get(i).getName());
					ble.put("mac", blueToothList.get(i).getAddress());
					blelist.put(ble);
				}

				searchble.put("list", blelist);
			} catch (JSONException e) {
				e.printStackTrace();
				UiTool.showToast("json错误");
			}
			UnityPlayer.UnitySendMessage("CommonInformation", "BleSearchResult",
					searchble.toString());
		}
	}

	/**
	 * Bound to the main looper, so connection results are handled on the UI thread whichever
	 * thread posted them.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_TYPE_SCORE_EVENT:
				boolean status = (Boolean) msg.obj;
				break;
			case MESSAGE_TYPE_DEVICE_EVENT:
				Boolean isConnected = (Boolean) msg.obj;
				int t = msg.arg1;

				if (isConnected) {
					driver.active();

					// Any type other than the USB ordinal is treated as Bluetooth, both on success
					// and on failure.
					if (t == DeviceType.USB.ordinal()) {
						curDeviceType = DeviceType.USB;
						UnityPlayer.UnitySendMessage("CommonInformation",
								"UsbConnectListener", "true");
					} else {
						curDeviceType = DeviceType.BLE;
						UnityPlayer.UnitySendMessage("CommonInformation",
								"BleConnectListener", "true");
					}
				} else {
					Logger.debug("connect device failed!");
					if (t == DeviceType.USB.ordinal()) {
						UnityPlayer.UnitySendMessage("CommonInformation",
								"UsbConnectListener", "false");
					} else {
						UnityPlayer.UnitySendMessage("CommonInformation",
								"BleConnectListener", "false");
					}
				}
				break;
			default:
				break;
			}
		}
	};

}
