package com.ibm.osg.service.deviceagent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * This class is the activator class that is called when the device agent
 * bundle is started by the framework
 */
public class DeviceAgentBundle implements BundleActivator, DeviceAgentService {

  /** This is a copyright string */
  final private static String copyrightString = "Licensed Materials - Property of Acme\n5698-PSM\n(C) Copyright Acme Systems Inc., an Example Company 2000  All rights reserved. \nUS Government Users Restricted Rights - \nUse, duplication or disclosure restricted \nby GSA ADP Schedule Contract with Acme Systems Inc.\n";

  /** Store the bundle context in this variable */
  BundleContext bc = null;
  /** This is an object that implements a set of services needed by the
      device agent */
  BundleService bs = null;
  /** This is the main device agent object */
  DeviceAgent pvcagent = null;
  /** This is the ServiceRegistration used to register the DeviceAgentService */
  ServiceRegistration registration = null;

  DefaultData dd = null;

  /** This is the service name used to register DeviceAgentService */
  final private static String asClass = "com.ibm.osg.service.deviceagent.DeviceAgentService";

  /**
   * This routine is called when we are started from the framework.  It will
   * create a class and start the device agent running
   *
   * @param bc A BundleContext object for this bundle
   * @exception BundleException if an error occurs
   */
  public void start(BundleContext bc) throws BundleException {

    // The context must be stored before startAgent(), which passes it to BundleService,
    // DefaultData and DeviceAgent.
    this.bc = bc;

    startAgent();

    // The service is registered only after the agent started; if startAgent throws, nothing is
    // registered and stop() is not reached for it.
    registration = bc.registerService(asClass, this, null);
  }

    /**
     * This routine is called when we are stopped from the framework.  It will
     * stop the device agent
     */
  public void stop(BundleContext context) {

    stopAgent();

    // Assumes start() completed, since registration is null if start() threw.
    registration.unregister();
    
    registration = null;

    bc = null;

  }

  /**
   * This routine starts the agent if it is not already running
   *
   * @exception BundleException if an error occurs
   */
  public void startAgent() throws BundleException {

    // All three are created together and cleared together, so a partly built agent is not reused;
    // a second call skips creation and only re-enrolls.
    if ((bs == null) && (dd == null) && (pvcagent == null)) {

      bs = new BundleService(bc);

      dd = new DefaultData(bc, bs);

      // The BundleService is started before DeviceAgent is built, which receives it already
      // running.
      bs.start();

      try {
        pvcagent = new DeviceAgent(bc, bs);
      } catch (PvCException pvce) {
        bs.logSvc.log(LogService.LOG_DEBUG, pvce.getMessage());
        // Tears down everything built so far, so a later startAgent begins from a clean state.
        stopAgent();
        throw new BundleException(pvce.getMessage());
      }
    }

    if (pvcagent != null) {
      try {
        // executeAgent runs only when enroll reports success; a false result leaves the agent
        // created but idle without an exception.
        if (pvcagent.enroll()) {
          pvcagent.executeAgent();
        }
      } catch (PvCException pvce) {
        bs.logSvc.log(LogService.LOG_DEBUG, pvce.getMessage());
        stopAgent();
        throw new BundleException(pvce.getMessage());
      }
    }
  }

    /**
     * This routine stops the agent if it is running
     */
  public void stopAgent() {
    if (pvcagent != null) {
      pvcagent.stop();
      pvcagent = null;
    }

    if (bs != null) {
      bs.stop();
      bs = null;
    }

    dd = null;
  }

    /**
     * This routine is called to cause the device agent to poll immediately
     */
  public boolean startCheckJob() {
    boolean value = false;

    if ((pvcagent != null) && (pvcagent.th != null)) {
      // Polling is triggered only when the thread is sleeping and has no queued job; otherwise
      // false is returned.
      value = pvcagent.th.setPollingNow();

      if (value == true)
        pvcagent.th.interrupt();
    }

    return value;
  }
  
  /** 
   *  This turns polling on/off
   */
  public boolean setPolling(boolean flag) {
    boolean result = false;

    if ((pvcagent != null) && (pvcagent.th != null)) {
      pvcagent.th.setPollingEnable(flag);
      result = true;
    }
    return result;
  }

    /**
     * This routine determines whether the agent is running or not
     */
  public boolean getAgentStatus() {
    boolean value = false;

    // Running means every part exists and the polling thread has been created.
    if ((bs != null) && (dd != null) && (pvcagent != null) && (pvcagent.th != null))
      value = true;

    return value;
  }

}
