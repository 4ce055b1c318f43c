package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeMessageListenerInterface;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * MQeQueueReceiver implements the QueueReceiver interface
 */
public class MQeQueueReceiver extends MQeMessageConsumer implements QueueReceiver,MQeMessageListenerInterface {

    public static short[] version = new short[]{2,0,0,6};

	/*++=========================================================================+
	| Class Variables |
	+=========================================================================--*/
	/** The JMS Queue specified when the receiver was created. */
	private MQeJMSQueue queue = null;

	/** The queue manager associated with the session. */
	private MQeQueueManager queueManager = null;

	/** true if the session is in tranasacted mode */
	private boolean transactionMode = false;

	/**
	 * The transaction this receiver is associated with, if in transacted mode
	 */
	private MQeTransaction transaction = null;

	/** The target queue manager name from 'queue'. */
	private String targetQMgrName = null;

	/** The target queue name from 'queue'. */
	private String targetQueueName = null;

	/**
	 * The poll interval in ms to use when synchronously receiving from a remote
	 * queue
	 */
	public static final int WAIT_INTERVAL = 1000;

	/** The message listener if assigned */
	private MessageListener listener = null;

	/** Vector hold list of events */
	private Vector messageEvents = new Vector();

	/*++=========================================================================+
	| Constructor |
	+=========================================================================--*/
	/**
	 * Constructs a MQeQueueReceiver.
	 * 
	 * @param session
	 *            the MQeSession associated with this receiver
	 * @param queue
	 *            the MQeJMSQueue for this receiver
	 * @see com.ibm.mqe.jms.MQeQueueSession
	 * @see com.ibm.mqe.jms.MQeJMSQueue
	 */
	MQeQueueReceiver(MQeQueueSession session, MQeJMSQueue queue, String selector)
			throws JMSException {
		// The trace constants here and throughout are passed as they stand; entry, exit and error
		// points each use their own pair.
		MQeTrace.trace(this, (short) -8401, 1114116L);

		// Both arguments are checked before any field is set, so a failed construction leaves no
		// half-built receiver.
		if (session == null || queue == null) {
			JMSException ex = new JMSException(
					"invalid parameters passed to MQeQueueReceiver constructor");
			MQeTrace.trace(this, (short) -8402, 98304L);
			throw ex;
		}

		super.session = session;
		this.queue = queue;
		super.selector = selector;

		/* generate the MQeFields filter from the selector string */
		if (selector != null && selector.length() > 0) {
			super.filter = MQeJMSSimpleSelector.generateFilter(selector);
		}

		// The queue manager, target names and transaction are captured once here; later changes to
		// the session or queue are not seen by this receiver.
		queueManager = ((MQeSession) session).getConnection().getQueueManager();
		targetQMgrName = queue.getMQeQMgrName();
		targetQueueName = queue.getMQeQueueName();

		/* add to 'transacted' session variable, if required */
		transactionMode = ((MQeSession) session).getTransactionMode();
		// The transaction is taken whether or not the session is transacted, because getMessage
		// always reads through it.
		transaction = ((MQeSession) session).getTransaction();

		MQeTrace.trace(this, (short) -8403, 1114120L);
	}

	/*++=========================================================================+
	| Public Methods |
	+=========================================================================--*/
	/**
	 * Gets the Queue associated with this queue receiver.
	 * 
	 * @return this receiver's queue
	 */
	public Queue getQueue() throws JMSException {
		MQeTrace.trace(this, (short) -8404, 1114116L);

		try {
			checkReceiverOpen();
			return queue;
		} finally {
			MQeTrace.trace(this, (short) -8405, 1114120L);
		}
	}

	/*++=========================================================================+
	| Asynchronous Message Receipt |
	+=========================================================================--*/
	/**
	 * Get the listener if assigned.
	 * 
	 * @ return MessageListener or null if none assigned.
	 */
	public MessageListener getMessageListener() throws JMSException {
		MQeTrace.trace(this, (short) -8406, 1114116L);

		try {
			checkReceiverOpen();
			return listener;
		} finally {
			MQeTrace.trace(this, (short) -8407, 1114120L);
		}
	}

