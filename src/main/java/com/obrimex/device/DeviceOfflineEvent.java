/*
 * Event reporting that a device went offline, with its device type fixed at construction.
 */
package com.obrimex.device;

/**
 * 通用设备下线事件
 */
public class DeviceOfflineEvent extends DeviceEvent {
	private DeviceType deviceType;

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public DeviceOfflineEvent(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
}
