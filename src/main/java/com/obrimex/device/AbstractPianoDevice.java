/*
 * Base device that keeps its init parameter map and reports liveness from a flag that subclasses
 * set.
 */
package com.obrimex.device;

import java.util.Map;

public abstract class AbstractPianoDevice implements IDevice {
	protected boolean isConnect = false;
	
	private Map<String, ?> initParams;

	public Map<String, ?> getInitParams() {
		return initParams;
	}

	@Override
	public void setInitParams(Map<String, ?> initParams) {
		this.initParams = initParams;
	}

    @Override
    public boolean isAlive() {
        // Stays false until a subclass sets isConnect.
        return isConnect;
    }
}
