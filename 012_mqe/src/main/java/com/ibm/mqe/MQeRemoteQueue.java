package com.ibm.mqe;

import java.util.Vector;

/** MQeRemoteQueue is a place holder for messages to be transported to another MQSeries Everyplace Queue Manager.
 **
 ** In synchronous mode every operation is passed straight to an MQeTransporter, which is loaded on first use.
 ** In asynchronous mode messages are kept in a local message store and the owning queue manager is told that
 ** messages are pending; they are transmitted when transmission is triggered and the queue manager rule
 ** (if any) allows it.
 **
 ** @see MQeTransporter
 ** @see MQeQueueManagerRule
 **
 */
public class MQeRemoteQueue extends MQeQueue
{
   public static short[]
   version = {2, 0, 0, 6};

   protected static final String
                  Msg_Data = "MD",
                  Queue_ConfirmID = "QCID",
                  Queue_QMgrNameList = "QQMNL",
                  Queue_TransClass = "QTC",
                  Queue_TransQName = "QTQN",
                  Queue_XorData = "QXD",
                  Queue_CloseIdle = "QCWI";

   private boolean                                  CloseWhenIdle = false;
   private long                                     qConfirmID = 0;
   private MQeTransporter                           qTransporter = null;
   private String                                   qTransporterClass = null;
   private boolean                                  qXorData = true;

   protected final void _prepare()
      throws Exception
   {
      // The transporter is created once and reused until close() discards it, so later changes to
      // the transporter class or XOR setting only take effect after a close.
      if (null == qTransporter)
      {
         // Without a configured class name there is nothing to load, so every synchronous
         // operation and every transmission fails here.
         if (null == qTransporterClass)
            throw new MQeException(2, "No transporter");

         qTransporter = (MQeTransporter)MQe.loadObject(qTransporterClass);

         if (null == qTransporter)
            throw new MQeException(2, "Transporter Load failed");

         String qMgrName = getQueueManager().getName();

         // The queue attribute and destination are set before activateMaster, so the transporter
         // is fully configured before it becomes active.
         qTransporter.setQueueAttribute(getQueueAttribute());

         qTransporter.setDestination(qMgrName, getQueueManagerName(), getTransporterQueueName());
         qTransporter.activateMaster(true, qXorData);
      }
   }

   private final void _synchronousConfirm(long confirmID)
      throws Exception
   {
      _prepare();
      qTransporter.confirm(confirmID);
   }

   private final void _synchronousConfirmGetMessage(MQeFields mqeFilter)
      throws Exception
   {
      _prepare();
      qTransporter.confirmGetMessage(mqeFilter);
   }

   private final void _synchronousConfirmPutMessage(MQeFields msgUID)
      throws Exception
   {
      MQeTrace.trace(this, (short)-20400, 2097152L, (Object)String.valueOf(msgUID.getLong("\u00b4")));

      _prepare();
      qTransporter.confirmPutMessage(msgUID);
   }

   private final void _synchronousDeleteMessage(MQeFields mqeFilter)
      throws Exception
   {
      // The rule may veto a delete before the filter is even checked, so a rule sees filters that
      // may later be rejected as invalid.
      if (null != rule())
         if (rule().filterMessage(2, mqeFilter) == false)
            throw new MQeException(13, "Disallowed by rule");

      // A delete needs both of these filter keys; a filter that lacks either is rejected before
      // anything is sent to the transporter.
      if (mqeFilter.contains("\u00b2") == false || mqeFilter.contains("\u00b4") == false)
         throw new MQeException(12, "Invalid filter");

      // The rule is told about the delete before the transporter is called, so it is notified even
      // if the remote delete then fails.
      if (null != rule())
         rule().deleteMessage(mqeFilter);

      MQeTrace.trace(this, (short)-20401, 2097152L, (Object)String.valueOf(mqeFilter.getLong("\u00b4")));

      _prepare();
      qTransporter.deleteMessage(mqeFilter);
      // The Deletes count rises only after the transporter returns normally; a failed delete
      // leaves it unchanged.
      getQoS().updateValue("Deletes", (long)1);

      MQeTrace.trace(this, (short)-20402, 2097152L, (Object)String.valueOf(mqeFilter.getLong("\u00b4")));
   }

