package com.ibm.mqe;

/**
 * The MQeQueueRule is a class which may be invoked to manage access to queues.
 *
 * <p>You can customize each queue by creating a rule that extends the class MQeQueueRule.
 * Instances of a rule are only associated with a queue.
 * When the methods of a specific queue are invoked, the rule is invoked first.
 *
 * <p>Beware, these methods are called 'underneath' the queue, so timeouts
 * are not allocated, and client data is not usually available.
 * The only 'status' information provided is that specified on the interface.
 */

public class MQeQueueRule extends MQeRule
{

	/**
	 * Current version of this class, for object streaming.
	 */
	public static short[] version = {2, 0, 0, 6};

	/**
	 * Allow queue operation.
 	 */
	public static final int ALLOW = 0;

	/**
	 * Disallow queue operation.
 	 */
	public static final int DISALLOW = 1;

	/**
	 * Abort the Operation.
 	 */
	public static final int ABORT = 2;



	/**
	 * Invoked to perform checks before a message listener is added to this queue.
	 *
	 * <P>If an exception is thrown, then it is passed on to the caller.
	 *
	 * @param ml The MQeMessageListener being added to the queue.
	 * @param attr  Message attributes.
	 * @exception Exception Any exception, such an SecurityException, if the listener may not be added.
	 */

