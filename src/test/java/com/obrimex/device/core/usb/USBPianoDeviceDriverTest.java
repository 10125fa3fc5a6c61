package com.obrimex.device.core.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obrimex.device.DeviceEvent;
import com.obrimex.device.DeviceOfflineEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.UsbPiano;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPiano.class)
public class USBPianoDeviceDriverTest {

	@Test
	public void unpluggedBeforeActiveGoesOffline() {
		UsbPiano.plugIn("09903C40");
		Context context = RuntimeEnvironment.getApplication();
		List<DeviceEvent> events = new ArrayList<DeviceEvent>();
		USBPianoDeviceDriver driver = new USBPianoDeviceDriver();
		assertTrue(driver.openDevice(context, Collections.singletonMap("context", context), events::add));

		UsbPiano.unplug();
		// The check comes after the main looper's pending tasks have run. No key event is
		// expected, although the piano holds one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.size());
		assertTrue(events.get(0) instanceof DeviceOfflineEvent);
	}
}
