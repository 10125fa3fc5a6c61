/*
 * Byte prefixes and fixed field widths for recognising MIDI note-on and note-off messages, with an
 * enum labelling a parsed message.
 */
package com.obrimex.device.core.usb;

public final class USBFrameConstants {
	
	public static final byte[] MIDI_NOTE_OFF_MSG_STX = new byte[] { (byte) 0x08, (byte) 0x8F };
	public static final byte[] MIDI_NOTE_ON_MSG_STX = new byte[] { (byte) 0x09, (byte) 0x9F };
	public static final int MIDI_STX_LEN = 2;
	public static final int MIDI_NOTE_ON_MSG_LEN = MIDI_STX_LEN;
	public static final int MIDI_NOTE_OFF_MSG_LEN = MIDI_STX_LEN;

	public static final int MIDI_NOTE_LEN = 1;
	public static final int MIDI_VELOCITY_LEN = MIDI_NOTE_LEN;
	
	public static enum MIDINoteMessageType {
		UNKNOWN, NOTE_ON, NOTE_OFF
	}
}
