package com.ibm.mqe;

import com.ibm.mqe.adapters.MQeCommunicationsAdapter;

import java.util.Hashtable;

/**
 * Class for listening to a communications adapter.
 */

public class MQeChannelListener extends MQe implements Runnable, MQePropertyProvider {

public static short[] version = {2, 0, 0, 6};

    protected MQeCommunicationsAdapter                listen           = null;
    protected Object                                  processor        = null;
    protected String                                  fileType         = null;
	protected MQeThread								  running          = null;
	protected MQeChannelListenerTimer                 timerRun         = null;
	protected int                                     timerInterval    = 0;
	/**
	 * Recreated by each activate and null before the first one, so getProperty needs activate to
	 * have run.
	 */
	protected Hashtable adapterInfo;

	// Thread ID strings
	private static final String CL_THREAD_NAME  = "Channel Listener";

	/**
	 * Adapter properties take precedence over system properties of the same name. Returns null if
	 * neither has the name.
	 */
	public String getProperty(String name) {
		String theProp;

		// Try this class' prop first
		//
		theProp = (String) adapterInfo.get(name);

		if(null == theProp) {
			// Try the general classes prop list
			//
			theProp = System.getProperty(name);
		}

		return theProp;
	}
	
// -----------------------------------------------------------------------------
/**
 *  Construct a channel listener.
 */

  public MQeChannelListener() throws Exception {
  }

// -----------------------------------------------------------------------------
/**
 *  Sets the timer interval and starts the timer if needed.
 *  @param secondsToWait the number of seconds to wait before a time out event is triggered.
 */

  public void setTimer(int secondsToWait) throws Exception {
	 // Converts seconds to milliseconds, e.g. 30 gives 30000. Values above 2147483 overflow int.
	 // Zero or less stops the timer loop.
	 timerInterval = secondsToWait * 1000;

	 // At most one timer is created, however often this is called. A later change of interval is
	 // read by the running timer on its next pass.
	 if(timerInterval> 0 && timerRun == null) {
		 timerRun = new MQeChannelListenerTimer(this);
     }
  }

// -----------------------------------------------------------------------------
/**
 * Construct a new channel listener which will listen to the given communication adapter
 * and for every file arrival that matches the file specification invoke the process method
 * of the Manager given object.
 * @param listenerObj the communication adaptor to listen on. This is of the form <adapterName>:<port> or port
 * @param fileType the file specification to accept for processing (* is supported)
 * @param processOn the object that will process the arrival
 * @exception Exception - if a problem occurs while processing
 */
  public MQeChannelListener(Object listenerObj,String fileType,Object processOn) throws Exception {
    activate(listenerObj,fileType,processOn);
  }

// -----------------------------------------------------------------------------
/**
 * Activate the channel listener with the given arguments as described in the
 * construction of the class. The channel will start listening for data and pass
 * the given data arrivals to either the channel manager or the given object.
 * @param listenerObj the communication adaptor to listen on. This is of the form <adapterName>:<port> or port
 * @param fileType the file specification to accept for processing (* is supported). ignored for non file based adapters.
 * @param processOn the object that will process the arrival; if null then a channel manager is created.
 * @exception Exception if a problem occurs while creating the adaptor
 */
  public void activate(Object listenerObj,String fileType,Object processOn) throws Exception {
    this.fileType  = fileType;
    processor = processOn;

    // A fresh table on each activation, so entries from an earlier adapter name do not carry over.
    adapterInfo = new Hashtable();

    if(listenerObj instanceof String) {
    	// createNewAdapter is given this listener as its property provider, so the parsed entries
    	// must be stored first.
    	_parseInOldStyleAdapterName((String) listenerObj);
    	// Load the adaptor for listening.
	    listen = MQeCommunicationsAdapter.createNewAdapter(this);
    } else if(listenerObj instanceof MQeCommunicationsAdapter) {
    	listen = (MQeCommunicationsAdapter) listenerObj;
    } else {
    	// A null listenerObj also lands here, because instanceof is false for null.
    	throw new MQeException(4,"Type:" + listenerObj);
    }

    // Opened before the listener thread starts, so run never waits on an unopened adapter.
    listen.open();

    // Start listening on the Channel.
    running = new MQeThread(this,CL_THREAD_NAME);

    // A daemon thread, so the listener does not keep the JVM alive on its own.
    running.setDaemon(true);
    MQeTrace.trace(this,(short) -17400,2097152L,listenerObj);

    running.start();
  }

// -----------------------------------------------------------------------------
/**
 * This method is designed to be replaced by sub classes.
 * A normal channel listener will process the given communications adapter and either pass it to the channel manager
 * or the process method in the given object supplied for invoking during the construction of the class.
 * @param theCommunicationsAdapter the communications adapter to communicate on
 */

