/*
 * Base driver holding the device, watcher and event listener, with a processing flag that
 * inactive() clears and isActive() reads.
 */
package com.obrimex.device;

/**
 * Abstract Piano device driver
 */
public abstract class AbstractPianoDeviceDriver implements IDeviceDriver, IDeviceOfflineListener {
	protected static final String DEVICE_SCHEDULLER_THREAD = "org.sinyos.common.thread.device_scheduller";
	
	protected static final String DEVICE_READ_THREAD = "org.sinyos.common.thread.device_read";
	
	protected IDeviceEventListener eventListener;
	
	protected IDevice device;
	protected IDeviceWatcher deviceWatcher;

	public AbstractPianoDeviceDriver() {
		// init() runs from this constructor, before the subclass's own field initializers, so
		// subclass fields are not yet set inside it.
		init();
	}
	
	@Override
	public IDevice getDevice() {
		return device;
	}

	@Override
	public synchronized boolean isActive() {
		return isProcessing;
	}

	@Override
	public void inactive() {
		isProcessing = false;
	}

	/**
	 * Volatile so that writes from the unsynchronized inactive() are seen by threads calling
	 * isActive().
	 */
	protected volatile boolean isProcessing = false;

    @Override
	public synchronized void setEventListener(IDeviceEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public abstract void init();
	
}