	final void _addListener(MQeMessageListenerInterface ml,
						MQeFields attr)
	    throws Exception
	{

		try
		{
            MQeTrace.trace(this, (short) -20300, 64L);

			// The listener hook works on a copy of the attributes; a null value is passed as is.
			if (null != attr)
				attr = (MQeFields)attr.deepCopy();
			addListener(ml, attr);

            MQeTrace.trace(this, (short) -20301, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20302, 32896L, e1);
	    	throw e1;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20303, 32896L, e3);
	    }
	}

	/**
	 * Some aspect of the attribute for the queue has been modified, let the
	 * rule know.
	 *
	 * <P>If an exception is thrown, then it is passed on to the caller.
	 *
	 * @param attr  The attributes to be assigned to the queue.
	 * @exception Exception  Thrown if failure occurs for any reason.
	 */

	final void _attributeChange(MQeAttribute attr)
	    throws Exception
	{

		try
		{
            MQeTrace.trace(this, (short) -20308, 64L);

    		// The attribute object is passed without a copy, so the hook sees and can change the
    		// live value.
    		attributeChange(attr);

            MQeTrace.trace(this, (short) -20309, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20310, 32896L, e1);
	    	throw e1;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20311, 32896L, e3);
	    }
	}

	/**
	 * Invoked to perform checks before a message is browsed from this queue.
	 *
	 * @param message  The message to be browsed.
	 * @param attr  Message attributes.
	 * @return ALLOW - carry on, DISALLOW - the rule refused,
	 * ABORT - the rule threw an exception.
	 */

	public final int _browseMessage(MQeMsgObject message,
						long attr)
	{
		// An Error thrown by the hook is traced but leaves this at ALLOW; only an Exception gives
		// ABORT.
		int result = ALLOW;

		try
		{
            MQeTrace.trace(this, (short) -20312, 64L);

    		// A null message fails in deepCopy, is caught as an Exception, and yields ABORT.
    		if (!browseMessage((MQeMsgObject) message.deepCopy(), attr))
    		{
    			result = DISALLOW;
    		}

            MQeTrace.trace(this, (short) -20313, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20314, 32896L, e1);
	    	// ABORT marks that the rule threw, as distinct from DISALLOW where it returned false.
	    	result = ABORT;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20315, 32896L, e3);
	    }

		return result;
	}

	/**
	 * Invoked to perform checks while a message is being deleted from this queue.
	 * The message itself isn't examined, a facility is provided for generalized auditing of security.
	 *
	 * @param attr  Current attributes of the message to be deleted.
	 * @exception Exception  If the rule fails to deleteMessage
	 */

	final void _deleteMessage(MQeFields attr)
	    throws Exception
	{

		try
		{
            MQeTrace.trace(this, (short) -20324, 64L);

			// The hook receives a copy; an Exception from it is rethrown to stop the delete.
			if (null != attr)
				attr = (MQeFields)attr.deepCopy();
			deleteMessage(attr);

            MQeTrace.trace(this, (short) -20325, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20326, 32896L, e1);
	    	throw e1;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20327, 32896L, e3);
	    }
	}

	/**
	 * Invokes duplicateMessage with a copy of the message.
	 *
	 * @param message The duplicate message.
	 * @param arg The value passed on to the rule.
	 */
	
	public final void _duplicateMessage(MQeMsgObject message,
								long arg)
	{
		try
		{
            MQeTrace.trace(this, (short) -20343, 64L);

    		// Any failure, including a null message, is traced and ignored.
    		duplicateMessage((MQeMsgObject) message.deepCopy(), arg);
    		
            MQeTrace.trace(this, (short) -20344, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20345, 32896L, e3);
	    }
	}

	/**
	 * filterMessage.
	 *
	 * @param requestType The request type.
	 * @param message The message to manage in some way.
	 * @return true - carry on.
	 * false - abort the processing and return,
	 */

	final boolean _filterMessage(int requestType, MQeFields message)
	{
		// A failing filter leaves this true, so processing carries on.
		boolean result = true;

		try
		{
            MQeTrace.trace(this, (short) -20328, 64L);

			if (null != message)
				message = (MQeFields)message.deepCopy();
			result = filterMessage(requestType, message);

            MQeTrace.trace(this, (short) -20329, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20330, 32896L, e3);
	    }

		return result;
	}

	/**
	 * Invoked to perform checks before a message is 'got' from this queue.
	 *
	 * @param message The message to interrogate.
	 * @param attr  Message attributes.
	 * @return ALLOW - carry on, DISALLOW - the rule refused,
	 * ABORT - the rule threw an exception.
	 */
	
	public final int _getMessage(MQeMsgObject message,
						long attr)
	{
		// Same mapping as browse: false from the hook is DISALLOW, an Exception is ABORT, an Error
		// leaves ALLOW.
		int result = ALLOW;

		try
		{
            MQeTrace.trace(this, (short) -20316, 64L);

    		if (!getMessage((MQeMsgObject) message.deepCopy(), attr))
    		{
    			result = DISALLOW;
    		}

            MQeTrace.trace(this, (short) -20317, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20318, 32896L, e1);
	    	result = ABORT;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20319, 32896L, e3);
	    }

		return result;
	}

	/**
	 * Informed of a message expiry on this queue.
	 *
	 * @param message The message descriptor.
	 * @param expiredMessage The expired message.
	 */

	public final void _messageExpired(MQeFields message,
							  MQeMsgObject expiredMessage)
	{

		try
		{
            MQeTrace.trace(this, (short) -20346, 64L);

    		// The hook gets a copy of the descriptor, or a new empty MQeFields if there is
    		// none.
    		if (null != message)
    			message = (MQeFields)message.deepCopy();
            // The hook's return value is ignored, and a null expired message ends in a traced
            // exception only.
            messageExpired(null != message ? message : new MQeFields(), (MQeMsgObject) expiredMessage.deepCopy());

            MQeTrace.trace(this, (short) -20332, 128L);
	    }
 	    catch (Throwable e3)
	    {
 			MQeTrace.trace(this, (short) -20333, 32896L, e3);
  	    }
	}

	/**
	 * Called when the queue is activated.
	 * <p>Can be used to start any background threads for the queue.
	 */
	final void _queueActivate()
	{

		try
		{
            MQeTrace.trace(this, (short) -20334, 64L);

    		// Activation failures are traced only, so the queue still activates.
    		queueActivate();

            MQeTrace.trace(this, (short) -20335, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20336, 32896L, e3);
	    }
	}

	/**
	 * Called when the queue will be closed.
	 * Use to stop (e.g. daemon) any threads associated with the queue.
	 */
	final void _queueClose()
	{

		try
		{
            MQeTrace.trace(this, (short) -20337, 64L);

    		// Close failures are traced only, so the queue still closes.
    		queueClose();

            MQeTrace.trace(this, (short) -20338, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20339, 32896L, e3);
	    }
	}

	/**
	 * Invoked to perform checks before a message listener is removed from this queue.
	 *
	 * <P>If an exception is thrown, then it is passed on to the caller.
	 *
	 * @param ml The MQeMessageListener being removed from the queue.
	 * @param attr  Attributes supplied by the remover.
	 * @exception Exception Any exception, such an SecurityException.
	 */

	final void _removeListener(MQeMessageListenerInterface ml,
						   MQeFields attr)
	    throws Exception
	{

		try
		{
            MQeTrace.trace(this, (short) -20304, 64L);

			// The hook works on a copy; an Exception stops the removal by being rethrown.
			if (null != attr)
				attr = (MQeFields)attr.deepCopy();
			removeListener(ml, attr);

            MQeTrace.trace(this, (short) -20305, 128L);
	    }
	    catch (Exception e1)
	    {
            MQeTrace.trace(this, (short) -20306, 32896L, e1);
	    	throw e1;
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20307, 32896L, e3);
	    }
	}

	/**
	 * Invoked before a message is transmitted to a queue manager.
	 *
	 * @param message The message to transmit.
	 * @param queueManager The queue manager to check out.
	 * @return boolean If <b>false</b> the message will not be sent to the target queue manager.
	 */

	public final boolean _transmitMessage(MQeMsgObject message,
								String queueManager)
	{
		// If the hook throws, this stays true and the message is still transmitted.
		boolean result = true;

		try
		{
            MQeTrace.trace(this, (short) -20340, 64L);

    		result = transmitMessage((MQeMsgObject) message.deepCopy(), queueManager);

            MQeTrace.trace(this, (short) -20341, 128L);
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20342, 32896L, e3);
	    }

		return result;
	}

	/**
	 * Invoked to perform a check on this undo request.
	 *
	 * <P>If an exception is thrown it is traced and ignored.
	 *
	 * @param attr  Current attributes of the message being undone.
	 */

	public final void _undo(MQeFields attr)
	{
		try
		{
            MQeTrace.trace(this, (short) -20320, 64L);

			// The hook's return value is discarded, so it cannot block an undo.
			if (null != attr)
				attr = (MQeFields)attr.deepCopy();
			undo(attr);

            MQeTrace.trace(this, (short) -20321, 128L);
	    }
	    catch (Exception e1)
	    {
            // Both Exceptions and other Throwables end here, so this method never throws.
            MQeTrace.trace(this, (short) -20322, 32896L, e1);
	    	// Swallowed, nothing can be done.
	    }
	    catch (Throwable e3)
	    {
            MQeTrace.trace(this, (short) -20323, 32896L, e3);
	    }
	}

	/**
	 * Invoked to perform checks before a message listener is added to this queue.
	 *
	 * @param ml The MQeMessageListener being added to the queue.
	 * @param attr  Message attributes.
	 * @exception Exception Any exception, such an SecurityException, if the listener may not be added.
	 */
	public void addListener(MQeMessageListenerInterface ml, MQeFields attr)
		throws Exception
	{
	}

	/**
	 * Some aspect of the attribute for the queue has been modified, let the
	 * rule know.
	 *
	 * @param attr  The attributes to be assigned to the queue.
	 * @exception Exception  Thrown if attribute not as expected.
	 */
	public void attributeChange(MQeAttribute attr)
		throws Exception
	{
		// Check queue attributes are empty; if not, give up.
		// Derived classes can override this.
		if ((((MQeQueue) owner).getQueueAttribute()) != null)
		{
			// The default accepts a change only while the owning queue has no attributes yet;
			// owner must be an MQeQueue or the cast fails.
			throw new MQeException(13, "Disallowed by rule");
		}
	}

	/**
	 * Invoked to perform checks before a message is browsed from this queue.
	 *
	 * @param message The message to be browsed.
	 * @param attr  Message attributes.
	 * @return <b>true</b> - carry on with the operation.
	 * <BR><b>false</b> - abort the processing and return.
	 *
	 * @exception Exception  Throws informative exceptions.
	 */
	public boolean browseMessage(MQeMsgObject message, long attr)
		throws Exception
	{
		return true;
	}

	/**
	 * Invoked to perform checks while a message is being deleted from this queue.
	 * The message itself isn't examined, a facility is provided for generalized auditing of security.
	 *
	 * @param attr  Current attributes of the message to be deleted.
	 * @exception Exception  If the rule fails to deleteMessage
	 */
	public void deleteMessage(MQeFields attr)
		throws Exception
	{
	}

	/**
	 * Invoked for a duplicate message.
	 *
	 * @param message The duplicate message.
	 * @param arg The value passed to the rule.
	 *
	 * @exception Exception  If a failure occurs whilst managing the message.
	 */
	public void duplicateMessage(MQeMsgObject message, long arg)
		throws Exception
	{
	}

	/**
	 * Always returns false.
	 */
	public final boolean execute(MQeMsgObject message)
	{
		// This rule never acts on a message through execute, and subclasses cannot change that.
		return false;
	}

	/**
	 * Invoked to filter a message for a request type.
	 *
	 * @param requestType The request type.
	 * @param message The message to manage in some way.
	 * @return <b>true</b> - carry on with the operation.
	 * <BR><b>false</b> - abort.
	 */
	public boolean filterMessage(int requestType, MQeFields message)
	{
		return true;
	}

	/**
	 * Invoked to perform checks before a message is 'got' from this queue.
	 *
	 * @param message The message to interrogate.
	 * @param attr  Message attributes.
	 * @return <b>true</b> - carry on with the operation.
	 * <BR><b>false</b> - abort the processing and return.
	 *
	 * @exception Exception  Throws informative exception.
	 */

	public boolean getMessage(MQeMsgObject message, long attr)
		throws Exception
	{
		return true;
	}

	/**
	 * getPendingMessage.
	 * <p>Does nothing.
	 */

	public final void getPendingMessage(String messageId,
						MQeFields attr,
						long timeout)
		throws Exception
	{
	}

	/**
	 * indexEntry.
	 * <p>Does nothing.
	 */

	public final void indexEntry(MQeFields message,
								MQeMsgObject arg)
		throws Exception
	{
	}

	/**
	 * Informed of a message expiry on this queue.
	 *
	 * @param message The message descriptor.
	 * @param expiredMessage The expired message.
	 *
	 * @return <b>true</b> - message expiry processed.
	 * <BR><b>false</b> - message expiry not processed.
	 *
	 * @exception Exception  Failure occurred.
	 */
	public boolean messageExpired(MQeFields message, MQeMsgObject expiredMessage)
		throws Exception
	{
		return true;
	}

	/**
	 * This method is called when a message is put to this queue.
	 *
	 * @param message The message to put.
	 * @param attr  Message attributes.
	 *
	 * @exception Exception  Thrown if failure occurs for any reason.
	 */
	public void putMessage(MQeMsgObject message, long attr)
		throws Exception
	{
	}

	/**
	 * Called when the queue is activated.
	 */
	public void queueActivate()
	{
	}

	/**
	 * Called when the queue will be closed.
	 */
	public void queueClose()
	{
	}

	/**
	 * Invoked to perform checks before a message listener is removed from this queue.
	 *
	 * @param ml The MQeMessageListener being removed from the queue.
	 * @param attr  Attributes supplied by the remover.
	 * @exception Exception Any exception, such an SecurityException.
	 */
	public void removeListener(MQeMessageListenerInterface ml, MQeFields attr)
		throws Exception
	{
	}

	/**
	 * resetMessageLock.
	 * <p>Does nothing.
	 */

	public final void resetMessageLock(MQeFields message)
		throws Exception
	{
	}

	/**
	 * Invoked before a message is transmitted to a queue manager.
	 *
	 * @param message The message to check out.
	 * @param queueManager The queue manager name.
	 * @return <b>false</b> if the message should not be sent.
	 *
	 * @exception Exception  If failure occurs for any reason.
	 */
	public boolean transmitMessage(MQeMsgObject message, String queueManager)
		throws Exception
	{
		// Returning false keeps the message from being sent to the named queue manager.
		return true;
	}

	/**
	 * Invoked to check an undo request.
	 *
	 * @param message The message being undone.
	 * @return <b>true</b> by default.
	 * @exception Exception  Thrown if failure occurs for any reason
	 */
	public boolean undo(MQeFields message)
		throws Exception
	{
		return true;
	}

	/**
	 * useCountChanged.
	 * <p>Does nothing.
	 *
	 * @param useCount The current number.
	 */
	public final void useCountChanged(int useCount)
		throws Exception
	{
	}

	/**
	 * This method is called when a message is moved.
	 *
	 * @param message The message moved.
	 * @param oldQueue The source queue.
	 * @param newQueue The destination queue.
	 */
	public void messageMoved(MQeMsgObject message,
							String oldQueue,
							String newQueue)
	{
	}
}
