package com.ibm.mqe;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p> A queue that administers other queues.
 * <p> <code>MQeAdminQueue</code> is a subclass of 
 * <code>MQeQueue</code> which is specialised
 * for processing and dispatching administrative commands that are submitted
 * by applications.
 * <p> When a <code>MQeQueue</code> of this is activated (<code>startup</code>) 
 * a thread will be started that scans the <code>MQeQueue</code> to find an administrative message for processing.
 * <p> For each message to process the <code>MQeAdminQueue</code>:-
 * <ul>
 * <li> creates the reply message for it
 * <li> performs the administrative action
 * <li> returns a notification message to the reply-to destination
 * </ul>
 * <p> Further <code>MQeQueue</code>-to-administration message class mappings
 * can be added with <code>addManagedResource</code>.
 * @see		com.ibm.mqe.MQeQueue
 * @see		com.ibm.mqe.MQeMsgObject
 */
public class MQeAdminQueue extends MQeQueue
{
 public static short[] version = {2,0,0,6};
 /**
  * Fixed id passed to the message store on every getMessage, confirm and undo. The message
  * currently being processed is held under it until it is confirmed (removed) or undone (made
  * available again).
  */
 private final long CONFIRMID = 4932055464808115308L;
 public static final String AdminQueue_RetryCount = "AQRC";
 private short retryCount = 0;	
 public static final String Queue_QTimerInterval = "QTI";
 public static final String Queue_ManagedResources = "QMR";
 /**
  * volatile because the timer thread reads it on every pass while setTimerInterval can write it
  * from another thread.
  */
 private volatile long qTimerInterval = 0L;
 protected MQeQueueManager qMgr = null;
 protected Hashtable managedResources = new Hashtable(); 
// load base blueprints,
//[queueClassName,adminMsgClassName]
 protected String[][] baseManagedResources = {
	{"com.ibm.mqe.mqbridge.MQeMQBridgeQueue","com.ibm.mqe.mqbridge.MQeMQBridgeQueueAdminMsg"}, 
 	{"com.ibm.mqe.MQeStoreAndForwardQueue","com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg"},
 	{"com.ibm.mqe.MQeHomeServerQueue","com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg"},
 	{"com.ibm.mqe.MQeRemoteQueue","com.ibm.mqe.administration.MQeRemoteQueueAdminMsg"},
 	{"com.ibm.mqe.MQeAdminQueue","com.ibm.mqe.administration.MQeAdminQueueAdminMsg"},
    {"com.ibm.mqe.MQeQueue","com.ibm.mqe.administration.MQeQueueAdminMsg"},
	{"com.ibm.mqe.communications.MQeConnectionDefinition","com.ibm.mqe.administration.MQeConnectionAdminMsg"},
    {"com.ibm.mqe.MQeQueueManager","com.ibm.mqe.administration.MQeQueueManagerAdminMsg"} 	
 };
 protected boolean adminActive = false;	
 protected Object activateLock = new Object();
 protected Object adminLock = new Object();
 private static int _threadCounter = 0;
  
/**
 * Construct an empty <code>MQeAdminQueue</code>, use <code>restoreFromFields()</code> to load it with specific properties.
 */
 public MQeAdminQueue() throws Exception {
   super();
//load management blueprints
   for(int i=0;i<baseManagedResources.length;++i) {
	 // A base mapping is added only when its queue class has no entry yet, so an entry already
	 // present is never replaced here.
	 if (!managedResources.containsKey(baseManagedResources[i][0])) 
		addManagedResource(baseManagedResources[i][0],baseManagedResources[i][1]);
   }
 }

 /*
  * Process the administration messages waiting on this queue.
  */

