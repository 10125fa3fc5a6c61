package com.TALDAZA.LoveKeyboard;

import static com.TALDAZA.LoveKeyboard.Host.await;
import static com.TALDAZA.LoveKeyboard.Host.keys;
import static com.TALDAZA.LoveKeyboard.Host.unity;
import static com.TALDAZA.LoveKeyboard.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import com.obrimex.foundation.log.LogService;
import com.obrimex.foundation.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothPiano;
import standin.Microphone;
import standin.UsbPiano;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbPiano.class, BluetoothPiano.class, BluetoothPiano.Link.class })
public class MainActivityTest {
	private static final String PIANO = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startActivity() {
		// Clearing Logger.context turns the file log off at the start of every test. The first
		// test relies on this to see no log file before the service is created.
		Logger.context = null;
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		activity = controller.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startUpTurnsOnTheFileLogAndToastsUsbChanges() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "LoveKeyboard/log/com.obrimex.app.log");
		Logger.info("before the service");
		assertFalse(log.exists());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LogService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LogService.class, service).create();
		Logger.info("after the service");
		// The file holds only the line logged after the service was created, ended by "\n\r".
		assertEquals("after the service\n\r", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		idle();
		assertEquals("USB设备已连接", ShadowToast.getTextOfLatestToast());
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertEquals("USB设备已断开", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void usbPianoSendsKeysUntilUnplugged() throws Exception {
		// a chord in one transfer, then a release, all played before the main thread runs
		UsbPiano.plugIn("09903C4009904045,08803C00");
		activity.createusbConnection();
		await("CommonInformation/UsbConnectListener: true");
		Thread.sleep(1500);
		await("KeyboardReceiver/GetKeyboardMessage: 0,40");
		// All three key messages arrive in play order: both presses from the single transfer, then
		// the release.
		assertEquals(Arrays.asList("1,40", "1,44", "0,40"), keys());

		UsbPiano.unplug();
		await("CommonInformation/UsbConnectClose: 断开USB连接");
		// An unplug also sends -1,-1 as a key message.
		assertTrue(unity().contains("KeyboardReceiver/GetKeyboardMessage: -1,-1"));
	}

	@Test
	public void usbWithoutPianoAnswersFalse() {
		activity.createusbConnection();
		// With no piano plugged in, the answer is false.
		await("CommonInformation/UsbConnectListener: false");
		// a device with its audio interface alone
		UsbPiano.plugIn("09903C40", false);
		activity.createusbConnection();
		// A count of two, because the first false is already in the log.
		waitFor(() -> Collections.frequency(unity(), "CommonInformation/UsbConnectListener: false") == 2);
	}

	@Test
	public void usbLinkClosesOnStopAndOpensOnRestart() {
		UsbPiano.plugIn("09903C40");
		activity.createusbConnection();
		await("CommonInformation/UsbConnectListener: true");
		controller.pause().stop();
		// Stopping the activity closes the link and reports GetUsbClose false.
		assertTrue(unity().contains("UsbPanel/GetUsbClose: false"));
		controller.restart().resume();
		// The restart reconnects, so a second true arrives, followed by the piano's key.
		waitFor(() -> Collections.frequency(unity(), "CommonInformation/UsbConnectListener: true") == 2);
		await("KeyboardReceiver/GetKeyboardMessage: 1,40");
	}

	@Test
	public void bluetoothSearchTurnsTheAdapterOnAndListsEachPianoOnce() throws Exception {
		activity.createbleConnection();
		// A search that finds nothing still answers, with size 0 and an empty list, and turns the
		// adapter on.
		await("CommonInformation/BleSearchResult: {\"size\":0,\"list\":[]}");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(unity().toString().contains("BleSearchFail"));

		BluetoothPiano.turnOn("Piano@" + PIANO + ";@66:77:88:99:AA:BB;Piano@" + PIANO, "");
		activity.createbleConnection();
		// The duplicate piano is listed once. The device with an empty name gets its address as
		// its name.
		await("CommonInformation/BleSearchResult: {\"size\":2,\"list\":[{\"name\":\"Piano\",\"mac\":\"" + PIANO
				+ "\"},{\"name\":\"66:77:88:99:AA:BB\",\"mac\":\"66:77:88:99:AA:BB\"}]}");
	}

	@Test
	public void bluetoothSearchEndsWhenTheAdapterWillNotTurnOn() {
		BluetoothPiano.refuseToTurnOn();
		activity.createbleConnection();
		await("CommonInformation/BleSearchResult: {\"size\":0,\"list\":[]}");
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void bluetoothPianoSendsKeysUntilOutOfRange() throws Exception {
		// note on and off on channel 9 (0x98, 0x88) around a control change (0xB8)
		BluetoothPiano.turnOn("Piano@" + PIANO + ";@66:77:88:99:AA:BB", "983C40,B83C00,883C00");
		activity.createbleConnection();
		// A null address sends nothing to Unity, while an unknown address answers false.
		activity.connected(null);
		idle();
		assertFalse(unity().toString().contains("BleConnectListener"));
		activity.connected("12:34:56:78:9A:BC");
		await("CommonInformation/BleConnectListener: false");

		activity.connected(PIANO);
		await("CommonInformation/BleConnectListener: true");
		Thread.sleep(1500);
		await("KeyboardReceiver/GetKeyboardMessage: 0,40");
		// The control change gives no key message; only the note on and the note off come through.
		assertEquals(Arrays.asList("1,40", "0,40"), keys());
		activity.getblestatus();
		assertTrue(unity().contains("CommonInformation/GetBlueStatus: true"));

		BluetoothPiano.outOfRange();
		// Going out of range sends the close message and -1,-1, and the status turns false.
		await("CommonInformation/BleCloseLitener: 断开蓝牙连接");
		assertTrue(unity().contains("KeyboardReceiver/GetKeyboardMessage: -1,-1"));
		activity.getblestatus();
		assertTrue(unity().contains("CommonInformation/GetBlueStatus: false"));
	}

	@Test
	public void closeConnectClosesTheLiveDeviceAndItConnectsAgain() throws Exception {
		BluetoothPiano.turnOn("Piano@" + PIANO, "903C40");
		activity.createbleConnection();
		activity.connected(PIANO);
		await("KeyboardReceiver/GetKeyboardMessage: 1,40");
		// CloseConnect drops the link at once. Connecting again gives a second true and a second
		// key message.
		activity.CloseConnect();
		activity.getblestatus();
		assertTrue(unity().contains("CommonInformation/GetBlueStatus: false"));

		activity.connected(PIANO);
		waitFor(() -> Collections.frequency(unity(), "CommonInformation/BleConnectListener: true") == 2);
		waitFor(() -> Collections.frequency(unity(), "KeyboardReceiver/GetKeyboardMessage: 1,40") == 2);
	}

	@Test
	public void recordingGivesAnMp3AndResetDeletesIt() throws Exception {
		Microphone.plugIn(440);
		activity.MicrophoneRecordStart("homework");
		File raw = new File("sdcard/homework.raw");
		// More than 8000 bytes is more than half a second of audio at 16000 bytes a second.
		waitFor(() -> raw.length() > 8000);
		activity.MicrophoneRecordStop();
		// The last Unity message carries the mp3 path, the raw path with its extension changed.
		assertEquals("Main Camera/RecordListener: sdcard/homework.mp3", unity().get(unity().size() - 1));
		FileInputStream mp3 = new FileInputStream("sdcard/homework.mp3");
		assertEquals(0xFF, mp3.read());
		// The first byte is 0xFF and the top three bits of the second are set, which is the MPEG
		// audio frame sync.
		assertEquals(0xE0, mp3.read() & 0xE0);
		mp3.close();

		activity.MicrophoneRecordReset();
		// Reset removes both the raw file and the mp3.
		assertFalse(raw.exists());
		assertFalse(new File("sdcard/homework.mp3").exists());
	}

	@Test
	public void showMessageShowsAToast() {
		activity.ShowMessage("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unzipExtractsEntriesInsideTheTargetOnly() throws Exception {
		File zip = folder.newFile("lesson.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The entries are a directory, a nested file, a file that replaces one already in the
		// target, and "../x.txt", which points outside the target.
		String[][] entries = { { "a/", null }, { "a/b/c.txt", "deep" }, { "top.txt", "new" }, { "../x.txt", "out" } };
		for (String[] entry : entries) {
			out.putNextEntry(new ZipEntry(entry[0]));
			if (entry[1] != null) {
				out.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		out.close();
		File target = folder.newFolder("target");
		Files.write(new File(target, "top.txt").toPath(), "old text".getBytes(StandardCharsets.UTF_8));

		activity.UnzipFile(zip.getPath(), target.getPath());
		assertEquals("deep", new String(Files.readAllBytes(new File(target, "a/b/c.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("new", new String(Files.readAllBytes(new File(target, "top.txt").toPath()), StandardCharsets.UTF_8));
		// x.txt must not appear in the target's parent folder.
		assertFalse(new File(folder.getRoot(), "x.txt").exists());
	}

	@Test
	public void standaloneUsbConnectorToastsConnectionAndKeys() {
		UsbPiano.plugIn("09903C40");
		new UsbConnection().createConnection();
		waitFor(() -> ShadowToast.showedToast("钢琴连接成功！弹对第一个音符开始哦"));
		// The test expects "2" as the latest toast after the connection toast.
		waitFor(() -> "2".equals(ShadowToast.getTextOfLatestToast()));
	}
}
