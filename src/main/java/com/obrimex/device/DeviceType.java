package com.obrimex.device;

/**
 * 通用设备类型
 */
public enum DeviceType {
	/** Low Energy Bluetooth */
	BLE,
	/** USB OTG */
	USB,
	/** Other called "None", just for easy to manage the device kind */
	NONE
}
