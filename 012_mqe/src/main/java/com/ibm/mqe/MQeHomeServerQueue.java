package com.ibm.mqe;

/**
 * This class provides a queue that is used on the home server for subordinate
 * clients. The messages are derived from the home servers message store of queue
 * messages destined for the MQe client.
 *
 * @see MQeQueue
 * @see MQeRuntimeQueue
 */
public class MQeHomeServerQueue extends MQeRemoteQueue
{
  /**
   * Four-part version number of this class.
   */
  public static short[] version = {2,0,0,6};


  /**
   * Creates an empty queue for messages destined for this queue manager.
   *
   * @exception MQeException General exception
   */
  public MQeHomeServerQueue() throws MQeException
  {
    super();
    // The access mode is set at construction, before any persistent state is restored or the queue
    // is activated.
    setAccessMode((byte) 2);
  }

  /**
   * Activates the queue and initiates any background processing associated
   * with the class.
   *
   * @param	key  A key granting access to the queue. This key is used when
   *			  testing the security values in the header of a message in
   *			  order to determine if the caller has sufficient authority
   *			  to perform the action represented by this message.
   *
   * @exception MQeException General exception.
   *
   * @see MQeRemoteQueue#activateQueue
   *
   **/

  public void activateQueue(MQeKey             key,
                            boolean            fRule) throws Exception
  {
    // The superclass activates first, so the queue is active before transmission is triggered.
    super.activateQueue(key,fRule);
    // Queued messages may be waiting from before activation, so a pass is started now rather than
    // waiting for the next trigger.
    triggerTransmission(); // get things moving if there is anything to move
  }

