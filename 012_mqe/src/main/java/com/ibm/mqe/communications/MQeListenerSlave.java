/*
 * Serves one accepted connection by reading requests from its adapter, passing each one to the
 * owning MQeListener and writing back the reply. The loop ends after the first request on a
 * non-persistent adapter, on an exception, or when this slave or its listener is asked to stop.
 * After that, the adapter is closed and the listener stops managing the slave.
 */
package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeRunnableInstance;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;

/**
* The listener slave reads requests from one adapter connection and passes them to its listener,
* writing back each reply, until the adapter is not persistent or a stop is requested.
*/
final class MQeListenerSlave extends MQeRunnableInstance
  {
    public static short[] version={2,0,0,6};
    private MQeListener listener;
    private MQeCommunicationsAdapter listeningAdapter = null;
    private volatile boolean keepRunning = true;
    private String name;
    MQeListenerSlave(String name, MQeListener listener, MQeCommunicationsAdapter adapter)
       {
         this.listener = listener;
         this.listeningAdapter = adapter;
         this.name = name;
         MQeTrace.trace(this, (short) -5801, 2097152L, name, listener);
       }
    public final void runnableRun()
        {
          try
            {
              byte[] inputMessage;
              byte[] replies;
              boolean morePacketsToSend=true;
              while(morePacketsToSend && !listener.runnableStopRequested() && !runnableStopRequested())
                 {
                   inputMessage = listeningAdapter.read();
                   // A null read writes nothing and goes back to read again.
                   if(inputMessage!=null)
                      {
                        replies = null;
                        // On a non-persistent adapter the listener is given no slave, so any
                        // channel it creates gets no slave, and this pass is the last one.
                        morePacketsToSend=listeningAdapter.adapterIsPersistent();
                        if(morePacketsToSend)
                             replies = listener.processIncomingData(this,inputMessage);
                          else
                             replies = listener.processIncomingData(null,inputMessage);
                        listeningAdapter.writeResponse(replies);
                      }
                 }
            }
         catch(MQeCommunicationsException commsException)
            {
              // Communications failures are only traced, and no reply is attempted.
              MQeTrace.trace(this, (short) -5802, 32769L, commsException);
            }
         catch(Exception e)
            {
              MQeTrace.trace(this, (short) -5803, 32769L, e);
              try
                {
                  // Other failures get a best-effort reply made of "exception:" followed by the
                  // exception's string; an error while writing it is ignored.
                  byte[] excBytes = MQe.asciiToByte("exception:" + e);
                  listeningAdapter.writeResponse(excBytes);
                }
              catch(Exception e2)
                {
                }
            }
         MQeTrace.trace(this, (short) -5800, 2097152L);
          // Cleanup runs whichever way the loop ended; a failure while closing is traced, and the
          // slave is still removed by the call after this block.
          try
             {
               listeningAdapter.close();
               listener.removeSlave(this);
             }
          catch(Exception e3)
             {
               MQeTrace.trace(this, (short) -5804, 32769L,e3);
             }
          MQeTrace.trace(this, (short) -5805, 2097152L);
          listeningAdapter = null;
          listener.removeSlave(this);
        }
    
    /**
     * Returns a string representation of this ListenerSlave; useful for debugging.
     * 
     * @return A string representation of the ListenerSlave.
     */
    public final String toString() {
        String result = "ListenerSlave " + name;
        return result;
    }
 }
