/*
 * Keeps an in-memory index of the messages on one queue, ordered by priority, over message files
 * reached through an MQeAdapter, and answers put, get, browse, delete, lock and confirm requests
 * by walking that index. open builds eleven dummy anchor entries chained from anchor 10 (the head)
 * down to anchor 0. It then rebuilds one MQeIndexEntry per cache file that still has a matching
 * message file, and addEntry places each entry just before its priority's anchor, so higher
 * priorities are met first. Most public operations first rethrow any stored unrecoverable
 * exception, then walk from the entry after the head and let MQeIndexEntry decide per message.
 * Transmission to another queue manager moves entries through lock states 0, -15 and -13 via
 * getPendingMessage and putPendingMessage, and an optional MQeQueueRule can veto or observe puts,
 * gets and transmits.
 */
package com.ibm.mqe.messagestore;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAbstractMessageStore;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageStoreException;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueRule;
import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The store is not usable until open succeeds. Most public methods synchronize on the instance,
 * getPendingMessage on pendingMessageLock instead, and several, including open, close,
 * resetLockedMsgs and putPendingMessage, on neither.
 */
public class MQeMessageStore implements MQeAbstractMessageStore
{
  public static short[] version = {2, 0, 0, 6};


  /**
   * Valid message priorities run from LOWEST_PRIORITY to HIGHEST_PRIORITY. endOfPriority holds one
   * anchor per priority plus one more at index START_OF_MESSAGES, which is the head every walk
   * starts after.
   */
  protected static final int HIGHEST_PRIORITY       = 9;
  protected static final int LOWEST_PRIORITY        = 0;
  protected static final int NUMBER_OF_PRIORITIES   = 10;
  protected static final int START_OF_MESSAGES      = 10;

  /**
   * Both extensions are read only through the overridable getters at the end of the class, which
   * open uses to filter the directory and pair cache files with message files.
   */
  private static final String MESSAGE_FILE_EXTENSION = ".Msg";  // Used as a filter
  private static final String CACHED_INDEX_FILE_EXTENSION = ".MQe";    // Used as a filter

  /**
   * Adapter for the queue's directory, loaded and activated by open and released by close; the
   * synchronized file helpers open and close named files on it.
   */
  private MQeAdapter msgLog = null;

  /**
   * Dummy anchors indexed by priority, plus the head at START_OF_MESSAGES; messages of priority p
   * sit between anchor p+1 and anchor p. Null before open and after close.
   */
  private MQeIndexEntry[] endOfPriority;

  /**
   * Highest message time seen per origin queue manager name, raised by addEntry and read by
   * _alreadyExists to skip the duplicate scan for messages newer than anything stored from that
   * origin.
   */
  private final Hashtable latestMessageTable = new Hashtable();
  /**
   * Largest ordinal handed out or recovered. open raises it to the largest ordinal found in the
   * cache files, and getNextOrdinal pre-increments it, so with nothing recovered the first put
   * gets 1.
   */
  private long currentOrdinal = 0;
  /**
   * Set by _transmuteException for unrecoverable failures; while non-null, guarded methods rethrow
   * it. Only close clears it.
   */
  private MQeMessageStoreException lastException = null;

  /**
   * Used by putMessage when a message has no priority or one outside 0..9. setDefaultPriority does
   * not check it, and addEntry indexes endOfPriority with it, so it must stay within 0..9.
   */
  private byte defaultPriority = 4;
  private long expiryInterval = 0;

  private String queueManagerName;
  private String queueName;

  /**
   * Optional. When set, putMessage hands the put to the rule instead of checking quotas, and
   * getMessage, transmit selection and duplicate handling consult it.
   */
  private MQeQueueRule queueRule;

  /**
   * -1 means no limit for either field. Both are enforced by putMessage only when no queue rule is
   * set: qMaxMsgs against getNumberOfMessages and qMaxMsgSize against the length of
   * message.dump().
   */
  private int qMaxMsgs = -1;
  private int qMaxMsgSize = -1;

  /**
   * Serializes whole getPendingMessage selections, which take several scans. Each scan also takes
   * this store's own monitor, so synchronized puts and gets can run between the scans of one
   * selection.
   */
  private final Object pendingMessageLock = new Object();
  

  /** 
    **  __printIndex
    */
  private final void __printIndex()
  {
    System.out.println("\nstart");
    // Starts at the head anchor itself rather than _firstEntry, so the printed chain includes
    // every anchor along with the messages.
    for (MQeIndexEntry indexEntry = endOfPriority[START_OF_MESSAGES];
          null != indexEntry;
          indexEntry = indexEntry.getNextEntry())
    {
      System.out.println("\t" + indexEntry);
    }
    System.out.println("end\n");
  }    

  /** 
    **  _transmuteException
    */
   
  private final void _transmuteException(Exception ex)
   throws MQeMessageStoreException
  {
    // Always throws: the wrapper is raised after tracing, so a caller's code after this call runs
    // only on success. An unrecoverable wrapper is also kept in lastException, after which every
    // method guarded by _assertLastException fails with it until close.
    MQeMessageStoreException there = new MQeMessageStoreException(ex);

    if (!there.isRecoverable())
      lastException = there;

    MQeTrace.trace(this, 
                   (short) -9301,
                   32769L, 
                   queueName, 
                   queueManagerName, 
                   there, 
                   ex);

    throw (there);
  } 

  /** 
    **  _assertLastException
    */

  private final void _assertLastException() throws MQeMessageStoreException
  {
    // Guarded methods call this before touching the index, so one unrecoverable failure blocks the
    // store; the same stored instance is rethrown on every call.
    if (null != lastException)
    {
      MQeTrace.trace(this, 
                     (short) -9302,
                     32769L, 
                     queueName, 
                     queueManagerName, 
                     lastException);

      throw (lastException);
    }
  }


  /** 
    **  getNextOrdinal
    */

  final long getNextOrdinal()
  {
    // Pre-increments: after open recovers ordinals up to 41, the next call returns 42. putMessage
    // calls it while holding this store's monitor.
    return ++currentOrdinal;
  }


  /** 
    **  addEntry
    */

