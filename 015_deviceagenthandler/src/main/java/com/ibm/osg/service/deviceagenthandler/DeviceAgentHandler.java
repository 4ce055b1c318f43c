package com.ibm.osg.service.deviceagenthandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

/**
 * Device agent handler service which lets a bundle update itself.
 */

public class DeviceAgentHandler {

    private static final String copyrightString = "(C) Copyright Northwind Labs Ltd., a Contoso Group member 2000";
    BundleContext bc;
    /**
     * This is the service name under which this object is registered. The framework rejects
     * registration unless the object is an instance of the named class, so it must stay in step
     * with this class's name.
     */
    private static String handlerClass = "com.ibm.osg.service.deviceagenthandler.DeviceAgentHandler";
    /**
     * Stays null until start() runs and is reset by stop(), so stop() must only follow a start().
     */
    ServiceRegistration svcreg = null;
    protected LogTracker log;

    /**
     * Constructor establishes context in which to register handler.
     * @param context The context of the new handler.
     * @param log The log to use to write messages to the user locally.
     */
    public DeviceAgentHandler(BundleContext context, LogTracker log) {
	// Logs through the parameter because the field is not assigned yet. A null log fails here.
	log.log(log.LOG_INFO, "Constructor");
	this.bc = context;
	this.log = log;
    }


    /**
     * Starts up the handler. This is called when the handler is initially
     * loaded into the framework.
     */
    public void start() {
	log.log(log.LOG_INFO, "start()");
	// register this handler as a service
	this.svcreg = bc.registerService(handlerClass, this, null);
    }
    

    /**
     * Stops this client handler. This is called when the client is shut down.
     */
    public void stop() {
    log.log(log.LOG_INFO, "stop()");
	// unregister this handler service
	svcreg.unregister();
	svcreg = null;
    }

    /**
     * Updates this bundle.
     * @param url The URL to get a new version of the bundle from.
     * @param cntxt The current context of this bundle.
     */
    public synchronized void updateAgent(String url, BundleContext cntxt) {
	log.log(log.LOG_INFO, "updateAgent()");
    	try {
    		// When the URL equals the bundle's own location, the framework refetches from that
    		// location itself. Any other URL is opened and streamed in.
    		if (url.equals(cntxt.getBundle().getLocation())) {
        		// update bundle from its default location
        		cntxt.getBundle().update();
    		}
    		else {
            	// get new URL to update bundle
            	URL updateURL = new URL(url);

        		// update bundle
            	InputStream is = updateURL.openStream();
            	// The stream is handed to the framework as the new bundle content and closed only
            	// after update returns normally.
            	cntxt.getBundle().update(is);
            	is.close();
    		}
	    } catch (BundleException e) {
	    	log.log(log.LOG_ERROR, "BundleBxception", e);
	    } catch (MalformedURLException e) {
	    	log.log(log.LOG_ERROR, "MalformedURLException", e);
	    } catch (IOException e) {
	    	log.log(log.LOG_ERROR, "IOException", e);
	    }
    }
}
