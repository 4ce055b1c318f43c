package com.ibm.mqe;

import com.ibm.mqe.adapters.MQeCommunicationsAdapter;

/**
 * Class for slave processing to a listener.
 */

class MQeChannelListenerSlave extends MQe implements Runnable {

public static short[] version = {2, 0, 0, 6};

    protected MQeThread							      running;
    protected MQeChannelListener channelListener;
    protected MQeCommunicationsAdapter				    clientAdapter;    
    
    // Thread ID strings
	private static final String CLS_THREAD_NAME  = "Channel Listener Slave";

  
// -----------------------------------------------------------------------------
/**
 * Construct a channel listener slave
 *
 * @param aChannelListener The Listener object that is creating this slave
 * @param theClientAdapter The adapter that should be used e.g. from the waitForContact.
 */
  public MQeChannelListenerSlave(MQeChannelListener aChannelListener, 
  								 MQeCommunicationsAdapter theClientAdapter) throws Exception {
    channelListener = aChannelListener;
    clientAdapter = theClientAdapter;

    // Opened on the listener thread. A failure here propagates to the listener's run, which traces
    // it, and no slave thread is started.
    clientAdapter.open();

    // The processing of the adapter runs on its own thread.
    running = new MQeThread(this, CLS_THREAD_NAME);
    
    MQeTrace.trace(this, (short) -17500, 2097152L, null);

    running.start(); 
  }
  
// -----------------------------------------------------------------------------
/**
 * The actual routine that performs the work, which is to process the given
 * communications adapter.
 */
  public void run() {

    try {
	    try {
	        // A processing failure is sent back to the peer as text before the adapter is closed.
	        channelListener.process(clientAdapter);
	    } catch(Exception e1) {
		     MQeTrace.trace(this,(short) -17503,32768L,e1);		     
		     clientAdapter.writeResponse(MQe.asciiToByte("Exception:"+e1));
	    } finally {
	        // Always closes, even if writeResponse throws. The outer catch traces that failure.
	        clientAdapter.close();
	    }
        
    } catch(Exception se) { // Do warning and then keep going.
    	MQeTrace.trace(this,(short) -17501,32768L,se);
    }    
        
    // Cleared when the work is done, so a later stop finds running null and does not join.
    clientAdapter           = null;
    running = null;        
  }

// -----------------------------------------------------------------------------
/**
 * Finished running - join any threads.
 */
  public void stop() {
	MQeTrace.trace(this, (short) -17502, 2097152L, null);

    if (running != null) {
       Thread tempThread = running;
       running = null;
       try {
          tempThread.join(); 
       } catch (InterruptedException e) {}                 
    }
  }  
}