   private final MQeMsgObject _synchronousGetMessage(MQeFields mqeFilter, MQeAttribute attr, long options)
      throws Exception
   {
      if (null != rule())
         if (rule().filterMessage(1, mqeFilter) == false)
            throw new MQeException(13, "Disallowed by rule");

      MQeMsgObject mqeMsg = null;

      _prepare();
      mqeMsg = qTransporter.getMessage(mqeFilter, options);

      // A null result from the transporter is turned into a "not found" exception, so callers
      // never receive null from this method.
      if (null != mqeMsg)
      {
         if (MQeTrace.passesFilter(2097152L))
            MQeTrace.trace(this, (short)-20403, 2097152L, (Object)mqeMsg.getMsgUIDFields());

         /*
          * Process rule before unwrapping
          */
         if (null != rule())
            rule().getMessage(mqeMsg, options);

         // unWrapMsg runs after the rule, so the rule sees the message in the wrapped form that
         // came from the transporter.
         mqeMsg = MQeQueue.unWrapMsg(mqeMsg, attr);
         getQoS().updateValue("Gets", (long)1);
      }
      else
      {
         getQoS().updateValue("FailedGets", (long)1);
         throw new MQeException(-121, "Message not found");
      }
      return mqeMsg;
   }

   private final void _synchronousUndo(long confirmID)
      throws Exception
   {
      _prepare();
      qTransporter.undo(confirmID);
   }

   /**
    * Always throws, whatever the mode, so listeners can never be registered on a remote queue.
    */
   public final void addListener(MQeMessageListenerInterface msgListener, MQeFields msgPrototype)
      throws Exception
   {
      /*
       * Not supported!  You cannot register listeners on remote queue objects.
       */
      throw new MQeException(2, "listener Not supported");
   }

   /**
    * Intentionally does nothing, because a remote queue has no local listeners to call.
    */
   protected final void callListeners(MQeMsgObject mqeMsg)
      throws Exception
   {
   }

   /** Confirm Message Operation.
    **
    ** In synchronous mode the confirmation is passed to the transporter, otherwise it is handled
    ** by the local queue.
    **
    ** @param confirmID ID of the confirmation that is to take place.
    **
    ** @exception java.lang.Exception The operation confirm is not allowed or the confirmID is invalid.
    */
   public void confirm(long confirmID)
      throws Exception
   {
      if (isSynchronous())
         _synchronousConfirm(confirmID);
      else
         super.confirm(confirmID);
   }

   /** Confirm that a message has been successfully retrieved.
    ** Only supported on a synchronous remote queue.
    **
    ** @param mqeFilter Constraining filter
    **
    ** @exception java.lang.Exception The queue is not synchronous or the confirmation failed
    */
   public void confirmGetMessage(MQeFields mqeFilter)
      throws Exception
   {
      // Confirm-get exists only in synchronous mode; in asynchronous mode gets are not supported
      // at all, so there is nothing to confirm.
      if (isSynchronous())
      {
         _synchronousConfirmGetMessage(mqeFilter);
         getQoS().updateValue("ConfirmGets", (long)1);
         MQeTrace.trace(this, (short)-20404, 2097152L, (Object)"");
      }
      else
         throw new MQeException(2, "Confirm Get Not supported");
   }

   /** Confirm that a message has been successfully delivered.
    **
    ** @param msgUID ID of the confirmation message.
    **
    ** @exception java.lang.Exception The message has not been delivered
    */
   public void confirmPutMessage(MQeFields msgUID)
      throws Exception
   {
      if (isSynchronous())
         _synchronousConfirmPutMessage(msgUID);
      else
      {
         // In asynchronous mode the confirmed message is now ready to send, so the owning queue
         // manager is told that messages are pending.
         super.confirmPutMessage(msgUID);
         getOwningQueueManager().asyncMessagePending();
      }
   }

   /** Create a message store within this queue.
    **
    ** Method should return null if the queue is in synchronous state.
    **
    ** @return A new message store or null if the queue is a synchronous
    **         remote queue.
    **
    ** @exception java.lang.Exception The store cannot be created
    */
   protected final MQeAbstractMessageStore createMessageStore()
      throws Exception
   {
      // A synchronous remote queue has no local store, so every store-backed method in this class
      // must check the mode before using the store.
      if (isSynchronous())
         return null;
      else
         return super.createMessageStore();
   }

