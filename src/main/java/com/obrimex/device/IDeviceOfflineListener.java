package com.obrimex.device;

public interface IDeviceOfflineListener {
	
	/**
	 * Notify the listener, A device is offline.
	 */
	public void onDeviceOffline(Object deviceDestroyed);
}
