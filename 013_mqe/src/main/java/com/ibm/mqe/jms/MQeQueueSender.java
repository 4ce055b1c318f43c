package com.ibm.mqe.jms;

import javax.jms.Destination;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 *
 * MQeQueueSender implements the QueueSender interface.
 */
public class MQeQueueSender extends MQeMessageProducer implements QueueSender {

    public static short[] version = new short[]{2,0,0,6};

	/*++=========================================================================+
	 | Class Variables																 |
	 ========+=========================================================================------*/
	/** queue supplied in constructor **/
	private MQeJMSQueue queue = null;

	/** The queue manager associated with the session. */
	private MQeQueueManager queueManager = null;

	/** The 'Actual' Queue Session **/
	private MQeQueueSession queueSession = null;

	/** MQeJMS MQeTransaction **/
	private MQeTransaction transaction = null;

	/*++=========================================================================+
	 | Constructor																			 |
	 +=========================================================================--*/
	/**
	 * Constructor
	 * MQeQueueSender associates a queue session with a set of default delivery
	 * characteristics.
	 * @param queueSession - the queue session
	 * @param queue - the queue for this sender
	 * @exception <code>JMSException</code> thrown if queueSession is null
	 */
	MQeQueueSender(MQeQueueSession queueSession, MQeJMSQueue queue)
	throws JMSException {
		MQeTrace.trace(this, (short)-8501, 1114116L);

        // Only the session is required. A null queue makes an unidentified sender whose sends must
        // each name a queue.
        if (queueSession == null)   {
	        /**  @mqe.exception
	         *   @mqe.caused A QueueSender constructor has got a null parameter
	         *   @mqe.action Contact your administrator
	         */
            JMSException e = new JMSException("invalid parameters passed to MQeQueueSender constructor");
            MQeTrace.trace(this, (short)-8502, 98304L, e);
            throw e;
        }

		this.queueSession = queueSession;
		this.session = queueSession;
		this.queue = queue;

		queueManager = ((MQeSession)queueSession).getConnection().getQueueManager();

		// The transaction is kept only for a transacted session; otherwise it stays null and
		// sendInternal puts messages directly on the queue manager.
		if (((MQeSession)queueSession).getTransactionMode() == true)	{
			transaction = ((MQeSession)queueSession).getTransaction();
		}

		MQeTrace.trace(this, (short)-8503, 1114120L);
	}

	/*++=========================================================================+
	 | Public Methods																		 |
	 +=========================================================================--*/

	/**
	 * Get the queue for this queue sender.
	 * @return queue for this queue sender
	 * @exception <code>JMSException</code>
	 * thrown if JMS fails to get the queue for this queue sender
	 * due to internal error.
	 */
	public Queue getQueue() throws JMSException	{
		MQeTrace.trace(this, (short)-8504, 1114116L);

		try	{
			checkSenderOpen();
			return queue;
		}   finally	{
			MQeTrace.trace(this, (short)-8505, 1114120L);
		}
	}

	/**
	 * Send a message to the default destination (queue) of this queue sender
	 * using the default delivery mode, priority and time-to-live.
	 * @param message - the message to send
	 * @exception <code>JMSException</code> thrown if JMS fails to send the message
	 * due to some internal error.
	 */
	public void	send(Message message)	throws JMSException	{
		MQeTrace.trace(this, (short)-8506, 1114116L);

		try {
			// The send forms without a queue need the sender's own queue.
			if (queue == null) {
                InvalidDestinationException e =
                    new InvalidDestinationException("neither MessageSender nor send() specified a queue");
                MQeTrace.trace(this, (short)-8507, 98304L, e);
				throw e;
			} else {
				sendInternal(null, message, super.defDeliveryMode, super.defPriority,
					super.defTimeToLive);
			}
		}	finally	{
			MQeTrace.trace(this, (short)-8508, 1114120L);
		}
	}