  final synchronized void addEntry(MQeIndexEntry anchor)
  { 
    // Hashtable rejects null keys, so an entry with no origin queue manager makes the table update
    // throw before the entry is linked.
    String originQMgr = anchor.getMsgOriginQMgr();
    long   queuTimeStamp = anchor.getMsgTime();
    
    // Update the Latest Message Table
    Hashtable latestMessageTable = this.getLatestMessageTable();
    
    Long lastTimeSeen = (Long)latestMessageTable.get(originQMgr);
    // Keeps the maximum: an older timestamp from the same origin leaves the stored value alone.
    if (lastTimeSeen == null || lastTimeSeen.longValue() < queuTimeStamp)
    {
      latestMessageTable.put(originQMgr,new Long(queuTimeStamp));
    }
    
    // The priority byte indexes endOfPriority directly, so it must be within 0..9; index 10 is the
    // head anchor.
    byte priority = anchor.getPriority();
    long ordinal = anchor.getOrdinal();
    // Starts at the last entry before this priority's anchor, walks back while the ordinal found
    // is greater, then links after the stop point. Example: a band holding ordinals 3, 5, 8 that
    // receives 6 steps back from 8 to 5 and inserts there, giving 3, 5, 6, 8.
    MQeIndexEntry findEntry = endOfPriority[priority].getPreviousEntry();
    long miniOrd = findEntry.getOrdinal();
    while (miniOrd > ordinal)
    {
      findEntry = findEntry.getPreviousEntry();
      miniOrd = findEntry.getOrdinal();
    }
    anchor.linkInsertAfter(findEntry);
  }

  // PRIVATE
  private boolean _allowMessageTransmit(MQeMsgObject pendingMessage, String destQMgr)
   throws Exception
  {
    // Allows transmission when no rule is set. A rule that returns false or throws anything, an
    // Error included, blocks this message for destQMgr; the refusal is traced, not propagated.
    boolean result = true;
    // If we have a defined queue rule, let it process the message.
    try
    {
      if (getQueueRule() != null)
        if (!getQueueRule()._transmitMessage(pendingMessage, destQMgr))
          result = false;
    }
    catch (Throwable t)
    {
      result = false;
    }
    if (!result)
      MQeTrace.trace(this, (short) -9300, 2097152L, destQMgr);
    return result;
  }

  // PRIVATE
  private final synchronized MQeIndexEntry _alreadyExists(MQeFields UIDFields)
    throws Exception
  {
    MQeIndexEntry existsEntry = null;
    try {
      // Shortcut: a message later than the latest stored time for its origin cannot match a stored
      // entry, so null is returned without scanning. An unseen origin, a missing field or a null
      // origin rejected by Hashtable.get all fall through to the full scan.
      long msgTime = UIDFields.getLong("\u00b4");
      String msgOriginQMgr = UIDFields.getAscii("\u00b2");
      Long lastTimeSeen = (Long)getLatestMessageTable().get(msgOriginQMgr);
      if (null != lastTimeSeen)
      {
        if (lastTimeSeen.longValue() < msgTime)
        {
          return null;
        }
      }
    } catch (Exception e)  { }

    // Linear scan over every entry after the head, returning the first for which matches reports
    // true, or null.
    MQeIndexEntry indexEntry = _firstEntry();
    
    while ((null == existsEntry) && (null != indexEntry))
    {
      if (indexEntry.matches(UIDFields))
      {
        existsEntry = indexEntry;
      }
      else
      {
        indexEntry = indexEntry.getNextEntry();
      }
    }
    return existsEntry;
  }


  /** 
    **  _createNewIndexEntry
    */

  private MQeIndexEntry _createNewIndexEntry()
  {
    MQeIndexEntry indexEntry = new MQeIndexEntry();
    indexEntry.setParent(this);
    return indexEntry;
  }


  // PRIVATE
  private final synchronized MQeMsgObject _findPendingMessage(MQeIndexEntry indexEntry[], String qMgr, byte lockState)
   throws Exception
  {
    // indexEntry is a one-element out-parameter: on a hit, slot 0 is set to the entry that yielded
    // the message so the caller can change its state or unlink it; on a miss the slot is left
    // untouched. Expired entries are skipped, and the walk stops at the first entry whose
    // getPendingMessage returns non-null for qMgr and lockState.
    MQeMsgObject pendingMessage = null;
    MQeIndexEntry currentEntry = _firstEntry();
    while ((null != currentEntry) && (null == pendingMessage))
    {
      MQeIndexEntry nextEntry = currentEntry.getNextEntry();

      // Skip expired messages
      if (!currentEntry.messageExpired())
      {
        // Get pending message if there yet is one
        pendingMessage = currentEntry.getPendingMessage(qMgr, lockState);
      }
      
      if (null != pendingMessage)
      {
        indexEntry[0] = currentEntry ;
      }
      else
        currentEntry = nextEntry;
    }
    return pendingMessage;
  }

  // Return the entry following the head anchor

  private final MQeIndexEntry _firstEntry()
  {
    // Callers walk from here until getNextEntry returns null, meeting the anchors of lower
    // priorities on the way, so per-entry methods are called on the anchors too.
    return endOfPriority[START_OF_MESSAGES].getNextEntry();
  }

  // Support call to prepare a message ready for transmit.

