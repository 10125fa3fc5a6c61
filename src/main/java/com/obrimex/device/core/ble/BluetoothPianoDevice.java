/*
 * Connects to a piano over a Bluetooth RFCOMM socket, using the address stored under "mac" in the
 * init params, and exposes the socket's streams. open clears the inherited isConnect flag and
 * calls connect, which starts bonding when the device has no bond and sets isConnect only after
 * the socket connects and both streams are obtained. close shuts the socket and clears the
 * streams.
 */
package com.obrimex.device.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obrimex.device.AbstractPianoDevice;
import com.obrimex.device.IDevice;
import com.obrimex.foundation.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class BluetoothPianoDevice extends AbstractPianoDevice implements IDevice {
    private static final UUID BT_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream ops = null;
    private InputStream ips = null;

    public boolean connect(String mac) {
        Logger.debug("开始连接：" + mac);

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A disabled adapter returns without trying; reached through open this is false, since
            // open has just cleared the flag.
            if(!adapter.isEnabled()){
                return isConnect;
            }

            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(mac);
            // createBond is invoked through reflection when the device has no bond; the socket
            // connect below follows without waiting on a bond result.
            if (BluetoothDevice.BOND_NONE == bluetoothDevice.getBondState()) {
                Method createBondMethod = BluetoothDevice.class
                        .getMethod("createBond");
                createBondMethod.setAccessible(true);
                createBondMethod.invoke(bluetoothDevice);
            }

            bluetoothSocket = bluetoothDevice
                    .createRfcommSocketToServiceRecord(BT_UUID);
            // Blocks until connected or throws; any exception leaves isConnect unchanged and the
            // method returns it.
            bluetoothSocket.connect();
            ops = bluetoothSocket.getOutputStream();
            ips = bluetoothSocket.getInputStream();
            isConnect = true;

            Logger.debug("连接成功：" + mac);
        } catch (Exception e) {
            e.printStackTrace();
            // The socket of a failed connect is closed, so it holds no channel.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException ce) {
                }
            }
        }

        return isConnect;
    }

    @Override
    public boolean close() {
        // Returns true whenever a connection was flagged, even if closing the socket threw; in
        // that case isConnect and the streams keep their values.
        boolean flag = false;

        if (isConnect) {
            try {
                bluetoothSocket.close();
                ops = null;
                ips = null;
                isConnect = false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            flag = true;
        }

        return flag;
    }

    @Override
    public boolean open() {
        isConnect = false;
        Map<String, ?> params = getInitParams();
        if (params != null) {
            String mac = (String) params.get("mac");
            if (mac != null) {
                return connect(mac);
            }
        }
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        return ops;
    }

    @Override
    public InputStream getInputStream() {
        return ips;
    }

    public String getConnectedAddress(){
        // When isAlive is false no address is returned, even though the params may still hold one.
        if(!this.isAlive()){
            return null;
        }
        return (String)this.getInitParams().get("mac");
    }
}
