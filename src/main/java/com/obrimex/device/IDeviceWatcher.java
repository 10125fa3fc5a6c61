/*
 * Watcher contract that exposes a context and offline listener, and registers or unregisters a
 * device-state receiver.
 */
package com.obrimex.device;

import android.content.Context;

public interface IDeviceWatcher {
	public Context getContext();
	public IDeviceOfflineListener getOfflineListener();
	public void registerDeviceStateReceiver();
	public void unregisterDeviceStateReceiver();
}
