package com.ibm.mqe;

import java.util.Vector;

/* 
 * MQeRunnableInstance runs runnableRun() on a background MQeThread and
 * passes stop requests on to the runnables it manages.
 */
public abstract class MQeRunnableInstance implements MQeRunnable, Runnable
{
   public static short[]
   version = { 2, 0, 0, 6 };

   /**
    * Stop checks, sleeps and waits all move in 2000 ms steps, so a stop is noticed up to two
    * seconds late.
    */
   private static final  long STOP_CHECK_GRANULARITY = 2000;
   /**
    * Counter is not synchronized across instances; it is only increased under each instance's own
    * lock.
    */
   private static        long Counter = 1;

   private MQeThread backgroundThread = null;
   private Vector  managedRunnables = null;

   private volatile boolean   stopDemanded = false;
   private volatile boolean   stopRequested = false;

   private final Object       threadLock = new Object();
   private final Object       waitObject = new Object();
   private       boolean      notified = false;


   protected final void _trace(String textString)
   {
   }

   // ****************************************************************
   // Implemented methods in this interface.  Classes extending this
   // interface must call these while performing their own start-up/
   // clean-up at the appropriate points.
   // ****************************************************************

   /* Interface Runnable.run
    * Run the thread.
    */
   public final void run()
   {
      _trace("started(" + Thread.currentThread().hashCode() + ")");

      try
      {
         runnableRun();
      }
      finally
      {
         _trace("stopped(" + Thread.currentThread().hashCode() + ")");

         // runnableJustStopped runs here only if a stop was requested; runnableDemandStop can call
         // it a second time.
         if (stopRequested)
         {
            this.runnableJustStopped();
         }
         // Clearing the thread lets runnableStart create a new one, but only after runnableReset
         // clears stopRequested.
         synchronized (threadLock)
         {
            backgroundThread = null;
         }
      }
   }

   /* Interface MQeRunnable.runnableDemandStop
    * Demand that the thread should stop.
    */
   public boolean runnableDemandStop(long timeout)
   {
      boolean wasRunning = this.runnableIsRunning();

      // A demanded stop also counts as a requested stop, so loops that poll runnableStopRequested
      // end as well.
      stopRequested = true;

      stopDemanded = true;

      synchronized (threadLock)
      {
         if (null != backgroundThread && backgroundThread.isAlive())
            MQeThread.setDemandStop(backgroundThread);
      }

      if (null != managedRunnables)
         synchronized (managedRunnables)
         {
            MQeRunnable child;

            int x = managedRunnables.size();
            for (int loop = 0; loop < x; loop++)
            {
               child = (MQeRunnable)managedRunnables.elementAt(loop);

               // Children that are not running are skipped; each running child gets the full
               // timeout, so the total wait can be longer than the timeout.
               if (child.runnableIsRunning())
                  child.runnableDemandStop(timeout);
            }
         }

      synchronized (threadLock)
      {
         // threadLock.wait gives up the lock, so the background thread can clear its reference
         // while this thread waits.
         if (1 > timeout)
            /* No timeout specified - wait until the background thread has ended */
            while (null != backgroundThread && backgroundThread.isAlive())
            {
               try
               {
                  synchronized (waitObject)
                  {
                     /* 
                        Tap the sleep thread in case it is taking a long time to stop.
                    */
                     waitObject.notify();
                  }
                  this.threadLock.wait(STOP_CHECK_GRANULARITY);
               }
               catch (InterruptedException exc)
               {}
            }
         else
            while (null != backgroundThread && backgroundThread.isAlive() && 0 < timeout)
            {
               try
               {
                  synchronized (waitObject)
                  {
                     /* 
                        Tap the sleep thread in case it is taking a long time to stop.
                    */
                     waitObject.notify();
                  }
                  this.threadLock.wait(STOP_CHECK_GRANULARITY);
                  // The timeout goes down by a full step even if the wait returned early, so the
                  // actual wait can be shorter than asked.
                  timeout -= STOP_CHECK_GRANULARITY;
               }
               catch (InterruptedException exc)
               {
                  timeout -= STOP_CHECK_GRANULARITY;
               }
            }
      }

      boolean flag = runnableIsRunning();

      /*
       * Always call this if we were running and we are no longer, even if we were not directly responsible.
       */
      if (wasRunning && flag == false)
         runnableJustStopped();
      return flag == false;
   }

   /* Interface MQeRunnable.runnableIsRunning
    * Determine whether the thread or any managed runnable is still running.
    */
   public final boolean runnableIsRunning()
   {
      int loop;

      boolean isRunning = false;

      if (null != managedRunnables)
         synchronized (managedRunnables)
         {
            int x = managedRunnables.size();
            for (loop = 0; isRunning == false && loop < x; loop++)
               isRunning = ((MQeRunnable)managedRunnables.elementAt(loop)).runnableIsRunning();
         }

      // The background thread is checked only when no managed runnable is still running.
      MQeThread thread = backgroundThread;
      if (false == isRunning && null != thread && thread.isAlive())
      {
         isRunning = true;
         MQeTrace.trace(this, (short)-20800, 2097152L, (Object)this);
      }

      return isRunning;
   }