  private final MQeMsgObject _getPendingMessageConfirming(String qMgr)
   throws Exception
  {
    // Handles a report at lock state -13 by finishing that message and picking the next: the -13
    // entry for qMgr is removed and a state 0 entry for the same queue manager is moved to -15 and
    // returned. With no -13 entry it behaves like _getPendingMessageUndefined.
    MQeIndexEntry currentEntry[] = new MQeIndexEntry[1];
    currentEntry[0] = null;

    MQeMsgObject pendingMsg = null;

    _trace(-9340, qMgr, 2097152L);
    // Find a entry flagged as confirming
    pendingMsg = _findPendingMessage(
                               currentEntry,
                               qMgr,
                               (byte) -13);
    if (null == pendingMsg)
    {
      // Find a never seen entry
      pendingMsg = _getPendingMessageUndefined(qMgr);
      if (null == pendingMsg)
      {
        _trace(-9341, qMgr, 2097152L);
      }
    }
    else {
      _trace(-9342, pendingMsg);

      // We have found a confirming message. Delete the entry and look for a
      // never seen entry for the same queue manager.

      // If we have a defined queue rule, let it process the message.
      if (getQueueRule() != null)
      {
	// Find out which destination this message came from
	String destQueue = currentEntry[0].getMsgDestQueue();
	// Defaults: a missing destination queue is reported as this queue and a null qMgr as this
	// store's queue manager, so the rule receives these fallbacks in place of nulls.
	if (destQueue == null) destQueue = queueName; // Not defined

	// Get the origin queue manager
	String origin = qMgr;
	if (origin == null) origin = queueManagerName; // Not defined

	getQueueRule().messageMoved(pendingMsg, origin, destQueue);
      }
      // The confirmed entry leaves the index only after the rule has been told; the message
      // returned below is the next state 0 one, not the confirmed one.
      currentEntry[0].linkUnlink();

      // currentEntry is reused for this second scan; a miss returns null even though the confirmed
      // entry has already been removed.
      pendingMsg = _findPendingMessage(
			 currentEntry,
			 qMgr,
			 (byte) 0);
      if (null == pendingMsg)
      {
        _trace(-9343, qMgr, 2097152L);
      }
      else if (_allowMessageTransmit(pendingMsg, qMgr))
      {
        _trace(-9344, pendingMsg);
	// The entry is moved to -15 for later scans and the message is stamped -15 in its lock field,
	// which putPendingMessage switches on.
	currentEntry[0].setLockStateTransmiting();
	pendingMsg.putByte(
		     "\u00b0LT", 
		     (byte) -15);
      }
      else
      {
        _trace(-9345, pendingMsg);
	// A veto returns null and leaves the entry at state 0 for a later call.
	pendingMsg = null;
      }
    } 
    return (pendingMsg);
  }


  // Support call to prepare a message ready for transmit.

  private final MQeMsgObject _getPendingMessageTransmitting(String qMgr)
   throws Exception
  {
    // Order of preference: a -15 entry is advanced to -13 if the rule allows; otherwise an
    // existing -13 entry is returned again, stamped -13, with no rule check; otherwise the
    // undefined search runs.
    MQeMsgObject pendingMsg = null; 
    MQeIndexEntry currentEntry[] = new MQeIndexEntry[1];
    currentEntry[0] = null;

    _trace(-9330, qMgr, 2097152L);

    // Find a entry flagged as transmitting
    pendingMsg = _findPendingMessage(
			   currentEntry,
			   qMgr,
			   (byte) -15);

    if (null == pendingMsg)
    {
      // Find a entry flagged as confirming
      pendingMsg = _findPendingMessage(
			     currentEntry,
			     qMgr,
			     (byte) -13);
      if (null != pendingMsg)
      {
        _trace(-9331, pendingMsg);     
        pendingMsg.putByte(
		      "\u00b0LT",
		      (byte) -13);
      }
      else
      {
	_trace(-9332, qMgr, 2097152L);
        pendingMsg = _getPendingMessageUndefined(qMgr); 
      }
    }
    else
    {
      // A vetoed -15 entry keeps its state, so it is offered again on the next call.
      if (_allowMessageTransmit(pendingMsg, qMgr))
      {
        _trace(-9333, pendingMsg);
	currentEntry[0].setLockStateConfirmingTransmission();
	pendingMsg.putByte(
		      "\u00b0LT",
		      (byte) -13);
      }
      else
      {
        _trace(-9335, pendingMsg);
	pendingMsg = null;
      }
    }

    return (pendingMsg);
  }


  // Support call to prepare a message ready for transmit.

  private final MQeMsgObject _getPendingMessageUndefined(String qMgr)
   throws Exception
  {                                   
    // Search order is -13, then -15, then 0. A -13 or -15 hit only stamps the message and keeps
    // the entry's state; only a state 0 hit moves its entry, to -15. Every hit passes through
    // _allowMessageTransmit, and a veto returns null.
    MQeMsgObject pendingMessage = null;
    MQeIndexEntry indexEntry[] = new MQeIndexEntry[1];
    indexEntry[0] = null;

    _trace(-9320, qMgr, 2097152L);

    // Look for a 'confirming' message first.
    pendingMessage = _findPendingMessage(
                               indexEntry,
                               qMgr,
                               (byte) -13);

    // If there wasn't one of those drop back to look for a 'transmitting'
    // message
    if (null == pendingMessage)
    {
      pendingMessage = _findPendingMessage(
				 indexEntry,
				 qMgr,
				 (byte) -15);

      if (null != pendingMessage)
      {
        if (_allowMessageTransmit(pendingMessage, qMgr))
        {
          _trace(-9321, pendingMessage);
          // A -15 entry found here is offered again and its message carries the extra boolean
          // field; putPendingMessage copies that field onto the unwrapped message and putMessage
          // uses it to decide whether a duplicate is reported to the rule.
          pendingMessage.putBoolean("\u00b9", true);
	  pendingMessage.putByte(
			       "\u00b0LT",
			       (byte) -15);
        }
        else
        {
          _trace(-9322, pendingMessage);
          pendingMessage = null;
        }
      }
      else
      {
        // No 'transmitting' found, look for a never seen message
        pendingMessage = _findPendingMessage(
                                   indexEntry,
                                   qMgr,
                                   (byte) 0);
	if (null != pendingMessage)
        {
          _trace(-9323, pendingMessage);
          if (_allowMessageTransmit(pendingMessage, qMgr))
          {
            _trace(-9324, pendingMessage);
	    indexEntry[0].setLockStateTransmiting();
	    pendingMessage.putByte(
			       "\u00b0LT",
			       (byte) -15);
          }
          else
          {
            _trace(-9325, pendingMessage);
            pendingMessage = null;
          }
        }
        else
        {
          _trace(-9326, qMgr, 2097152L);
        }
      }
    }
    else
    {
      // We have found a confirming message.
      _trace(-9327, pendingMessage);

      if (_allowMessageTransmit(pendingMessage, qMgr))
      {
	pendingMessage.putByte(
		       "\u00b0LT",
		       (byte) -13);                                         
      }
      else
      {
        _trace(-9328, pendingMessage);
        pendingMessage = null;
      }
    }
    return (pendingMessage);
  }                           


