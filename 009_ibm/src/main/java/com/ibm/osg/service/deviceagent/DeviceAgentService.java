package com.ibm.osg.service.deviceagent;

import org.osgi.framework.BundleException;

/**
 * This interface defines the methods required to manipulate and
 * monitor the device agent code itself
 */
public interface DeviceAgentService {
  /**
   * Starts the agent and may throw if enrollment or execution fails.
   */
  void startAgent() throws BundleException;
  void stopAgent();
  /**
   * Returns true only if an immediate poll was triggered.
   */
  boolean startCheckJob();
  boolean setPolling(boolean on);
  boolean getAgentStatus();
}