  public void process(MQeCommunicationsAdapter theCommunicationsAdapter) throws Exception {

    // If processor not created we must do the channel manager (this is either the normal case or it was specified)
    if(processor == null) processor = new MQeChannelManager();

    // We now know it's a channel manager not something else so we need to forward the processing.
    if(processor instanceof MQeChannelManager) ((MQeChannelManager) processor).process(theCommunicationsAdapter);
  }

// -----------------------------------------------------------------------------
/**
 * The actual routine that performs the waiting for input and handing it off as it's arrival.
 */

  public void run() {

    // stop clears running, which ends this loop once the current waitForContact returns or fails.
    while(running != null) {
      try {
	    // Wait for the other end to "dial up".
        MQeCommunicationsAdapter theCommunicationsAdapter = listen.waitForContact(this);
        
        // The slave opens the adapter and starts its own thread, so this loop goes straight back
        // to waiting.
        MQeChannelListenerSlave theSlave = new MQeChannelListenerSlave(this, theCommunicationsAdapter);
        
        
      } catch(Exception se) { // Do warning and then keep going.
    	// Any failure, including one from opening the slave adapter, is traced and listening
    	// continues.
    	MQeTrace.trace(this,(short) -17401,1L,se);
      }
    }

    // running is already null here, so stop skips the join and never waits on its own thread.
    stop();
  }

// -----------------------------------------------------------------------------
/**
 * Stops the listener from waiting for data to arrive.
 */

  public void stop() {
	  try {
		if(listen != null) {
    		MQeTrace.trace(this,(short) -17402,2097152L);

			  // Make temporarily closed - as not a shutdown, just a pause
			  listen.temporaryClose();
		  }
	  } catch(Exception se) {}// Can't do anything about an exception on close

	  listen = null;

	  // running is cleared before the join so the loop in run can see it and exit.
	  if (running != null) {
		 Thread tempThread = running;
		 running = null;
		 try {
			tempThread.join();
		 } catch (InterruptedException e) {}
	  }

	  if(timerRun != null) {
		  timerRun.stop();
	  }

	  timerRun = null;

  }

// -----------------------------------------------------------------------------
/**
 * Called periodically by the timer; times out the channels of a channel manager processor.
 * @see com.ibm.mqe.MQeChannelListener#process
 */

  protected void timeInterval() throws Exception {
    // If processor is channel manager then try and time out the channels (that want time out.)
    if(processor instanceof MQeChannelManager) {
		((MQeChannelManager) processor).timeOut(timerInterval);
    }
  }

    /**
     * Perform a backwards compatability hack, parsing the old style
     * adapter name syntax into the adapter properties.
     */
  private final void _parseInOldStyleAdapterName(String adapterName)
  	throws MQeException {
  	// If we find a colon, check for more colons.
  	//
  	int endOfClassName = adapterName.indexOf((int)':');
  	// Worked examples: "A" gives class A only. "A:8080" gives class A, port 8080 and listen.
  	// "A::8080" gives class A, port 8080 and listen. "A:h:8080" gives class A, address h and port
  	// 8080.
  	if(-1 == endOfClassName) {
    	//   If no colons exist, it's just a plain class name.
  	  	//
  		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", adapterName);
  	} else {
  	//   Try to determine which scheme is being used.
	  	//	MQ::GENERIC1:1234       (port ONLY) - as above
	  	//	MQ::GENERIC1            (class ONLY) - as above
	  	//	MQ::GENERIC1:203.0.113.1 (class and address) - as above
	  	//   	MQ::GENERIC1::1234      (class and port)
		//
		// Pick up the class name. Move the end point past the colon.
		//
		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", adapterName.substring(0, endOfClassName));
		// Drops the class and first colon, e.g. "A:h:8080" becomes "h:8080".
		adapterName = adapterName.substring(endOfClassName + 1);

	    // If we find another colon...
		//
		int colon = adapterName.indexOf((int)':');
	    if(-1 != colon) {
			// Pick up the portion immediately before the colon.
			//
			String beforeColon = adapterName.substring(0, colon);

			//  port (no address) case:
			//    No characters exist immediately before the colon
			//
		    if(beforeColon.equals("")) {
				// Pick up the port number.
				//
				adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", adapterName.substring(colon + 1));
				// This indicates the service is a listening service.
				adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen", "true");
	      	} else {
				// Pick up the port number.
				//
				String theValue = adapterName.substring(colon + 1);
				// Everything after the second colon becomes the port, further colons included. No
				// listen entry is stored when an address is given.
				adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", theValue);

				// Pick up the address.
				//
				adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", beforeColon);
			}
		} else {
			// Single colon: <adapterName>:<port>, so pick up the port number.
			//
			adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", adapterName);
			// This indicates the service is a listening service.
			adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen", "true");
		}
	}
  }
}
