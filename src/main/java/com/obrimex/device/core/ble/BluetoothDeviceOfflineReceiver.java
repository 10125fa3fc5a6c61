/*
 * Turns Bluetooth ACL disconnect broadcasts into an offline callback delivered on the Handler
 * given at construction. onReceive logs the action, stores the device carried in the intent and
 * posts a Runnable that hands that device to the listener. disposeListener clears the listener, so
 * posts still queued after that do nothing.
 */
package com.obrimex.device.core.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.obrimex.device.IDeviceOfflineListener;
import com.obrimex.foundation.log.Logger;

public class BluetoothDeviceOfflineReceiver extends BroadcastReceiver {
    private IDeviceOfflineListener listener;
    private BluetoothDevice device;
    private Handler handler;

    /**
     * Reads listener and device only when it runs on the handler thread, so it reports the device
     * of the latest broadcast and does nothing once disposeListener has run.
     */
    private Runnable onDeviceOffline = new Runnable() {
        @Override
        public void run() {
            if(listener != null){
                listener.onDeviceOffline(device);
            }
        }
    };

    public BluetoothDeviceOfflineReceiver(IDeviceOfflineListener listener,Handler handler){
        this.listener = listener;
        this.handler = handler;
    }

    public void disposeListener(){
        this.listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
                .equalsIgnoreCase(action)) {
            Logger.info("Bluetooth device action: disconnect requested!");
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            Logger.info("Bluetooth device action: disconnected!");
        }
        // Stored and posted for every broadcast received, whatever its action; the two checks
        // above only log.
        this.device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        handler.post(onDeviceOffline);
    }
}
