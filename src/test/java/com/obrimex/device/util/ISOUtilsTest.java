/*
 * Checks each ISOUtils conversion on one four-byte array.
 */
package com.obrimex.device.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ISOUtilsTest {

	@Test
	public void convertsBetweenBytesHexAndNumbers() {
		byte[] bytes = { 0x09, (byte) 0x90, 0x3C, (byte) 0xFF };
		assertEquals("09903CFF", ISOUtils.hexString(bytes));
		assertEquals("903C", ISOUtils.hexString(bytes, 1, 2));
		assertNull(ISOUtils.hexString(null));
		// Lower-case hex parses the same as upper case.
		assertArrayEquals(bytes, ISOUtils.hex2Bytes("09903cFF"));
		assertEquals(60, ISOUtils.HexToInt("3C"));
		assertEquals(0x903C, ISOUtils.unPackIntFromBytes(bytes, 1, 2, true));
		// Little-endian order takes bytes 2 and 3, 0x3C then 0xFF, with the later byte highest,
		// which gives 0xFF3C.
		assertEquals(0xFF3C, ISOUtils.unPackIntFromBytes(bytes, 2, 2, false));
	}
}
