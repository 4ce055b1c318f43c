package com.ibm.mqe;

import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*
*<h1>Queue Interface</h1>
*This is the MQSeries Everyplace base class for message queue
*implementations. By doing this, MQe provides a uniform interface to
*queues or queue nodes which may have very different characteristics, but
*which can be manipulated in a common manner.
*
*@see MQe
*@see MQeFields
*/

public abstract class MQeAbstractQueueImplementation extends MQe implements MQeRunnable
{
	/**	Version Array
	*/
	public	static	final	short[]	version = { 2,0,0,6 };

	 /**
  	*	This reserved string is the Queue attribute which identifies a fields
	*	attribute as the queue name (as opposed to an attribute value).
	*/
	public final static String Queue_Name =  "QN";
	 /**
 	*	This reserved string is the Queue attribute which identifies a fields
	*	attribute as the queue name alias array.  Aliases are arbitrary names by which
	*	this queue can be known by.
	*/
	public final static String Queue_QAliasNameList =  "QANL";
	 /**
  	*	This reserved string is the Queue attribute which identifies a fields
	*	attribute as the Queue information (qualities value).
	*/
	public final static String Queue_Information =  "QI";
	 /**
 	*	This reserved string is the Queue attribute which identifies a fields
	*	attribute as the Queue Manager name for this queue.
	*/
	public final static String Queue_QMgrName =  "QQMN";

	private MQeQueueControlBlock controlBlock;
	private Vector aliases;
	private String queueManagerName;
	private String queueName;
	/**	Stop request flag, initially false.  Set to true when the queue
	*	is to be stopped.
	*/
	private	volatile boolean		_stopRequested = false;

	/**
	*	Queue constructor
	*/
	MQeAbstractQueueImplementation() {
		// The control block is created with a back reference to this queue;
		// invalidateCachedReferences replaces it so holders of the old block can see it was set
		// invalid.
		controlBlock = new MQeQueueControlBlock(this);

		// Aliases start empty, so aliasArray and dumpToFields write a zero-length array rather
		// than null for a queue without aliases.
		aliases = new Vector(0);
	}

	MQeAbstractQueueImplementation(String qMgr) {
		// Constructor chaining guarantees the control block and alias vector exist before any name
		// is assigned.
		this();

		queueManagerName = qMgr;
	}

	MQeAbstractQueueImplementation(String qMgr, String qName) {
		this(qMgr);

		queueName = qName;
	}

	/**
	*<BR>Exercise the security permission for this attribute on this Queue (Channel).
	*<p>This method throws an Exception if the attribute permissions is not satisfied for
	*message input.
	*@param a an MQeAttribute instance used to check permissions/access to the function
	*@throws MQeException if the attribute security specification does not permit this
	*operation
	*/

	abstract void _assertIncomingChannelSecurity(MQeAttribute a)
		throws MQeException;

	/**
	*<BR>Activate the queue, clearing any pending stop request.
	*/
	public void activateQueue(
		MQeKey key,
		boolean isRestart)
		throws Exception {

		// A restart clears a stop left by runnableDemandStop or runnableRequestStop, so
		// runnableStopRequested reports false again after activation.
		_stopRequested = false;
	}

	/**
	*<BR>Add an alternative name resolves to this queue, locally for the queue manager.
	*<p>Queue names are used for message addressing.
	*@param a java.lang.String alias name for queue
	*/

	public final void addAlias(String a) {
		// Duplicates are not rejected; the same alias added twice is stored twice, and removeAlias
		// then takes out only the first copy.
		aliases.addElement(a);
	}

