package com.ibm.mqe;

import java.util.Enumeration;

/**
 * Subclass for use in getting a collection of messages from the queue.
 *
 */
public class MQeEnumeration extends MQe implements Enumeration {
    public static short[] version = {2, 0, 0, 6};

	protected Enumeration enumeration = null;
	/**
	 * -1 means no lock. Any other value is added to each record fetched through getNextMessage.
	 */
	protected long lockID = -1;
	protected String targetQMgr = null;
	/**
	 * Only the four-argument constructor sets the queue. While it is null, getNextMessage is
	 * refused.
	 */
	protected String targetQ = null;

	/**
	 * Contruct an enumeration object.
	 */
	public MQeEnumeration(Enumeration anEnumeration) {
		super();

		enumeration = anEnumeration;
	}

	/**
	 * Contruct an enumeration object.  This allows for the returned messages
	 * to be processed to obtain the actual messages (e.g. done by an adapter).
	 */
	public MQeEnumeration(Enumeration anEnumeration,long aLockID, String aQMgr,String aQName) {
		this(anEnumeration);

		lockID = aLockID;
		targetQMgr = aQMgr;
		targetQ = aQName;
	}

	public long getLockId() {
		return lockID;
	}

	public String getQueueManagerName() {
		return targetQMgr;
	}

	public String getQueueName() {
		return targetQ;
	}

//-----------------------------------------------------------------------------
/**
 * Tests if this enumeration contains more elements.
 *
 * @return <code>true</code> if this enumeration object contains more elements;
 * <code>false</code> otherwise.
 */
	public boolean hasMoreElements() {
		// Delegates to the wrapped enumeration, which must not be null.
		return enumeration.hasMoreElements();
	}

//-----------------------------------------------------------------------------
/**
 * Returns the next element of this enumeration.
 *
 * @return the next element of this enumeration.
 */
	public Object nextElement() {
		return enumeration.nextElement();
	}

//------------------------------------------------------------------------
/**
 * Returns the next message from FIFO queues, if this MQeEnumeration is
 * using the return of an MQeAdapter.get().
 * For MQeFieldsAdapters and other adapters, where the message is being returned
 * in it's entirity, then it is returned directly, and any properties specified
 * will be put into the attributes of the supplied object.
 *
 * The queue must exist at the current time locally.
 *
 * @param msgAttributes is a bi-directional object that has to be populated - normally for FIFO everything
 * can be returned in it - as the message (for MQSeries) only returns a fixed set of attributes.
 * @param timeout is the max time to wait for message (i.e. the return for a popNoWait will be if nothing available.)
 * @return the message.
 *
 * @exception Exception if there is a problem finding the message.
 */
	public MQeMsgObject getNextMessage(MQeAttribute msgAttributes, long timeout) throws Exception {
		MQeMsgObject 	theMsg;

		if (targetQ == null) throw new MQeException(2,"Not supported");

        // Consumes an element, so interleaving this with nextElement skips records. Each element
        // must be an MQeFields.
        MQeFields theRecord = (MQeFields) enumeration.nextElement();

        // Message objects are unwrapped directly; other records are fetched
        // from the queue manager, carrying the lock id if one is set.

        if(theRecord instanceof MQeMsgObject) {
      		theMsg = ((MQeMsgObject) theRecord).unwrapMsgObject(msgAttributes);
      	} else {
      		// Writes into the record itself, so the lock id stays on the enumerated object.
      		if (lockID !=-1)
      			theRecord.putLong("\u00b8", lockID);

      		theMsg = MQeQueueManager.getDefaultQueueManager().getMessage(targetQMgr, targetQ,theRecord,msgAttributes,timeout);
      	}
      	return theMsg;
	}
}