 private final void _processMessages()
 {
    // Drains the store one message at a time until it is empty or a stop is requested. Each
    // message ends either confirmed or undone for a later retry.
    MQeAdminMsg admMsg = null;

    try
    { 
      admMsg = (MQeAdminMsg) getMessageStore().getMessage(null,CONFIRMID,null);
      MQeAdminMsg result = null;
      while (null != admMsg && !timer.runnableStopRequested()) {
         MQeTrace.trace(this, (short)-16800, 2097152L, String.valueOf(admMsg.getTimeStamp()), admMsg.type());
	 // Counts attempts since the last confirm. Every confirm resets it, so it only grows while
	 // messages keep being undone.
	 ++retryCount;
         MQeTrace.trace(this, (short)-16801, 2097152L, Long.toString(admMsg.getTimeStamp()), String.valueOf(admMsg.getAction()), new Integer(retryCount));
         try
	 {
          result = null;
          admMsg.adminQ = this; //assign inside itself as adminq
	  // A null reply means the message failed verification. The else branch then builds a reply of
	  // the type determineReplyMsgType gives and runs it only to record the error. No reply is
	  // sent for such messages.
	  result = admMsg.createReplyMsg(); //generate through verification process
	  if (result != null) { //valid message
		  result.performAction();
		  // Confirm comes only after performAction returns. If the action throws, the catch block
		  // decides between undo and confirm.
		  getMessageStore().confirm(CONFIRMID);
		  retryCount = 0; //reset retry count
		  _traceAdminResult(result);
		  _replyToMessage(result);
	  } else { //bad message, what is the error?
            result = admMsg._duplicate(admMsg.determineReplyMsgType());
	    result.performAction(); //to create wrong type error
	    getMessageStore().confirm(CONFIRMID);
	    retryCount = 0; //reset retry count
	    _traceAdminResult(result);
	  }		
         } catch (Throwable t) {
           MQeTrace.trace(this, (short)-16806, 1L, t);
           // Throwables that are neither Exceptions nor linkage errors leave the message
           // unconfirmed and not undone.
           if (t instanceof Exception || MQe.checkForLinkageError(t)) {
	     boolean undoMsg = false;
	     // A message is undone only while attempts remain and isRetry allows it. With maxAttempts
	     // 3, the first and second failures undo (retryCount 1 and 2), and the third failure
	     // confirms.
	     int maxAttempts = admMsg.getMaxAttempts();
	     // -1 means unlimited attempts
	     if ((maxAttempts == -1 || retryCount < maxAttempts) && admMsg.isRetry(t))
	       undoMsg = true;
	     if (undoMsg)
		getMessageStore().undo(CONFIRMID);
	     else {
	    	retryCount = 0; //reset retry count
	        getMessageStore().confirm(CONFIRMID);
		if (result != null) {
		  result.setResult(1,t);
		  _traceAdminResult(result);
	          if (result.contains("\u00b7") && result.getInt("\u00b7") == 2) 
		      _replyToMessage(result);
		}
	     }
	   } 
         } finally {
	   // Runs for every reply object, whether the action succeeded or failed.
	   if (result != null) result.releaseResource();
         }
         // After an undo, this fetch can return a message that is being retried.
         admMsg = (MQeAdminMsg) getMessageStore().getMessage(null,CONFIRMID,null);
      }
    }
    catch (MQeMessageStoreException e1)
    {
		MQeTrace.trace(this,(short)-16809,1L, e1);
      try
      { 
        // A non-recoverable store error closes the store and drops the reference. Recoverable
        // errors keep the store, and the next pass tries again.
        if (e1.isRecoverable()==false) {
          messageStore.close();
          messageStore = null;
        }
      }
      catch (Exception ign) {
      }
    }
    catch (Exception ig)
    {
		MQeTrace.trace(this,(short)-16810,1L, ig);
    }
 }


 /*
  * Send an administration reply message back to the sender
  */

 private final void _replyToMessage(MQeAdminMsg admMsg) 
 { String qMgrName = null;
   String qName = null;
   
   try {
     // The reply queue name is required; if it is missing, the reply is abandoned and only traced.
     // The queue manager name is optional and stays null when absent.
     qName = admMsg.getAscii("\u00b5");
     try {
       qMgrName = admMsg.getAscii("\u00b6");
     } catch (Exception ign) {
       qMgrName = null; 
     }
     MQeTrace.trace(this, (short) -16802, 2097152L,
       String.valueOf(admMsg.getTimeStamp()), qMgrName, qName);
     // Reply failures are only traced. The admin message is already confirmed by this point, so a
     // lost reply is not retried.
     qMgr.putMessage(qMgrName, qName, admMsg, null, 0L);
   } catch (Exception ex) {
     MQeTrace.trace(this, (short) -16803, 1L,
            String.valueOf(admMsg.getTimeStamp()), ex);
   }
 }

 /*
  * Trace administration result.
  */

 private final void _traceAdminResult(MQeAdminMsg admMsg)
 { try {
   if (admMsg.getRC() != 0) {
     MQeTrace.trace(this, (short) -16804, 2L,
       String.valueOf(admMsg.getTimeStamp()), String.valueOf( admMsg.getAction()),admMsg.getReason());
   } else {
     MQeTrace.trace(this, (short) -16805, 2097152L,
       String.valueOf(admMsg.getTimeStamp()), String.valueOf( admMsg.getAction()));
   }
   } catch (Exception ex) {}
 }

/** 
 * Start running the <code>MQeAdminQueue</code>. Recommend that this method is 
 * not called directly but indirectly through  starting the underlying 
 * <code>MQeQueueManager</code>.
 * @see com.ibm.mqe.MQeQueueManager
 */

