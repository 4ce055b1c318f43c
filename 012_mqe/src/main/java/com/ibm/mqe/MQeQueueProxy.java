package com.ibm.mqe;

/**
 *  QueueProxy.
 *  <p>A queue proxy gives access to the properties of a queue
 *  in an MQe queue manager.
 * <p>Note that although these methods return the state of the queue at the time
 * they were called, there is no guarantee that they will remain valid in the future.
 */
public interface MQeQueueProxy
{
	/*
	 * Current version of this class, for object streaming.
	 */
	public static short[] version = {2, 0, 0, 6};

	/**
	 * Get the name of the queue manager owning the queue.
	 *
	 * @return  the name of the queue manager
	 *
	 * @exception  MQeException  If the query fails.
	 */
	public String getQueueManagerName() throws MQeException;

	/**
	 * Get the name of the queue.
	 *
	 * @return  The name of the queue
	 *
	 * @exception  MQeException  If the query fails.
	 */
	public String getQueueName() throws MQeException;

	/**
	 * getCreationDate.
	 * <p>Get the creation date of the queue in <code>java.util.Date.getTime()</code> format,
	 * i.e. milliseconds since January 1, 1970, 00:00:00 GMT.
	 *
	 * @return  creation date.
	 *
	 * @exception  MQeException  If the query fails.
	 */
	public long getCreationDate() throws MQeException;

	/**
	 * getDefaultPriority.
	 * <p>Return the default priority of messages sent to this Queue.
	 *
	 * @return  default priority
	 * @exception  MQeException  If the query fails.
	 */
	public byte getDefaultPriority() throws MQeException;

	/**
	 * getDescription.
	 * <p>Get a description of the queue.
	 *
	 * @return  description, which is <code>null</code> if it was not set.
	 * @exception  MQeException  If the query fails.
	 */
	public String getDescription() throws MQeException;

	/**
	 * Get the lifetime of messages in this queue.
	 *
	 * @return  amount of time in milliseconds for an entry in the queue.  Zero means do not expire.
	 * @exception  MQeException  If the query fails.
	 */
	public long getExpiryInterval() throws MQeException;

	/**
	 * getMaxMessageSize.
	 * <p>Get the maximum message size for this queue.
	 * Messages bigger than this will be refused.
	 *
	 * @return  max message size
	 * @exception  MQeException  If the query fails.
	 */
	public int getMaxMessageSize() throws MQeException;

	/**
	 * getMaxQueueSize.
	 * <p>Get the maximum size of the queue.
	 *
	 * @return  The maximum size of this queue.
	 *
	 * @exception  MQeException  If the query fails.
	 */
	public int getMaxQueueSize() throws MQeException;

	/**
	 * getNumberOfMessages.
	 * <BR>Returns number of messages in queue.
	 *
	 * @return  number of messages in queue
	 *
	 * @exception  Exception  If the query fails.
	 */
	public int getNumberOfMessages() throws Exception;

	/**
	 * getQueueAttribute.
	 * <BR>Get the attributes of a queue.
	 *
	 * @return  Attributes of the queue or <code>null</code> if none.
	 *
	 * @exception  MQeException  If the query fails.
	 */
	public MQeAttribute getQueueAttribute() throws MQeException;

	/**
	 * getQueueStore.
	 * <p>Get access descriptor of underlying data storage medium.
	 *
	 * @return  Adapter access string or <code>null</code> meaning default used.
	 * @exception  MQeException  If the query fails.
	 */
	public String getQueueStore() throws MQeException;

	/**
	 * isRemoteQueue.
	 *
	 * @return  Whether this queue is a remote queue or not.
	 */
	public boolean isRemoteQueue();

	/**
	 * isSynchronous.
	 *
	 * @return  <b>true</b> if the queue is synchronous, <b>false</b> if not synchronous.
	 */
	public boolean isSynchronous();
}
