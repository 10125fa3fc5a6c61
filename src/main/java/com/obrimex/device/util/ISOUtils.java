package com.obrimex.device.util;

/**
 * Conversions between bytes, hex text and numbers used by the device drivers.
 */
public class ISOUtils {

	/**
	 * Upper-case hex, two digits a byte, no separators; null for a null array.
	 */
	public static String hexString(byte[] b) {
		if (b == null) {
			return null;
		}
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int len) {
		// offset + len must lie within b, or the loop throws ArrayIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The reverse of hexString: "903C" gives {0x90, 0x3C}.
	 */
	public static byte[] hex2Bytes(String s) {
		// Upper or lower case is accepted. With an odd length the last character is ignored, and a
		// non-hex pair throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// "FF" parses to 255, and the cast makes it -1.
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static int HexToInt(String s) {
		return Integer.parseInt(s, 16);
	}

	/**
	 * The unsigned value of len bytes from offset, the first byte highest when bigEndian.
	 */
	public static int unPackIntFromBytes(byte[] b, int offset, int len, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			// Example: bytes 3C FF with bigEndian false give 0xFF3C. With len 4 the result can be
			// negative. With more than 4 bytes, the earlier high bytes are shifted out.
			int index = bigEndian ? offset + i : offset + len - 1 - i;
			value = (value << 8) | (b[index] & 0xff);
		}
		return value;
	}
}
