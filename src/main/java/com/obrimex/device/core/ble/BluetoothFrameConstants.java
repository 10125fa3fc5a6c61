/*
 * Sizes and marker bytes of a Bluetooth frame; the field lengths 1 + 1 + 11 + 2 + 1 add up to
 * TOTAL_LEN of 16, and the driver compares read data against STX.
 */
package com.obrimex.device.core.ble;

public final class BluetoothFrameConstants {
    public static final int STX_LEN = 1;
    public static final int FRAME_TYPE_LEN = 1;
    public static final int LOAD_DATA_LEN = 11;

    public static final int TIME_INTERVAL_LEN = 2;
    public static final int CHECKSUM_LEN = 1;
    public static final int TOTAL_LEN = 16;

    public static final byte STX = (byte) 0x55;
    public static final byte FRAME_TYPE_IN = 26;
    public static final byte FRAME_TYPE_OUT = 42;

    public static final byte FRAME_ACK_OK = -86;
    public static final byte FRAME_ACK_ERR = 0;
}
