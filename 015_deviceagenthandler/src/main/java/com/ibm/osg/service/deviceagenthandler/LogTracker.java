package com.ibm.osg.service.deviceagenthandler;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The LogTracker uses a ServiceTracker to track all the currently registered
 * LogServices.
 *
 * @see org.osgi.util.tracker.ServiceTracker
 * @see org.osgi.service.log.LogService
 *
 */
public class LogTracker extends ServiceTracker implements LogService {
	/**
	 * This name selects which services the tracker follows, so it must name the LogService
	 * interface exactly.
	 */
	protected static final String clazz = "org.osgi.service.log.LogService";

	protected PrintStream out;
	
	/** Creates a tracker and starts tracking. */
	public LogTracker(BundleContext context, PrintStream out) {
		super(context, clazz, null);
		this.out = out;
		// Opened at once so log services registered before this tracker existed are also picked
		// up.
		super.open();
	}

	/** 
	 * Logs the message with the LogServices that are currently being tracked.
	 * If no LogServices are being tracked, the message is sent to the output
	 * stream that the tracker was constructed with.
	 * 
	 * @param level the log level
	 * 
	 * @param message the message to be logged.
	 *
	 */
	public void log(int level, String message) { 
		// A null reference means the entry is tied to no service.
		log(null,level,message,null);
	} 

	/** 
	 * Logs the message with the LogServices that are currently being tracked.
	 * If no LogServices are being tracked, the message is sent to the output
	 * stream that the tracker was constructed with.
	 * 
	 * @param level the log level
	 * 
	 * @param message the message to be logged.
	 * 
	 * @param exception an exception to log
	 *
	 */
	public void log(int level, String message, Throwable exception) { 
		log(null,level,message,exception);
	} 

	/** 
	 * Logs the message and associates it with the ServiceReference provided.
	 * 
	 * @param sr the service reference to associate the log message with. 
	 * 
	 * @param level the log level
	 * 
	 * @param message the message to be logged.
	 *
	 */
	public void log(ServiceReference sr, int level, String message) { 
		log(sr,level,message,null);
	} 

	/** 
	 * Logs the message and associates the exception and the ServiceReference
	 * provided with the log entry.
	 *
	 * @param sr the service reference to associate the log message with. 
	 * 
	 * @param level the log level
	 * 
	 * @param message the message to be logged.
	 * 
	 * @param exception an exception to log
	 *
	 */
	public synchronized void log(ServiceReference sr, int level, String message, Throwable exception) { 
		// This returns null, not an empty array, when no log service is tracked, and that null
		// selects the fallback below.
		ServiceReference [] refs = super.getServiceReferences();

		if(refs != null) {
                   for (int i = 0; i < refs.length; i++) {
                        // A service can go away between listing and fetching, so a null here is
                        // skipped.
                        LogService log = (LogService)super.getService(refs[i]);
                        if (log != null) {
                          // A failure in one log service is swallowed so the remaining services
                          // still get the entry.
                          try {
                            log.log(sr,level,message,exception);
                          } catch (Exception e) {}
                        }
		   }

                } else {
                   // No log services currently registered
                   // Direct message to the PrintStream
                   noLogService(level,message,exception,sr);
                }
	} 

	/**
	 * Writes a message to the output stream used to construct the tracker.
	 */
	protected void noLogService(int level, String message, 
		Throwable exception, ServiceReference sr) {

		// With no stream, the entry is dropped when no log service is present.
		if(out != null) {
			// Locking the stream keeps the lines of one entry together among writers that lock the
			// same stream.
			synchronized(out) {
				switch(level) {
				case LOG_ERROR:
				  out.print("Error: ");
				  break;

				case LOG_WARNING:
				  out.print("Warning: ");
				  break;

				case LOG_INFO:
				  out.print("Info: ");
				  break;

				case LOG_DEBUG:
				  out.print("Debug: ");
				  break;

				// An unrecognised level is printed as a number, e.g. level 7 gives "Unknown Log
				// level[7]: ".
				default:
				       out.print("Unknown Log level["); 
				       out.print(level);
				       out.print("]: ");
				       break;
				}
				
				out.println(message);

				if(sr != null) {
					out.println(sr);
				} 
				if(exception != null) {
					exception.printStackTrace(out);
				}
			}
		}
	}
}