	/**
	 * Set a new listener
	 * 
	 * @param listener
	 * @throws JMSException
	 */
	public void setMessageListener(MessageListener listener)
			throws JMSException {
		MQeTrace.trace(this, (short) -8408, 1114116L);

		/* check and set busy - must be synchronized */
		synchronized (super.session.getStateLock()) {
			checkReceiverOpen();
			/*
			 * check the session is not busy or already in async mode (for this
			 * session)
			 */

			super.session.checkBusy();
			super.session.checkAsync();
			super.session.setBusy(true);
		}

		/*
		 * check the receiver is set to listen on a local queue
		 */
		try {
			String localQMgrName = null;
			try {
				localQMgrName = queueManager.getName();
			} catch (Exception e) {
				JMSException err = new JMSException(
						"Exception getting local queue manager name");
				MQeTrace.trace(this, (short) -8409, 98304L, err, e);
				err.setLinkedException(e);
				throw err;
			}

			// A null target queue manager name is treated as local and passes; any other name must
			// equal the local queue manager's name.
			if (targetQMgrName != null && !targetQMgrName.equals(localQMgrName)) {
				JMSException ex = new JMSException(
						"Cannot set a listener on a non-local queue");
				MQeTrace.trace(this, (short) -8410, 98304L, ex);
				throw ex;
			}

			/* now add the listener or remove it */
			if (listener == null) {
				removeListener();
			} else {
				addListener(listener);
			}
		} finally {
			/* reset the busy flag */
			synchronized (super.session.getStateLock()) {
				super.session.setBusy(false);
			}
			MQeTrace.trace(this, (short) -8411, 1114120L);
		}
	}

	/*++=========================================================================+
	| Synchronous Message Receipt |
	+=========================================================================--*/
	/**
	 * Receives the next message produced for this message consumer. This call
	 * blocks indefinitely until a message is produced.
	 * 
	 * @return the next message produced for this consumer
	 */
	public Message receive() throws JMSException {
		MQeTrace.trace(this, (short) -8412, 1114116L);

		try {
			// A timeout of 0 tells receiveInternal to wait with no limit.
			return receiveInternal(0);
		} finally {
			MQeTrace.trace(this, (short) -8413, 1114120L);
		}
	}

	/**
	 * Receives the next message that arrives within the specified timeout
	 * interval. This call blocks until a message arrives, the timeout expires,
	 * or this message consumer is closed. If the message consumer is receiving
	 * messages asynchronously this call will throw an IllegalStateException.
	 * 
	 * @param timeout
	 *            the timeout value (in milliseconds)
	 */
	public Message receive(long timeout) throws JMSException {
		MQeTrace.trace(this, (short) -8414, 1114116L);

		try {
			// Negative values are rejected because receiveInternal reserves negative timeouts to
			// mean a single check with no wait.
			if (timeout < 0) {
				JMSException e = new JMSException(
						"invalid timeout value on receive(timeout): "
								+ timeout);
				MQeTrace.trace(this, (short) -8415, 98304L, e);
				throw e;
			}

			return receiveInternal(timeout);
		} finally {
			MQeTrace.trace(this, (short) -8416, 1114120L);
		}
	}

	/**
	 * Receives the next message if one is immediately available.
	 * 
	 * @return the next message produced for this message consumer, or null if
	 *         one is not available
	 */
	public Message receiveNoWait() throws JMSException {
		MQeTrace.trace(this, (short) -8417, 1114116L);

		try {
			// A negative timeout makes receiveInternal check once and return null if nothing is
			// there.
			return receiveInternal(-1);
		} finally {
			MQeTrace.trace(this, (short) -8418, 1114120L);
		}
	}

	/**
	 * Since a provider typically allocates significant resources outside the
	 * JVM on behalf of a MessageConsumer, clients should close them when they
	 * are not needed. Relying on garbage collection to eventually reclaim these
	 * resources may not be timely enough.
	 * 
	 * <p>
	 * There is no need to close the MessageConsumers at all if their Session is
	 * being closed
	 * 
	 * <P>
	 * This call blocks until a receive or message listener in progress has
	 * completed. Close() may be called from a message listener's onMessage
	 * method for that consumer.
	 */
	public void close() throws JMSException {
		MQeTrace.trace(this, (short) -8419, 1114116L);

		/* remove a listener if assigned */
		if (listener != null) {
			removeListener();
			super.session.waitForAsyncThread(this);
		}

		super.close();
		MQeTrace.trace(this, (short) -8420, 1114120L);
	}

