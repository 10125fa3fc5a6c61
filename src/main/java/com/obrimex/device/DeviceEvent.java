/*
 * Base event whose public, mutable name identifies the event to listeners.
 */
package com.obrimex.device;

public class DeviceEvent {
	public String eventName;
}
