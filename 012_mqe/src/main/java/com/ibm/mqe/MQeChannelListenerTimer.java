package com.ibm.mqe;

/**
 * Timer that periodically triggers the time interval processing of a channel listener.
 */

class MQeChannelListenerTimer extends MQe implements Runnable {

public static short[] version = {2, 0, 0, 6};

    private volatile MQeThread			running;
    protected MQeChannelListener   channelListener;

    private static final String CLT_THREAD_NAME = "Channel Listener Timer";

  
// -----------------------------------------------------------------------------
/**
 * Construct a channel listener timer
 *
 * @param aChannelListener The Listener object that is creating this timer
 */
  public MQeChannelListenerTimer(MQeChannelListener aChannelListener) throws Exception {
    channelListener = aChannelListener;

    running = new MQeThread(this,CLT_THREAD_NAME);
    
    running.start(); 
  }
  
// -----------------------------------------------------------------------------
/**
 * Waits for the timer interval and then calls the listener's time interval processing.
 */
  public synchronized void run() {

	try {
		 // Ends when stop clears running or the interval is not positive. A zero interval here
		 // would make wait block until notified.
		 while(Thread.currentThread() == running && channelListener.timerInterval > 0) {
			// wait releases this monitor, so stop's notify can wake the thread before the interval
			// ends.
			this.wait(channelListener.timerInterval);

			MQeTrace.trace(this,(short) -17601,2097152L);

            // Checked again so that a stop during the wait does not trigger one last timeInterval.
            if(Thread.currentThread() == running)
    			channelListener.timeInterval();
        }
	} catch(Exception se) { // Do error DO NOT START POPPING UP MessageDialogs and all that sort of thing
    	MQeTrace.trace(this,(short) -17600,2129920L,se);
	}
  }

// -----------------------------------------------------------------------------
/**
 * Stops the timer, wakes the waiting timer thread and joins it.
 */

  public void stop() {

	if (running != null) {
	   Thread tempThread = running;
	   // Cleared before notify so the woken thread sees it and leaves its loop.
	   running = null;

       synchronized(this) {
    	notify();
       }

	   try {
		  tempThread.join();
	   } catch (InterruptedException e) { e.printStackTrace(); }
	}
  }
}
