package com.ibm.mqe;

/** Common interface for objects whose work runs on a background thread
 ** that can be started and asked or told to stop.
 */
public interface MQeRunnable
{
   static short []
   version = { 2, 0, 0, 6 };

   /*
    * Public methods comprising this interface
    * ========================================
    */
   boolean runnableDemandStop(long timeout);
   boolean runnableIsRunning();
   void runnableRequestStop();
   void runnableStart();
}