   /** Delete messages with the messageID specified in filter field
    **
    ** @param mqeFilter discriminator(s) for the messages.
    ** @exception java.lang.Exception There are no messages to delete.
    */
   public void deleteMessage(MQeFields mqeFilter)
      throws Exception
   {
      if (isSynchronous())
         _synchronousDeleteMessage(mqeFilter);
      else
         throw new MQeException(2, "delete Not supported");
   }

   public MQeFields dumpToFields(MQeFields mqeFields)
      throws Exception
   {
      mqeFields.putAscii(Queue_TransClass, qTransporterClass);
      mqeFields.putAscii(Queue_TransQName, getTransporterQueueName());

      // The confirm ID is created lazily the first time the queue is dumped and is then kept, so
      // every later dump and restore carries the same value.
      if (0 == qConfirmID)
      {
         qConfirmID = MQe.uniqueValue();
         MQeTrace.trace(this, (short)-20405, 2097152L, (Object)String.valueOf(qConfirmID));
      }

      mqeFields.putLong(Queue_ConfirmID, qConfirmID);
      mqeFields.putBoolean(Queue_XorData, qXorData);
      mqeFields.putBoolean(Queue_CloseIdle, CloseWhenIdle);

      // This class's fields are written first and the superclass's after; restoreFromFields reads
      // the superclass first, which works because the fields are looked up by key, not by
      // position.
      mqeFields = super.dumpToFields(mqeFields);

      return mqeFields;
   }

   public boolean getCloseWhenIdle()
   {
      return CloseWhenIdle;
   }

   protected final long getConfirmID()
   {
      return qConfirmID;
   }

   /** Get a message matching qualifier
    **
    ** @param mqeFilter Constraining filter
    ** @param attr Attribute of the returned message object
    ** @param options Options to be applied against this get.
    **
    ** @exception java.lang.Exception There are no messages to get, given the qualifier
    */
   public MQeMsgObject getMessage(MQeFields mqeFilter, MQeAttribute attr, long options)
      throws Exception
   {
      MQeMsgObject msgObject = null;

      // Get is supported only in synchronous mode; an asynchronous remote queue just holds
      // outbound messages.
      if (isSynchronous())
         msgObject = _synchronousGetMessage(mqeFilter, attr, options);
      else
         throw new MQeException(2, "get Not supported");

      return msgObject;
   }

   /** Override getMessageStore to return null if the queue is a synchronous
    **  remote queue. Remote queue objects only create a local message store
    **  when in asynchronous mode.
    **
    ** @return the message store or null if the queue is a synchronous
    **         remote queue.
    **
    ** @exception java.lang.Exception
    */
   protected MQeAbstractMessageStore getMessageStore()
      throws Exception
   {
      if (isSynchronous())
         return null;
      else
         return super.getMessageStore();
   }

   /** Get a count of the messages held locally for the remote queue
    **
    ** @return number of messages in a queue, 0 for a synchronous queue
    ** @exception java.lang.Exception The messages cannot be counted.
    */
   public int getNumberOfMessages()
      throws Exception
   {
      if (isSynchronous())
         return 0;
      else
         return super.getNumberOfMessages();
   }

   /** Purge any message in a given queue that have exceeded their expiry time
    **
    ** @return count The number of expired messages positively identified and removed
    **
    ** @exception java.lang.Exception Exceptions are thrown by private methods
    */
   public int purgeExpiredMessages()
      throws Exception
   {
      int count = 0;

      // Only the local asynchronous store can hold expired messages; a synchronous queue always
      // reports 0.
      if (!isSynchronous())
      {
         count = super.purgeExpiredMessages();
      }
      return count;
   }

   public final long getPartnerVersion()
   {
      // qTransporter is null until _prepare has run and after close, so this must not be called at
      // those times.
      return qTransporter.getPartnerVersion();
   }

   final int getPendingMessageCount()
   {
      int count = 0;

      // Any failure while counting is swallowed, so this returns 0 rather than throwing.
      if (isSynchronous() == false)
         try
         {
            count += getNumberOfMessages();
         }
         catch (Exception exc)
         {}
      return count;
   }

   final MQeQueueManagerRule getQueueManagerRules()
   {
      return getQueueManager().getRules();
   }

   final MQeTransporter getTransporter()
   {
      return qTransporter;
   }

   public final String getTransporterClass()
   {
      return qTransporterClass;
   }

   public final boolean getTransporterXOR()
   {
      return qXorData;
   }

   /** Returns true because this is a remote queue; overrides MQeQueue.isRemoteQueue().
    **
    ** @return true
    */
   public final boolean isRemoteQueue()
   {
      return true;
   }

