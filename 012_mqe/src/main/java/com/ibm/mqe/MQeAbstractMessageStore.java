package com.ibm.mqe;

import java.util.Vector;

/**
 * MQeAbstractMessageStore
 * Support for creating a new message store.
 */
public interface MQeAbstractMessageStore
{
  /**
   * The version array indicates the MQe version, release, modification
    and fix pack. For example, version[0] = 1.
 */   
  public static short []version = {2, 0, 0, 6};
  /**
   * Message field name used to index message's lock type
   */
  public final static String INDEX_LOCKTYPE = "\u00b0LT";

  /**
   * Message field name used to index message's confirmation id
   */
  public final static String INDEX_CONFIRMID = "\u00b0CI";

  /**
   * Lock message for browsing only. Used by MQePrivateMessageStore.
   */
  static public final byte LOCK_BROWSE = (byte) 240; // = 0xF0

  /**
   * Lock message as already confirming its removal. Used by
   * MQePrivateMessageStore
   */
  static public final byte LOCK_CONFIRMING = (byte) 243; // = 0xF3

  /**
   * Lock message for browsing and a gets as unconfirmed. Used by
   * MQePrivateMessageStore.
   */
  static public final byte LOCK_GET_UNCONFIRMED = (byte) 244; // = 0xF4

  /**
   * Lock message for browsing and gets as unconfirmed. Used by
   * MQePrivateMessageStore.
   */
  static public final byte LOCK_BROWSE_GET_UNCONFIRMED = (byte) 245; // = 0xF5

  /**
   * Lock message as put unconfirmed. Used by MQePrivateMessageStore.
   */
  static public final byte LOCK_PUT_UNCONFIRMED = (byte) 242; // = 0xF2

  /**
   * Lock message as transmitting. Used by MQePrivateMessageStore
   */
  static public final byte LOCK_TRANSMITTING = (byte) 241; // = 0xF1

  /**
   * Lock message as undefined. Used by MQePrivateMessageStore.
   */
  static public final byte LOCK_UNDEFINED = (byte) 255; // = 0xFF

  /**
   * Lock message as unlocked. Used by MQePrivateMessageStore
   */
  static public final byte LOCK_UNLOCKED = (byte) 0; // = 0x00

  /**
   * Internal falg for locking messages
   */
  static public final long LOCKID_INTERNAL = (long) -16;

  /**
   * Used by the receiver to identify a message lock has been put. This lock
   * will not be unlocked or confirmed by the getMessage method.
   */
  static public final long LOCKID_SENT = (long) -17;

  /**
   * Message field name used to index message's destination queue name
   */
  final public static String MSG_DESTINATION_QUEUE = "\u00b0DQ";

  /**
   * Message field name used to index message's destination queue manager name
   */
  final public static String MSG_DESTINATION_QUEUEMANAGER = "\u00b0DQM";

  /**
   * No message lock defined
   */
  static public final long LOCKID_NONE = (long) -1; // 0xFFFFFFFFFFFFFFFF

  /**
   * Queue's maximum number of messages; indicates no depth limit.
   */
  public final static int Queue_NoLimit = -1;



  /**
   * Close the queue.
   */
  public void close();

  /**
   * Confirm the persent of the lock on the message.
   *
   * @param lockID
   * the lockID currently held
   */
  public void confirm(long lockID) throws MQeMessageStoreException;

  /**
   * Confirm a getMessage.
   *
   * @param queueName
   * name of the queue
   * @param confirmID
   * confirmation id returned during getMessage
   * @return <code>boolean</code> indicating whether the confirm was
   * successful
   */
  public boolean confirmGetMessage(String queueName, long confirmID)
    throws MQeMessageStoreException;

  /**
   * Confirm a put message.
   *
   * @param queueName
   * name of the queue.
   * @param confirmID
   * 64bit key ID indicating the message to be removed.
   * @return <code>MQeMsgObject</code>
   * null if no confirmation for message required.
   */
  public MQeMsgObject confirmPutMessage(String queueName, long confirmID)
    throws MQeMessageStoreException;

  /**
   * Copies second and third level message index values of a supplied msgObject
   * to the specified target msgObject The access to the second and third level
   * index fields of a supplied msgObject is dependent upon MessageStore
   * implementation details. Therefore, use this method to ensure correct access
   * to second and third level index values.
   *
   * @param source
   * MQeMsgObject from which second and third level message index values are
   * to be copied.
   * @param target
   * MQeMsgObject to which second and third level message index values are
   * to be copied.
   */
  public void copyIndexedFields(MQeMsgObject source, MQeMsgObject target);

