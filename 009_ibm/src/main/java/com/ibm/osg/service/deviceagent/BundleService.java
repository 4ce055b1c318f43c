package com.ibm.osg.service.deviceagent;

import com.ibm.osg.service.deviceagenthandler.DeviceAgentHandler;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * To provide a service to application bundles.
 * This service object has logger and UI interface access code.
 *
 */
public class BundleService implements ServiceListener
{
	private static final String copyrightString = "(C) Copyright Example Software Corp. 2000";


	/*
	 * Variables
	 */
	BundleContext bc;

	/*
	 * DeviceAgentIF services
	 */
	LogService logSvc = null; // org.osgi.service.log.LogService
	private ServiceReference logRef = null;
	private static String logsvcClass = "org.osgi.service.log.LogService";

	DeviceAgentHandler handlerSvc = null; // com.ibm.osg.service.deviceagenthandler.DeviceAgentHandler
	private ServiceReference handlerRef = null;
	final static String handlerClass = "com.ibm.osg.service.deviceagenthandler.DeviceAgentHandler";

	boolean gui = false;


	/*
	 * Constructor
	 */
	public BundleService (BundleContext bc)
	{
		this.bc = bc;
	}


	/*
	 * Agent start
	 */
	void start() 
	{
		// Fetches services that are already registered; the listener then keeps them current.
		getLogService();
		getHandlerService();
		bc.addServiceListener (this);
		// This is the same selection mode 1 that makes ApplicationList hand the choice to
		// guiDoSelection.
		gui = (DefaultData.getSelectionMode() == 1);
	}


	/*
	 * Agent stop
	 */
	void stop()
	{
		ungetLogService();
		ungetHandlerService();
		bc.removeServiceListener (this);
		// With bc null, start cannot be called again on this instance.
		bc = null;
	}


	/*
	 * ServiceListener
	 */
	public void serviceChanged (ServiceEvent evt)
	{
		// Matches on objectClass and handles only the first matching class; MODIFIED events are
		// ignored. Any exception is swallowed, so nothing is thrown back into event delivery.
		try {
			String [] objectClass = (String []) evt.getServiceReference().getProperty ("objectClass");
			for (int i=0; i<objectClass.length; i++) 
			{
				if (objectClass[i].equals (logsvcClass))
				{
					switch (evt.getType())
					{
					case ServiceEvent.REGISTERED:
						getLogService();
						return;
					case ServiceEvent.UNREGISTERING:
						ungetLogService();
						return;
					}
				}

				if (objectClass[i].equals (handlerClass))
				{
					switch (evt.getType())
					{
					case ServiceEvent.REGISTERED:
						getHandlerService();
						return;
					case ServiceEvent.UNREGISTERING:
						ungetHandlerService();
						return;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * logSvc access methods
	 */
	synchronized void getLogService ()
	{
		// Does nothing if a service is already held, so repeated REGISTERED events take no extra
		// references. It is synchronized against the event thread and start.
		if (logSvc == null) 
		{
			logRef = bc.getServiceReference (logsvcClass);
			if (logRef != null) 
			{
				logSvc = (LogService) bc.getService (logRef);
			}
		}
	}


	synchronized void ungetLogService ()
	{
		// The reference is released only if it was obtained. Both fields are cleared so that a
		// later get fetches anew.
		if (logSvc != null) 
		{
			if (logRef != null) 
			{
				bc.ungetService (logRef);
				logRef = null;
			}
			logSvc = null;
		}
	}

	/*
	 * DeviceAgentHandler access methods
	 */
	synchronized void getHandlerService ()
	{
		if (handlerSvc == null) 
		{
			handlerRef = bc.getServiceReference (handlerClass);
			if (handlerRef != null) 
			{
				handlerSvc = (DeviceAgentHandler) bc.getService (handlerRef);
			}
		}
	}


	synchronized void ungetHandlerService ()
	{
		if (handlerSvc != null) 
		{
			if (handlerRef != null) 
			{
				bc.ungetService (handlerRef);
				handlerRef = null;
			}
			handlerSvc = null;
		}
	}


	/******************
	 *
	 * Default user interface methods
	 *
	 ******************/

	/*
	 * Password dialog
	 */
	Password dialogInputPassword (Password password, int style)
	{
		// These UI defaults apply when nothing overrides them: the password comes back unchanged,
		// the confirmations answer yes, and setNativeConfiguration reports false.
		return password;
	}


	/*
	 * total progress percentage display
	 */
	void progressDisplay (int percent)
	{
	}


	/*
	 * selection progress dialog
	 */
	void progressDisplay (ApplicationList list)
	{
	}


	/*
	 * ask reboot confirmation.
	 */
	boolean rebootConfirmation ()
	{
		return true;
	}


	/*
	 * ask minimum deployment permissions
	 */
	boolean minimumMode (String PvCAgentVersion)
	{
		return true;
	}


	/*
	 * ask to select the packages > ApplicationList
	 */
	ApplicationList guiDoSelection (ApplicationList appList)
	{
		return appList;
	}


	/*
	 * Native Commandline Interface method
	 */
	boolean setNativeConfiguration (String key, String value)
	{
		return false;
	}


	/*
	 * jobNotify is called at job completion
	 */
	void jobNotify (boolean success, String cmd)
	{
	}


	/*
	 * getFreeSpace : how many bytes can be downloaded
	 */
	int getFreeSpace()
	{
		return DefaultData.getFreeSpace();
	}


	/*
	 * set or clear "environment error" flag
	 */
	void connectionManager (boolean errFlag)
	{
	}

}
