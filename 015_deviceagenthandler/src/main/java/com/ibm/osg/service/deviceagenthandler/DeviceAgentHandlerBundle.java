package com.ibm.osg.service.deviceagenthandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
*
* Main entry point for Device Agent Handler.
*
*/

public class DeviceAgentHandlerBundle implements BundleActivator, BundleListener {

    private static final String copyrightString = "Licensed Materials - Property of Northwind Labs\n" +
		"5698-PSM\n" +
	    "(C) Copyright Northwind Labs Ltd., a Contoso Group member 2000  All rights reserved. \n" +
	    "US Government Users Restricted Rights - \n" +
	    "Use, duplication or disclosure restricted \n" + 
	    "by GSA ADP Schedule Contract with Northwind Labs Ltd.\n";

	BundleContext bc = null;
	DeviceAgentHandler pvchandler = null;
	protected LogTracker log = null;

    /**
    * Method called to set up and run the device agent handler.
    * @param bundleContext The bundle context in which to work.
    */
    public void start(BundleContext bundleContext) {
		bc = bundleContext;

		// register ourselves as a bundle listener
		bc.addBundleListener(this);
		// The tracker must exist before the handler is built, because the handler's constructor
		// logs through it.
		log = new LogTracker(bc, System.err);
		pvchandler = new DeviceAgentHandler(bc, log);
		pvchandler.start();
    }
    

    /**
     * Method called to indicate what to do when the handler's state is changed.
     * @param event The bundle event that has occurred.
     */
    public void bundleChanged(BundleEvent event) {
    	if ((event.getBundle() == bc.getBundle()) && (event.getType() == BundleEvent.STARTED)) {
    	}
    }


    /**
     * Method called to stop the device agent handler.
     * @param bundleContext The bundle context in which to work.
     */
    public void stop(BundleContext bundleContext) {
		//unregister from handler service
		pvchandler.stop();
		// The tracker is closed only after the handler has stopped, since the handler's stop()
		// still logs through it.
		log.close();
		
		// unregister ourselves
		bundleContext.removeBundleListener(this);
		// Clearing these drops the references held between a stop and a later start.
		pvchandler = null;
		bc = null;
    }
}
