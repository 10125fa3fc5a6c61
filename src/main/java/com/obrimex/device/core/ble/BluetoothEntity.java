/*
 * Holds the name and address of one device as plain properties; nothing here fills or checks them.
 */
package com.obrimex.device.core.ble;

/**
 * One Bluetooth device found by a discovery pass.
 */
public class BluetoothEntity {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
