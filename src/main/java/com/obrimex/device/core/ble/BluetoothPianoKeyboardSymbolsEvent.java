/*
 * Empty DeviceEvent subclass adding no fields or behaviour.
 */
package com.obrimex.device.core.ble;

import com.obrimex.device.DeviceEvent;

public class BluetoothPianoKeyboardSymbolsEvent extends DeviceEvent {
}
