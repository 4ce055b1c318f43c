/*
 * Serves an HTML page for viewing and editing the device agent's settings and for starting or
 * stopping the agent and its bundle, and keeps those settings in Configuration Admin under one
 * PID. One object acts as bundle activator, servlet, bundle listener, tracker customizer for three
 * services and ManagedService. start opens trackers whose addingService callbacks register the
 * servlet with the HTTP service, capture the agent service and, once Configuration Admin appears,
 * load or seed the shared cprops dictionary. doGet renders cprops as a form, and doPost writes
 * edits back to cprops and to Configuration Admin, which then calls updated. updated checks types
 * and corrects out-of-range times, timeouts and a changed device ID, writing cprops again when it
 * changed anything.
 */
package com.ibm.osg.service.deviceagentconfig;

import com.ibm.osg.service.deviceagent.DeviceAgentService;
import com.ibm.osg.service.deviceagenthandler.LogTracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The framework callbacks and the servlet request threads all share the same fields; of the
 * methods here only getAgentBundle and updated are synchronized.
 */
public class DeviceAgentConfigBundle extends HttpServlet implements BundleActivator,
		BundleListener, ServiceTrackerCustomizer, ManagedService
{
	/**
	 * The same alias is used to register the servlet in addingService and to unregister it in
	 * removedService, so both must keep using this field.
	 */
	private static String servletURI = "/deviceagentconfig";
	/**
	 * Used both as the service PID of the ManagedService registration and as the PID passed to
	 * getConfiguration, which ties updated() to the configuration that getDictionary and
	 * setDictionary read and write.
	 */
	private static String PID = "DeviceAgent";
	private static String AGENT_BUNDLE_NAME = "IBM Device Agent";
	/**
	 * Every setting is stored in cprops as this prefix, a slash and the key name, for example
	 * "PvCAgent/ProxyPort"; doGet strips the prefix and slash to get form field names, and doPost
	 * adds them back.
	 */
	private static String PVCAGENT_KEY = "PvCAgent";
	private static String SERVLET_TITLE = "IBM Device Agent Servlet";
	/**
	 * All submit buttons share this name, so doPost learns which one was pressed by reading this
	 * parameter and comparing it with the button labels below.
	 */
	private static String BUTTON_NAME = "controlAgent";
	private static String BUTTON_SAVE =  "Save";
	private static String BUTTON_START = "Start Agent";
	private static String BUTTON_STOP = "Stop Agent";
	private static String BUTTON_CHECKJOB = "Check job";
	private static String BUTTON_STARTBUNDLE = "Start Agent Bundle";
	private static String BUTTON_STOPBUNDLE = "Stop Agent Bundle";

    /**
     * Setting names; each is used as a form field name, as a resource bundle key in initializeData
     * and, with the prefix, as a key in cprops.
     */
    public static final String keyServerAddress = "ServerAddress";
    public static final String keyEnrollServerAddress = "EnrollServerAddress";
    public static final String keyDeviceClassShortName = "DeviceClassShortName";
    public static final String keyProxyAddress = "ProxyAddress";
    public static final String keyProxyPort = "ProxyPort";
    public static final String keyProxyEnable = "ProxyEnable";
    public static final String keyPollingInterval = "PollingInterval";
    public static final String keyPollingEnable = "PollingEnable";
    public static final String keyPollingStart = "PollingStart";
    public static final String keyPollingEnd = "PollingEnd";
    public static final String keyRebootStart = "RebootStart";
    public static final String keyRebootEnd = "RebootEnd";
    public static final String keyPanelTimeout = "PanelTimeout";
    public static final String keyAuthenticationUserID = "AuthenticationUserID";
    public static final String keyAuthenticationPassword = "AuthenticationPassword";
    public static final String keyRealmName = "RealmName";
    public static final String keySelectionMode = "SelectionMode";
    public static final String keyTraceLevel = "TraceLevel";
    public static final String keyExternalEnrollExist = "ExternalEnrollExist";
    public static final String keyUserAgentPostfix = "UserAgentPostfix";
    public static final String keyTempPath = "TempPath";
    public static final String keyMinimumTempPath = "MinimumTempPath";
    public static final String keyTestPollingInterval = "TestPollingInterval";
    public static final String keyDeviceID = "DeviceID";
    public static final String keyDeviceIDEnrollDone = "DeviceIDEnrollDone";

	BundleContext bc = null;
	LogTracker log = null;
	/**
	 * Shared settings dictionary, replaced by getDictionary and mutated by initializeData, doPost
	 * and updated; it stays null until Configuration Admin has been seen.
	 */
	Dictionary cprops = null;
	ServiceTracker httpTracker = null;
	ServiceTracker agentTracker = null;
	ServiceTracker configAdminTracker = null;
	ServiceRegistration managedservice = null;
	ConfigurationAdmin cmSvc = null;
	DeviceAgentService agentSvc = null;
	/**
	 * Set only by getAgentBundle and never cleared; while null, doGet shows no control buttons at
	 * all.
	 */
	Bundle agentBundle = null;

	private static final String agentClass = "com.ibm.osg.service.deviceagent.DeviceAgentService";
	/**
	 * Static initializers run in textual order, so when this runs the later-declared
	 * httpServiceClass is still null and classForName loads the class and caches it there; the
	 * later declarations have no initializer and do not reset the cached value.
	 */
	private static final String httpClass = (DeviceAgentConfigBundle.httpServiceClass != null ? DeviceAgentConfigBundle.httpServiceClass
			: (httpServiceClass = classForName("org.osgi.service.http.HttpService"))).getName();
	private static final String CMADMIN_CLASS = (DeviceAgentConfigBundle.configAdminClass != null ? DeviceAgentConfigBundle.configAdminClass
			: (configAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin"))).getName();

	static Class httpServiceClass;
	static Class configAdminClass;
	static Class managedServiceClass;

	public DeviceAgentConfigBundle()
	{
		super();
	}

	/**
	 * Order matters: bc and log must exist before the trackers open, because opening a tracker
	 * calls addingService at once for services already registered, and that code uses both.
	 */
	public void start(BundleContext bc)
	{
		// save off bundle context
		this.bc = bc;
		// add bundle listener
		bc.addBundleListener(this);
		// create logger
		log = new LogTracker(bc, System.err);
		// create service trackers
		httpTracker = new ServiceTracker(bc, httpClass, this);
		// All three trackers use this object as customizer, so addingService and removedService
		// tell the services apart by their objectClass property.
		agentTracker = new ServiceTracker(bc, agentClass, this);
		configAdminTracker = new ServiceTracker(bc, CMADMIN_CLASS, this);
		// open service trackers
		httpTracker.open();
		agentTracker.open();
		configAdminTracker.open();
		// create ManagedService properties
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION, "OSGi Service Platform - Release 2");
		// Registering with this PID makes Configuration Admin deliver the stored configuration to
		// updated().
		p.put(Constants.SERVICE_PID, PID);
		// register ManagedService
		managedservice = bc.registerService((managedServiceClass != null ? managedServiceClass
				: (managedServiceClass = classForName("org.osgi.service.cm.ManagedService")))
				.getName(), this, p);
	}

	/**
	 * The listener is added in start, so this bundle's own STARTED event arrives after start
	 * returns, and only then is the agent bundle searched for.
	 */
	public void bundleChanged(BundleEvent event)
	{
		log.log(LogService.LOG_DEBUG, "bundleChanged()");
		if ((event.getBundle() == bc.getBundle())
				&& (event.getType() == BundleEvent.STARTED))
			getAgentBundle();
	}

	/**
	 * Returns the service object to be tracked, or null when the HTTP servlet registration failed,
	 * in which case the tracker does not track that service and removedService is never called for
	 * it. A service published under several matching class names would set ret more than once, and
	 * the last match wins.
	 */
	public Object addingService(ServiceReference reference)
	{
		log.log(LogService.LOG_DEBUG, "addingService()");
		Object ret = null;
		// OBJECTCLASS lists every interface name the service was registered under.
		String serviceClasses[] = (String[]) reference.getProperty(Constants.OBJECTCLASS);

		for (int i = 0; i < serviceClasses.length; i++) {

			if (serviceClasses[i].equals(agentClass)) {
				log.log(LogService.LOG_DEBUG, "Adding agent service");
				// The agent service is kept in agentSvc for doGet and doPost and released again in
				// removedService.
				agentSvc = (DeviceAgentService) bc.getService(reference);
				ret = agentSvc;
			}

			if (serviceClasses[i].equals(httpClass)) {

				log.log(LogService.LOG_DEBUG, "Adding http service");
				HttpService httpSvc = (HttpService) bc.getService(reference);

				if (httpSvc != null)
				{
					try
					{
						// Registering servlet
						httpSvc.registerServlet(servletURI, this, null, null);
						// Registered with no init parameters and no HttpContext, so the HTTP
						// service falls back to its default context.
						log.log(LogService.LOG_DEBUG, "registerServlet");

					} catch (ServletException e)
					{
						Throwable t = e.getRootCause();
						if (t == null)
						{
							t = e;
						}
						log.log(LogService.LOG_ERROR, "registerServlet ServletException", t);
						// On any registration failure the service is released and httpSvc becomes
						// null, so null is returned below and the service goes untracked.
						bc.ungetService(reference);
						httpSvc = null;
					} catch (NamespaceException e)
					{
						Throwable t = e.getException();
						if (t == null)
						{
							t = e;
						}
						log.log(LogService.LOG_ERROR, "registerServlet NamespaceException", t);
						bc.ungetService(reference);
						httpSvc = null;
					}

				}

				ret = httpSvc;
			}

			if (serviceClasses[i].equals(CMADMIN_CLASS)) {
				log.log(LogService.LOG_DEBUG, "Adding Config admin service");
				cmSvc = (ConfigurationAdmin) bc.getService(reference);
				// Loading the settings here means cprops is filled as soon as Configuration Admin
				// is available, which doGet and updated depend on.
				getDictionary();
				ret = cmSvc;
			}

		}


		return ret;

	}

	public void modifiedService(ServiceReference reference, java.lang.Object svc)
	{
		log.log(LogService.LOG_DEBUG, "modifiedService()");

	}

	/**
	 * Undoes addingService for the agent and HTTP services; for HTTP the servlet alias is removed
	 * before the service reference is released.
	 */
	public void removedService(ServiceReference reference, java.lang.Object svc)
	{
		log.log(LogService.LOG_DEBUG, "removedService()");
		String serviceClasses[] = (String[])
		reference.getProperty(Constants.OBJECTCLASS);

		for (int i = 0; i < serviceClasses.length; i++)
		{
			if (serviceClasses[i].equals(agentClass))
			{
				log.log(LogService.LOG_DEBUG, "Removing agent service");
				bc.ungetService(reference);
				agentSvc = null;
			}

			if (serviceClasses[i].equals(httpClass))
			{
				log.log(LogService.LOG_DEBUG, "Removing http service");
				/* Unregistering servlet */
				((HttpService) svc).unregister(servletURI);
				// Releases the reference taken by getService in addingService.
				bc.ungetService(reference);
			}

		}
	}

	/**
	 * The ManagedService is unregistered first so Configuration Admin stops calling updated, and
	 * bc is cleared last so that a late call to updated skips its work.
	 */
	public void stop(BundleContext bc)
	{
		log.log(LogService.LOG_DEBUG, "stop()");
		if(managedservice!=null){
			managedservice.unregister();
			managedservice=null;
		}

		bc.removeBundleListener(this);
		((ServiceTracker) log).close();
		this.bc = null;
	}

	/**
	 * Fills cprops with each setting that is missing, called by getDictionary only after it has
	 * put an empty Hashtable into cprops. The array holds four entries per setting: key, type
	 * letter, default value and resource bundle name.
	 */
	private void initializeData()
	{
		log.log(LogService.LOG_DEBUG, "initializeData()");
		// key, type (S = String, I = Integer, B = Boolean), default value, resource bundle
		String lable[] = {
			keyServerAddress, "S", "none", "PvCAgentNetwork",
			keyEnrollServerAddress, "S", "none", "PvCAgentNetwork",
			keyDeviceClassShortName, "S", "none", "PvCAgentNetwork",
			keyProxyAddress, "S", "none", "PvCAgentNetwork",
			keyProxyPort, "I", "80", "PvCAgentNetwork",
			keyProxyEnable, "B", "false", "PvCAgentNetwork",
			keyPollingInterval, "I", "4", "PvCAgentNetwork",
			keyPollingEnable, "B", "true", "PvCAgentNetwork",
			keyPollingStart, "S", "2:00", "PvCAgentNetwork",
			keyPollingEnd, "S", "2:00", "PvCAgentNetwork",
			keyRebootStart, "S", "2:00", "PvCAgentNetwork",
			keyRebootEnd, "S", "2:00", "PvCAgentNetwork",
			keyPanelTimeout, "I", "60", "PvCAgentNetwork",
			keyAuthenticationUserID, "S", "none", "PvCAgentUser",
			keyAuthenticationPassword, "S", "none", "PvCAgentUser",
			keyRealmName, "S", "none", "PvCAgentUser",
			keySelectionMode, "I", "2", "PvCAgentSystem",
			keyTraceLevel, "I", "0", "PvCAgentSystem",
			keyExternalEnrollExist, "I", "0", "PvCAgentSystem",
			keyUserAgentPostfix, "S", "none", "PvCAgentSystem",
			keyTempPath, "S", "/dev/shmem", "PvCAgentSystem",
			keyMinimumTempPath, "S", "/tmp", "PvCAgentSystem",
			keyTestPollingInterval, "I", "300", "PvCAgentSystem",
			keyDeviceID, "S", this.setDeviceID(), "PvCAgentSystem",
			keyDeviceIDEnrollDone, "B", "false", "PvCAgentSystem"
		};

		// The array is built on every call, so setDeviceID creates a new ID each time even when a
		// device ID is already stored and the entry is skipped.
		for (int i = 0; i < lable.length; i += 4) {
			// Keys already present are left unchanged, so values that are already stored are never
			// overwritten by defaults.
			if (cprops.get(PVCAGENT_KEY + "/" + lable[i]) == null) {
				try {
				   // Any failure here, such as a missing bundle or key, a bundle that is not a
				   // PropertyResourceBundle, or a value that is not a number, ends in the catch
				   // below, which uses the default instead.
				   PropertyResourceBundle bundle = (PropertyResourceBundle) ResourceBundle.getBundle(lable[i + 3]);
				   String propvalue = bundle.getString(lable[i]);
				   log.log(LogService.LOG_DEBUG,"property " + lable[i] + "=" + propvalue);
					if (lable[i + 1].equals("S")) {
						cprops.put(PVCAGENT_KEY + "/" + lable[i], propvalue);

					} else {
						if (lable[i + 1].equals("I"))
							cprops.put(PVCAGENT_KEY + "/" + lable[i], new Integer(propvalue));
						else if (lable[i + 1].equals("B")) {
							// new Boolean(String) yields true only for "true" in any letter case;
							// every other text gives false.
							cprops.put(PVCAGENT_KEY + "/" + lable[i], new Boolean(propvalue));
						}
					}
				} catch (Exception e) {
					// The default is converted by the same type letter; a conversion failure is
					// logged and the setting stays absent from cprops.
					if (!lable[i + 2].equals("")) {
						try {
							if (lable[i + 1].equals("S")) {
								cprops.put(PVCAGENT_KEY + "/" + lable[i], lable[i + 2]);

							} else {
								if (lable[i + 1].equals("I"))
									cprops.put(PVCAGENT_KEY + "/" + lable[i], new Integer(lable[i + 2]));
								else if (lable[i + 1].equals("B")) {
									cprops.put(PVCAGENT_KEY + "/" + lable[i], new Boolean(lable[i + 2]));
								}

							}

						} catch (Exception e1) {
							log.log(LogService.LOG_ERROR, "Exception [" + lable[i] + "] set error", e1);
						}
                        }
                    }

		        }
            }

    }

	/**
	 * Reloads cprops from Configuration Admin on every request, so the form reflects changes made
	 * elsewhere, then writes one text field per prefixed setting and the buttons that fit the
	 * current agent state.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
	{
		PrintWriter out = null;

		log.log(LogService.LOG_DEBUG, "doGet()");
		// If Configuration Admin is not available, getDictionary logs the exception and cprops
		// keeps its previous content.
		getDictionary();
		res.setContentType("text/html");
		try {
			out = res.getWriter();
		} catch (Exception e) {
			log.log(LogService.LOG_DEBUG, "Failed to get OutputStream");
			e.printStackTrace();
			return;
		}

		try {
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + SERVLET_TITLE + "</title>");
			out.println("</head>");
			out.println("<body>");

			out.println("<form action=\"" + req.getServletPath()
					+ "\" method=\"POST\">");

			out.println("<table border=1>");
			out.println("<caption>Configuration</caption>");
			out.println("<thead>");
			out.println("<tr>");
			out.println("<th scope=col>Parameter Name</th>");
			out.println("<th scope=col>Setting Value</th>");
			out.println("<th scope=col>Parameter Name</th>");
			out.println("<th scope=col>Setting Value</th>");
			out.println("</tr>");
			out.println("</thead>");
			String key = null, keyname = null;
			Object value = null;

			Enumeration e = null;
			// two parameters per table row
			boolean alt = true;
			out.println("<tbody class=base>");
			e = cprops.keys();

			// Hashtable enumeration order is unspecified, so the settings may appear in any order
			// on the page.
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = cprops.get(key);
				if (key.startsWith(PVCAGENT_KEY)) {
					// Removes the prefix and the slash: "PvCAgent/ProxyPort" becomes "ProxyPort".
					keyname = key.substring(PVCAGENT_KEY.length() + 1);
					// alt is true when the next cell opens a new row; with five settings, rows of
					// two, two and one are written, and the last row is closed after the loop.
					if (alt) {
						out.println("<tr>");
					}
					out.println("<td scope=row align=right>"+keyname+"</td>");
					out.println("<td>");

					if (value instanceof String) {
						out.println("<input type=\"text\" name=\"" + keyname
								+ "\" value=\"" + escapeHtml((String) value) + "\"><br>");
					} else if (value instanceof Integer) {
						out.println("<input type=\"text\" name=\"" + keyname
								+ "\" value=\"" + value.toString()
								+ "\"><br>");
					} else if (value instanceof Boolean) {
						out.println("<input type=\"text\" name=\"" + keyname
								+ "\" value=\"" + value.toString()
								+ "\"><br>");
					}
					out.println("</td>");
					if (alt == true) {
						alt = false;
					} else {
						out.println("</tr>");
						alt = true;
					}
				}

			}

			// Closes a row holding only one setting, which happens when the count of prefixed
			// settings is odd.
			if (alt == false) {
				out.println("</tr>");
				alt = true;
			}
			out.println("</tbody>");
			out.println("</table>");
			out.println("<hr>");

			// While the agent bundle is active, the page offers stopping the bundle plus either
			// Start Agent or Stop Agent and Check job, depending on the service's status.
			// Otherwise it offers Save and Start Agent Bundle, so settings can be saved from the
			// page only while the agent bundle is not active.
			if (agentBundle != null) {
				if (agentBundle.getState() == Bundle.ACTIVE) {
					out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + this.BUTTON_STOPBUNDLE + "\">");
					if (agentSvc != null) {
						if (agentSvc.getAgentStatus() == false) {
							out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + BUTTON_START + "\">");
						} else {
							out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + BUTTON_STOP + "\">");
							out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + BUTTON_CHECKJOB + "\">");
						}
					}
				} else {
					out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + this.BUTTON_SAVE + "\">");
					out.println("<input type=submit name=" + BUTTON_NAME + " value=\"" + this.BUTTON_STARTBUNDLE + "\">");
				}
			}
			out.println("</form>");
			out.println("</body>");
			out.println("</html>");

		} // try
		catch (Throwable ex) {
			log.log(LogService.LOG_DEBUG, "Error printing form");
		}

	}

	/**
	 * Dispatches on the label of the pressed button; a label that matches none of the buttons
	 * writes an empty response.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	{
		log.log(LogService.LOG_DEBUG,"doPost()");
		PrintWriter out = null;

		res.setContentType("text/html");
		try
		{
			out = res.getWriter();
		} catch (Exception e)
		{
			log.log(LogService.LOG_DEBUG, "Failed to get OutputStream");
			e.printStackTrace();
			return;
		}
		// getParameter returns the value of the button that was clicked, which is its label.
		String command=req.getParameter(BUTTON_NAME);
		if(command.equals(BUTTON_SAVE))
		{
		out.println("<html>");
		out.println("<head>");
		out.println("<title>" + SERVLET_TITLE + "</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h1>Configuration Saved</h1>");
		out.println("<hr>");

		try
		{
			// Every request parameter is tried as a setting, including the button itself; names
			// with no entry in cprops give null and fall through all three type checks without
			// effect.
			Enumeration names = req.getParameterNames();
			String name = null;
			Object obj = null;
			while (names.hasMoreElements())
			{
				name = (String) names.nextElement();
				String pvt = PVCAGENT_KEY + "/" + name;
				obj = cprops.get(pvt);
				// The type of the stored value decides how the text is converted, so a setting
				// keeps the type it already has.
				if (obj instanceof String)
				{
					cprops.put(pvt, req.getParameter(name));
					out.println(escapeHtml(name) + " = " + escapeHtml((String) cprops.get(pvt)) + "<br>");

				} else if (obj instanceof Integer)
				{

					try
					{
						cprops.put(pvt, new Integer(req.getParameter(name)));
						out.println(escapeHtml(name) + " = " + cprops.get(pvt).toString() + "<br>");
					} catch (NumberFormatException nfe)
					{
						// A value that is not a number leaves the old Integer in cprops; for
						// example, "abc" for ProxyPort keeps the previous port.
						out.println(escapeHtml(name) + " not saved: not a number<br>");
					}

				} else if (obj instanceof Boolean)
				{

					// Any text other than "true" in any letter case is saved as false.
					cprops.put(pvt, new Boolean(req.getParameter(name)));
					out.println(escapeHtml(name) + " = " + cprops.get(pvt).toString() + "<br>");

				}
			}

		} catch (Throwable e)
		{
			log.log(LogService.LOG_DEBUG, "Error displaying HttpRequest Parameters");
		}

		out.println("<hr>");
		out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
		out.println("</body>");
		out.println("</html>");

		// Writing the configuration makes Configuration Admin call updated with the new values,
		// where they are type-checked and corrected.
		setDictionary();
		}
		else if(command.equals(BUTTON_START)){

			out.println("<html>");
		    out.println("<head>");
		    out.println("<title>" + SERVLET_TITLE + "</title>");
		    out.println("</head>");
			out.println("<body>");

			try {
				// A BundleException is shown on the page, using the nested exception when there is
				// one and the message otherwise.
				agentSvc.startAgent();
				out.println("<h1>" + AGENT_BUNDLE_NAME + " has been started</h1>");
			}catch (BundleException e) {
			    if (e.getNestedException()==null) {
				log.log(LogService.LOG_DEBUG, e.getMessage());
				out.println("<h1>" + e.getMessage() + "</h1>");
			    } else {
				out.println("<h1>" + e.getNestedException() + "</h1>");
			    }
			}
			out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
			out.println("</body>");
			out.println("</html>");
		}
		else if(command.equals(BUTTON_STOP)){
			// Status is not checked here; the page reports the agent as stopped once stopAgent
			// returns.
			agentSvc.stopAgent();

			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + SERVLET_TITLE + "</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("<h1>" + AGENT_BUNDLE_NAME + " is stopped</h1>");
			out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
			out.println("</body>");
			out.println("</html>");
		}
		else if(command.equals(BUTTON_CHECKJOB)){

			out.println("<html>");
		    out.println("<head>");
		    out.println("<title>" + SERVLET_TITLE + "</title>");
		    out.println("</head>");
			out.println("<body>");

			// The boolean result of startCheckJob chooses between the two messages.
			if (agentSvc.startCheckJob())
				out.println("<h1>" + AGENT_BUNDLE_NAME + " is ckecking for jobs</h1>");
			else
				out.println("<h1>" + AGENT_BUNDLE_NAME + " is currently busy and could not check for jobs</h1>");
			out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
			out.println("</body>");
			out.println("</html>");
		}
		else if(command.equals(this.BUTTON_STARTBUNDLE)){
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + SERVLET_TITLE + "</title>");
			out.println("</head>");
			out.println("<body>");

			try {
				// Starts the bundle found by getAgentBundle, which registers the agent service
				// that agentTracker then picks up.
				agentBundle.start();
				out.println("<h1>" + AGENT_BUNDLE_NAME + " bundle has been started</h1>");
			}catch (BundleException e) {
				if (e.getNestedException()==null) {
				log.log(LogService.LOG_DEBUG, e.getMessage());
				out.println("<h1>" + e.getMessage() + "</h1>");
				} else {
					out.println("<h1>" + e.getNestedException() + "</h1>");
				}
			}
			out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
			out.println("</body>");
			out.println("</html>");
		}
		else if(command.equals(this.BUTTON_STOPBUNDLE)){
			out.println("<html>");
			out.println("<head>");
			out.println("<title>" + SERVLET_TITLE + "</title>");
			out.println("</head>");
			out.println("<body>");

			try {
				// Stopping the bundle unregisters its services, so agentTracker calls
				// removedService and agentSvc becomes null.
				agentBundle.stop();
				out.println("<h1>" + AGENT_BUNDLE_NAME + " bundle has been stopped</h1>");
			}catch (BundleException e) {
				log.log(LogService.LOG_DEBUG, e.getMessage());
				out.println("<h1>" + e.getMessage() + "</h1>");
			}
			out.println("<a href = \"" + req.getServletPath() + "\">Back</a>");
			out.println("</body>");
			out.println("</html>");
		}
	}

	// escapes HTML special characters; null stays null
	private static String escapeHtml(String s)
	{
		// Example: the input a<"b" becomes a&lt;&quot;b; all other characters are copied
		// unchanged.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the configuration bound to this bundle's location; when none has properties yet, it
	 * seeds cprops from resource bundles and defaults and stores it right away, so later calls
	 * find it.
	 */
	private void getDictionary()
	{
		log.log(LogService.LOG_DEBUG, "getDictionary()");
		try {
			String loc = bc.getBundle().getLocation();
			// getProperties returns null for a configuration that has never been updated, which is
			// the signal to seed the defaults.
			cprops = cmSvc.getConfiguration(PID, loc).getProperties();

			if (cprops == null) {
				log.log(LogService.LOG_WARNING, "Creating new config properties");
				cprops = new Hashtable();
				initializeData();
				// Writing the seeded settings back triggers updated with them, just as a save from
				// the page does.
				setDictionary();
			} else {
				log.log(LogService.LOG_DEBUG, "Config properties are found");
			}
		} catch (Exception ex) {
			log.log(LogService.LOG_ERROR, "Exception", ex);
		}
	}

	/**
	 * Pushes the whole cprops dictionary to Configuration Admin; an IOException is only logged, so
	 * the caller is not told that the write failed.
	 */
	private void setDictionary()
	{
		log.log(LogService.LOG_DEBUG, "setDictionary()");

		// get config object
	    String loc = bc.getBundle().getLocation();
	    try {
	    	// Configuration Admin then calls updated on the registered ManagedService with the new
	    	// properties.
	    	cmSvc.getConfiguration( PID, loc ).update(cprops);
	    } catch (IOException e) {
	    	log.log(LogService.LOG_DEBUG, "Exception calling config update: " + e.getMessage());
	    }
	}

	/**
	 * Produces the default device ID from the string form of a new GUID object.
	 */
	private String setDeviceID()
	{
	   log.log(LogService.LOG_DEBUG, "setDeviceID()");
	   String id= null;
	   GUID guid = new GUID();
	   id = guid.toString();
	   return id;
	}

    /**
     * Takes the first installed bundle whose Bundle-Name header matches AGENT_BUNDLE_NAME ignoring
     * case; if none matches, agentBundle keeps its earlier value.
     */
    synchronized void getAgentBundle() {
    	log.log(LogService.LOG_DEBUG, "getAgentBundle()");
	Bundle bundles[] = bc.getBundles();

	Dictionary bundleHeaders = null;
	String bundleName = null;
	for (int i=0; i < bundles.length; i++) {
	    bundleHeaders = bundles[i].getHeaders();
	    bundleName = (String) bundleHeaders.get("Bundle-Name");
	    // A bundle without a Bundle-Name header gives null here, and equalsIgnoreCase(null) is
	    // false, so such bundles are simply skipped.
	    if (AGENT_BUNDLE_NAME.equalsIgnoreCase(bundleName)) {
		agentBundle = bundles[i];
		break;
	    }
	}
	if (agentBundle == null) {
		log.log(LogService.LOG_DEBUG, "Agent bundle not found");
	} else {
		log.log(LogService.LOG_DEBUG, "Agent bundle found");
		}
    }

	/**
	 * Called by Configuration Admin with this PID's properties, including after each
	 * setDictionary. Wrong types throw ConfigurationException, while out-of-range values are
	 * corrected in cprops rather than in newCfg. When a correction is made, cprops is written
	 * back, and the next call sees the corrected values and writes nothing, so the round trip
	 * ends.
	 */
	public synchronized void updated(Dictionary newCfg)
			throws ConfigurationException
	{
		log.log(LogService.LOG_DEBUG, "updated()");
		boolean noAutoUpdate = false;
		// We have been registered as a managed service and our config
	    // admin properties have been updated.
		if (bc != null)
		{
			// A null dictionary means no configuration is stored yet; getDictionary seeds it
			// later.
			if (newCfg == null)
			{
				log.log(LogService.LOG_WARNING, "updated properties are null");
				return;
			}
			// validate the types of our properties; an invalid type
			// raises a ConfigurationException
			Object obj = newCfg.get(PVCAGENT_KEY + "/" + keyAuthenticationUserID);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyAuthenticationUserID,
							"not a String");
				String authenticationUserID = (String) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyAuthenticationPassword);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyAuthenticationPassword,
							"not a String");
				String authenticationPassword = (String) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyRealmName);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyRealmName,
							"not a String");
				String realm = (String) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyServerAddress);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyServerAddress,
							"not a String");
				String hostName = (String) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyProxyAddress);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyProxyAddress,
							"not a String");
				String hostName = (String) obj;
			}
			// times of day ("h:mm") of a full day or more are reset to the default
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyRebootStart);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyRebootStart,
							"not a String");
				String rebootStart = (String) obj;
				String defaultTime = "2:00";
				try {
					// Converts "h:mm" to minutes since midnight: "23:30" gives 23*60+30 = 1410,
					// which is kept, while "24:00" gives 1440 and is reset to "2:00".
					int RebootStart = Integer.parseInt(rebootStart.substring(0,rebootStart.indexOf(':'))) *60+
					Integer.parseInt(rebootStart.substring(rebootStart.indexOf(':')+1));
					// 24*60 = 1440 minutes is one full day; values at or above it are replaced and
					// a write-back is requested.
					if (RebootStart >= 24*60) {
						cprops.put(PVCAGENT_KEY + "/" + keyRebootStart, defaultTime);
						noAutoUpdate = true;
					}
				}
				catch ( NumberFormatException ex )
				{
					log.log(LogService.LOG_ERROR, "NumberFormatException", ex);
				}
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyRebootEnd);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyRebootEnd,
							"not a String");
				String rebootEnd = (String) obj;
				String defaultTime = "2:00";
				try {
					int RebootEnd = Integer.parseInt(rebootEnd.substring(0,rebootEnd.indexOf(':'))) *60+
					Integer.parseInt(rebootEnd.substring(rebootEnd.indexOf(':')+1));
					if (RebootEnd >= 24*60) {
						cprops.put(PVCAGENT_KEY + "/" + keyRebootEnd, defaultTime);
						noAutoUpdate = true;
					}
				}
				catch ( NumberFormatException ex )
				{
					log.log(LogService.LOG_ERROR, "NumberFormatException", ex);
				}
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyPollingStart);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyPollingStart,
							"not a String");
				String pollingStart = (String) obj;
				String defaultTime = "2:00";
				try
				{
					int PollingStart = Integer.parseInt(pollingStart.substring(0,pollingStart.indexOf(':'))) *60+
					Integer.parseInt(pollingStart.substring(pollingStart.indexOf(':')+1));
					// Same rule as the reboot times: "25:10" gives 1510, which is not below 1440,
					// so PollingStart becomes "2:00".
					if (PollingStart >= 24*60) {
						cprops.put(PVCAGENT_KEY + "/" + keyPollingStart, defaultTime);
						noAutoUpdate = true;
					}
				} catch (NumberFormatException ex)
				{
					log.log(LogService.LOG_ERROR, "NumberFormatException", ex);
				}
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyPollingEnd);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyPollingEnd,
							"not a String");
				String pollingEnd = (String) obj;
				// The default of 120 minutes matches "2:00" and is overwritten by the parse below.
				int PollingEnd = 2*60;
				String defaultTime = "2:00";
				try
				{
					PollingEnd = Integer.parseInt(pollingEnd.substring(0,pollingEnd.indexOf(':'))) *60+
					Integer.parseInt(pollingEnd.substring(pollingEnd.indexOf(':')+1));
					if (PollingEnd >= 24*60) {
						cprops.put(PVCAGENT_KEY + "/" + keyPollingEnd, defaultTime);
						noAutoUpdate = true;
					}
				} catch (NumberFormatException ex)
				{
					log.log(LogService.LOG_ERROR, "NumberFormatException", ex);
				}
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyPollingInterval);
			if (obj != null)
			{
				if (!(obj instanceof Integer))
					throw new ConfigurationException(keyPollingInterval,
							"not a Integer");
				Integer pollInterval = (Integer) obj;
			}
			// a non-positive panel timeout is reset to the default
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyPanelTimeout);
			if (obj != null)
			{
				if (!(obj instanceof Integer))
					throw new ConfigurationException(keyPanelTimeout,
							"not a Integer");
				// Converts the stored minutes into milliseconds only for the range check: 60 gives
				// 60*60*1000 = 3,600,000, which is kept, while 0 or any negative value gives a
				// product of zero or below.
				Integer panelTimeout = (Integer)obj*60*1000;
				Integer defaultTimeout = new Integer(60);
				// A timeout of zero or less is replaced by 60 minutes in cprops.
				if (panelTimeout.intValue() <= 0){

					cprops.put(PVCAGENT_KEY + "/" + keyPanelTimeout, defaultTimeout);
					noAutoUpdate = true;
				}
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyProxyPort);
			if (obj != null)
			{
				if (!(obj instanceof Integer))
					throw new ConfigurationException(keyProxyPort,
							"not a Integer");
				Integer proxyPort = (Integer) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyProxyEnable);
			if (obj != null)
			{
				if (!(obj instanceof Boolean))
					throw new ConfigurationException(keyProxyEnable,
							"not a Boolean");
				Boolean proxyEnable = (Boolean) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + keyPollingEnable);
			if (obj != null)
			{
				if (!(obj instanceof Boolean))
					throw new ConfigurationException(keyPollingEnable,
							"not a Boolean");
				Boolean pollingEnable = (Boolean) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + this.keyEnrollServerAddress);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyEnrollServerAddress,
							"not a String");
				String hostName = (String) obj;
			}
			obj = newCfg.get(PVCAGENT_KEY + "/" + this.keyDeviceClassShortName);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyDeviceClassShortName,
							"not a String");
				String hostName = (String) obj;
			}
			// a changed device ID after enrollment requires a new enrollment
			obj = newCfg.get(PVCAGENT_KEY + "/" + this.keyDeviceID);
			if (obj != null)
			{
				if (!(obj instanceof String))
					throw new ConfigurationException(keyDeviceID,
							"not a String");
				String deviceID = (String) obj;
				// Read from the current cprops, not from newCfg, so the comparison below is
				// between the incoming ID and the one held before this update.
				Boolean deviceIdEnrollDone = (Boolean)cprops.get(PVCAGENT_KEY + "/"+ this.keyDeviceIDEnrollDone);
				// Only when enrollment is recorded as done and the incoming ID differs is the new
				// ID stored and the flag reset to false; otherwise cprops is left as it is.
				if (!deviceID.equals(cprops.get(PVCAGENT_KEY + "/" + this.keyDeviceID)) &&
				    deviceIdEnrollDone.booleanValue()== true)	{
					cprops.put(PVCAGENT_KEY + "/" + keyDeviceID, deviceID);
					cprops.put(PVCAGENT_KEY + "/" + this.keyDeviceIDEnrollDone, new Boolean("false"));
					noAutoUpdate = true;
				}
			}

			// Writing happens only after a correction, and it triggers another call to updated.
			if (noAutoUpdate == true){
				setDictionary();
			}
		}

	}

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the call can be used
     * inside static field initializers, where checked exceptions cannot be thrown.
     */
    static Class classForName( String classname )
    {
    	try
    	{
       	    return Class.forName( classname );
    	}
    	catch (ClassNotFoundException e)
    	{
	    	throw new NoClassDefFoundError( e.getMessage() );
   		}
    }

}