	public synchronized void addListener(
		MQeMessageListenerInterface listener,
		MQeFields template)
		throws Exception {
		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>Add an array is alternative names which resolve to this queue, locally for the queue manager.
	*@param a java.lang.String[]
	*/

	public final void addQueueAliases(String[] a)
		throws Exception {

		// A null array throws NullPointerException; aliases added before a failing element stay
		// added.
		for (int i = 0; i < a.length; i++)
			addAlias(a[i]);
	}

	/**
	*<BR>Closing down the queue instance.
	*/

	public final void adminClose()
		throws Exception {

		// The delay of 100 is passed on but the base runnableDemandStop ignores it; it sets the
		// stop flag and calls close.
		runnableDemandStop(100); // has default close behavior
	}

	/**
	*<BR>Get alternative queue names as an array of Strings.
	*<p>Queue names are used for message addressing.
	*@return String[]: valid queue aliases as an array of Strings
	*/

	public final String[] aliasArray() {
		// The array is sized from the current vector; the vector's own locking covers each call,
		// not the whole copy, so concurrent alias changes between size and elementAt can throw.
		String[] rc = new String[aliases.size()];
		for (int i = 0; i < rc.length; i++)
			rc[i] = aliases.elementAt(i).toString();
		return rc;
	}

	/**
	*<BR>Get alternative queue names as an enumeration of Strings.
	*<p>Queue names are used for message addressing.
	*/

	public final Enumeration aliases() {
		// The enumeration is live over the vector, so alias changes during iteration are seen by
		// the caller.
		return aliases.elements();
	}

	/**
	*<BR>Browse messages on this queue.
	*@param fields com.ibm.mqe.MQeFields
	*@param query com.ibm.mqe.MQeAttribute
	*@param cursor long
	*@param first boolean
	*@param sequenceNumbers java.util.Vector
	*@return long
	*@exception com.ibm.mqe.MQeException Browse not supported in this implementation
	*/

	public long browseMessages(
		MQeFields fields,
		MQeAttribute query,
		long cursor,
		boolean first,
		Vector sequenceNumbers)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>Close.
	*Does nothing in this implementation.
	*/

	public void close() {
	}

	public void confirm(long transactionID)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	public void confirmGetMessage(MQeFields fields)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	public void confirmPutMessage(MQeFields fields)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	public void deleteMessage(MQeFields fields)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>Write the alias list, queue manager name and queue name into the given fields.
	*@param fields com.ibm.mqe.MQeFields
	*@return the same fields instance
	*/
	public MQeFields dumpToFields(MQeFields fields)
		throws Exception {

		// The three keys written here are the ones restoreFromFields reads back, so the two
		// methods must stay paired.
		fields.putAsciiArray(Queue_QAliasNameList, aliasArray());
		fields.putAscii(Queue_QMgrName, queueManagerName);
		fields.putAscii(Queue_Name, queueName);
		return fields;
	}

	/**
	*<BR>Get the control block for the Queue implementation
	*@return com.ibm.mqe.MQeQueueControlBlock
	*/
	public final MQeQueueControlBlock getControlBlock() {
		return controlBlock;
	}

	/**
	*<BR>Get a stored message from this queue matching the selectionCriteria.
	*@param selectionCriteria com.ibm.mqe.MQeFields
	*@param attribute com.ibm.mqe.MQeAttribute
	*@param timeOut long
	*@return com.ibm.mqe.MQeMsgObject
	*@exception com.ibm.mqe.MQeException Get not supported for the queue implementation
	*/

	public MQeMsgObject getMessage(
		MQeFields selectionCriteria,
		MQeAttribute attribute,
		long timeOut)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>No pending messages in this implementation.
	*@return null
	*/
	public MQeMsgObject getPendingMessage(
		String txnId,
		MQeFields qOptions,
		long waitTime) {

		return null;
	}

	int getPendingMessageCount() {
		return 0;
	}

	/**
	*Return the queue manager singleton instance
	*@return com.ibm.mqe.MQeQueueManager
	*/
	protected final MQeQueueManager getQueueManager() {
		// The default queue manager is returned, not one looked up by queueManagerName.
		return MQeQueueManager.getDefaultQueueManager();
	}

	/**
	*<BR>Get the name of the queue manager.
	*@return String
	*/
	public String getQueueManagerName() {
		return queueManagerName;
	}

	/**
	*<BR>Get the name of the queue
	*@return String
	*/
	public String getQueueName() {
		return queueName;
	}

	/**
	*<BR>Return the state of this queue as a set of Fields
	*/
	protected abstract MQeFields getQueueState()
		throws Exception;

	public final boolean hasAlias(String a) {
		return aliases.contains(a);
	}

	/**
	*<BR>Discard cached queue reference (should not be called frequently)
	*/
	public final void invalidateCachedReferences() {
		// The old block is marked invalid before the replacement is made, so holders of it never
		// see a valid block after this call.
		getControlBlock().setInvalid();
		controlBlock = new MQeQueueControlBlock(this);
	}

	/**
	*<BR>Administration queue implementations return true
	*<P>Administration queues are used to manage external resources using messages
	*@return boolean false
	*/
	public boolean isAdminQueue() {
		return false;
	}

	/**
	*<BR>Home server queue implementations return true
	*@return boolean false
	*/
	public boolean isHomeServerQueue() {
		return false;
	}


	/**
	*Return true if this queue is active, i.e. is capable of immediately
	*processing messages on arrival.
	*@return boolean
	*/

	public boolean isQueueActive() {
		return false;
	}

	/**
	*<BR>Remote application queue implementations return true
	*@return boolean false
	*/
	public boolean isRemoteQueue() {
		return false;
	}

	/**
	*<BR>Non remote application queue implementations return true
	*@return boolean true unless this is a remote queue
	*/
	public boolean isLocalQueue() {
		return !( isRemoteQueue() );
	}

	/**
	*<BR>A queue is a Soft Match For a given queue manager and queue if the queue
	*manager name matches and the queue name matches either this queue's name
	*or one of its aliases.
	*@param targetQMgrName java.lang.String
	*@param targetQName java.lang.String
	*@return boolean true if this queue matches targetQMgrName and targetQName, false otherwise
	*/
	public boolean isSoftMatchFor(
		String targetQMgrName,
		String targetQName) {

		boolean match = false;

		// Both names must match exactly and case-sensitively; a null queue manager name on this
		// queue never matches anything.
		if ((null != queueManagerName)
		&&  (queueManagerName.equals(targetQMgrName))) {
			if ((null != queueName)
			&&  (queueName.equals(targetQName))) {
				match = true;
			}
			else if (hasAlias(targetQName)) {
				match = true;
			}
		}

		return match;
	}

	/**
	*<BR>If the queue is a store and forward queue
	*@return boolean false default value
	*/
	public boolean isStoreAndForwardQueue() {
		return false;
	}

	/**
	*<BR>Store and forward queue implementations return true for the queue managers they serve
	*@param targetQMgr java.lang.String
	*@return boolean false
	*/

	public boolean isStoreAndForwardQueueFor(String targetQMgr) {
		return false;
	}

	/**
	*<BR>Synchronous queue implementations return true
	*@return boolean true
	*/
	public boolean isSynchronous() {
		return true;
	}

	/**
	*<BR>Asynchronous queue implementations return true
	*@return boolean false
	*/
	public boolean isAsynchronous() {
		// Subclasses need only override isSynchronous; this stays its inverse.
		return !isSynchronous();
	}

	public void putMessage(
		String qmgrName,
		String queueName,
		MQeMsgObject theMessage,
		long timeOut)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	protected MQeFields putPendingMessage(MQeMsgObject msg)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>Register in a supplied registry using a supplied separator.
	*<p>This method provides the implementation by which Queue information is
	*stored in the registry.
	*@param registry the MQeRegistry to update with this queue
	*@param separator the record separator to use for the (possibly hierarchical) registry
	*/

	public final void registryUpdate(
		MQeRegistry registry,
		String separator) {

		try {

			// The registry key is the queue manager name, the separator and the queue name, e.g.
			// "QM1" + "/" + "Q1" gives "QM1/Q1"; a null name appears as "null" in the key.
			registry.update(
				"Queue",
				(
					getQueueManagerName()
					+ separator
					+ getQueueName()),
				toMQeFieldsRepresentation(),
				true);
		}
		catch (Exception e) {
			// Registry failures are printed and swallowed, so callers cannot tell the update did
			// not happen.
			e.printStackTrace();
		}
	}

	/**
	*Remove a named alias for this queue.
	*@return boolean
	*@param qaliasName String
	*/
	public final boolean removeAlias(String qaliasName) {

		boolean removed = aliases.removeElement(qaliasName);
		// Cached references are dropped only when something was removed, so a miss leaves the
		// control block intact.
		if (removed) invalidateCachedReferences();

		return removed;
	}

	/**
	*Remove all aliases for this queue.
	*/
	public final void removeAllAliases() {

		aliases.removeAllElements();
		// The control block is replaced even when there were no aliases to remove.
		invalidateCachedReferences();
	}

	public synchronized void removeListener(
		MQeMessageListenerInterface listener,
		MQeFields listenerOptions)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	/**
	*<BR>Restore the queue manager name, queue name and aliases from the given fields.
	*@param fields com.ibm.mqe.MQeFields
	*/
	public void restoreFromFields(MQeFields fields)
		throws Exception {

		// Names are overwritten directly, bypassing the already-set checks of setQueueManagerName
		// and setQueueName.
		queueManagerName = fields.getAscii(Queue_QMgrName);
		queueName = fields.getAscii(Queue_Name);

		String[] aliasArray = fields.getAsciiArray(Queue_QAliasNameList);

		// Restored aliases are appended to any already present rather than replacing them.
		for (int i = 0; i < aliasArray.length; i++)
			addAlias(aliasArray[i]);
	}

	/* (non-Javadoc)
	*@see com.ibm.mqe.MQeRunnable#runnableDemandStop(long)
	*/
	public boolean runnableDemandStop(long delay) {

		// The flag is set before close so that code run by close already sees the stop request.
		_stopRequested = true;
		close();

		return true;
	}

	/* (non-Javadoc)
	*@see com.ibm.mqe.MQeRunnable#runnableIsRunning()
	*/
	public boolean runnableIsRunning() {
		return false;
	}

	/* (non-Javadoc)
	*@see com.ibm.mqe.MQeRunnable#runnableRequestStop()
	*/
	public void runnableRequestStop() {

		_stopRequested = true;
		close();
	}

	/* (non-Javadoc)
	*@see com.ibm.mqe.MQeRunnable#runnableStart()
	*/
	public void runnableStart() {
	}

	/* (non-Javadoc)
	*@see com.ibm.mqe.MQeRunnable#runnableStopRequested()
	*/
	public final boolean runnableStopRequested() {
		return _stopRequested;
	}

	/**
	*<BR>Administration interface only (not for normal use). Sets the queue manager name
	*if not already defined (triggers an exception if queue manager name already set).
	*@param qm java.lang.String queue manager name
	*@exception com.ibm.mqe.MQeException If parameter already set or invalid
	*/

	public final void setQueueManagerName(String qm)
		throws Exception {

		MQeTrace.trace(
			this,
			(short) (-16400),
			2097152L,
			qm);

		// Null and empty names are rejected before the already-set check, so an invalid name
		// reports code 129 even on a named queue.
		if (qm == null || qm.length() == 0)
			throw new MQeException(
				129,
				"Invalid Name");
		
		// The name can be set only once through this method; restoreFromFields is the only shown
		// path that changes it later.
		if (queueManagerName != null) {
			throw new MQeException(
				12,
				"Already set");
		}

		queueManagerName = qm;
	}

	/**
	*<BR>Administration interface only (not for normal use). Sets the queue name
	*if not already defined (triggers an exception if queue name already set).
	*@param qName java.lang.String queue name
	*@exception com.ibm.mqe.MQeException If queue name already set or invalid
	*/

	public final void setQueueName(String qName)
		throws Exception {

		MQeTrace.trace(
			this,
			(short) (-16401),
			2097152L,
			qName);

		// Same order of checks as setQueueManagerName: invalid name first, then already set.
		if (qName == null || qName.length() == 0)
			throw new MQeException(
				129,
				"Invalid Name");
		
		if (queueName != null) {
			throw new MQeException(
				12,
				"Already set");
		}

		queueName = qName;
	}

	/**
	*<BR>Start the queue once it is initialized. Does nothing in this implementation.
	*@param	key com.ibm.mqe.MQeKey	The key used by the queue manager and possibly other queue instances
	*/

	protected void startupActivate(MQeKey key) {
	}

	/**
	*<BR>
	*Provide any processing necessary to start a transfer.
	*/
	protected void triggerTransmission() {
	}

	public void undo(long transactionID)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}

	public void unlockMessage(MQeFields fields)
		throws Exception {

		throw new MQeException(
			2,
			"Not supported");
	}
	/**
	*<BR>Get the queue information
	*@return Hashtable holding the queue manager name, queue name and queue quality flags
	*/
	
	public final Hashtable getQueueInfo()
		throws Exception
	{
		Hashtable queueStats = new Hashtable();
		
		queueStats.put(Queue_QMgrName, queueManagerName);
		queueStats.put(Queue_Name, queueName);

		// Put queue quality information
		//

		int Flags = (isQueueActive()  ? 1  : 0) +
			    (isSynchronous()   ? 2  : 0) +
			    (isRemoteQueue()   ? 4  : 0) +
			    (isHomeServerQueue() ? 8  : 0) +
			    (isStoreAndForwardQueue() ? 16 : 0);
		// Each quality is one bit: active 1, synchronous 2, remote 4, home server 8, store and
		// forward 16, admin 32. The base class gives 2, being synchronous only.
		int rc = Flags + (isAdminQueue() ? 32 : 0);

		queueStats.put(Queue_Information, new Integer(rc));

		return queueStats;
	}
}
