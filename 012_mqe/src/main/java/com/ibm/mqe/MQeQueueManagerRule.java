package com.ibm.mqe;

/**
 * The queue manager rule.
 *
 * <p>The MQeQueueManagerRule class defines the methods which may
 * be implemented for a queue manager
 * rule in order to provide any additional function needed to manage
 * queues.
 *
 * <P>Each public method is a hook called by the queue manager;
 * the default implementations allow the operation.
 */

public class MQeQueueManagerRule extends MQeRule
{
	/**
	 * Current version of this class, for object streaming.
	 */
	public static short[] version = {2, 0, 0, 6};

	/**
	 * The number of times an operation can be retried before it is failed.
	 */
	protected int retryCount;

	/**
	 * Creates a rule with a retry count of one.
	 */
	public MQeQueueManagerRule()
	{
		super();
		// One is the default number of tries before an operation is failed.
		retryCount = 1;
	}

	/**
	 * Invoked when the owning queue manager is activated.
	 *
	 * @exception  Exception   Thrown if failure occurs for any reason.
	 */
	public void queueManagerActivate() throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Invoked when the owning queue manager is closed.
	 *
	 * @exception  Exception   Thrown if failure occurs for
	 * any reason.
	 */
	public void queueManagerClose() throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Invoked when a queue is added to the queue manager.
	 * Use the MQeQueueProxy getQueueName and getQueueManagerName
	 * to determine the queue being added.
	 *
	 * @param   proxy  A Queue which is a proxy for the real queue to be added.
	 *
	 * @return <BR><CODE>true</CODE> - if the queue can be added.
	 * <BR><CODE>false</CODE> - if callback not successful
	 *
	 * @exception  Exception   Thrown if failure occurs for any reason.
	 */
	public boolean addQueue(MQeQueueProxy proxy) throws Exception
	{
		// By default only home server queues are accepted; every other queue is refused unless a
		// subclass overrides this.
		if (proxy instanceof MQeHomeServerQueue)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Invoked when a queue is removed from the queue manager.
	 * Use the MQeQueueProxy getQueueName and getQueueManagerName
	 * to determine the queue being removed.
	 *
	 * @param   proxy  A Queue which is a proxy for the real queue to be removed.
	 *
	 * @exception  Exception   Thrown if failure occurs for any reason.
	 */
	public void removeQueue(MQeQueueProxy proxy) throws Exception
	{
		/* Implemented in subclass */
	}


	/**
     * Invoked when a message is deleted from a home server queue.
     *
     * @param destQueueManager The name of the destination of the message.
     * @param destQueue The queue on the destQueueManager.
     * @param header  The message descriptor.
     * @exception Exception If the rule cannot be satisfied.
     */

	public void deleteMessage(String destQueueManager,
							  String destQueue,
							  MQeFields header)
	    throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Invoked to perform security checks for a message that is about to be got()
	 * from a home server queue.
	 *
	 * @param destQueueManager The name of the queue manager which "owns" the destQueue.
	 * @param destQueue The queue which owns the message.
	 * @param header  The message descriptor.
	 * @param attr  The message attributes.
	 * @param timeout The number of milliseconds to wait before operation fails.
	 * @exception Exception If the rule is not satisfied.
	 */

	public void getMessage(String destQueueManager,
						   String destQueue,
						   MQeFields header,
						   MQeAttribute attr,
						   long timeout)
	    throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Invoked to perform security checks for a message that is about to be delivered
	 * to a home server queue.
	 *
	 * @param destQueueManager The name of the queue manager which "owns" the destQueue.
	 * @param destQueue The queue which owns the message.
	 * @param message  The message object.
	 * @param attr  Reserved.
	 * @param timeout The number of milliseconds to wait before operation fails.
	 * @exception Exception If the rule is not satisfied.
	 */

	public void putMessage(String destQueueManager,
						   String destQueue,
						   MQeMsgObject message,
						   MQeAttribute attr,
						   long timeout)
	    throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Invoked to perform checks for a message that is about to be undone from a home server queue.
	 * The message itself isn't examined, a facility is provided for generalized auditing of security.
	 *
	 * @param destQueueManager The name of the queue manager which "owns" the destQueue.
	 * @param destQueue The queue which owns the message.
	 * @param attr  Message attributes.
	 * @exception Exception If the rule is not satisfied.
	 */

	public void undo(String destQueueManager,
					 String destQueue,
					 long attr)
	    throws Exception
	{
		/* Implemented in subclass */
	}

	/**
	 * Called when a trigger or interval timer is about to trigger
	 * transmission.
	 * <BR>This is where a retry on failure scheme can be implemented.
	 *
	 * @param transmissionFlags Flags associated with the type of transmission.
	 * @param transmissionDetails Details of transmission.
	 *
	 * @return <BR><CODE>true</CODE> - if take the action that goes along
	 * with the standard rule for triggering.
	 * <BR><CODE>false</CODE> - if not required to take the actual trigger action.
	 */
	public boolean triggerTransmission(int transmissionFlags, MQeFields transmissionDetails)
	{
		/*
		 * Returning true from this rule will cause the transmission to proceed
		 * with respect to configuration information
		 * This is the default, so rule isn't itself required.
		 */
		return true;
	}

	/**
	 * Retry count
	 *
	 * @return  The retry count.
	 */
	public final int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * Invoked when queues are activated; allows it by default.
	 */
	public boolean activateQueues()
	{
		return true;
	}

	/**
	 * Invoked when a queue wants to transmit; allows it by default.
	 */
	public boolean transmit(MQeQueueProxy qp)
	{
		return true;
	}

	/**
	 * Invoked for a peer connection; does nothing by default.
	 */
	public void peerConnection(String dest)
	{
	}

	/**
	 * Activate gives the rule an opportunity to take advantage of the
	 * (possible) safe state of the queue manager.
	 *
	 * @return <b>true</b> The queue manager is activated
	 * <BR><b>false</b> The queue manager is not activated
	 */
	final boolean _activateQueues()
	{
		// Starting at true means a Throwable that is not returned still allows activation.
		boolean retry = true;

        try
        {
            MQeTrace.trace(this, (short) -20200, 64L);

    		// Any Throwable from the hook is traced and dropped, so this never throws.
    		retry = activateQueues();

            MQeTrace.trace(this, (short) -20201, 128L);
	    }
	    catch (Throwable e)
	    {
            MQeTrace.trace(this, (short) -20202, 32896L, e);
	    }

		// The result is true either when the hook allowed it or when it failed.
		return retry;
	}

	/**
	 * Invoked from queue constructor when explicitly creating or
	 * when restoring from a store.
	 *
	 * <P>If an exception is thrown then the queue
	 * is not added to the queue manager.
	 *
	 * @param   proxy  A Queue which is a proxy for the real queue to be added.
	 *
	 * @return <BR><CODE>true</CODE> - if the queue can be added.
	 * <BR><CODE>false</CODE> - if callback not successful
	 *
	 * @exception  Exception   Thrown if failure occurs for any reason.
	 */
	final boolean _addQueue(MQeQueueProxy proxy)
		throws Exception
	{
		// If the hook throws an Error, the queue is still treated as addable since this stays
		// true.
		boolean retry = true;

        try
        {
            MQeTrace.trace(this, (short) -20203, 64L);

    		// An Exception is traced and rethrown to stop the add; other Throwables are only
    		// traced.
    		retry = addQueue(proxy);

            MQeTrace.trace(this, (short) -20204, 128L);
	    }
 		catch (Exception e1)
 		{
            MQeTrace.trace(this, (short) -20205, 32896L, e1);
 			throw e1;
 	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20206, 32896L, e3);
	    }

		return retry;
	}