	/*++=========================================================================+
	| Package Methods |
	+=========================================================================--*/
	/**
	 * Common method used by receive(), receive(long) and receiveNoWait().
	 * 
	 * @param timeout
	 *            the timeout period
	 * @return the Message object
	 */
	Message receiveInternal(long timeout) throws JMSException {
		// A timeout below 0 means check once, 0 means wait forever, and anything above 0 is a
		// limit in milliseconds.
		MQeTrace.trace(this, (short) -8421, 65540L);

		/* check and set busy - must be synchronized */
		synchronized (super.session.getStateLock()) {
			checkReceiverOpen();

			/*
			 * check the session is not busy or already in async mode (for this
			 * session)
			 */
			super.session.checkBusy();
			super.session.checkAsyncForReceive();
			super.session.setBusy(true);
		}

		try {
			MQeMessage message = null;

			/* check for message on the queue */
			if (super.session.isStopped() == false) {
				MQeTrace.trace(this, (short) -8422, 2162688L);
				message = getMessage(super.filter);
			}

			if (message != null) {
				MQeTrace.trace(this, (short) -8423, 2162688L);

				/* call session jmsAcknowledge if in Auto_Ack mode */
				super.session.jmsAcknowledge();
			} else {
				if (timeout < 0) {
					/* for receiveNoWait() we've done our one check for a message */
					MQeTrace.trace(this, (short) -8424, 2162688L);
					return null;
				}

				/*
				 * not got a message. Wait the specfied period of time for the
				 * message to arrive - do this by sleeping and retrying
				 */

				/* is the wait to be forever (a timeout of 0) */
				boolean forever = false;
				if (timeout == 0) {
					forever = true;
				}

				/* wait whilst you have not timmed out */
				boolean waiting = true;

				MQeTrace.trace(this, (short) -8425, 2162688L);

				// The wait is done by polling. For a timeout of 2500 the sleeps are 1000, 1000 and
				// 500 ms, and the timeout reaches 0 after the third. Time spent inside getMessage
				// is not subtracted, so the real wait can run longer.
				while (waiting) {
					/* when receiving need an interval to sleep for */
					int sleepTime = WAIT_INTERVAL;
					// The final sleep is shortened to whatever remains so the loop does not
					// overshoot by a whole interval.
					if (forever == false && timeout < WAIT_INTERVAL) {
						sleepTime = (int) timeout;
					}

					/* wait for a bit */
					try {
						// An interrupt only cuts one sleep short; the loop keeps going and the
						// interrupt is not passed on.
						Thread.sleep(sleepTime);
					} catch (InterruptedException ex) {
						/* interruption just ends this wait early */
					}

					/*
					 * check whether the receiver has been closed before re-trying
					 */
					if (isClosed()) {
						MQeTrace.trace(this, (short) -8426, 2162688L);
						break;
					}

					/* try to get a message - check session is not stopped */
					if (super.session.isStopped() && !super.session.onAsyncThread()) {
						MQeTrace.trace(this, (short) -8428, 2162688L);
						/* don't do anything just retry the wait */
					} else {
						MQeTrace.trace(this, (short) -8427, 2162688L);
						message = getMessage(super.filter);
					}

					// Time is counted down only for a bounded wait; a forever wait ends only on a
					// message or on close.
					if (forever == false) {
						timeout = timeout - sleepTime;
					}

					/* check whether we have timed out */
					if (message != null || (forever == false && timeout <= 0)) {
						waiting = false;
					}
				}

				MQeTrace.trace(this, (short) -8429, 2162688L);

				// A timed-out or closed wait returns null and acknowledges nothing.
				if (message != null) {
					/* call session jmsAcknowledge if in Auto_Ack mode */
					super.session.jmsAcknowledge();
				}
			}

			return message;
		} catch (Exception ex) {
			/*
			 * catch exceptions and thrw a JMSException the exception could be a
			 * JMSException in which case rethrow that
			 */
			if (ex instanceof JMSException) {
				JMSException ex2 = (JMSException) ex;
				MQeTrace.trace(this, (short) -8430, 98304L, ex2);
				throw ex2;
			}

			JMSException jmsException = new JMSException(
					"exception receiving message");
			MQeTrace.trace(this, (short) -8431, 98304L, jmsException, ex);
			jmsException.setLinkedException(ex);
			throw jmsException;
		} finally {
			// The busy flag is always cleared, including on the early null return for
			// receiveNoWait.
			synchronized (super.session.getStateLock()) {
				super.session.setBusy(false);
			}

			MQeTrace.trace(this, (short) -8432, 65544L);
		}
	}