	/**
	 * Send a message to the default destination (queue) of this queue sender,
	 * specifying message delivery mode, priority and time-to-live.
	 * @param message - the message to send
	 * @param deliveryMode - from the DeliveryMode interface
	 * @param priority - the priority for the message
	 * @param timeToLive - the message's lifetime (in milliseconds)
	 * @exception <code>JMSException</code> thrown if JMS fails to send the message
	 * due to some internal error.
	 */
	public void send(Message message, int deliveryMode, int priority,
						  long timeToLive) throws JMSException {
		MQeTrace.trace(this, (short)-8509, 1114116L);

		try {
			if (queue == null) {
                InvalidDestinationException e =
                    new InvalidDestinationException("neither MessageSender nor send() specified a queue");
                MQeTrace.trace(this, (short)-8510, 98304L, e);
				throw e;
			} else	{
				sendInternal(null, message, deliveryMode, priority, timeToLive);
			}
		} finally	{
			MQeTrace.trace(this, (short)-8511, 1114120L);
		}
	}

	/**
	 * Send a message to a specified queue, using the default delivery mode,
	 * priority and time-to-live.
	 * @param queue - the queue to send the message to
	 * @param message - the message to send
	 * @exception <code>JMSException</code> thrown if JMS fails to send the message
	 * due to some internal error.
	 */
	public void	send(Queue queue, Message message)	throws JMSException	{
		MQeTrace.trace(this, (short)-8512, 1114116L);

		try {
			// A sender created with a queue cannot send to a different one.
			if (this.queue != null) {
                JMSException e =
                    new JMSException("send(queue, ...) is not allowed when MessageSender has a queue");
				MQeTrace.trace(this, (short)-8513, 98304L, e);
                throw e;
			} else {
				// check queue is of type MQeJMSQueue
				queueSession.checkQueue(queue, false);

				sendInternal((MQeJMSQueue)queue, message, super.defDeliveryMode,
					super.defPriority, super.defTimeToLive);
			}
		}	finally	{
			MQeTrace.trace(this, (short)-8514, 1114120L);
		}
	}

	/**
	 * Send a message to a specified queue, specifying delivery mode, priority
	 * and time-to-live.
	 * @param queue - the queue to send the message to
	 * @param message - the message to send
	 * @param deliveryMode - from the DeliveryMode interface
	 * @param priority - the priority for the message
	 * @param timeToLive - the message's lifetime (in milliseconds)
	 * @exception <code>JMSException</code> thrown if JMS fails to send the message
	 * due to some internal error.
	 */
	public void send(Queue queue, Message message, int deliveryMode,
						int priority, long timeToLive) throws JMSException {
		MQeTrace.trace(this, (short)-8515, 1114116L);

		try {
			if (this.queue != null) {
				JMSException e =
                    new JMSException("send(queue, ...) is not allowed when MessageSender has a queue");
				MQeTrace.trace(this, (short)-8516, 98304L, e);
				throw e;
			} else {
				// check queue is of type MQeJMSQueue
				queueSession.checkQueue(queue, false);

				sendInternal((MQeJMSQueue)queue, message, deliveryMode, priority, timeToLive);
			}
		}	finally	{
			MQeTrace.trace(this, (short)-8517, 1114120L);
		}
	}

	/*++=========================================================================+
	 | Private Methods															 |
	 +=========================================================================--*/