  /**
   * Synchronized so this open-read-close sequence on the shared adapter cannot interleave with
   * other synchronized uses of msgLog; the object read is cast to MQeFields.
   */
  final synchronized MQeFields _readObjectFile(String fileName) throws Exception
  {
    msgLog.open(fileName);
    MQeFields fields = (MQeFields)msgLog.readObject(null);
    msgLog.close(null);
    return fields;
  }


  /**
   * Builds its arguments only when the filter selects any of the 0x202000 bits, the same value as
   * the 2105344L detail passed; a null message is traced as none and -1.
   */
  void _trace(int type, MQeMsgObject message)
  {
    // See if the detail we are trying to trace is selected
    boolean doTrace = (0 < (MQeTrace.getFilter() & 0x202000L));

    if (doTrace)
    {
      if (null != message)  
      {
	Long timeStamp = new Long(message.getTimeStamp());
	String msgOriginator = message.getOriginQMgr();

	MQeTrace.trace(this,
	   (short)type, 2105344L,
	   queueName, queueManagerName, msgOriginator, timeStamp);
      }
      else
      {
	MQeTrace.trace(this,
	   (short)type, 2105344L,
	   queueName, queueManagerName, "none", "-1");
      }
    }
  }


  /**
   * The check adds bit 0x2000 to the caller's detail level, so a filter with only that bit set
   * still traces every call, and the same bit is ORed into the level sent on. Example: detail
   * 2097152L (0x200000) is traced as 0x202000.
   */
  void _trace(int type, Object param1, Object param2, long detailLevel)
  {
    // See if the detail we are trying to trace is selected
    boolean doTrace = (0 < (MQeTrace.getFilter() & 
			    (detailLevel | 0x2000L)));

    if (doTrace)
    {
      detailLevel |= 0x2000L;
      MQeTrace.trace(this,
	(short)type, detailLevel,
	queueName, queueManagerName, param1, param2);
    }
  }


  /**
   * Single-parameter form of the overload above, with the same filter rule.
   */
  void _trace(int type, Object param, long detailLevel)
  {
    // See if the detail we are trying to trace is selected
    boolean doTrace = (0 < (MQeTrace.getFilter() & 
			    (detailLevel | 0x2000L)));

    if (doTrace)
    {
      detailLevel |= 0x2000L;
      MQeTrace.trace(this,
        (short)type, detailLevel,
	queueName, queueManagerName, param);
    }
  }


  /**
   * Counterpart of _readObjectFile: opens the named file on the adapter, writes params as one
   * object and closes it, under this store's monitor.
   */
  final synchronized void _writeObjectFile(MQeFields params, String fileName) throws Exception
  {
    msgLog.open(fileName);
    msgLog.writeObject(null, params);
    msgLog.close(null);
  }


  /** 
    **  buildStoreDirName
    */

  protected String buildStoreDirName(
                           String baseDir,
                           String qMgrDir,
                           String queueName)
  {
    // baseDir must already end in a separator, which open ensures. Example with a separator of /:
    // Log:/store/, QM1 and Q1 give Log:/store/QM1/Q1/, and open later takes the text before the
    // first colon as the adapter class.
    return (baseDir + qMgrDir + MQe.fileSeparator() + queueName + MQe.fileSeparator());
  }


  /** 
    **  close
    */

  public final void close()
  {
    // Every other method reads endOfPriority, so none may run during or after close until open
    // runs again; clearing lastException lets a reopened store work after an unrecoverable
    // failure.
    if (msgLog != null)
    {
      msgLog.deActivate();
    }
    msgLog = null;
    endOfPriority = null;
    lastException = null;
  }


  /** 
    **  confirm
    */

