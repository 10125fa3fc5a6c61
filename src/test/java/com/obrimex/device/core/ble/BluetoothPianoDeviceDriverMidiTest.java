/*
 * Feeds the Bluetooth driver four transfers: a good frame, the same frame with a wrong checksum, a
 * frame cut short, and the good frame again. It checks the events reported, the bytes written back
 * to the piano, and that going out of range gives a DeviceOfflineEvent and leaves the device not
 * alive.
 */
package com.obrimex.device.core.ble;

import static com.TALDAZA.LoveKeyboard.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrimex.device.DeviceEvent;
import com.obrimex.device.DeviceOfflineEvent;
import com.obrimex.device.PianoDeviceEvent;
import com.obrimex.device.util.ISOUtils;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPiano;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BluetoothPiano.class, BluetoothPiano.Link.class })
public class BluetoothPianoDeviceDriverMidiTest {
	private static final String PIANO = "00:11:22:33:44:55";

	/** A 16-byte frame with keys 40 and 88 down. */
	private static byte[] frame() {
		byte[] frame = new byte[16];
		frame[0] = 0x55;
		frame[1] = 26;
		frame[2 + 4] = (byte) 0x80;
		frame[2 + 10] = (byte) 0x80;
		// The checksum is the low byte of the sum of bytes 0 to 14. With signed bytes this is 85 +
		// 26 - 128 - 128 = -145, stored as 0x6F, the same as 367 mod 256 for the unsigned values.
		int sum = 0;
		for (int i = 0; i < 15; i++) {
			sum += frame[i];
		}
		frame[15] = (byte) sum;
		return frame;
	}

	@Test
	public void framesAreAckedAndGiveTheKeysNewlyDownUntilOutOfRange() throws Exception {
		byte[] good = frame();
		byte[] badChecksum = frame();
		badChecksum[15]++;
		// the third is a frame cut short, with its start byte and one more only
		BluetoothPiano.turnOn("Piano@" + PIANO, ISOUtils.hexString(good) + "," + ISOUtils.hexString(badChecksum)
				+ ",551A," + ISOUtils.hexString(good));
		List<DeviceEvent> events = Collections.synchronizedList(new ArrayList<DeviceEvent>());
		BluetoothPianoDeviceDriverMidi driver = new BluetoothPianoDeviceDriverMidi();
		assertTrue(driver.openDevice(RuntimeEnvironment.getApplication(), Collections.singletonMap("mac", PIANO),
				events::add));
		driver.active();

		waitFor(() -> events.size() == 2);
		assertArrayEquals(new String[] { "40", "88" }, ((PianoDeviceEvent) events.get(0)).keyIds);
		// The second good frame repeats keys 40 and 88, which are already down, so its event has
		// no keys.
		assertArrayEquals(new String[0], ((PianoDeviceEvent) events.get(1)).keyIds);
		byte[] acks = new byte[3];
		// readFully blocks until the driver has written three bytes to the link, and they are
		// checked in the order written.
		new DataInputStream(shadowOf(BluetoothPiano.link(PIANO)).getOutputStreamSink()).readFully(acks);
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x00, (byte) 0xAA }, acks);

		BluetoothPiano.outOfRange();
		waitFor(() -> events.size() == 3 && events.get(2) instanceof DeviceOfflineEvent);
		assertFalse(driver.getDevice().isAlive());
	}
}
