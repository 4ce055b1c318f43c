package com.ibm.mqe;

import com.ibm.mqe.registry.MQeRegistry;

/**
 * All state is static, so there is one bridge link per loaded class. isActiveLock guards activate,
 * close and getBridgeCapable.
 */
public class MQeBridgeManager {

    public static short[] version = {2, 0, 0, 6};


	/**
	 * Cached object that performs all the bridge handling.
	 */
	private static volatile MQeBridgeLoadable myBridges = null;
	private static volatile boolean isActive = false;
	private static String isActiveLock = "";

	/**
	 * @return true if this is bridge capable, i.e., at least one
	 * bridging class successfully loaded.
	 * @exception Exception if this operation gets executed while the
	 *   MQeBridgeManager is not active.
	 */
	public static final boolean getBridgeCapable() throws Exception {
		boolean retVal = false;
		synchronized(isActiveLock) {
			if (!isActive) {
				throw new MQeException(15,
					"MQeBridgeManager is not active.");
			}
			// Active with a null myBridges means loading or activating the bridges failed. That is
			// reported as false, not as an error.
			retVal = !(myBridges == null);
		}
		return retVal;
	}

	/**
	 * Create a link to the MQe bridging code for this running AMT service.
	 * @param r MQeRegistry used by this AMT service.
	 * @exception Exception if this operation failed.
	 */
	public static void activate(MQeRegistry r) throws Exception {
		synchronized(isActiveLock) {
			if (isActive) {
				throw new MQeException(16,
					"MQeBridgeManager is already active.");
			}
			try {
				myBridges = (MQeBridgeLoadable)
					MQe.loadObject("com.ibm.mqe.mqbridge.MQeBridges");
				// If the above object is successfully created, check the state
				// of the MQTRACE and allow it to run.
				//
				checkMQTrace();
				// Calls target activate() too.
				//
				myBridges.activate(r);
			}
			catch (Throwable t)
			{
				// We expect a class not found exception if bridging is unavailable...
				//
				String msg = t.toString();
				if (msg == null) msg = "";

				new MQeException("Failed to create an MQeBridges object. "+msg);
				myBridges = null;
			}
			// Set even when loading failed, so a missing bridging class leaves the manager active
			// but not bridge capable.
			isActive = true;
		}
	}

	/**
	 * @return true if this AMT service is closed.
	 */
	public static boolean isClosed() {
		// Reads the volatile flag without taking isActiveLock.
		return !isActive;
	}

	/**
	 * @exception Exception if this operation failed.
	 */
	public static void close() throws Exception {
		synchronized(isActiveLock) {
			if (!isActive) {
				throw new MQeException(15,
					"MQeBridgeManager is already closed.");
			}
			if (myBridges != null) {
				// Runs under the lock. If deactivate throws, isActive stays true and myBridges
				// stays set.
				myBridges.deactivate();
				myBridges = null;
			}
			isActive = false;
			// Notify the target if its MQTRACE state has changed.
			//
			checkMQTrace();
		}
	}

	/*
	 * Passes the current MQTRACE filter state to the bridges. Not synchronized.
	 */
	static void checkMQTrace() {
		if (myBridges != null) {
			// Only this one filter bit is passed on. It is re-read on every call rather than
			// cached.
			if ((MQeTrace.getFilter() & 0x800000L) != 0) {
				myBridges.setMQTrace(true);
			} else {
				myBridges.setMQTrace(false);
			}
		}
	}
}
