package com.ibm.mqe.messagestore;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueRule;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is an internal class.
 * 
 * 	<p>This class is used to maintain an ordered index of message files. Instances of this class
 *     are linked into a double linked list which are held in the order that the messages were added to the
 *     queue, with higher priority messages towards the front of the queue.
 *     
 *     <p>Information from each message is held in memory to speed up message queue browsing; each 
 *     instance of this class holds only a part of the message (MQeIndexEntry.INDEXED_FIELDS)
 *     because holding whole messages in memory would be too expensive.
 *     
 *     <p>This class is used by the MQeMessageStore and generally isn't of interest to other programmers.
 *                      
 */
final class MQeIndexEntry
{
    public static short version[] =                                   { 2, 0, 0, 6};

    // message fields held in the index entry
    private static final String INDEX_EFFECTIVE_PRIORITY          = "\u00b0EP";
    private static final String INDEX_QUEUE_SEQUENCE              = "\u00b0QS";
    public static final String INDEX_CONFIRMID                    = "\u00b0CI";
    public static final String INDEX_LOCKTYPE                     = "\u00b0LT";
    public static final String INDEX_PREVIOUS_CONFIRMID           = "\u00b0PC";
    public static final String INDEX_TIME_ADDED                   = "\u00b0TA";
    /**
     * Fields copied from each message into its index entry. CanFastBrowseOnFilter accepts only
     * filters whose fields all come from this list.
     */
    public static final String INDEXED_FIELDS[]                   = { "\u00b2",
                                                                      "\u00b4",
                                                                      "\u00b1",
                                                                      "\u00b0",
                                                                      "\u00b3",
                                                                      "\u00ba",
                                                                      "\u00b8",
                                                                      "\u00b0DQM",
                                                                      "\u00b0DQ"
                                                                     };
    public static final String USER_INDEXED_FIELDS[]              = { "\u00b2",
                                                                      "\u00b4",
                                                                      "\u00b1",
                                                                      "\u00b0",
                                                                      "\u00b3",
                                                                      "\u00ba"
                                                                     };

    // transient info
    private MQeMessageStore parent                                                       = null;
    private byte priority                                                                 = 4;
    private volatile boolean isLinked                                                    = false;
    private volatile boolean isOnDisk                                                    = false;
    private MQeIndexEntry nextEntry                                                      = null;
    private MQeIndexEntry previousEntry                                                  = null;
    private long ordinal                                                                 = -1;
    private MQeFields matchData                                                          = null;
    private String messageFileName;
    private String indexFileName ;

