/*
 * Registers the offline receiver for the two ACL disconnect actions through the base watcher, and
 * removes it again. The receiver is built once in the constructor with the offline listener and
 * handler, so register and unregister act on the same instance.
 */
package com.obrimex.device.core.ble;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.obrimex.device.AbstractDeviceWatcher;
import com.obrimex.device.IDeviceOfflineListener;

public class BluetoothDeviceWatcher extends AbstractDeviceWatcher {
    private BluetoothDeviceOfflineReceiver receiver;

    public BluetoothDeviceWatcher(Context context, Handler handler, IDeviceOfflineListener offlineListener) {
        super(context, offlineListener);
        receiver = new BluetoothDeviceOfflineReceiver(offlineListener,handler);
    }

    @Override
    public void registerDeviceStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        this.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void unregisterDeviceStateReceiver() {
        // Cleared first so an offline post already queued on the handler finds no listener.
        receiver.disposeListener();
        this.unregisterReceiver(receiver);
    }
}