   public final boolean isSynchronous()
   {
      // Access mode 2 means synchronous; every other mode is treated as asynchronous and uses the
      // local store.
      return getAccessMode() == 2;
   }

   public void restoreFromFields(MQeFields mqeFields)
      throws Exception
   {
      /*
       * First restore the superclass
       */

      super.restoreFromFields(mqeFields);

      /*
       * Now restore our classpart
       */

      qTransporterClass = mqeFields.getAscii(Queue_TransClass);
      // These keys must match the ones written in dumpToFields, or a restored queue would lose its
      // transporter settings.
      qConfirmID = mqeFields.getLong(Queue_ConfirmID);
      qXorData = mqeFields.getBoolean(Queue_XorData);
      CloseWhenIdle = mqeFields.getBoolean(Queue_CloseIdle);
   }

   public void setCloseWhenIdle(boolean Option)
   {
      CloseWhenIdle = Option;
   }

   public final void setTransporterClass(String transporterClassName)
      throws Exception
   {
      // Changing this after the transporter has been loaded has no effect until close() sets
      // qTransporter back to null.
      qTransporterClass = transporterClassName;
   }

   String getTransporterQueueName()
   {
      return getQueueName();
   }

   public void setTransporterXOR(boolean option)
      throws Exception
   {
      qXorData = option;
   }

   protected void transmitAllMessages()
      throws Exception
   {
      /*
       * Send or confirm each pending message according to its lifetime status.
       */

      MQeMsgObject mqeMsg = getMessageStore().getPendingMessage(null, (byte)-1);

      // The loop checks for a stop request before each message, so a stop leaves the remaining
      // messages pending for a later transmission.
      while (runnableStopRequested() == false && null != mqeMsg)
      {
         String mqeOQM = mqeMsg.getOriginQMgr();
         // This identifier is only the hex form of the message timestamp and is used for tracing
         // only.
         String mqeMUID = MQe.byteToHex(MQe.longToByte(mqeMsg.getTimeStamp()));

         // The lifetime byte is removed before sending, so the field is never passed to the
         // transporter.
         byte update = mqeMsg.getByte("\u00b0LT");
         mqeMsg.delete("\u00b0LT");

         switch (update)
         {
            // Status -15 means the message still has to be put; it is sent with this queue's own
            // confirm ID.
            case -15:
               MQeTrace.trace(this, (short)-20419, 2097664L, (Object)getQueueName(),
                  (Object)getQueueManagerName(),
                  (Object)mqeOQM, (Object)mqeMUID);
               qTransporter.putMessage(mqeMsg, getConfirmID());
               MQeTrace.trace(this, (short)-20420, 2097664L, (Object)getQueueName(),
                  (Object)getQueueManagerName(),
                  (Object)mqeOQM, (Object)mqeMUID);
               break;
            // Status -13 means the message has already been put and now needs its put confirmed.
            case -13:
               MQeTrace.trace(this, (short)-20422, 2097664L, (Object)getQueueName(),
                  (Object)getQueueManagerName(),
                  (Object)mqeOQM, (Object)mqeMUID);
               try
               {
                  qTransporter.confirmPutMessage(mqeMsg.getMsgUIDFields());
               }
               catch (MQeException mqx)
               {
                  // Code 6 is traced and ignored, so the loop moves on; any other error leaves
                  // this method and is caught in triggerTransmission.
                  if (mqx.code() == 6)
                     MQeTrace.trace(this, (short)-20426, 2097664L, (Object)getQueueName(),
                        (Object)getQueueManagerName());
                  else
                     throw mqx;
               }
               MQeTrace.trace(this, (short)-20421, 2097664L, (Object)getQueueName(),
                  (Object)getQueueManagerName(),
                  (Object)mqeOQM, (Object)mqeMUID);
               break;
            // Any other status is only traced; the message is not sent.
            default:
               MQeTrace.trace(this, (short)-20423, 513L, (Object)getQueueName(), (Object)getQueueManagerName(),
                  (Object)Long.toString(update));
               break;
         }
         // The last status seen is passed as the next search argument; it can be a status the
         // switch did not handle.
         mqeMsg = getMessageStore().getPendingMessage(null, update);
      }
      // The trace tells a drained store apart from a loop that stopped because a stop was
      // requested.
      if (null == mqeMsg)
         MQeTrace.trace(this, (short)-20424, 2097664L, (Object)getQueueName(), (Object)getQueueManagerName());
      else
      if (runnableStopRequested())
         MQeTrace.trace(this, (short)-20425, 2097664L, (Object)getQueueName(), (Object)getQueueManagerName());
   }

