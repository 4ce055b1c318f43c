package com.ibm.mqe;

import com.ibm.mqe.registry.MQeRegistry;

/**
 * Implemented by the class that MQeBridgeManager loads by name. activate is called once per
 * manager activation and deactivate once when the manager closes.
 */
public interface MQeBridgeLoadable {
    public static short[] version = {2, 0, 0, 6};


	/**
	 * Activate the bridging objects in a running AMT service.
	 * @param r MQeRegistry used by this AMT service.
	 * @exception Exception if this operation failed.
	 */
	public void activate(MQeRegistry r) throws Exception;

	/**
	 * Deactivate the bridging objects in this running AMT service.
	 * @exception Exception if this operation failed.
	 */
	public void deactivate() throws Exception;

	/**
	 * Sets the MQTRACE state for the bridging objects in this AMT service.
	 * @param trace If true, the MQTRACE should be enabled for this
	 *   AMT service.
	 */
	public void setMQTrace(boolean trace);
}
