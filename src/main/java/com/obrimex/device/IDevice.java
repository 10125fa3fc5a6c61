package com.obrimex.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 通用设备定义
 */
public interface IDevice {
    /** Device's Context */
    public static final String DEVICE_PARAMS_CONTEXT = "context";// Context

    /** Device's mac address */
    public static final String DEVICE_PARAMS_MAC = "mac";

    /** Device's type */
    public static final String DEVICE_PARAMS_TYPE = "type";

    /**
     * Init device's params before use it
     */
    public void setInitParams(Map<String, ?> params);

    /**
     * Open the device; returns whether it succeeded.
     */
    public boolean open();

    /** close device */
    public boolean close();

    /**
     * Stream for reading data from the device.
     */
    public InputStream getInputStream();

    /**
     * Stream for writing data to the device.
     */
    public OutputStream getOutputStream();

    /** Check device is alive or not. */
    public boolean isAlive();
}
