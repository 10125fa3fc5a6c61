package com.obrimex.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Store the params for device watcher. It does nothing when the target device is
 * offline. Inherit this class to implement own function
 */
public abstract class AbstractDeviceWatcher implements IDeviceWatcher {
	private Context context;

	private IDeviceOfflineListener offlineListener;

	public AbstractDeviceWatcher(Context context,
			IDeviceOfflineListener offlineListener) {
		this.context = context;
		this.offlineListener = offlineListener;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public IDeviceOfflineListener getOfflineListener() {
		return offlineListener;
	}

	/**
	 * Does nothing when either argument is null, so callers need no null checks.
	 */
	protected void registerReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		if (null == receiver || null == intentFilter) {
			return;
		}
		// Registers on the application context so the receiver is not tied to the lifetime of the
		// passed context.
		getContext().getApplicationContext().registerReceiver(receiver,
				intentFilter);
	}
	
	/**
	 * A null receiver is ignored; the receiver must be the one registered earlier through the
	 * application context.
	 */
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		if (null == receiver) {
			return;
		}
		getContext().getApplicationContext().unregisterReceiver(receiver);
	}
}