  /**
   * Delete a lock on a message. During a MQePrivateQueue.confirm(confirmID)
   * call, the agent first locks with lockID=confirmID, then calls
   * deleteMessage(confirmID, confirmID, message).
   *
   * @param queueName
   * the name of the queue from which the message is to be deleted.
   * @param getLockID
   * the lockID held when "Confirm" is called.
   * @param confirmID
   * the confirmID returned by MQePrivateQueue.get or
   * MQePrivateQueue.sent().
   * @return true if the lock is deleted, false otherwise
   */
  public boolean deleteMessage(String queueName, long getLockID, long confirmID)
    throws MQeMessageStoreException;

  /**
   * Get the last exception; may be null.
   * 
   * @return the exception object.
   */
  public MQeMessageStoreException getLastException();

  /**
   * Get the count of the number of messages in the message store.
   *
   * @return integer number of messages in the queue.
   */
  public int getNumberOfMessages() throws MQeMessageStoreException;

  /**
   * Gets the next pending MQeMsgObject for the specified queue manager name.
   * 
   * @param destQMgr
   * the MQeMsgObject's destination QueueManager name
   * @param lockType
   * the type of lock.
   * @return MQeMsgObject -- message if there is one available, null when
   * another thread wins the concurrency battle vs. this thread.
   */
  public MQeMsgObject getPendingMessage(String destQMgr, byte lockType)
    throws MQeMessageStoreException;

  /**
   * Open the database
   */
  public void open(String name, String type, String dname, MQeAttribute attr)
    throws MQeMessageStoreException;

  /**
   * Put a message onto the queue.
   *
   * @param msg
   * the message to place on the queue
   * @param lockID
   * private lockID for this msg
   * @return boolean indicating whether a successful put was performed.
   */
  public boolean putMessage(MQeMsgObject msg, long lockID) throws MQeMessageStoreException, MQeException;

  /**
   * Put an indexed Pending Message.
   * 
   * @param msgObject
   * MQeMessage object to place on queue (replace)
   * @param msgList
   * null or an array of MQeMessage objects to be used as the message
   * replacements, if this array faults then the values are not used.
   * @return the list of message objects placed in the message store
   * @exception MQeMessageStoreException
   */
  public MQeFields putPendingMessage(MQeMsgObject msgObject, MQeMsgObject[] msgList)
    throws MQeMessageStoreException;

  /**
   * Reset any locked messages.
   */
  public void resetLockedMsgs() throws MQeMessageStoreException;

  /**
   * Remove expired messages from the store.
   */
  public int purgeExpiredMessages();

  /**
   * Set the default message priority.
   *
   * @param Priority
   * message priority.
   */
  public void setDefaultPriority(byte Priority);

  /**
   * Set the message expiry interval.
   */
  public void setExpiryInterval(long expiryInterval);

  /**
   * setMaxMessageSize - Set maximum (non-indexed) message size.
   * 
   * @param maximumMessageSize
   * The desired maximum message size or Message_NoLimit
   */
  public void setMaxMessageSize(int maximumMessageSize);

  /**
   * Set the maximum size of the queue.
   *
   * @param maximumSize
   * new maximum size of queue.
   */
  public void setMaxQueueSize(int maximumSize);

  /**
   * Set the queue rule.
   */
  public void setQueueRule(MQeQueueRule qRule);

  /**
   * Undo put of a message.
   *
   * @param confirmID
   * the 64bit key ID indicating the message to be removed.
   */
  public void undo(long confirmID) throws MQeMessageStoreException;

  /**
   * Remove a lock on a message.
   *
   * @param queueName
   * the name of the queue from which the message is to be removed.
   * @param getLockID
   * the lockID returned by MQePrivateQueue.unlockMessage().
   * @param confirmID
   * the confirmID returned by MQePrivateQueue.unlockMessage().
   * @return <code>boolean</code>
   * True if the lock is deleted, false otherwise.
   */
  public boolean unlockMessage(String queueName, long getLockID, long confirmID)
    throws MQeMessageStoreException;

  /**
   * Browse the messages matching the supplied fields, adding them to results.
   *
   * @throws MQeMessageStoreException
   */
  public void browseMessages(MQeFields fields,
			     long lockID,
			     long lockTimeout,
			     boolean remove,
			     MQeAttribute attr,
			     Vector results) throws MQeMessageStoreException;
  /**
   * Gets the next unique message identified by the supplied MQeFields.
   *
   * @param fields
   * an MQeFields object containing field name-value pairs
   * @param lockID
   * the type of lock.
   * @param tag
   * a string returned containing the retrieval name/value.
   * @return MQeMsgObject -- a message if one is available.
   */
  public MQeMsgObject getMessage(MQeFields fields, long lockID, MQeAttribute tag)
    throws MQeMessageStoreException;
}