   protected void triggerTransmission()
   {
      if (isSynchronous() == false)
      {
         MQeTrace.trace(this, (short)-20406, 2097664L, (Object)getQueueName(), (Object)getQueueManagerName());

         MQeQueueManagerRule qmgrRule = getQueueManagerRules();

         // If counting fails, count stays 0 and transmission is skipped, as if the queue were
         // empty.
         int count = 0;

         try
         {
            count = getNumberOfMessages();
         }
         catch (Exception exc)
         {}

         if (count > 0)
         {
            MQeTrace.trace(this, (short)-20413, 2097664L, (Object)getQueueName(),
               (Object)getQueueManagerName(),
               (Object)Integer.toString(count));

            // With no queue manager rule, transmission is always allowed; a rule can hold it back
            // and try again on a later trigger.
            if (null == qmgrRule || qmgrRule._transmit(this) == true)
            {
               /*
                * Demand activation of the queue if it is not yet active.
                */
               if (isQueueActive() == false)
               {
                  MQeTrace.trace(this, (short)-20416, 2097664L, (Object)getQueueName(),
                     (Object)getQueueManagerName());
                  try
                  {
                     // If activation fails, the exception is traced, and the isQueueActive check
                     // below skips transmission instead of throwing.
                     activateQueue(getQueueManager().getKey(), true);
                  }
                  catch (Exception exc)
                  {
                     MQeTrace.trace(this, (short)-20410, 2097664L, (Object)getQueueName(),
                        (Object)getQueueManagerName(), exc);
                  }
               }

               if (isQueueActive())
                  try
                  {
                     /*
                      * Make sure transmission capability is present
                      */
                     MQeTrace.trace(this, (short)-20417, 2097664L, (Object)getQueueName(),
                        (Object)getQueueManagerName());

                     // _prepare must succeed before transmitAllMessages runs, because that method
                     // calls qTransporter directly without preparing it.
                     _prepare();

                     MQeTrace.trace(this, (short)-20418, 2097664L, (Object)getQueueName(),
                        (Object)getQueueManagerName());

                     /*
                      * Transmit messages
                      */
                     transmitAllMessages();
                  }
                  catch (Exception any)
                  {
                     MQeTrace.trace(this, (short)-20411, 2097664L, (Object)getQueueName(),
                        (Object)getQueueManagerName(), any);
                  }
            }
            else
               MQeTrace.trace(this, (short)-20415, 2097664L, (Object)getQueueName(), (Object)getQueueManagerName());
         }
         else
            MQeTrace.trace(this, (short)-20414, 2097664L, (Object)getQueueName(), (Object)getQueueManagerName());
      }
   }

   /** Undo delivery of a message.
    **
    ** @param confirmID confirmation ID of put that is to be undone.
    **
    ** @exception java.lang.Exception The confirmID is 0 or the undo failed.
    */
   public void undo(long confirmID)
      throws Exception
   {
      // Zero means "no confirmation", so it can never name a put to undo; it is rejected in both
      // modes.
      if (0 == confirmID)
         throw new MQeException(12, "Invalid ConfirmID");
      if (isSynchronous())
         _synchronousUndo(confirmID);
      else
         super.undo(confirmID);
   }

   /** Unlock the message that has been locked previously.
    **
    ** @param msgUID ID of the message.
    **
    ** @exception java.lang.Exception There are no messages that match the msgUID
    */
   public void unlockMessage(MQeFields msgUID)
      throws Exception
   {
      if (!isSynchronous())
         throw new MQeException(2, "Unlock Not supported");

      // Unlock needs three UID keys, one more than delete checks for.
      if (msgUID.contains("\u00b2") == false || msgUID.contains("\u00b4") == false || msgUID.contains("\u00b8") == false)
         throw new MQeException(12, "Invalid filter");

      // As in the other synchronous methods, _prepare loads the transporter if it is not yet
      // loaded.
      _prepare();
      qTransporter.unlockMessage(msgUID);

      MQeTrace.trace(this, (short)-20407, 2097152L, (Object)"", (Object)"", (Object)"");
   }