    /*
     * Check the cached fields in the index entry against some test fields.
     */
    private final boolean _cachedDataMatches (MQeFields matchFields)
      throws Exception
    {
        boolean matches = false;
        // Expired entries never match, and the check removes them as a side effect.
        if ((null != matchData) && !messageExpired())
        {
            if (matchData.overlapMatches(matchFields))
            {
                matches = true;
            }
        }

        return matches;
    }
    private final byte _getLockType ()
      throws Exception
    {
        byte lockType = 0;
        if ((null != matchData) && matchData.contains(INDEX_LOCKTYPE))
        {
            lockType = matchData.getByte(INDEX_LOCKTYPE);
        }
        return lockType;
    }
    /*
     * If the cached data in the index entry matches some test fields, get the actual message and check that it
     * matches. This is more expensive to do than to check the cached fields but returns the correct result.
     */
    private final MQeMsgObject _getMessageIfMatches (MQeFields matchFields, MQeAttribute key)
      throws Exception
    {
        MQeMsgObject messageObject = null;

        if (_cachedDataMatches(matchFields))
        {
            try
            {
                messageObject = (MQeMsgObject) parent._readObjectFile(messageFileName);
                if (null != key)
                {
                    messageObject = messageObject.unwrapMsgObject(key);
                }
                if ( (null != matchFields) && matchFields.contains("\u00b8") )
                {
                  messageObject.copy(matchFields, true, "\u00b8");
                }
                if (!messageObject.includes(matchFields))
                {
                    messageObject = null;
                }
                else if ( (null != matchFields) && matchFields.contains("\u00b8") )
                {
                  messageObject.delete("\u00b8");
                }
            }
            catch (MQeException mqex)
            {
                MQeTrace.trace(this, (short) -9205, 40960L, mqex);
                messageObject = null;
            }
            catch (Exception e)
            {
                // The class name is compared exactly, so subclasses of FileNotFoundException are
                // rethrown. A missing message file removes this entry and its index file from the
                // store.
                if ("java.io.FileNotFoundException".equals(e.getClass().getName()))
                {
                    linkUnlink();
                    messageObject = null;
                }
                else
                {
                    throw e;
                }
            }
        }
        return messageObject;
    }
    /*
     * Get the fields of a message which are used to form an ID for the filenames that make up the message.
     */
    private final MQeFields _getMsgUIDFields ()
      throws Exception
    {
        MQeFields uidFields = new MQeFields();

        uidFields.putLong("\u00b4", matchData.getLong("\u00b4"));
        uidFields.putAscii("\u00b2", matchData.getAscii("\u00b2"));
        return uidFields;
    }
    /*
     * Is the message browse locked.
     */
    private final boolean _isLocked ()
      throws Exception
    {
        boolean locked = false;
        if ((null != matchData) && matchData.contains(INDEX_LOCKTYPE))
        {
            locked =
                (-16 == matchData.getByte(INDEX_LOCKTYPE));
        }
        return locked;
    }
    /*
     * Unlock the message in this index entry.
     */
    private final void _unlock ()
      throws Exception
    {
        // The unlock is written to the index file at once, so it holds when the store is reloaded
        // with setFromFile.
        if (matchData.contains(INDEX_CONFIRMID))
        {
            matchData.delete(INDEX_CONFIRMID);
        }
        matchData.putByte(INDEX_LOCKTYPE, (byte) 0);
        matchData.delete("\u00b8");
        parent._writeObjectFile(matchData, indexFileName);
    }
    static final boolean CanFastBrowseOnFilter (MQeFields filter)
    {
        // Get out of jail free card - if user isn't using a filter then
        // also can fast browse in that we don't have to read message files
        // to apply any matching
        if (null == filter)
        {
          return true;
        }
        
        boolean valid = true;
        // Every filter field must be one of INDEXED_FIELDS. An empty filter passes just like a
        // null one.
        for (Enumeration e = filter.fields(); e.hasMoreElements();)
        {
            String fieldName = e.nextElement().toString();
            boolean foundName = false;
            for (int i = 0; (i < INDEXED_FIELDS.length) && (!foundName);)
            {
                foundName = INDEXED_FIELDS[i].equals(fieldName);
                i++;
            }
            if (!foundName)
            {
                valid = false;
                break;
            }
        }
        return valid;
    }
    /**
     * Return the fields of an entry which are defined by the user.
     */
    MQeFields copyUserFields ()
    {
      MQeFields fields = new MQeFields();
      
      try
      {
        for (int i = 0; i < USER_INDEXED_FIELDS.length; i++)
        {
          if ( matchData.contains(USER_INDEXED_FIELDS[i]) )
          {
            // Any failure is traced, and whatever was copied so far is returned.
            fields.copy(matchData, true, USER_INDEXED_FIELDS[i]);
          }
        }
      }
      catch (Exception ex)
      {
        MQeTrace.trace(this, (short) -9211, 2097152L, ex);
      }
      
      return fields;
    }
    /*
     * When a message is confirmed (e.g. response to an XA prepare or commit) then the
     * message is removed from the queue if the lock state matches the right conditions.
     */
    final void confirm (long confirmid)
      throws Exception
    {
        if (null != matchData)
        {
            // Nothing happens unless the stored confirm ID equals the given one.
            if (matchData.contains(INDEX_CONFIRMID)
                && matchData.getLong(INDEX_CONFIRMID) == confirmid)
            {
                if (matchData.contains(INDEX_LOCKTYPE))
                {
                  switch (matchData.getByte(INDEX_LOCKTYPE))
                  {
                    // Put unconfirmed: the lock fields are cleared and the entry is re-added with
                    // a new ordinal, which makes the message available.
                    case -14: 
                    {
                      if (matchData.contains(INDEX_CONFIRMID))
                      {
                          matchData.delete(INDEX_CONFIRMID);
                      }
                      matchData.putByte(INDEX_LOCKTYPE, (byte) 0);
                      matchData.delete("\u00b8");
                      moveInIndex();
                      break;
                    }
                    // Get unconfirmed, with or without a preceding browse lock: the confirmed get
                    // removes the message and its files.
                    case -12: 
                    case -11:
                    {
                      linkUnlink();
                      break;
                    }
                    // Any other lock type ignores the confirm.
                    default :
                  }
                }
            }
        }
    }
    /*
     * Confirms that a message was got from this queue and causes it to be
     * unlinked and get removed. Returns true if a message was got.
     */
    final boolean confirmGetMessage (String originQMgr, long msgTime)
      throws Exception
    {
        boolean gotMessage = false;

        boolean match = false;
        if (null != matchData)
        {
          switch (_getLockType())
          {
            case -12:
            case -11:
            {
              match = (matchData.getLong("\u00b8") == -16L);
              break;
            }
            default:
            {
            }
          }
          // Time and origin must also match. Any mismatch leaves the entry alone.
          if (matchData.getLong("\u00b4") != msgTime)
          {
            match = false;
          }
          if (!((matchData.getAscii("\u00b2")).equals(originQMgr)))
          {
            match = false;
          }
        }
        if (match)
        {
          linkUnlink();
          gotMessage = true;
        }
        return gotMessage;
    }
    /*
     * Confirms that a message held for transmission was sent, and removes it.
     * Returns true if the transmission was confirmed.
     */
    final boolean confirmPendingMessage (String destQMgr, String originQMgr, long msgTime)
      throws Exception
    {
        boolean confirmedSend = false;
        
        String entryDestQMgr = (null != matchData) ? matchData.getAscii("\u00b0DQM") : null;
        
        // Only a get unconfirmed (-12) entry with the same origin, destination and time is
        // confirmed as sent.
        boolean match = ((null != matchData)
                                 && (-12 == _getLockType())
                                 && (matchData.getAscii("\u00b2").equals(originQMgr))
                                 && (entryDestQMgr.equals(destQMgr))
                                 && (matchData.getLong("\u00b4") == msgTime));
        if (match)
        {
            MQeTrace.trace(this,
                           (short) -9200,
                           2097152L,
                           String.valueOf(msgTime));
            linkUnlink(); // send confirmed, remove from pending queue
            confirmedSend = true;
        }
        return confirmedSend;
    }
    /*
     * Move the message from the put unconfirmed state
     * to an auto confirmed state. Returns a MQeMsgObject
     * if the message was put.
     */
    final MQeMsgObject confirmPutMessage (String originQMgr, long msgTime)
      throws Exception
    {
        MQeMsgObject messageObject = null;
        boolean match = false;
        if (null != matchData)
        {
          // Matches only a put unconfirmed entry, as written by setFromMessage with a nonzero
          // confirm ID.
          match =
              (_getLockType() == -14)
                  && (matchData.getLong("\u00b8") == -16L);
          if (matchData.getLong("\u00b4") != msgTime)
          {
            match = false;
          }
          if (!((matchData.getAscii("\u00b2")).equals(originQMgr)))
          {
            match = false;
          }
        }
        if (match)
        {
          if (matchData.contains(INDEX_CONFIRMID))
          {
              matchData.delete(INDEX_CONFIRMID);
          }
          matchData.putByte(INDEX_LOCKTYPE, (byte) 0);
          matchData.delete("\u00b8");
          // If the message file cannot be read, the entry and its files are removed and null is
          // returned. Otherwise moveInIndex persists the cleared lock state.
          try
          {
            messageObject = ( MQeMsgObject )parent._readObjectFile(messageFileName);
            moveInIndex();
          }
          catch (Exception ex)
          {
            linkUnlink();
          }
        }
        return messageObject;
    }
    /*
     * Save some given fields to an index entry.
     */
    static final void CopyIndexedFields (MQeMsgObject fromFields, MQeFields recipient)
    {
        try
        {
            for (int i = 0; i < INDEXED_FIELDS.length; i++)
            {
                if (fromFields.contains(INDEXED_FIELDS[i]))
                {
                    recipient.copy(fromFields, true, INDEXED_FIELDS[i]);
                }
            }
        }
        catch (Exception e)
        {
            MQeTrace.trace(null, (short) -9204, 40960L, e);
        }
    }
    /*
     * If the required message is unlocked, or browse locked with the given lock ID,
     * and its origin and time match, it is deleted.
     */
    final boolean deleteMessage (String originQMgr, long msgTime, long lockID)
      throws Exception
    {
        boolean gotMessage = false;
        
        if (null != matchData)
        {
            boolean match;
            // A lock ID of -1 deletes only an unlocked message. Any other value deletes only a
            // browse-locked message holding that same lock ID.
            if (-1 != lockID)
            {
              match = false;
              if ( (_getLockType() == -16)
                && matchData.contains("\u00b8")
                && (matchData.getLong("\u00b8") == lockID) )
              {
                match = true;
              }
            }
            else
            {
              match = (_getLockType() == 0);
            }
            
            if (matchData.getLong("\u00b4") != msgTime)
            {
                match = false;
            }
            if (!((matchData.getAscii("\u00b2")).equals(originQMgr)))
            {
                match = false;
            }
            if (match)
            {
                linkUnlink();
                gotMessage = true;
            }
        }
        return gotMessage;
    }
    /*
     * If the required message is unlocked or browse locked, then the cached data is first 
     * checked before reading and checking the message itself. If the message is found
     * and successfully confirmed to match the criteria, then the message is returned.
     */
    final MQeMsgObject getMessage (MQeFields filter, long confirmid, MQeAttribute key)
      throws Exception
    {
        MQeMsgObject messageObject = null;
        if (null != matchData)
        {
            switch (_getLockType())
            {
                case -16 :
                case 0 :
                    boolean filterHasSpecialFields = (null != filter && filter.contains("\u00b8"));
                    // Try not to search for locked message with lock id or vice-versa
                    // - we know we won't match and can return null.
                    if (filterHasSpecialFields == _isLocked())
                    {
                      messageObject = _getMessageIfMatches(filter, key);
                    }
                    break;
                default :
                    break;
            }
        }
        return messageObject;
    }
    /*
     * When a message is successfully got (e.g. response to an XA prepare or commit) then the
     * lock state is updated to show that the message has been got. Unless autoUndo is
     * specified in which case it is just deleted.
     */
    final void gotMessage(long confirmid)
      throws Exception
    {
        if (confirmid != 0L)
        {
            byte lockType = 0;
            byte newLockType = -12;
            long prevConfirmID = 0L;

            if (matchData.contains(INDEX_LOCKTYPE))
            {
            	lockType = matchData.getByte(INDEX_LOCKTYPE);
            }
            if (matchData.contains(INDEX_CONFIRMID))
            {
            	prevConfirmID = matchData.getLong(INDEX_CONFIRMID);
            }

            // A get on a browse-locked (-16) message records -11 rather than -12, so undoLockState
            // can return it to the browse lock instead of to unlocked.
            if ((-16 == lockType))
            {
                newLockType = -11;
            }
            // The earlier confirm ID is kept so undoLockState can restore it on rollback.
            matchData.putLong(INDEX_PREVIOUS_CONFIRMID, prevConfirmID);
            matchData.putLong(INDEX_CONFIRMID, confirmid);
            matchData.putByte(INDEX_LOCKTYPE, newLockType);
            matchData.putLong("\u00b8", -16L);
            parent._writeObjectFile(matchData, indexFileName);
        }
        else
        {
            // A zero confirm ID means no confirm step: the entry and its files are removed at
            // once.
            linkUnlink(); // auto-undo GET in index
        }
    }
    /*
     * Get the origin queue manager associated with this index entry.
     */
    final String getMsgOriginQMgr ()
    {
        String origin = null;
        
        try
        {
            origin = matchData.getAscii("\u00b2");
        }
        catch (Exception e)
        {
            MQeTrace.trace(this,
                           (short) -9209,
                           40960L);
        }
        
        return origin;
    }
    /*
     * Get an internally maintained field which stores the final destination for
     * the message. This can be different from the actual field in the message
     * if the message has been received from a different queue manager and is
     * being forwarded on.
     */
    final String getMsgDestQMgr ()
    {
        String destQMgr = null;
        
        try
        {
            destQMgr = matchData.getAscii("\u00b0DQM");
        }
        catch (Exception e)
        {
            MQeTrace.trace(this,
                           (short) -9210,
                           40960L);
        }
        
        return destQMgr;
    }
    /*
     * Get an internally maintained field storing the final destination for
     * the message. This can be different from the actual field in the message
     * if the message has been received from a different queue manager and is
     * being forwarded on.
     */
    final String getMsgDestQueue ()
    {
        String destQueue = null;
        
        try
        {
            destQueue = matchData.getAscii("\u00b0DQ");
        }
        catch (Exception e)
        {
            MQeTrace.trace(this,
                           (short) -9202,
                           40960L);
        }
        
        return destQueue;
    }
    /*
     * Get the time that the message in this index entry was created, or -1 if it is not available.
     */
    final long getMsgTime ()
    {
        long msgTime = -1;
        
        try
        {
            msgTime = matchData.getLong("\u00b4");
        }
        catch (Exception e)
        {
            MQeTrace.trace(this,
                           (short) -9203,
                           40960L);
        }
        
        return msgTime;
    }
    /*
     *  Get next index entry on chain.
     */
    final MQeIndexEntry getNextEntry ()
    {
        // setParent must run before any list call, since synchronizing on a null parent throws
        // NullPointerException.
        synchronized (parent)
        {
            return nextEntry;
        }
    }
    /*
     * Returns a copy of the message which has the given lock state and matches the specified destination queue manager
     */
    final MQeMsgObject getPendingMessage (String destQMgr, byte lockType)
      throws Exception
    {
        MQeMsgObject messageObject = null;
        
        if (null != matchData)
        {
            boolean match = false;
            // A null destQMgr accepts any destination. If the message file cannot be read, the
            // entry is removed and null is returned.
            if (_getLockType() == lockType)
            {
              if (null == destQMgr)
              {
                match = true;
              }
              else if (matchData.contains("\u00b0DQM") && destQMgr.equals(matchData.getAscii("\u00b0DQM")))
              {
                match = true;
              }                
            }
            if (match)
            {
              try
              {
                messageObject = (MQeMsgObject)parent._readObjectFile(messageFileName);
              }
              catch (Exception ex)
              {
                linkUnlink();
              }
            }
        }
        return messageObject;
    }
    /*
     *  Get previous index entry on chain.
     */
    final MQeIndexEntry getPreviousEntry ()
    {
        synchronized (parent)
        {
            return previousEntry;
        }
    }
    /*
     * Return the priority associated with this index entry.
     */
    final byte getPriority ()
    {
        return priority;
    }
    /*
     * Return the ordinal associated with this index entry.
     */
    final long getOrdinal ()
    {
        return ordinal;
    }
    /*
     * Insert this instance after a given entry in the double linked list.
     */
    final void linkInsertAfter (MQeIndexEntry after)
    {
        // Does nothing if this entry is already linked. A null after throws NullPointerException.
        synchronized (parent)
        {
            if (!isLinked)
            {
                isLinked = true;
                previousEntry = after;
                nextEntry = after.nextEntry;
                after.nextEntry = this;
                if (null != nextEntry)
                {
                    nextEntry.previousEntry = this;
                }
            }
        }
    }
    /*
     * Insert this instance before a given entry in the double linked list.
     */
    final void linkInsertBefore (MQeIndexEntry before)
    {
        synchronized (parent)
        {
            if (!isLinked)
            {
                isLinked = true;
                nextEntry = before;
                previousEntry = before.previousEntry;
                before.previousEntry = this;
                if (null != previousEntry)
                {
                    previousEntry.nextEntry = this;
                }
            }
        }
    }
    /**
     * removes the entry from the list and it's stored message file from disk
     */
    final void linkUnlink ()
      throws Exception
    {
        synchronized (parent)
        {
            // Files are erased before the entry leaves the list, so if linkDelete throws, the
            // entry stays linked. This entry's own next and previous links are left untouched, so
            // a thread already holding it can still step on through getNextEntry.
            linkDelete();
            if (isLinked)
            {
                isLinked = false;
                if (null != previousEntry)
                {
                    previousEntry.nextEntry = nextEntry;
                }
                if (null != nextEntry)
                {
                    nextEntry.previousEntry = previousEntry;
                }
            }
        }
    }
    /*
     * Erase the message and index files of this entry.
     */
    final void linkDelete ()
      throws Exception
    {
        if (isOnDisk)
        {
            if (null != messageFileName)
            {
                try
                {
                    parent.getMsgLog().erase(messageFileName);
                }
                catch (Exception e)
                {
                    // only fail if the message file still exists
                    parent.getMsgLog().control("<FILTER>", messageFileName);
                    // After a failed erase, the log is filtered to this file name and listed. The
                    // error is rethrown only when the file still shows up, so a file that is
                    // already gone counts as erased.
                    String[] list = (String[])parent.getMsgLog().control("<LIST>", null);
                    if (list.length > 0)
                    {
                      throw e;
                    }
                }
            }
            if (null != indexFileName)
            {
                try
                {
                    parent.getMsgLog().erase(indexFileName);
                }
                catch (Exception e)
                {
                }
            }
            // Reached only if no erase error was rethrown. After this, further calls do nothing,
            // so the entry can be unlinked from several paths without erasing twice.
            isOnDisk = false;
        }
    }
    /*
     * Is this index entry a good match for a given set of match fields.
     */
    final boolean matches (MQeFields matchFields)
      throws Exception
    {
        boolean same = false;

        if (null == matchData)
        {
            same = false;
        }
        else if (!messageExpired())
        {
            // attempt to match entry data values to test data values
            same = matchData.includes(matchFields);
        }
        return same;
    }
    /*
     * Check whether message has expired and, if so, remove it.
     */
    final boolean messageExpired ()
    {
        boolean isExpired = false;

        try
        {
            long rightNow = System.currentTimeMillis();
            long linkLifetime = 0;

            if (matchData.contains("\u00ba"))
            {
                if (matchData.dataType("\u00ba") == '\u00c6')
                {
                    linkLifetime = matchData.getInt("\u00ba");
                    if (linkLifetime > 0L)
                    {
                        isExpired =
                            linkLifetime <= (rightNow - matchData.getLong("\u00b4"));
                    }
                }
                else
                    if (matchData.dataType("\u00ba") == '\u00c7')
                    {
                        linkLifetime = matchData.getLong("\u00ba");
                        if (linkLifetime > 0L)
                        {
                            isExpired = linkLifetime <= rightNow;
                        }
                    }
            }
            else if (matchData.contains(INDEX_TIME_ADDED) && (parent.getExpiryInterval() > 0))
            {
                isExpired = (matchData.getLong(INDEX_TIME_ADDED) + parent.getExpiryInterval()) <= rightNow;
            }
            if (isExpired)
            {
                // The queue rule is told only if the message file can still be read. The entry is
                // unlinked either way.
                MQeQueueRule queueRule = parent.getQueueRule();
                if (null != queueRule)
                {
                    MQeMsgObject msg = null;
                    try
                    {
                        msg = (MQeMsgObject)parent._readObjectFile(messageFileName);
                    }
                    catch (Throwable ignore)
                    {
                    }
                    
                    if (null != msg)
                    {
                        queueRule._messageExpired(matchData, msg);
                    }
                }
                MQeTrace.trace(this,
                               (short) -9201,
                               2097152L,
                               new Long(getMsgTime()));
                linkUnlink();
            }
        }
        catch (Exception msgEx)
        {
            // Any failure is traced and reported as not expired.
            MQeTrace.trace(this,
                           (short) -9209,
                           2097152L,
                           msgEx);
        }

        return isExpired;
    }
    /*
     * When the confirming stage of the message's lock state has finished, then the unlocked message
     * can be moved to the correct place in the ordered index, based on its ordinal value.
     */
    private final void moveInIndex ()
      throws Exception
    {
        // Detaches from the neighbours by hand. isLinked is cleared afterwards because
        // linkInsertAfter and linkInsertBefore ignore an entry still marked linked.
        if (null != previousEntry)
        {
            previousEntry.nextEntry = nextEntry;
        }
        if (null != nextEntry)
        {
            nextEntry.previousEntry = previousEntry;
        }
        // A new ordinal is taken from the store before the entry is handed back to
        // parent.addEntry.
        ordinal = parent.getNextOrdinal();
        isLinked = false;
        parent.addEntry(this);
        // Written after relinking, so the index file holds the lock fields the caller has just
        // cleared.
        parent._writeObjectFile(matchData, indexFileName);
    }
    /*
     * This is an index entry used to mark a place in the list.
     */
    final void setAsDummyEntry (byte newPriority)
    {
        priority = newPriority;
    }
    /*
     * Is this index entry one of the markers inserted into the list of index entries.
     */
    final boolean isDummyEntry ()
    {
        // Dummy entries only mark a place by priority and have no fields or files, which is why
        // most methods first test matchData for null.
        return (null == matchData);
    }
    /*
     * Initialise this instance from the files that are saved to disk.
     */
    final void setFromFile(String cachedFileName)
      throws Exception
    {
        isOnDisk = true;
        matchData = new MQeFields();

        indexFileName = cachedFileName;
        matchData = parent._readObjectFile(indexFileName);
        // The message file name is the index file name up to its first dot plus the store's
        // message extension. For "a.b.c", only "a" is kept.
        int lastDot = indexFileName.indexOf('.');
        messageFileName = indexFileName.substring(0, lastDot) + parent.getMessageFileExtension();
        // Relies on the sequence and priority fields that setFromMessage writes into the index
        // file.
        ordinal = matchData.getLong(INDEX_QUEUE_SEQUENCE);
        priority = matchData.getByte(INDEX_EFFECTIVE_PRIORITY);
    }
    /*
     * Initialise this instance of the index entry using a message object.
     */
    final void setFromMessage(MQeMsgObject msg, long confirmid, byte newPriority, long newOrdinal)
      throws Exception
    {
        MQeTrace.trace(this,
                       (short) -9206,
                       4L);

        matchData = new MQeFields();
        CopyIndexedFields(msg, matchData);
        matchData.putLong(INDEX_TIME_ADDED, System.currentTimeMillis());
        ordinal = newOrdinal;
        priority = newPriority;

        // write index entry data to disk
        String baseName = parent.uniqueNameGenerate(getOrdinal());
        indexFileName = baseName + parent.getCachedFileExtension();
        messageFileName = baseName + parent.getMessageFileExtension();
        matchData.putLong(INDEX_QUEUE_SEQUENCE, newOrdinal);
        matchData.putByte(INDEX_EFFECTIVE_PRIORITY, newPriority);
        if (confirmid != 0)
        {
            matchData.putLong(INDEX_CONFIRMID, confirmid);
            matchData.putByte(INDEX_LOCKTYPE, (byte) -14);
            matchData.putLong("\u00b8", -16L);
        }
        // The index file is written before the message file. isOnDisk is set only after both
        // writes succeed, so after a failed write linkDelete erases nothing.
        parent._writeObjectFile(matchData, indexFileName);
        parent._writeObjectFile(msg, messageFileName);

        isOnDisk = true;

        MQeTrace.trace(this,
                       (short) -9207,
                       8L);
    }
    /*
     * Lock the message while its transmission to another queue manager is being confirmed,
     * so that it cannot be got from the queue.
     */
    final void setLockStateConfirmingTransmission ()
      throws Exception
    {
        // Confirm ID 0 and a lock type outside 0 and -16 keep the message out of getMessage and
        // browseMessage.
        matchData.putLong(INDEX_CONFIRMID, 0);
        matchData.putByte(INDEX_LOCKTYPE, (byte) -13);
        matchData.putLong("\u00b8", -17L);
        parent._writeObjectFile(matchData, indexFileName);
    }
    /*
     * Lock the message while it is being transmitted to another queue manager.
     */
    final void setLockStateTransmiting ()
      throws Exception
    {
        matchData.putLong(INDEX_CONFIRMID, 0);
        matchData.putByte(INDEX_LOCKTYPE, (byte) -15);
        matchData.putLong("\u00b8", -17L);
        parent._writeObjectFile(matchData, indexFileName);
    }
    /**
     * Set the message store that owns this entry; its monitor guards the linked list.
     */
    final void setParent (MQeMessageStore pMessageStore)
    {
        parent = pMessageStore;
    }
    public final String toString ()
    {
        try
        {
            String fileName = null;
            if (null != indexFileName)
            {
                fileName = indexFileName;
                switch (_getLockType())
                {
                    case -16 :
                        fileName += " lockBrowse";
                        break;
                    case -15 :
                        fileName += " transmitting";
                        break;
                    case -14 :
                        fileName += " putUnconfirmed ";
                        break;
                    case -13 :
                        fileName += " confirming ";
                        break;
                    case -12 :
                        fileName += " getUnconfirmed ";
                        break;
                    case -11 :
                        fileName += " browseGetUnconfirmed ";
                        break;
                    case 0 :
                    default :
                        fileName += " unlocked ";
                        break;
                }
            }
            else
            {
            	fileName = "dummy";
            }
            return fileName + " (" + getPriority() + ")";
        }
        catch (Exception e)
        {
        	return super.toString();
        }
    }
    final void undoLockState ()
      throws Exception
    {
        if (null != matchData)
        {
            int lockType = 0;
            // Only -11 goes back to the browse lock (-16); every other lock type returns to
            // unlocked (0).
            if (-11 == matchData.getByte(INDEX_LOCKTYPE))
            {
                lockType = -16;
            }

            // restore the previous confirm ID, if any
            long previousConfirmID = 0L;
            if (matchData.contains(INDEX_PREVIOUS_CONFIRMID))
            {
                previousConfirmID = matchData.getLong(INDEX_PREVIOUS_CONFIRMID);
                matchData.delete(INDEX_PREVIOUS_CONFIRMID);
            }
            // The current confirm ID is replaced by the saved previous one, or by 0 when none was
            // saved.
            matchData.delete(INDEX_CONFIRMID);
            matchData.putLong(INDEX_CONFIRMID, previousConfirmID);

            matchData.putByte(INDEX_LOCKTYPE, (byte) lockType);
            parent._writeObjectFile(matchData, indexFileName);
        }
    }
    final boolean unlockMessage(String originQMgr, long msgTime, long lockID)
      throws Exception
    {
        boolean gotMessage = false;
        // A lock ID of -1 never unlocks anything.
        if ((null != matchData) && (-1 != lockID))
        {
            boolean match = (_getLockType() == -16);

            long storedLockId = -1;

            if (matchData.getLong("\u00b4") != msgTime)
            {
                match = false;
            }
            if (!((matchData.getAscii("\u00b2")).equals(originQMgr)))
            {
                match = false;
            }
            if (matchData.contains("\u00b8"))
            {
                storedLockId = matchData.getLong("\u00b8");
            }
            if (storedLockId != lockID)
            {
                match = false;
            }

            if (match)
            {
                _unlock();
                gotMessage = true;
            }
        }
        return gotMessage;
    }
    final boolean browseMessage (MQeFields filter, long confirmid, long lockID, boolean browseById, MQeAttribute key, Vector results)
      throws Exception
    {
        boolean browseNextMessage = true;
        MQeMsgObject messageObject = null;
        
        // Only unlocked (0) entries are browsed. Locked ones are passed over without reading the
        // message file.
        if ( (null != matchData) && (_getLockType() == 0) && !_isLocked())
        {
          messageObject = _getMessageIfMatches(filter, key);
        }
        if (null != messageObject)
        {
            // 0 accepts the message, 2 ends the browse
            int browseResult = 0;

            MQeQueueRule queueRule = parent.getQueueRule();

            if (null != queueRule)
            {
                browseResult = queueRule._browseMessage(messageObject, confirmid);
            }

            // A queue rule result of 2 stops the browse. A result other than 0 or 2 skips this
            // message but lets the browse go on.
            if (2 == browseResult)
            {
                browseNextMessage = false;
            }
            else if (0 == browseResult)
            {
                // With a nonzero confirm ID, the browsed message is browse locked under lockID and
                // the lock is written to disk. Later gets and deletes must then supply that lock
                // ID.
                if (0L != confirmid)
                {
                    matchData.putLong(INDEX_CONFIRMID, confirmid);
                    matchData.putByte(INDEX_LOCKTYPE, (byte) -16);
                    matchData.putLong("\u00b8", lockID);
                    parent._writeObjectFile(matchData, indexFileName);
                }

                if (browseById)
                {
                    results.addElement(_getMsgUIDFields());
                }
                else
                {
                    results.addElement(messageObject);
                }
            }
        }
        return browseNextMessage;
    }
    /*
     * Used when fast browsing is enabled. Assumes that the user can fast browse so the cached NEEDED
     * fields will be in the index entry if a suitable match is performed. 
     */
    final boolean fastBrowseMessage (MQeFields filter, Vector results)
      throws Exception
    {
        boolean browseNextMessage = true;

        // Only cached index fields are checked and the message file is never read, so the result
        // is exact only for filters that CanFastBrowseOnFilter accepted. It always returns true,
        // so a fast browse never stops early.
        if ( (null != matchData)  && (_getLockType() == 0) && _cachedDataMatches(filter))
        {
          results.addElement(_getMsgUIDFields());
        }
        return browseNextMessage;
    }
    /*
     * Is used by an MQeMessageStore to undo the XA state of a message in the queue after a rollback.
     * Gives the user a chance to undo changes by calling MQeQueueRule._undo (). A browse locked message
     * is unlocked, a get unconfirmed message reverts to its previous lock state, and a put unconfirmed
     * message is removed from the queue.
     */
    final void undo (long confirmid)
      throws Exception
    {
        if (null != matchData)
        {
            // Only entries locked under the same confirm ID are rolled back. The queue rule sees
            // the index fields before the lock state changes.
            if (matchData.contains(INDEX_CONFIRMID) && (matchData.getLong(INDEX_CONFIRMID) == confirmid)
                && matchData.contains(INDEX_LOCKTYPE))
            {
                MQeQueueRule queueRule = parent.getQueueRule();
                if (null != queueRule)
                {
                	queueRule._undo(matchData);
                }

                byte lockType = matchData.getByte(INDEX_LOCKTYPE);
                switch (lockType)
                {
                    case -11 :
                    case -12 :
                        undoLockState();
                        break;
                    case -16 :
                        _unlock();
                        break;
                    // A put that was never confirmed is removed along with its files.
                    case -14 :
                        linkUnlink();
                        break;
                    default :
                        break;
                }
            }
        }
    }
}