	/**
	 * Common method which calls the MQeTransaction.getMessage method with the
	 * given MQeFields filter
	 * 
	 * @return MQeMessage object
	 */
	MQeMessage getMessage(MQeFields filter) throws Exception {
		MQeTrace.trace(this, (short) -8433, 65540L);

		MQeMessage mess = null;

		// Every read goes through the session transaction, whether the session is transacted or
		// not.
		MQeMsgObject mo = transaction.getMessage(targetQMgrName, targetQueueName,
				filter, null);

		/* unwrap the message - and handle no message returned */
		if (mo != null) {
			mess = MQeJMSMsgWrapper.unwrap(mo);
			/* set the JMSDestination header field */
			mess.setJMSDestination(queue);
			mess.setSession(session);
			/* set JMSXRcvTimestamp property header field */
			mess._setReadWrite();
			mess
					.setLongProperty("JMSXRcvTimestamp", System
							.currentTimeMillis());
			mess._setReadOnly();
		}

		MQeTrace.trace(this, (short) -8434, 65544L);

		return mess;
	}

	/**
	 * Check if receiver is open or not
	 */
	void checkReceiverOpen() throws JMSException {
		MQeTrace.trace(this, (short) -8435, 65540L);

		if (isClosed()) {
			javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException(
					"QueueReceiver is closed");
			MQeTrace.trace(this, (short) -8436, 65540L);
			throw ex;
		}

		MQeTrace.trace(this, (short) -8437, 65544L);
		return;
	}

	/**
	 * Called when a message arrives on the target queue.
	 */

	public void messageArrived(MQeMessageEvent event) {
		MQeTrace.trace(this, (short) -8438, 65540L);
		MQeTrace.trace(this, (short) -8439, 2162688L, targetQueueName);

		/* store MQeMessageEvent in Vector */
		messageEvents.addElement(event);
		/* tell the session to deliver the event */
		super.session.addEvent(this);

		MQeTrace.trace(this, (short) -8440, 65544L);
		return;
	}

	/** routine which is called on session thread */
	MQeMessageEvent getNextAsyncEvent() {
		MQeTrace.trace(this, (short) -8441, 65540L);

		MQeMessageEvent event = null;

		/* get next event */
		if (messageEvents.size() > 0) {
			Object obj = messageEvents.elementAt(0);
			messageEvents.removeElementAt(0);

			if (obj instanceof MQeMessageEvent) {
				event = (MQeMessageEvent) obj;
			}
		}

		MQeTrace.trace(this, (short) -8442, 65544L);
		return event;
	}

	/*+=========================================================================+
	| Listener Methods |
	+=========================================================================+*/
	/** routine adds a message listener */
	void addListener(MessageListener listener) throws JMSException {
		MQeTrace.trace(this, (short) -8443, 65540L);

		/* if there is already a listener don't add an event listener to the queue */
		if (this.listener != null) {
			this.listener = listener;
			MQeTrace.trace(this, (short) -8444, 2162688L, targetQueueName);
		} else {
			this.listener = listener;

			/* add an MQe message listener */
			try {
				// The listener is registered with the same filter that removeListener later passes
				// to removal.
				queueManager.addMessageListener(this, targetQueueName, super.filter);
				MQeTrace.trace(this, (short) -8445, 2162688L, targetQueueName);

				/* get the session to add a listener and start delivery for this session */
				super.session.listenerAdded();
			} catch (Exception ex) {
				// The listener field is reset on failure so a later call tries the registration
				// again.
				this.listener = null;
				JMSException err = new JMSException("Exception adding listener to MQe queue");
				MQeTrace.trace(this, (short) -8446, 98304L, err, ex);
				err.setLinkedException(ex);
				throw err;
			}
		}

		MQeTrace.trace(this, (short) -8447, 65544L);
		return;
	}

	/** routine removes a message listener */
	void removeListener() throws JMSException {
		MQeTrace.trace(this, (short) -8449, 65540L);

		/* if there is no message listener there is no need to remove the queue listener */
		if (listener == null) {
			MQeTrace.trace(this, (short) -8450, 2162688L, targetQueueName);
		} else {
			/* remove the MQe listener interface and the receiver listener */
			try {
				// The listener field is cleared only after removal succeeds; on failure the
				// receiver keeps its listener.
				queueManager.removeMessageListener(this, targetQueueName, super.filter);
				listener = null;
				MQeTrace.trace(this, (short) -8451, 2162688L, targetQueueName);

				/* get the session to remove the listener and for this session */
				super.session.listenerRemoved();
			} catch (Exception ex) {
				JMSException err = new JMSException("Exception removing listener from MQe queue");
				MQeTrace.trace(this, (short) -8452, 98304L, targetQueueName);
				err.setLinkedException(ex);
				throw err;
			}
		}

		MQeTrace.trace(this, (short) -8453, 65544L);
		return;
	}

	/** routine returns the message listener */
	MessageListener getListener() {
		MQeTrace.trace(this, (short) -8454, 65540L);
		return listener;
	}

}