   private final long _synchronousBrowseMessages(MQeFields mqeFilter, MQeAttribute attr, long options, boolean requestCount, Vector mqeReturn)
      throws Exception
   {
      if (null != rule())
         if (rule().filterMessage(0, mqeFilter) == false)
            throw new MQeException(13, "Disallowed by rule");
      MQeTrace.trace(this, (short)-20408, 2097152L, (Object)"--");
      _prepare();

      long count = qTransporter.browseMessages(mqeFilter, options, requestCount, mqeReturn);

      // When only a count is wanted, the Vector entries are not unwrapped.
      if (requestCount == false)
      {
         for (int x = 0; x < mqeReturn.size(); x++)
            mqeReturn.setElementAt(MQeQueue.unWrapMsg((MQeMsgObject)mqeReturn.elementAt(x), attr), x);
      }

      getQoS().updateValue("Browses", (long)1);

      return count;
   }

   private final void _synchronousPutMessage(MQeMsgObject mqeMsg, long confirmID)
      throws Exception
   {
      _prepare();
      qTransporter.putMessage(mqeMsg, confirmID);
   }

   /** Return all the messages in the queue matching qualifier
    **
    ** @param mqeFilter Constraining filter
    ** @param attr Attribute of the returned message object
    ** @param options Options to be applied against this get.
    ** @param requestCount Flag indicating whether the message themselves should be placed in mqeReturn vector, or simply count them up
    ** @param mqeReturn A Vector that will contain the messages retrieved matching the constraint.
    ** @return The count returned by the transporter.
    **
    ** @exception java.lang.Exception There are no messages to browse, given the qualifier or the Queue is not synchronous
    */
   public long browseMessages(MQeFields mqeFilter, MQeAttribute attr, long options, boolean requestCount, java.util.Vector mqeReturn)
      throws Exception
   {
      long count = -1;

      if (isSynchronous())
         count = _synchronousBrowseMessages(mqeFilter, attr, options, requestCount, mqeReturn);
      else
         throw new MQeException(2, "browse Not supported");
      return count;
   }

   /**
    ** Place a message on the queue and transmit
    **
    ** @param origQMgrName Originator Queue Manager Name.
    ** @param origQName Originator Queue Name.
    ** @param mqeMsg The message.
    ** @param confirmID Confirmation ID, 0 if no confirmation is used.
    **
    */
   public void putMessage(String origQMgrName, String origQName, MQeMsgObject mqeMsg, long confirmID)
      throws Exception
   {
      if (MQeTrace.passesFilter(2097152L))
         MQeTrace.trace(this, (short)-20409, 2097152L, (Object)mqeMsg.getMsgUIDFields());

      if (isSynchronous())
      {
         // When a rule is present, the size check is skipped and the rule is responsible for
         // checking the put.
         if (null == rule())
         {
            /*
             * Check queue message size
             */
            int maxs = getMaxMessageSize();

            // A maximum size of -1 means no limit; otherwise the dumped byte length is compared
            // with the maximum.
            if (-1 != maxs)
               if (mqeMsg.dump().length > maxs)
                  throw new MQeException(-126, getQueueName() + " message size");
         }
         else
            rule().putMessage(mqeMsg, confirmID);

         _synchronousPutMessage(mqeMsg, confirmID);
      }
      else
      {
         super.putMessage(origQMgrName, origQName, mqeMsg, confirmID);

         // Only unconfirmed puts are flagged as pending now; a confirmed put is flagged later, in
         // confirmPutMessage.
         if (0 == confirmID)
            getOwningQueueManager().asyncMessagePending();
      }
      // The Puts count rises in both modes, but only when no exception was thrown earlier.
      getQoS().updateValue("Puts", (long)1);
   }

   /** Close the queue and its transporter.
    */
   public void close()
   {
      // Setting qTransporter to null lets _prepare load a new transporter after the queue is
      // reopened.
      if (null != qTransporter)
      {
         qTransporter.close();
         qTransporter = null;
      }
      super.close();
   }

   protected void startupActivate(MQeKey qmgrKey)
   {
      // Only asynchronous queues activate at startup; failures are traced and do not stop the
      // queue manager.
      if (isSynchronous() == false)
         try
         {
            activateQueue(qmgrKey, true);
         }
         catch (Exception exc)
         {
            MQeTrace.trace(this, (short)-20412, 2129920L, (Object)getQueueName(), (Object)getQueueManagerName(), exc);
         }
   }
}