 public void activateQueue(MQeKey queueKey, boolean workSaved)  throws Exception
 {
    super.activateQueue(queueKey, workSaved); 
    // super.activateQueue runs on every call, but the processing thread is started only once until
    // close clears adminActive.
    if (adminActive == true) return;
    adminActive = true;

    try {
      qMgr = MQeQueueManager.getDefaultQueueManager();
// undo mark the special set of messages we have been processing before the q mgr
// was brought down (as these messages may have been put just before the qmgr was
// shutdown)
      getMessageStore().undo(CONFIRMID);

      String tname = "MQeAdminQMsgProcess "+Integer.toString(allocThreadNum());
      try {
        tname = tname+" - "+getQueueManagerName()+"::"+getQueueName();
      } catch (Exception ign) {}
      // Reset before start, so a timer that was stopped by an earlier close can run again.
      timer.runnableReset();
      timer.runnableStart(tname, 5);
      setTimerInterval(qTimerInterval);
      return;
    } catch (Exception ex) {
      throw ex;
    }  
 }
 
 /**
  * Add a further <code>MQeQueue</code>-to-administration message class 
  * mapping to this <code>MQeAdminQueue</code>.
  * @param qClassName	the candidate <code>MQeQueue</code> class name for administration
  * @param admMsgClassName	the corresponding administration message class name
  */
 public void addManagedResource(String qClassName,String admMsgClassName) throws Exception
 {
 	// A later mapping for the same queue class replaces the earlier one.
 	managedResources.put(qClassName,admMsgClassName);
 }

 /*
  * Allocate a thread sequence number
  */

 private final static synchronized int allocThreadNum() {
 	// Static and synchronized, so thread names get distinct increasing numbers across all admin
 	// queues.
 	return ++_threadCounter;
 }

 /*
  * Throws an exception if the admin queue is not active.
  */

 public void checkActive() throws Exception
 {
	if (!adminActive) {
		throw new MQeException(12, "Queue not active");
	}
 }

 public void close()
 {
	adminActive = false;
	super.close();
 }

 /**
  * Fill <code>MQeAdminQueue</code> properties into a <code>MQeFields</code> object. 
  * @param theOut	the object to receive the properties of this queue
  * @return the result of the superclass dump into <code>theOut</code>
  */
  public MQeFields dumpToFields(MQeFields theOut) throws Exception
 { 
        //now save configuration data
	String[][] thisList = getManagedResourceList();
        if (thisList != null && thisList.length > 0) {
          for (int i=0;i<thisList.length;++i) { //QUERY format
   	    // Stored as "queueClass+adminMsgClass" under QMR:0, QMR:1, and so on. restoreFromFields
   	    // splits at the first "+", so a queue class name must not contain "+".
   	    theOut.putAscii(Queue_ManagedResources+":"+i, thisList[i][0]+"+"+thisList[i][1]);
	  }
	  // Nothing is written for an empty list, and restoreFromFields then keeps the mappings it
	  // already has.
	  theOut.putArrayLength(Queue_ManagedResources,thisList.length);
        }
        theOut.putLong(Queue_QTimerInterval, qTimerInterval);
        theOut.putShort(AdminQueue_RetryCount, retryCount);
	return super.dumpToFields(theOut);
 }

 /**
  * Get a list of all current <code>MQeQueue</code>-to-administration message class mappings.
  */
 public String[][] getManagedResourceList() throws Exception
 {
   Enumeration resources = managedResources.keys();
   // Row order follows Hashtable enumeration, not the order in which mappings were added.
   String[][] resultSet = new String[managedResources.size()][2];
   int i=0; 
   while (resources.hasMoreElements()) {
	resultSet[i][0] = (String) resources.nextElement();	
	resultSet[i][1] = (String) managedResources.get(resultSet[i][0]);
	++i;
   }
   return resultSet;
 }

 /**
  * Throws an exception as it is not possible to 'get' from an administration queue.
  */
 public MQeMsgObject getMessage(MQeFields paramFields, MQeAttribute attribute, long opts) throws Exception
 { 
	// Messages leave this queue only through the processing thread, never through get.
	throw new MQeException(2, "get Not supported");
 }