	/**
	 * sendInternal  - common method called by all send methods
	 */
	private void sendInternal(MQeJMSQueue testQueue, Message message, int deliveryMode,
				  	int priority, long timeToLive) throws JMSException	{
		MQeTrace.trace(this, (short)-8518, 65540L);

		// check paramters - deliveryMode, priority and timeToLive
		if (deliveryMode !=DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)	{
            /**  @mqe.exception
             *   @mqe.caused Invalid DeliveryMode
             *   @mqe.action For JMS Delivery Modes use <code>DeliveryMode.PERSISTENT</code> or <code>DeliveryMode.NON_PERSISTENT</code>
             */
			JMSException e = new JMSException("invalid DeliveryMode");
			MQeTrace.trace(this, (short)-8519, 98304L, e);
			throw e;
		}

		// JMS priorities run from 0 to 9 inclusive.
		if (priority < 0 || priority > 9) {
            /**  @mqe.exception
             *   @mqe.caused Invalid Priority
             *   @mqe.action Specify a Priority between 0 and 9, zero/default priority is 4
             */
			JMSException e = new JMSException("invalid Priority");
			MQeTrace.trace(this, (short)-8520, 98304L, e);
			throw e;
		}

		if (timeToLive < 0)	{
			JMSException e = new JMSException("invalid TimeToLive");
			MQeTrace.trace(this, (short)-8521, 98304L, e);
			throw e;
		}

		MQeMsgObject mqeMsgObject = null;

		/* check and set busy - must be synchronized */
		synchronized (super.session.getStateLock()) {
			checkSenderOpen();

			/*
			 * check the session is not busy or already in async mode (for this
			 * session)
			 */
			super.session.checkBusy();
			super.session.checkAsync();
			super.session.setBusy(true);
		}

		// All work after busy is set sits in try so the finally block always clears the flag.
		try	{
			// check that something has been specified as the queue
			// that has passed the checks - if null use the queue for this sender
			if (testQueue == null) {
				testQueue = queue;
			}

			// extract the queue name and manager from the 'testQueue' queue
			String mqeQueueMgrName = testQueue.getMQeQMgrName();
			String mqeQueueName = testQueue.getMQeQueueName();

			//sets the the 3 ro fields in a Message
			message.setJMSDeliveryMode(deliveryMode) ;
			message.setJMSPriority(priority);

			//Calculation the expired time to live
			if(timeToLive == 0)	{
				message.setJMSExpiration(0);
			}	else	{
				message.setJMSExpiration(timeToLive + System.currentTimeMillis());
			}

			//sets message destination
			message.setJMSDestination(testQueue);

			/* set the JMS Message Headers, conver the Message to a MQeMsgObject and send it */
			mqeMsgObject = MQeJMSMsgWrapper.wrap(message);

			/*
			 * now we have to the set JMSMessageID value from the queue manager
			 * name and the MQeMsgObject timestamp
			 */
			((MQeMessage) message)
					._internalSetMessageID(MQeJMSUtilityMethods.generateMessageID(
							queueManager.getName(), mqeMsgObject.getTimeStamp()));

			/* set the JMSTimestamp (note the MQeMesage and JMS timestamp will be slightly out) */
			message.setJMSTimestamp(mqeMsgObject.getTimeStamp());

			MQeTrace.trace(this, (short)-8522, 2162688L, mqeQueueMgrName, mqeQueueName);

			// A transacted session puts through its transaction so the put is held until commit;
			// otherwise the put goes straight to the queue manager.
			if (transaction != null) {
				/* if in a transaction place message using the session transaction */
				transaction.putMessage(mqeQueueMgrName, mqeQueueName, mqeMsgObject, null);
			} else {
					/* put the message on the queue in a committed transaction */
					queueManager.putMessage(mqeQueueMgrName, mqeQueueName, mqeMsgObject, null, 0);
			}

			MQeTrace.trace(this, (short)-8523, 2162688L, mqeQueueMgrName, mqeQueueName);
		}	catch (Exception e)	{
			JMSException jmsEx =
				new JMSException("exception sending message");
            MQeTrace.trace(this, (short)-8524, 98304L, jmsEx, e);
	        jmsEx.setLinkedException(e);
			throw jmsEx;
        } finally {
            // Clears the busy flag whether the send succeeded or failed.
            synchronized (super.session.getStateLock()) {
                super.session.setBusy(false);
            }
	    }

		MQeTrace.trace(this, (short)-8525, 65544L);
	}

	/**
	 * Check if sender is open and return exception if not.
	 */
	void checkSenderOpen() throws JMSException {
		MQeTrace.trace(this, (short)-8526, 65540L);

		if (isClosed())	{
            // the snder is closed
            /**  @mqe.exception
             *   @mqe.caused The queue sender is closed
             *   @mqe.action Check each JMS object is started and not closed
             */
			javax.jms.IllegalStateException ex =
                new javax.jms.IllegalStateException("QueueSender is closed");
            MQeTrace.trace(this, (short)-8527, 98304L, ex);
			throw ex;
		} //endif

		MQeTrace.trace(this, (short)-8528, 65544L);
	}

	// JMS 1.1 methods: the destination of this producer is its queue
	public Destination getDestination() throws JMSException {
		return getQueue();
	}

	public void send(Destination destination, Message message) throws JMSException {
		send((Queue) destination, message);
	}

	public void send(Destination destination, Message message, int deliveryMode,
						int priority, long timeToLive) throws JMSException {
		send((Queue) destination, message, deliveryMode, priority, timeToLive);
	}
}
