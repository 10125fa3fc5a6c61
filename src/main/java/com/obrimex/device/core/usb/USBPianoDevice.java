/*
 * Opens a USB piano for raw bulk I/O. open() takes a Context from the init params under "context"
 * and calls createConnection, which opens the device, asking the user for permission and waiting
 * for the answer if needed. It then calls initDevice, which claims interface 1 and picks its bulk
 * endpoints. Both streams are null, so data moves only through write() and bulkTransfer() on the
 * held connection. close() releases the interface and the connection.
 */
package com.obrimex.device.core.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obrimex.device.AbstractPianoDevice;
import com.obrimex.device.IDevice;
import com.obrimex.foundation.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class USBPianoDevice extends AbstractPianoDevice implements IDevice{

	/**
	 * Action string shared by the permission PendingIntent and the filter of the receiver waiting
	 * for the answer.
	 */
	private static final String ACTION_USB_PERMISSION = "org.sinyos.common.require.USB_PERMISSION";
	
    // vendor id -> supported product ids
    private static Map<Integer, int[]> supportUsbDevices = new HashMap<Integer, int[]>();
    
    static {
    	supportUsbDevices.put(1840, new int[]{56506});
    	
    	supportUsbDevices.put(1137, new int[]{50013});
    }
    
    private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private DefaultUsbPermissionCheckReceiver usbReceiver;
	
	private UsbEndpoint endpointRead;
	private UsbEndpoint endpointWrite;
	
	private boolean initDevice() {
		Logger.info("USB device initialize begin!");
		
        // Interface index 1 is assumed to carry the bulk endpoints; a device with fewer interfaces
        // has none to claim, and init fails.
        usbInterface = usbDevice.getInterfaceCount() > 1 ? usbDevice.getInterface(1) : null;
        if (usbInterface != null) {
        	boolean canClaim = connection.claimInterface(usbInterface, true);
            if (canClaim) {
                // Each bulk IN endpoint found overwrites endpointRead and each other bulk endpoint
                // overwrites endpointWrite, so the last of each kind wins.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        	this.endpointRead = usbInterface.getEndpoint(i);
                        }
                        else {
                        	this.endpointWrite = usbInterface.getEndpoint(i);
                        }
                    }
                }
                Logger.info("USB device init:\n" + "[usbInterface]: " + usbInterface +
                		"[read]: " + endpointRead + "[write]: " + endpointWrite);
                // Succeeds only when both a read and a write endpoint were found.
                return (endpointRead != null && endpointWrite != null);
            }
            else {
            	Logger.error("Could not claim data interface.");
            }
        }
        return false;
	}
	
	@Override
	public boolean open() {
		// Reset first, so any early return leaves the device marked disconnected.
		isConnect = false;
		Map<String,?> params = this.getInitParams();
		if(params == null) {
			return false;
		}
		Object context = params.get("context");
		if(context == null) {
			return false;
		}
		
		Logger.debug("USB open in context [class]: " + String.valueOf(context.getClass()));
		try{
			// A failed connection is logged and becomes a false return, not an exception to the
			// caller.
			isConnect = createConnection((Context)context);
		}catch(Exception ex) {
			Logger.warn("USB create connection failed!",ex);
			ex.printStackTrace();
		}
		if(!isConnect)
			return isConnect;
		
		isConnect = initDevice();
        
        return isConnect;
	}

	@Override
	public boolean close() {
		if(this.isAlive()) {
			if(this.connection != null) {
				this.connection.releaseInterface(this.usbInterface);
				this.connection.close();
			}
	        // Exceptions here, including a null usbReceiver when permission was already held, are
	        // printed and swallowed, and close still returns true.
	        try{
	        	if(this.usbReceiver.isOrderedBroadcast())
	        		this.usbReceiver.unregister();
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
		}
		return true;
	}

	@Override
	public OutputStream getOutputStream() {
		// No stream is offered; callers use write() and bulkTransfer() instead.
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}
	
	public UsbDeviceConnection getConnection() {
		return connection;
	}
	
	private UsbDevice usbDevice;
	private boolean createConnection(Context context) throws Exception {
		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// isSupportDevice accepts every device, so the first device in the manager's list is used
		// and the rest are never tried.
		for (String key : deviceList.keySet()) {
			UsbDevice device = deviceList.get(key);
			Logger.debug("USB device: " + device);
			Logger.debug("USB device[Key]: " + key);
			Logger.debug("USB device[VendorId]: " + device.getVendorId());
			Logger.debug("USB device[ProductId]: " + device.getProductId());
			
			if (isSupportDevice(device)) {
				try {
					connection = null;
					if (usbManager.hasPermission(device)){
						connection = usbManager.openDevice(device);
					}
					else {	
						// Without permission, a receiver is registered for the permission answer
						// before requestPermission, and startWaiting blocks this thread until the
						// answer or 30 seconds pass.
						usbReceiver = new DefaultUsbPermissionCheckReceiver();
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
						IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				        context.registerReceiver(usbReceiver, filter);

						usbManager.requestPermission(device, mPermissionIntent);
						usbReceiver.startWaiting();
				        
						connection = usbReceiver.getConnection();
					}
					// A denied request, a timeout, or a failure to open all leave connection null
					// and end here.
					if(connection == null)
						throw new Exception("failed to connect usb device!need System Permission.");
							
					this.usbDevice = device;
					Logger.info("USB device get connection success!" + connection);
					return true;
				} catch (IOException e) {
					throw new Exception("connect to device failed!",e);
				} catch (InterruptedException e) {
					throw new Exception("user cancel connect process!",e);
				} finally{
					// The finally block unregisters the permission receiver whether connecting
					// succeeded or threw.
					if(this.usbReceiver != null){
						try{
							context.unregisterReceiver(this.usbReceiver);
						}catch(Exception e){
							
						}
					}
				}
			}
		}
		// Reached only when the device list is empty.
		throw new Exception("failed to find expected usb device!");
	}

	public void write(byte[] buffer) throws IOException {
        // A timeout of 0 blocks until the transfer finishes; a result of 0 or a negative value
        // becomes an IOException.
        int amtWritten = connection.bulkTransfer(endpointWrite, buffer, buffer.length, 0);
        if (amtWritten <= 0) {
            throw new IOException("Error writing " + buffer.length
                    + " bytes!");
        }
    }
	
	/**
	 * The timeout is in milliseconds; 0 waits until data arrives.
	 */
	public int bulkTransfer(byte[] temp,int length,int timeout){
		// Returns the byte count read into temp, or a negative value on failure, as reported by
		// UsbDeviceConnection.
		return connection.bulkTransfer(this.endpointRead, temp, length, timeout);
	}
	
	private boolean isSupportDevice(UsbDevice device) {
		return true;
	}
	
	/**
	 * Turns the asynchronous permission broadcast into a blocking call: onReceive stores an opened
	 * connection on grant, then wakes the thread waiting in startWaiting.
	 */
	private class DefaultUsbPermissionCheckReceiver extends BroadcastReceiver {
    	private Object syncObj = new Object();
    	private UsbDeviceConnection connection = null;
    	private Context context = null;
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
    		String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                        	 //call method to set up device communication
                           UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                           try {
                        	   this.connection = usbManager.openDevice(device);
                           }catch(Exception e) {
                        	   Logger.error("failed to open usb connection!" + e);
                           }
                        }
                    } 
                    else {
                    	 Logger.error("failed to get permission for device");
                    }
                }
                // Notifies on grant and on denial alike, so the waiting thread returns and reads a
                // null connection when permission was refused.
                synchronized (this.syncObj) {
                	this.syncObj.notify();
				}
            }
		}
    	
    	public UsbDeviceConnection getConnection() {
    		return this.connection;
    	}
    	
    	public void startWaiting() throws InterruptedException {
    		synchronized (this.syncObj) {
    			// Returns on notify or after 30000 ms; an interrupt propagates and
    			// createConnection reports it as a cancelled connect.
    			syncObj.wait(30000);
			}
    	}
    	
    	public void unregister() {
    		context.unregisterReceiver(this);
    	}
    };

  
}