 public long getTimerInterval() throws Exception
 {
	return qTimerInterval;
 }


 public final boolean isAdminQueue() { return true; }

 /**
  * Enter an administration message onto this queue. The new message is processed later by the administration thread.
  * Messages that are not administration messages are only traced.
  * @param msgContainerQMgrName	the queue manager name to attach this message to
  * @param msgContainerQueueName	the queue name to attach this message to
  * @param msg	the administration message
  */
 public void putMessage(String msgContainerQMgrName,String msgContainerQueueName,MQeMsgObject msg, long opts) throws Exception
 {
	// Non-admin messages are neither stored nor rejected with an exception; they are only traced.
	if (msg instanceof MQeAdminMsg == false) {
		MQeTrace.trace(this,(short)-16808,2L, String.valueOf(msg.getTimeStamp()), msg.getOriginQMgr());
	} else {
   		super.putMessage(msgContainerQMgrName,msgContainerQueueName,msg, opts);
		// Wakes the processing thread, so a new message need not wait for the full timer interval.
		timer.runnableNotify();	
	} 
 }
 
 /**
  * Activation failures during startup are traced, not thrown.
  */
 protected void startupActivate(MQeKey queueKey) { 
   try {
     activateQueue(queueKey, true);
   }
   catch (Exception ex1) {
     MQeTrace.trace(this, (short) -16807, 2129920L, 
       getQueueName(),getQueueManagerName(),ex1);
   }
 } 

 public void confirmPutMessage(MQeFields msgDetails) throws Exception 
 {
  MQeTrace.trace(this, (short) -16811, 4L, msgDetails);
       super.confirmPutMessage(msgDetails);  
       timer.runnableNotify();
  MQeTrace.trace(this, (short) -16812, 8L, msgDetails);
 }

 /**
  * Remove a managed resource from this queue. The queue will no longer map to a corresponding administration message class.
  * @param qClassName	the <code>MQeQueue</code> class name for administration that needs removing
  */
 public void removeManagedResource(String qClassName) throws Exception
 {
  managedResources.remove(qClassName);
 }

 /**
  * Resolve and return administration message class for a given <code>MQeQueue</code> class name.
  * @param qClassName	the <code>MQeQueue</code> class to match against a known administration message handler
  */
 public String resolveManagedResource(String qClassName) throws Exception
 { 
 	 return (String)managedResources.get(qClassName);
 }

 /**
  * Restore <code>MQeAdminQueue</code> properties from a <code>MQeFields</code> object. This method will be called by internal serialization routines. 
  * Avoid calling directly.
  * @param theOut	the object to restore from
  */
 public void restoreFromFields(MQeFields theOut) throws Exception
 {
         super.restoreFromFields(theOut);
	 qTimerInterval = theOut.getLong(Queue_QTimerInterval);
	 //load blueprints
     if (theOut.contains(Queue_ManagedResources)) {
	String[] children = theOut.getAsciiArray(Queue_ManagedResources);
	for (int i=0;i<children.length;++i) {
		String entry = children[i];
		// An entry without "+" gives pos -1, so substring throws and the rest of the restore is
		// aborted.
		int pos = entry.indexOf("+");
		String clsName = entry.substring(0,pos);
		String admName = entry.substring(pos+1);
		//may overwrite an existing mapping
		addManagedResource(clsName,admName);
	}
     }
     if (theOut.contains(AdminQueue_RetryCount)) {
 	// Retry count is restored only when present, so older field sets keep the current value.
 	retryCount = theOut.getShort(AdminQueue_RetryCount);
     }
 }

 public final boolean runnableDemandStop(long timeoutMillis)
 { timer.runnableDemandStop(timeoutMillis);
   return super.runnableDemandStop(timeoutMillis);
 }
 

 public boolean runnableIsRunning()
 { return timer.runnableIsRunning();
 }
 

 public final void runnableRequestStop()
 { timer.runnableRequestStop();
   super.runnableRequestStop();
 }

 public void setTimerInterval(long interval) throws Exception
 {
	qTimerInterval = interval;
 }
  

// local classes
 private final Timer timer = new Timer();
 /**
  * Runs _processMessages on its own thread. The interval is read on every pass, so
  * setTimerInterval takes effect from the next wait.
  */
 private class Timer extends MQeRunnableInstance
 {
   public final void runnableRun()
   {
    while (!runnableStopRequested()) {
     _processMessages();
     runnableWait(qTimerInterval);
    }
   }
 }
}