	/**
	 * Invoked to perform checks for a message that is about to
	 * be deleted from a home server queue.  The message itself
	 * isn't examined, a facility is provided for generalized
	 * auditing of security.
	 *
	 * @param  destQueueManager  Queue manager name
	 * @param  destQueue  Queue name
	 * @param  header  Header message
	 *
	 * @exception  Exception  If the rule is not satisfied.
	 */
	final void _deleteMessage(String destQueueManager,
						  String destQueue,
						  MQeFields header)
	    throws Exception
	{

	    try
        {
            MQeTrace.trace(this, (short) -20207, 64L);

    		// The hook gets a deep copy of the header, so changes it makes never reach the caller;
    		// a null header is passed through.
    		if ( null != header )
    			header = (MQeFields)header.deepCopy();
    		deleteMessage(destQueueManager, destQueue, header);

            MQeTrace.trace(this, (short) -20208, 128L);
	    }
 		catch (Exception e1)
 		{
            MQeTrace.trace(this, (short) -20209, 32896L, e1);
 			throw e1;
 	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20210, 32896L, e3);
	    }
	}

	/**
	 * Invoked to perform security checks for a message that is
	 * about to be got() from a home server queue.
	 *
	 * @param  destQueueManager  Queue manager name
	 * @param  destQueue  Queue name in queue manager
	 * @param  message  Message descriptor
	 * @param  attr  Attributes of the message to be worked with
	 * @param  timeout  Time in milleseconds that the operation will be attempted before failing.  Value of zero means don't timeout.
	 *
	 * @exception  Exception  If the rule fails.
	 */
	final void _getMessage(String destQueueManager,
					   String destQueue,
					   MQeFields message,
					   MQeAttribute attr,
					   long timeout)
	    throws Exception
	{
	    try
        {
            MQeTrace.trace(this, (short) -20211, 64L);

		// The hook works on a copy, so it cannot alter the caller's descriptor.
		if ( null != message )
			message = (MQeFields)message.deepCopy();
		getMessage(destQueueManager, destQueue, message, attr, timeout);

            MQeTrace.trace(this, (short) -20212, 128L);
	    }
 		catch (Exception e1)
 		{
            MQeTrace.trace(this, (short) -20213, 32896L, e1);
 			throw e1;
 	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20214, 32896L, e3);
	    }
	}

	/**
	 * Invoked to perform security checks for a message that is
	 * about to be delivered to a home server queue.
	 *
	 * @param  destQueueManager  Queue manager name
	 * @param  destQueue  Queue name
	 * @param  message  The message
	 * @param  attr  Queue attributes object
	 * @param  timeout  Time in milleseconds that the operation will be attempted before failing.  Value of zero means don't timeout.
	 *
	 * @exception  Exception  If the rule fails.
	 */
	final void _putMessage(String destQueueManager,
					   String destQueue,
					   MQeMsgObject message,
					   MQeAttribute attr,
					   long timeout)
	    throws Exception
	{
	    try
        {
            MQeTrace.trace(this, (short) -20218, 64L);

    		// Unlike the other hooks there is no null check here; a null message raises an
    		// Exception that is traced and rethrown.
    		message = (MQeMsgObject) message.deepCopy();
    		putMessage(destQueueManager, destQueue, message,attr, timeout);

            MQeTrace.trace(this, (short) -20219, 128L);
	    }
 		catch (Exception e1)
 		{
            MQeTrace.trace(this, (short) -20220, 32896L, e1);
 			throw e1;
 	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20221, 32896L, e3);
	    }
	}

	/**
	 * Activate gives the rule an opportunity to take advantage of the
	 * possible safe state of the queue manager.
	 */
	final void _queueManagerActivate()
	{

	    try
        {
            MQeTrace.trace(this, (short) -20222, 64L);

    		// Failures in the activate hook are traced only, so queue manager activation always
    		// carries on.
    		queueManagerActivate();

            MQeTrace.trace(this, (short) -20223, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20224, 32896L, e3);
	    }
	}

	/**
	 * Closing the queue manager here.
	 */
	final void _queueManagerClose()
	{

	    try
        {
            MQeTrace.trace(this, (short) -20225, 64L);

    		// Failures in the close hook are traced only, so close always carries on.
    		queueManagerClose();

            MQeTrace.trace(this, (short) -20226, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20227, 32896L, e3);
	    }
	}

	/**
	 * Invoked when a queue is removed from the queue manager.
	 *
	 * @param  queue  A proxy for the queue being removed.
	 *
	 * @exception  Exception  If the rule fails.
	 */
	final void _removeQueue(MQeQueueProxy queue)
		throws Exception
	{

	    try
        {
            MQeTrace.trace(this, (short) -20228, 64L);

    		// An Exception from the hook propagates to stop the removal; other Throwables are
    		// traced and ignored.
    		removeQueue(queue);

            MQeTrace.trace(this, (short) -20229, 128L);
	    }
	    catch (Exception e1)
 		{
            MQeTrace.trace(this, (short) -20230, 32896L, e1);
 			throw e1;
 	    }
 	    catch (Throwable e3)
 	    {
            MQeTrace.trace(this, (short) -20231, 32896L, e3);
 	    }
	}

	/**
	 * When a queue (etc.) wants to transmit messages, it calls this.
	 *
	 * @param  qp  The queue proxy wanting to transmit.
	 *
	 * @return     boolean    A value of <b>true</b> indicates that the queue
	 * can be transmitted.  Otherwise the rule returns <b>false</b> and the
	 * queue is not transmitted.
	 */
	final boolean _transmit(MQeQueueProxy qp)
	{
		// Transmission is allowed when the hook fails, because the true default is returned.
		boolean retry = true;

        try
        {
            MQeTrace.trace(this, (short) -20232, 64L);

    		retry = transmit(qp);

            MQeTrace.trace(this, (short) -20233, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20234, 32896L, e3);
	    }

		return retry;
	}

	/**
	 * Called when a trigger or interval timer is about to trigger
	 * transmission.
	 *
	 * @param  transmissionFlags  Flags that indicate what transmissions are required.
	 *
	 * @return <BR><CODE>true</CODE> - if take the action that goes along
	 * with the standard rule for triggering.
	 * <BR><CODE>false</CODE> - if not required to take the actual trigger action.
	 */
	final boolean _triggerTransmission(int transmissionFlags)
	{
		boolean retry = true;

        try
        {
            MQeTrace.trace(this, (short) -20235, 64L);

		// No transmission details are passed, so overrides must accept null for that argument.
		retry = triggerTransmission(transmissionFlags, null);

            MQeTrace.trace(this, (short) -20236, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20237, 32896L, e3);
	    }

		return retry;
	}

	/**
	 * The callout rule to implement the security policy for undoing a message
	 *
	 * @param  destQueueManager  Queue manager name
	 * @param  destQueue  Queue name
	 * @param  timeout  Attributes of the message to be undone
	 */
	final void _undo(String destQueueManager,
				 String destQueue,
				 long timeout)
	{

	    try
        {
            MQeTrace.trace(this, (short) -20238, 64L);

    		// The third argument is passed as the attributes value the undo hook expects; any
    		// failure is traced and ignored.
    		undo(destQueueManager, destQueue, timeout);

            MQeTrace.trace(this, (short) -20239, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20240, 32896L, e3);
	    }
	}

}