  public final synchronized void confirm(long ordinal)
   throws MQeMessageStoreException
  {
    _assertLastException();

    try
    {
      MQeIndexEntry indexEntry = _firstEntry();
      while (null != indexEntry)
      {
        // The successor is captured before confirm runs, so the walk does not depend on the
        // entry's links after the call; every entry is visited, with no early stop.
        MQeIndexEntry srchIndexEntry = indexEntry.getNextEntry();
        indexEntry.confirm(ordinal);
        indexEntry = srchIndexEntry;
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
  }


  /** 
    **  confirmGetMessage
    */

  public final synchronized boolean confirmGetMessage(
                                    String     owner, 
                                    long        ordinal)
   throws MQeMessageStoreException
  {
    boolean lockedMessage = false;
    _assertLastException();

    try
    {
      MQeIndexEntry nextEntry = _firstEntry();
      // Stops at the first entry that reports true; later entries are not asked.
      while ((!lockedMessage) && (null != nextEntry))
      {
        lockedMessage = nextEntry.confirmGetMessage(owner, ordinal);
        if (!lockedMessage)
          nextEntry = nextEntry.getNextEntry();
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
     
    return lockedMessage;
  }


  /** 
    **  confirmPutMessage
    */

  public final synchronized MQeMsgObject confirmPutMessage(
                                           String owner, 
                                           long ordinal)
   throws MQeMessageStoreException
  {
    _assertLastException();
    MQeMsgObject msg = null;

    try
    {
      MQeIndexEntry nextEntry = _firstEntry();
      // Returns the first non-null message from an entry's confirmPutMessage, or null when no
      // entry claims owner and ordinal.
      while ((null == msg) && (null != nextEntry))
      {
        msg = nextEntry.confirmPutMessage(owner, ordinal);
        if (null == msg)
        {
          nextEntry = nextEntry.getNextEntry();
        }
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
    return msg;
  }


  /***
    **  Copy all indexed attributes from one message to another.
    ***/

  public final void copyIndexedFields(MQeMsgObject source, MQeMsgObject target)
  {
    // Delegates to the static helper in MQeIndexEntry and touches no store state, so it needs
    // neither the lock nor an open store.
    MQeIndexEntry.CopyIndexedFields(source, target);
  }
 

  /** 
    **  deleteMessage
    */

  public final synchronized boolean deleteMessage(
                                    String owner,
                                    long   msgOrdinal,
                                    long   transOrdinal)
   throws MQeMessageStoreException
  {
    boolean didDelete = false;
    _assertLastException();

    try
    {
      MQeIndexEntry nextEntry = _firstEntry();
      // Stops at the first entry that reports a deletion; false means no entry accepted owner,
      // msgOrdinal and transOrdinal.
      while ((!didDelete) && (null != nextEntry))
      {
        didDelete = nextEntry.deleteMessage(
                                 owner,
                                 msgOrdinal,
                                 transOrdinal);
        if (!didDelete)
          nextEntry = nextEntry.getNextEntry();
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
    return didDelete;
  }


  /** 
    **  getDefaultPriority
    */

  public final byte getDefaultPriority()
  {
    return defaultPriority;
  }


  /** 
    **  getExpiryInterval
    */

  public final long getExpiryInterval()
  {
    return expiryInterval;
  }


  /** 
    **  getLastException
    */

  public final MQeMessageStoreException getLastException()
  {
    return lastException;
  }


  /** 
    **  getLatestMessageTable
    */

  protected final Hashtable getLatestMessageTable()
  {
    return latestMessageTable;
  }


  /** 
    **  getMsgLog
    */

  final MQeAdapter getMsgLog()
  {
    return msgLog;
  }


  /** 
    **  getNumberOfMessages
    */

  public final synchronized int getNumberOfMessages()
   throws MQeMessageStoreException
  {
    // Expired entries are left out of the count. Example: with three live messages and the ten
    // anchors 9..0 the loop reaches 13 and 3 is returned; the head is not counted because the walk
    // starts after it. Unlike most public methods it does not check lastException.
    int numberOfMessages = 0;
    MQeIndexEntry indexEntry = _firstEntry();
    while (null != indexEntry)
    {
      MQeIndexEntry nextEntry = indexEntry.getNextEntry();
      // Skip expired messages
      if (!indexEntry.messageExpired())
        numberOfMessages++;
      indexEntry = nextEntry;
    }
    // The priority anchors are counted as entries too
    return ( numberOfMessages - NUMBER_OF_PRIORITIES );
  }


  /** 
    **  purgeExpiredMessages
   **/

  public final synchronized int purgeExpiredMessages()
  {
    // Counts non-anchor entries for which messageExpired reports true; this loop unlinks nothing
    // itself. Anchors are excluded by isDummyEntry here rather than by the subtraction used in
    // getNumberOfMessages.
    MQeIndexEntry msg = _firstEntry();
    int count = 0;

    // Loop through all the messages so that they can all be checked for expiry.

    while (null != msg) 
    {
      if ((!msg.isDummyEntry()) && msg.messageExpired())
	count++;
      msg = msg.getNextEntry();
    }

    return count;
  }


  /** 
    **  getPendingMessage
    */

  public final MQeMsgObject getPendingMessage(
                              String qManager,
                              byte lockState)
   throws MQeMessageStoreException
  {
    MQeMsgObject pendingMsg = null;
    // lastException is checked before pendingMessageLock is taken; a failure inside the chosen
    // search is rewrapped by _transmuteException while the lock is held and releases it as the
    // exception leaves the block.
    _assertLastException();

    synchronized (pendingMessageLock)
    {
      try
      {
        // Dispatch on the caller's last known state: -13 removes the confirmed message and picks
        // the next, -15 advances a transmitted one, -1 starts from the front, and any other value
        // is traced and handled like -1.
        switch (lockState)
        {
          // Look for one in the confirmation period
	  case -13:
	    pendingMsg = _getPendingMessageConfirming(qManager);
	    break;

	  // Look for one being transmitted
	  case -15:
	    pendingMsg = _getPendingMessageTransmitting(qManager);
	    break;

          // 'undefined lock state', start at the front
          case -1 :
            pendingMsg = _getPendingMessageUndefined(qManager);
            break;

          // 'invalid lock state', some garbage that should not occur
          default :
            _trace(-9310, qManager, 2L);
            pendingMsg = _getPendingMessageUndefined(qManager);
            break;
        }
      }
      catch (Exception ex)
      {
        _transmuteException(ex);
      }
    }
    return pendingMsg;
  }


  /** 
    **  getQueueRule
    */

  protected final MQeQueueRule getQueueRule()
  {
    return this.queueRule;
  }


  /** 
    **  open
    */

  public final void open(
          String             queueManagerName, 
          String             queueName, 
          String             location, 
          MQeAttribute attr)
     throws MQeMessageStoreException
  {
    // Names are stored first so traces and a failing open report this queue.
    this.queueManagerName = queueManagerName;
    this.queueName = queueName;

    try
    {
      MQeTrace.trace(this, (short) -9356, 
           2097152L, queueManagerName, queueName, location);
      
      // Create the anchors for the queue
      endOfPriority = new MQeIndexEntry[NUMBER_OF_PRIORITIES+1];
      
      // Eleven anchors, each marked as a dummy with its own index as its priority byte.
      for (int lp = 0;
	   lp < endOfPriority.length;
	   lp += 1)
      {
	endOfPriority[lp] = _createNewIndexEntry();
	endOfPriority[lp].setAsDummyEntry((byte)lp);
      }
      
      // Link up the anchor
      for (int lp = 1;
	   lp < endOfPriority.length;
	   lp += 1)
      {
	// Anchor lp goes before anchor lp-1, so the chain reads 10, 9, ..., 0 from the head; addEntry
	// relies on this to put priority p messages between anchors p+1 and p.
	endOfPriority[lp].linkInsertBefore(endOfPriority[lp-1]); 
      }

      String queueLocation = location;
      // Example: Log:/store becomes Log:/store/, so buildStoreDirName can append directly.
      if (!queueLocation.endsWith(MQe.fileSeparator()))
      {
        queueLocation += MQe.fileSeparator();
      }

      String storeDirName = buildStoreDirName(
				      queueLocation, 
				      this.queueManagerName, 
				      this.queueName);  

      // The adapter class name is everything before the first colon, while activate receives the
      // whole string; a name with no colon fails with an MQeException that the catch below
      // rewraps.
      int colon = storeDirName.indexOf(':');

      if (colon < 0) 
	throw new MQeException(3, storeDirName);

      msgLog = ((MQeAdapter)MQe.loadObject(storeDirName.substring(0,colon)));
      msgLog.activate(storeDirName, attr, "<UPDATE>", -1, -1);

      // Filter the queue directory to obtain just the message files 
      // so we can go around and clean up unwanted cache files.

      msgLog.control("<FILTER>", getMessageFileExtension());

      // Message file names are keyed in lower case so pairing with cache files ignores case. A
      // null listing leaves the set empty, and every cache file found would then be erased.
      Hashtable storedMessages = new Hashtable();
      String[] storedFiles = (String[]) msgLog.control("<LIST>", 
					      null);
      if (storedFiles != null)
	for (int file=0 ; file<storedFiles.length ; ++file)
	{
	  String storedFileName = storedFiles[file];
	  storedMessages.put(storedFileName.toLowerCase(), 
			     storedFileName.toLowerCase());
	}

      // Now get the names for the cache files.

      msgLog.control("<FILTER>", getCachedFileExtension());

      String[] cachedFiles = (String[]) msgLog.control("<LIST>", 
					     null);

      MQeTrace.trace(this, (short) -9357, 
           2097152L, storeDirName);

      // If the cache adapter can't even find the queue directory, we may as well 
      // leave i.e. there are no queued messages

      if (null == cachedFiles)
      {
        MQeTrace.trace(this, (short) -9358, 
		       2097152L);
      }
      else
      {
        MQeTrace.trace(this, (short) -9360, 
           2097152L, Integer.toString(cachedFiles.length));

        // Each cache name is cut at its first .MQe, matched case-sensitively, then .Msg is
        // appended and the result lowercased for lookup: abc.MQe pairs with ABC.Msg. Names without
        // the extension are skipped.
        for (int lp=0;lp<cachedFiles.length;lp+=1)
        {
          String fileName = cachedFiles[lp];                
          int dot = fileName.indexOf(getCachedFileExtension());
          if (dot>=0)
          {
            fileName = fileName.substring(0,dot);
	    String storedName = fileName+getMessageFileExtension();
	    storedName = storedName.toLowerCase();
            Object aliveEntry = storedMessages.get(storedName);

            // If there is no longer a message document for this cache index,
            // clean-up the cache.
            if (null == aliveEntry) 
            {
              // Erases using the name as listed, not the lowercased one.
              msgLog.erase(cachedFiles[lp]);
            }
            else
            {
              // This file name has a corresponding message document, so
              // rebuild its index entry from the cache file.

	      _trace(-9303, cachedFiles[lp], 2097152L);
              MQeIndexEntry indexOnly = _createNewIndexEntry();
              indexOnly.setFromFile(cachedFiles[lp]);
              // Expired recovered entries are not linked, and their files are left as they are.
              if (!indexOnly.messageExpired())
              {
		// Raising currentOrdinal to the largest recovered ordinal makes every later getNextOrdinal
		// larger than anything recovered.
		long entryOrdinal = indexOnly.getOrdinal();
                if (entryOrdinal > currentOrdinal)
                  currentOrdinal = entryOrdinal;
                addEntry(indexOnly);
              }
            }
          }
        }
      }
    }  
    catch (Exception ex)
    {
      // On failure the adapter is released but the anchors built above remain; an unrecoverable
      // failure also lands in lastException and blocks the store until close.
      if (msgLog != null)
      {
        msgLog.deActivate();
        msgLog = null;
      }
      _transmuteException(ex); 
    }
    finally
    {
      MQeTrace.trace(this, (short) -9359, 2097152L);
    }
  }


  /** 
    **  putMessage
    */

  public final synchronized boolean putMessage(
                                    MQeMsgObject message,
                                    long ordinal)
     throws MQeMessageStoreException,
            MQeException
  {
    // Check order matters: quota or rule first, then duplicate replacement, then indexing. A
    // refused put leaves any existing duplicate in place.
    boolean ok = true;
    MQeTrace.trace(this, (short) -9361, 4L);
    _assertLastException();

    try
    {
      // With a queue rule set, qMaxMsgs and qMaxMsgSize are not checked here; the rule's
      // putMessage can refuse by throwing.
      MQeQueueRule qRule = getQueueRule();
      if (null == qRule)
      {
        // See that we haven't hit a quota limit
        if (qMaxMsgs != -1)
        {
          // The count excludes expired entries, so they use no quota. With qMaxMsgs 5 and five
          // live messages, the sixth put fails; with 0, every put fails.
          if (getNumberOfMessages() >= qMaxMsgs)
          {
            // We have hit a limit
            _trace(-9311, new Integer(qMaxMsgs), 2097152L);
            throw new MQeException(-125,queueName()+" Queue full");
          }
        }
        if (qMaxMsgSize != -1)
        {
          // The whole message is serialized to measure it, so the limit applies to that byte
          // length.
          byte dumpEntry[] = message.dump();
          int dumpSize = dumpEntry.length;

          MQeTrace.trace(this, (short) -9371, 
              4L, new Integer(dumpSize), new Integer(qMaxMsgSize));

          if (dumpSize > qMaxMsgSize)
          {
            // Message size is too large

            _trace(-9312, new Integer(dumpSize), new Integer(qMaxMsgSize), 2097152L);

            // Put an exception causing fault
            throw new MQeException(-126,queueName()+" message size");
          }
        }
      }
      else
      {
        qRule.putMessage(message, ordinal);
      }

      // See if the current entry exists, need to delete this entry if exists
      MQeIndexEntry alreadyExists = _alreadyExists(message.getMsgUIDFields());
      if (null != alreadyExists)
      {
        MQeTrace.trace(this, (short) -9364, 2097152L);   
        alreadyExists.linkUnlink();
        // If this is not an undoable message, notify the queue rule of the
        // duplicate

        if (message.contains("\u00b9"))
        {
          message.delete("\u00b9"); // Tidy up
        }
        else if (null != qRule)
        {
          qRule._duplicateMessage(message, ordinal);
        }
      }

      // At this stage we must have passed all the queue rules, so actually
      // save the message.

      // Get the priority of the message, if we can find one
      byte priority = -1;
      // Priority falls back to the default when the field is absent (priority stays -1), out of
      // range or unreadable. Example: 12 becomes the default, 4 unless changed.
      try
      {
	if (message.contains("\u00b3"))
	  priority = message.getByte("\u00b3");

	// Make sure we have a legitimate priority
	if (priority < LOWEST_PRIORITY || priority > HIGHEST_PRIORITY)
	  priority = getDefaultPriority();
      }
      catch (Exception ex)
      {
	priority = getDefaultPriority();
      }

      MQeIndexEntry aNewEntry = _createNewIndexEntry();
      // The caller's ordinal and a fresh store ordinal from getNextOrdinal are both handed to the
      // entry.
      aNewEntry.setFromMessage(
                  message, 
                  ordinal, 
                  priority,
                  getNextOrdinal());

      // The index entry may know the message has already expired, only add it if it has not
      if (!aNewEntry.messageExpired())
      {
        MQeTrace.trace(this, (short) -9366, 2097152L);   
        addEntry(aNewEntry);
      }
    }
    catch (MQeException ex)
    {
      // MQeException, including the quota and size refusals, passes through unwrapped and is never
      // recorded in lastException.
      throw ex;
    }
    catch (Exception ex)
    {
      // _transmuteException always throws, so a normal return from this method is always true.
      ok = false;
      _transmuteException(ex);
    }
    MQeTrace.trace(this, (short) -9362, 8L);
    return (ok);
  }

  /** 
    **  putPendingMessage
    */

  public final MQeFields putPendingMessage(
                                     MQeMsgObject completeMessage,
                                     MQeMsgObject storeMessageCopy[])
     throws MQeMessageStoreException
  {
    // Applies a transmitted message according to the state stamped in its lock field and returns
    // its UID fields stamped with the outcome: -15, -13 or -1. A null completeMessage returns null
    // with no action.
    MQeFields maskFields = null;
    _assertLastException();

    try
    {
      long fakeOrdinal = -987654321L;
      if (null != completeMessage)                          
      {
        maskFields = completeMessage.getMsgUIDFields();
        // -1 applies when the lock field is absent; the field is deleted from completeMessage once
        // read, so it is not stored with the message.
        byte lockState = -1;
	if (completeMessage.contains("\u00b0LT"))
	{
	  lockState = completeMessage.getByte("\u00b0LT");
	  completeMessage.delete("\u00b0LT");
	}
        else
        {
          _trace(-9340, completeMessage);
        }
        switch (lockState)
        {
          // Safe messages that have been re-acquired
          case -15 :
          {
	    // Unwrap the MQeMsgObject from its wrapper
            MQeMsgObject unwrappedMessage = 
                completeMessage.unwrapMsgObject(null);
            _trace(-9351, unwrappedMessage); 

	    // Do we have an undoable flag to pass across?
	    if (completeMessage.contains("\u00b9"))
	    {
	      // yes, restore it
	      boolean undo = completeMessage.getBoolean("\u00b9");
	      unwrappedMessage.putBoolean("\u00b9", undo);
	    }

            // The unwrapped inner message is stored, not the wrapper, and putMessage's quota and
            // duplicate handling apply to it.
            putMessage(unwrappedMessage, fakeOrdinal);
            maskFields.putByte("\u00b0LT",(byte) -15);   

            _trace(-9352, unwrappedMessage);
          }
          break;
          // Messages that are expecting a confirmation: confirm the put and
          // return a copy of the stored message
          case -13 :
          {
            MQeTrace.trace(this, (short) -9353, 
               2105344L, queueName, queueManagerName);
            MQeMsgObject dupeMsg = null;
            long ordinal = 0;

            // Owner and ordinal come from the message's UID fields. storeMessageCopy must have at
            // least one slot, and slot 0 receives null when no entry confirms.
            ordinal = maskFields.getLong("\u00b4");
            dupeMsg = confirmPutMessage(maskFields.getAscii("\u00b2"), ordinal);
            maskFields.putByte("\u00b0LT",(byte) -13);   
            storeMessageCopy[0] = dupeMsg;   
            _trace(-9354, dupeMsg);
          }
          break;
          // Messages with an unknown lock state are marked as undefined
          default :
          {
            _trace(-9340, 
                   new Byte(lockState),
                   2L);
            // Any other state, including -1 from a missing lock field, stores nothing and reports
            // -1.
            maskFields.putByte("\u00b0LT",(byte) -1);   
          }
          break;
        }
      }
    }
    catch (Exception e)
    {
      _transmuteException(e);
    }
    // The boolean field is removed from the returned mask; the -15 case has already copied it onto
    // the stored message.
    if (maskFields != null && maskFields.contains("\u00b9"))
      maskFields.delete("\u00b9");
    return (maskFields);
  }


  /** 
    **  queueManagerName
    */

  protected final String queueManagerName()
  {
    return this.queueManagerName;
  }


  /** 
    **  queueName
    */

  protected final String queueName()
  {
    return this.queueName;
  }


  /** 
    **  resetLockedMsgs
    */

  public final void resetLockedMsgs()
   throws MQeMessageStoreException
  {
    _assertLastException();

    try
    {
      // Every entry after the head, anchors included, gets undoLockState, with no early stop.
      MQeIndexEntry indexEntry = _firstEntry();
      while (null != indexEntry)
      {
        indexEntry.undoLockState();
        indexEntry = indexEntry.getNextEntry();
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
  }


  /** 
    **  setDefaultPriority
    */

  public final void setDefaultPriority(byte priority)
  {
    // Not range-checked; see defaultPriority for the allowed range.
    this.defaultPriority = priority;
  }


  /** 
    **  setExpiryInterval
    */

  public final void setExpiryInterval(long expiryInterval)
  {
    this.expiryInterval = expiryInterval;
  }


  /** 
    **  setMaxMessageSize
    */

  public final void setMaxMessageSize(int size)
  {
    // Compared with the length of message.dump() in putMessage; -1 disables the check.
    qMaxMsgSize = size;
  }


  /** 
    **  setMaxQueueSize
    */

  public final void setMaxQueueSize(int size)
  {
    // Compared with the live message count in putMessage; -1 disables the check and 0 refuses
    // every put when no rule is set.
    qMaxMsgs = size;
  }

 
  /** 
    **  setQueueRule
    */

  public final void setQueueRule(MQeQueueRule rule)
  {
    queueRule = rule;
  }


  /** 
    **  undo
    */

  public final synchronized void undo(long ordinal)
   throws MQeMessageStoreException
  {
    _assertLastException();

    try
    {
      // Every entry is given undo(ordinal), with no early stop.
      MQeIndexEntry indexEntry = _firstEntry();
      while (null != indexEntry)
      {
        indexEntry.undo(ordinal);
        indexEntry = indexEntry.getNextEntry();
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
  }


  /**
   * Renders prefix as lower-case hexadecimal without leading zeros; a negative value gives all 16
   * digits of its two's-complement form. Examples: 0 gives 0, 255 gives ff, -1 gives sixteen f
   * characters.
   */
  protected String uniqueNameGenerate(long prefix)
  {
    int numberLength = 1;
    long pref = prefix;
    if (prefix >= 0)
    {
      // Counts hex digits by shifting four bits at a time: 255 shifts to 15, then 0, giving two
      // digits.
      while ((pref = (pref >> 4)) != 0)
      {
        numberLength++;
      }
    }
    else
    {
      numberLength = 16;
    }
    char numbers[] = new char[numberLength];

    int charBits;
    // Fills the array from the right, lowest nibble first; for negatives the arithmetic shift
    // keeps the sign bits, but the loop stops after 16 digits.
    do
    {
      charBits = (int)(prefix & 0xF);
      if (charBits > 9)
      {
        charBits = (charBits - 10) + 97; // a-f
      }
      else
      {
        charBits = charBits + 48;     // 0-9
      }
      numberLength--;
      numbers[numberLength] = (char)charBits;
      prefix = prefix >> 4;
    }
    while (numberLength > 0);
    return new String(numbers);
  }

  /** 
    **  unlockMessage
    */

  public final synchronized boolean unlockMessage(
                                    String     owner,
                                    long        ordinal,
                                    long        ordinal2)
     throws MQeMessageStoreException
  {
    boolean unlock = false;
    // Same check as _assertLastException, without the trace; the walk then stops at the first
    // entry that reports an unlock.
    if (null != lastException)
    {
      throw lastException;
    }

    try
    {
      MQeIndexEntry indexEntry = _firstEntry();
      while ((!unlock) && (null != indexEntry))
      {
        unlock = indexEntry.unlockMessage(
                                owner,
                                ordinal,
                                ordinal2);
        if (!unlock)
          indexEntry = indexEntry.getNextEntry();
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
    return (unlock);
  }

  /** 
    **  browseMessages
    */

  public final synchronized void browseMessages(
                          MQeFields mask, 
                          long startOrdinal, 
                          long stopOrdinal, 
                          boolean browseMode, 
                          MQeAttribute attr, 
                          Vector list)
     throws MQeMessageStoreException
  {
    MQeIndexEntry indexEntry = _firstEntry();

    _assertLastException();

    try
    {
      // If the caller asks for all messages in priority order, we can use a
      // short-circuit version that reads less messages.

      if (((-1) == stopOrdinal) &&
          browseMode &&
	  MQeIndexEntry.CanFastBrowseOnFilter(mask))
      {
	// The fast path needs stopOrdinal -1, browseMode true, and a mask that MQeIndexEntry accepts
	// for fast browsing. Both paths hand list to each entry and stop as soon as an entry returns
	// false.
	boolean continueSearch = true;

	while (continueSearch && (null != indexEntry))
	{
	  continueSearch = indexEntry.fastBrowseMessage(mask, list);
	  if (continueSearch)
	    indexEntry = indexEntry.getNextEntry();
	}
      }
      else
      {
	boolean continueSearch = true;
	while (continueSearch && (null != indexEntry))
	{
	  continueSearch = indexEntry.browseMessage(
					  mask, 
					  startOrdinal, 
					  stopOrdinal, 
					  browseMode, 
					  attr, 
					  list);
	  if (continueSearch)
          {
	    indexEntry = indexEntry.getNextEntry();
          }
	}
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
  }


  /** 
    **  getMessage
    */

  public final synchronized MQeMsgObject getMessage(
                                    MQeFields      mask, 
                                    long                  ordinal, 
                                    MQeAttribute   attrib)
                                    
     throws MQeMessageStoreException
  {
    // Returns the first entry's message that matches mask and ordinal and survives the queue rule;
    // without a rule, the first match is taken and gotMessage is called on its entry.
    MQeMsgObject message = null;
    _assertLastException();

    try
    {
      MQeIndexEntry indexEntry = _firstEntry();
      boolean exitEarly = false;
      while ((null == message) && (null != indexEntry) && (!exitEarly))
      {
          message = indexEntry.getMessage(mask, ordinal, attrib);
          if (null == message)
          {
              indexEntry = indexEntry.getNextEntry();
          }
          else
          {
              if (null == queueRule)
              {
                  indexEntry.gotMessage(ordinal);
              }
              else
              {
                  // Rule result 0 keeps the message and calls gotMessage, 1 skips to the next
                  // entry, 2 ends the search with null; any other value returns the message
                  // without gotMessage being called.
                  switch (queueRule._getMessage(message, ordinal))
                  {
                      // Matched
                      case 0:
                          indexEntry.gotMessage(ordinal);
                          break;

                      // Filtered, try the next entry
                      case 1:
                          message = null;
                          indexEntry = indexEntry.getNextEntry();
                          break;

                      // Stop searching
                      case 2:
                          exitEarly = true;
                          message = null;
                          break;

                      default :
                          break;
                  }
              }
          }
      }
    }
    catch (Exception ex)
    {
      _transmuteException(ex);
    }
    return (message);
  }

  /**
   **  getCachedFileExtension
   **/

  public String getCachedFileExtension()
  {
    // Public and not final, so a subclass can change the extensions; open reads both only through
    // these getters, so overrides change which files are paired, rebuilt and erased.
    return CACHED_INDEX_FILE_EXTENSION;
  }

  /**
   **  getMessageFileExtension
   **/

  public String getMessageFileExtension()
  {
    return MESSAGE_FILE_EXTENSION;
  }
}