   /*
    * runnableJustStopped
    * Called when the background thread ends after a stop request, or when
    * runnableDemandStop sees the runnable stop.
    */
   protected void runnableJustStopped()
   {
   }

   /* runnableManage
    * Put a runnable under the management of this one.
    */
   protected final void runnableManage(MQeRunnable managedRunnable)
   {
      // The list is created without synchronization, but the loops over it in other methods lock
      // it.
      if (null == managedRunnables)
         managedRunnables = new java.util.Vector();
      managedRunnables.addElement(managedRunnable);
   }

   /* Interface MQeRunnable.runnableRequestStop
    * Request that the thread should stop.
    */
   public void runnableRequestStop()
   {
      stopRequested = true;
      /*
       * Then tell our background thread to stop.
       */
      synchronized (threadLock)
      {
         if (null != backgroundThread && backgroundThread.isAlive())
            MQeThread.setRequestStop(backgroundThread);
      }

      /*
       * Finally, request that any managed runnables stop themselves
       */
      if (null != managedRunnables)
         synchronized (managedRunnables)
         {
            int x = managedRunnables.size();
            for (int loop = 0; loop < x; loop++)
               ((MQeRunnable)managedRunnables.elementAt(loop)).runnableRequestStop();
         }
   }

   /* runnableReset
    * Reset state of the thread if it is no longer running.
    */
   public final boolean runnableReset()
   {
      boolean flag = false;
      synchronized (this.threadLock)
      {
         if (null == backgroundThread || backgroundThread.isAlive() == false)
         {
            backgroundThread = null;
            stopRequested = false;
            stopDemanded = false;
            flag = true;
         }
      }
      return flag;
   }

   // *****************************************************************
   // Unimplemented methods - should be implemented where necessary.
   // *****************************************************************

   /* runnableRun
    * The work done on the background thread.
    */
   public abstract void runnableRun();

   /* runnableSleep
    * Sleep the thread for a specified duration, or until a stop is requested.
    */
   public final boolean runnableSleep(long millisecs)
   {
      // Rounds up to whole 2000 ms steps, so a request for 2500 ms sleeps 4000 ms unless a stop is
      // requested.
      for (; stopRequested == false && 0 < millisecs; millisecs -= STOP_CHECK_GRANULARITY)
         try
         {
            Thread.sleep(STOP_CHECK_GRANULARITY);
         }
         catch (InterruptedException exc)
         {}

      return stopRequested == false;
   }

   /* Interface MQeRunnable.runnableStart
    * Start this thread.
    */
   public void runnableStart()
   {
      synchronized (threadLock)
      {
         runnableStart(this.getClass().getName() + '-' + Counter++, Thread.NORM_PRIORITY);
      }
   }

   /* runnableStart
    * Start this thread with the given name and priority.
    */
   public void runnableStart(String bgThreadName, int threadPriority)
   {
      synchronized (threadLock)
      {
         // Once a stop is requested, no new thread is started until runnableReset clears the flag.
         if (null == backgroundThread && stopRequested == false)
         {
            backgroundThread = new MQeThread(this, bgThreadName);
            backgroundThread.setPriority(threadPriority);
            backgroundThread.start();
         }
      }
   }

   /* runnableStopDemanded
    * Determine whether the thread was demanded to stop.
    */
   public final boolean runnableStopDemanded()
   {
      return stopDemanded;
   }

   /* runnableStopRequested
    * Determine whether the thread was told to stop.
    */
   public final boolean runnableStopRequested()
   {
      return stopRequested;
   }

   /* runnableUnmanage
    * Remove a runnable from the management of this one.
    */
   protected final void runnableUnmanage(MQeRunnable managedRunnable)
   {
      // Removal does not take the list lock that the loops in other methods use.
      if (null != managedRunnables)
         managedRunnables.removeElement(managedRunnable);
   }

   /* runnableWait
    * Wait for a specified duration or until notified.
    */
   public final boolean runnableWait(long millisecs)
   {
      boolean flag = false;
      synchronized (waitObject)
      {
         // If a notify came before the wait, the pending flag is used and the call returns without
         // blocking.
         if (notified == false)
            try
            {
               waitObject.wait(millisecs);
            }
            catch (InterruptedException exc)
            {} // IGNORE
         // A stop request clears a pending notification, so this returns false.
         if (stopRequested)
            flag = notified = false;
         if (notified)
         {
            flag = true; /* Any kind of notification */
            notified = false;
         }
      }
      return flag;
   }

   /* runnableNotify
    * Notify one waiter.
    */
   public void runnableNotify()
   {
      synchronized (waitObject)
      {
         notified = true;
         waitObject.notify();
      }
   }

   /* runnableNotifyAll
    * Notify all waiters.
    */
   public void runnableNotifyAll()
   {
      synchronized (waitObject)
      {
         notified = true;
         waitObject.notifyAll();
      }
   }
}
