/*
 * Checks that getKeyTone names key ids 1 to 88 from A0 to C8 and gives null just outside that
 * range, at 0 and 89.
 */
package com.obrimex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PianoDeviceEventTest {

	@Test
	public void keyTonesNameKeysOneTo88() {
		PianoDeviceEvent event = new PianoDeviceEvent();
		assertEquals("A0", event.getKeyTone(1));
		assertEquals("C4", event.getKeyTone(40));
		assertEquals("C8", event.getKeyTone(88));
		assertNull(event.getKeyTone(0));
		assertNull(event.getKeyTone(89));
	}
}