  /**
   * Allocate a thread number
   */
  private static final synchronized int allocThreadNum()
  {
      // Static and synchronized, so concurrent starts on any queue get distinct, increasing
      // numbers. The number only makes thread names unique.
      _threadCounter++;
      return _threadCounter;
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void confirm(long seqno) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void confirmGetMessage(MQeFields fields) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void confirmPutMessage(MQeFields fields) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void deleteMessage(MQeFields fields) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Converts from MQeQueue to MQeFields object.
   *
   * @param flds The fields to which the persistent state is added.
   *
   * @return The object containing the persistent state of the queue object.
   *
   * @see MQeQueue#restoreFromFields
   */
  public MQeFields dumpToFields(MQeFields flds) throws Exception
  {
      // Written under Queue_QTimerInterval, the key restoreFromFields reads back. Keep the two in
      // step.
      flds.putLong(Queue_QTimerInterval, qTimerInterval);
      return super.dumpToFields(flds);
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public MQeMsgObject getMessage(MQeFields   fields,
                                 MQeAttribute hint,
                                 long        timeout ) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Returns the timer interval in milliseconds for the queue.
   * @return	The current timer interval in milliseconds.
   *
   */
  public final long getTimerInterval() throws Exception
  {
    return qTimerInterval;
  }

  /**
   * This queue holds no messages, so nothing is purged.
   *
   * @return Always 0.
   */
  public int purgeExpiredMessages() throws Exception
  {
    return 0;
  }

  /**
   * Returns a flag to show if this is a special queue for messages to pick up
   * by a polling client.
   * @return always 'true'
   */
  public final boolean isHomeServerQueue()
  {
    return true;
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void putMessage(String queueMan,
                         String queueName,
                         MQeMsgObject msg,
                         long lockTime) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * Restores the persistent state of the queue from fields.
   *
   * @param flds Input parameter containing the persistent state of a queue.
   *
   * @exception MQeException General exception.
   *
   * @see MQeQueue#dumpToFields
   */
  public void restoreFromFields(MQeFields flds) throws Exception
  {
    super.restoreFromFields(flds);

    // Read after the superclass restore, from the same key dumpToFields wrote.
    qTimerInterval = flds.getLong(Queue_QTimerInterval);

  }

  /**
   * Demand that the runnable instance stop.
   *
   * @param timeoutMillis a timeout before giving up
   *
   * @return 'true' if the thread stopped successfully
   */
  public boolean runnableDemandStop(long timeoutMillis)
  {
    // Stays true when no background task was ever started.
    boolean bOKStop = true;
    synchronized(threadLock)
    {
      if ( null != backgroundTask )
      {
        // Held under threadLock so the task cannot be replaced while it is being stopped.
        bOKStop = backgroundTask.runnableDemandStop(timeoutMillis);
      }
    }
    // The superclass stop result is not returned; only the background task's result is.
    super.runnableDemandStop(timeoutMillis);
    return bOKStop;
  }

  /**
   * Return whether the runnable instance is currently running.
   * The queue is closed if the background task has stopped.
   *
   * @return 'true' if the thread is currently running
   */
  public boolean runnableIsRunning()
  {
     // With no background task the queue reports itself as running.
     boolean bRet = true;
     synchronized(threadLock)
     {
       if ( null != backgroundTask )
       {
         bRet = backgroundTask.runnableIsRunning();
         if ( ! bRet )
         {
          // Side effect: asking whether the task runs closes the queue once the task has stopped.
          close();
         }
       }
     }
     return bRet;
  }

  /**
   * Request that the runnable stop ASAP, without waiting for it to do so.
   */
  public void runnableRequestStop()
  {
    synchronized(threadLock)
    {
      if ( null != backgroundTask )
      {
        backgroundTask.runnableRequestStop();
      }
    }
  }

  /**
   * Start this runnable running, if it's not running already ...
   */
  public void runnableStart()
  {
    synchronized(threadLock)
    {
      // Checked and replaced under threadLock, so concurrent callers start at most one task. A
      // stopped task is replaced, never restarted.
      if ( null == backgroundTask || ! backgroundTask.runnableIsRunning() )
      {
        // For example "Home Server Queue 3", then " - QM::Q" appended when the names can be read.
        String thrdName = HSQ_THREAD_NAME + Integer.toString(allocThreadNum());
        try
        { /* The name is added for convenient debugging rather than
           * for function. So if there's a problem, ignore it
           */
          thrdName += " - " + getQueueManagerName() + "::" + getQueueName();
        }
        catch(Exception e){}

        // Any previous, stopped task is dropped here.
        backgroundTask = new BackgroundTask();
        backgroundTask.runnableStart(thrdName,Thread.NORM_PRIORITY);
      }
    }
  }

  /**
   * Sets the timer attribute for the queue. The timer indicates how long
   * to wait between transmission attempts; 0 means a single attempt.
   *
   * @param ms The timer interval.
   *
   * @exception MQeException General exception.
   *
   */
  public void setTimerInterval( long ms ) throws Exception
  {
    // qTimerInterval is volatile, and the background loop reads it before each sleep, so a change
    // applies from the next wait.
    qTimerInterval = ms;
    MQeTrace.trace(this, (short) -18911, 2097152L, new Long(qTimerInterval));
  }

  /**
   * Trigger the queue to attempt to transmit any waiting messages.
   * This method is to be called whenever the state of things in this
   * queue manager is such that transmission needs to be (re)attempted.
   */
  protected void triggerTransmission()
  {
    // The superclass method is called because this class's activateQueue calls
    // triggerTransmission, which would recurse. A failed activation is only traced, and the rule
    // check below still runs.
    if ( ! isQueueActive() )
    {
      try
      {
        super.activateQueue(getQueueManager().getKey(),true);
      }
      catch (Exception ex)
      {
        MQeTrace.trace(this, (short) -18914, 2097664L,
                       getQueueName(),
                       getQueueManagerName(),
                       ex);
      }
    }

    // Get the rule for this queue manager
    MQeQueueManagerRule rule = getQueueManagerRules();
    // With no queue manager rule, transmission always starts. Otherwise the rule may veto it.
    if (null == rule || rule._transmit(this) )
    {
      runnableStart();
    }
  }

  /**
   * Not supported on a home server queue.
   *
   * @exception MQeException Always thrown.
   */
  public void unlockMessage(MQeFields msgDetails) throws Exception
  {
    throw new MQeException(2, "Not supported" );
  }

  /**
   * This method activates the queue at startup, then starts the
   * background processing.
   * @param key The key governing access to the queue.
   */
  protected void startupActivate(MQeKey key)
  {
    try
    {
     // activateQueue already triggers transmission. A failure is traced and startup carries on.
     activateQueue(key,true);
    }
    catch(Exception ex)
    {
      MQeTrace.trace(this, (short) -18913, 2129920L,
                     getQueueName(),
                     getQueueManagerName(),
                     ex);
    }
  }

  /**
   * This inner class is used to provide a timed thread
   * This thread will apply the support to run on a timer interval
   * and will cause the background activity to be run when the
   * time expires on the background timer.
   */
  private final class BackgroundTask extends MQeRunnableInstance
  {
      /**
       * Request the Runnerable instance to execute it's currently defined
       * task.
       */
      public final void runnableRun()
      {
   
        // Runs on the background thread. A non-zero interval repeats the pass after each sleep.
        // Zero gives exactly one pass.
        MQeTrace.trace(this, (short) -18900, 2097152L,new Long(qTimerInterval));

        MQeQueueManager qMgr = getQueueManager(); // the queue manager associated with this queue
        boolean bRunAgain = false;
        if ( 0 != qTimerInterval )
        {
          MQeTrace.trace(this, (short) -18902, 2097152L,new Long(qTimerInterval));

          // queue manager had a timer goal to run ...
          bRunAgain = _runningProcess(qMgr); // start it here the first time

          // See if we can repeat the pump using the timer
          while ( bRunAgain )
          {
            // let's run the pump again after waiting on a timer
            bRunAgain = runnableSleep(qTimerInterval);
            // The loop ends when runnableSleep returns false or when a pass reports it cannot run
            // again.
            if ( bRunAgain )
            {
              MQeTrace.trace(this, (short) -18903, 2097152L,new Long(qTimerInterval));
              // run it again until/unless somebody shuts us down
              bRunAgain = _runningProcess(qMgr);
            }
          } // ... while we may run again
        }
        else // process driven
        {
          MQeTrace.trace(this, (short) -18901, 2097152L,new Long(qTimerInterval));
          // The result is ignored: with no timer there is no second pass.
          _runningProcess(qMgr); // start it here the first time
        }

        MQeTrace.trace(this, (short) -18904, 2097152L);
      }

      /**
       * Common method to invoke the queue managers processing if it
       * is active.
       *
       * @return 'true' if the queue manager is active and the
       *          calling process can be run again (ie re-armed
       *          by timer or something else)
       */
      private final boolean _runningProcess(MQeQueueManager qMgrPlace)
      {
        // If we can run, i.e the queue manager is active ...
        boolean bRunAgain = false;
        // Returns false when stop was requested, the partner is too old, or the pass threw. It
        // returns true when the rule declined, so a timer keeps polling.
        int nRuleTry = 0;
        if ( !runnableStopRequested() )
        {
           // The pending count lets the rule decide whether a transmission is worth trying.
           nRuleTry = qMgrPlace.getPendingMessageCount();
           MQeQueueManagerRule rule = qMgrPlace.getRules();
           if ( null == rule || rule._triggerTransmission(nRuleTry))
           {
             try
             {
               _prepare(); // to get the partners'version from its session attributes
               long vrmf = getPartnerVersion();
               // An unknown version (-1) is treated as the minimum new-protocol version, so the
               // transfer goes ahead.
               if(-1 == vrmf)
               {
                 MQeTrace.trace(this, (short) -18912, 262146L);
                 vrmf = MinimumVersionForNewProtocol; // set to default to latest to avoid compatibility problem
               }
               // Partners older than MinimumVersionForNewProtocol are not served, and the timer
               // loop stops.
               if (vrmf < MinimumVersionForNewProtocol)
               {
                 MQeTrace.trace(this, (short) -18905, 262145L);
                 bRunAgain=false;
               }
               else
               {
                 MQeTrace.trace(this, (short) -18906, 2097152L);
                 _newRunningProcess(qMgrPlace);
                 bRunAgain = true;
               }
             }
             catch(Exception ex)
             {
               // Any failure in the pass is swallowed here and only ends the timer loop.
               bRunAgain = false;
             }

           }
           else
           {
            bRunAgain = true;
           }
        } // ... if run is possible

        return bRunAgain;
      }

      /**
       * Controls the process of reading messages from the transmission queue and
       * informs the transporter to transmit them to the associate client on the remote
       * queue manager.
       *
       * @param qMgrPlace The queue manager in the association
       */
      public void _newRunningProcess(MQeQueueManager qMgrPlace) throws Exception
      {
        MQeTrace.trace(this, (short) -18907, 2L,
                       new Integer(Thread.currentThread().hashCode()));
        int       nTry = 0;
        int       nDone = 0;
        MQeMsgObject msg = null;
        MQeFields fieldsOut = new MQeFields();

        // With no transporter, msg stays null, the loop is skipped and the trace reports 0 tried,
        // 0 done.
        if ( null == getTransporter()  )
        {
          MQeTrace.trace(this, (short) -18908, 2097152L);
        }
        else
        {
          // Selector for the first fetch: this queue manager's name plus a marker byte. Later
          // fetches use whatever fieldsOut the previous step left.
          fieldsOut.putByte( "\u00b0LT", (byte) -1 );
          fieldsOut.putAscii(Msg_DestQMgr, qMgrPlace.getName());
          // Get the first ready message, starting with the first in the queue
          msg = getTransporter().getPendingMessage(fieldsOut,0L);
        }

        // If we have a message, process all of the ready messages
        while ( null != msg && !runnableStopRequested() )
        {
          String destMgr = msg.getAscii( Msg_DestQMgr );
          String destQ   = msg.getAscii( Msg_DestQ );
          nTry++; // # messages we will try to send
          try
          {
            // The returned fields replace fieldsOut and drive the next getPendingMessage call.
            fieldsOut = qMgrPlace.putPendingMessage(destMgr,destQ,msg);
            nDone++; // # messages we actually did send
          }
          catch (MQeException ex)
          {
            int exCode = ex.code();

            // if the partner is inactive or in-doubt, we will try send it to a local deadletterqueue
            if ((exCode == 6) ||
                (exCode == 108))
            {
              MQeTrace.trace(this, (short) -18909, 2L, ex);

              // put the message to the deadletterqueue
              try
              {
                // If the queue manager is not active, nothing is put, and fieldsOut keeps its
                // previous value for the next fetch.
                if ( qMgrPlace.isQueueManagerActive() )
                {
                  fieldsOut = qMgrPlace.putPendingMessage(destMgr,"DeadLetterQ",msg);
                }
              }
              catch (MQeException ex2)
              {
                // The original exception is rethrown unless the dead-letter put failed with 6, or
                // the original was 6 and the dead-letter put failed with 108. For example, 108
                // then 108 rethrows, but 6 then 108 falls through.
                if ((ex2.code() != 6) &&
                    ((exCode != 6) || (ex2.code() != 108)))
                {
                  throw ex;
                }
                // The deadletterqueue was in doubt, so requeue to undeliverable
                fieldsOut = msg.getMsgUIDFields();
                fieldsOut.putByte( "\u00b0LT", (byte) -13 );

              }
            }
            else
            {
              throw ex;
            }

          }

          // Get the next ready message, starting with the first in the queue
          if (!runnableStopRequested())
          {
            msg = getTransporter().getPendingMessage(fieldsOut,0L);
          }
        }
        // nTry minus nDone is the number of messages that went the dead-letter route.
        MQeTrace.trace(this, (short) -18910, 2097152L, new Integer(Thread.currentThread().hashCode()),new Integer(nTry),new Integer(nDone));
      }

      /**
       * Return a human readable string
       * @return the string
       */
      public final String toString()
      { // BackgroundTask
        String sStr = "HSQ Bkgrnd(";
        try
        {
          // Either name getter may throw. The string then reads "HSQ Bkgrnd(error)".
          sStr += getQueueName() + "@" + getQueueManagerName();
        }
        catch(Exception ex)
        {
          sStr += "error";
        }
        return sStr + ")";
      } //toString
  } // ... BackgroundTask inner

  public static final String Msg_OrigTime  = "\u00b0OT";   // Timestamp it was put the intermQ
  public static final String Msg_OrigUID   = "\u00b0OUID"; // Original UID BeforeMSGDestinedForDeadleterQ
  public static final String Msg_DestQMgr  = "\u00b0DQM";
  public static final String Msg_OrigQMgr  = "\u00b0OQM";
  // Destination queue field
  public static final String Msg_DestQ     = "\u00b0DQ";
  public static final String Queue_QTimerInterval = "QTI"; // Timer

  /*Fields for attributes*/
  private   volatile long qTimerInterval = 0L;  // The timer interval, if needed
  /**Thread support for a timed thread*/
  private static final  String HSQ_THREAD_NAME = "Home Server Queue ";
  /**
   * Guards every read and replacement of backgroundTask.
   */
  private final Object threadLock = new Object();
  private volatile BackgroundTask backgroundTask = null;
  private static int _threadCounter = 0;
  /**
   * Packed by MQe.shortsToLong from 1,2,5,0 and compared with the partner's packed version.
   */
  private static final long MinimumVersionForNewProtocol = MQe.shortsToLong((short)1,(short)2,(short)5,(short)0);
}
