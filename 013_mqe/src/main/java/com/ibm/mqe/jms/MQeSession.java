package com.ibm.mqe.jms;

import javax.jms.TopicSubscriber;
import javax.jms.Topic;
import javax.jms.TemporaryTopic;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public abstract class MQeSession implements Session {

	// MQe internal version
	public static short[] version = { 2, 0, 0, 6 }; // v.r.m.f
	
	// static acknowledgement modes
	public static final int AUTO_ACKNOWLEDGE = 1;
	public static final int CLIENT_ACKNOWLEDGE = 2;
	public static final int DUPS_OK_ACKNOWLEDGE = 3;
	
	// acknowledge mode
	private int acknowledgeMode = AUTO_ACKNOWLEDGE;

	// local state
	private final int STOPPED = 1;
	private final int STARTED = 2;
	private final int CLOSED = 3;

	private int startState = STOPPED;
	private boolean busyState = false;

	// number of async receivers attached to the session
	private int asyncListeners = 0;

	// session locks for sync senders and receivers
	private Object stateLock = new Object();

	// transaction 
	private boolean transacted = false;
	private MQeTransaction transaction = null;

	// connection reference
	private MQeConnection connection = null;
	
	// number of messages before an acknowledgement (dups_ok mode only)
	private static int ACKNOWLEDGE_NUM_MSGS = 10;
	/**
	 * Counts receives since the last DUPS_OK commit. It is always below ACKNOWLEDGE_NUM_MSGS after
	 * jmsAcknowledge returns.
	 */
	private int num_not_acknowledged = 0;

	// list for pending MQeMessages (for asynchronous delivery)
	private Vector listenEvents = new Vector();
	/**
	 * Set by listenerAdded and cleared by removeAsyncThread. While set, it limits which thread may
	 * commit or receive.
	 */
	private MQeAsyncThread asyncThread = null;

	public static final int MAX_DELIVERY_ATTEMPTS = 3;

	// session includes an MQeTransaction to transact the messages
	MQeSession(MQeConnection conn, boolean transaction, int ackMode) throws JMSException {
		MQeTrace.trace(this, (short) -8701, 1114116L);

		connection = conn;

		this.transacted = transaction;
		
		// When the session is transacted, any ackMode value is accepted and stored unchecked. The
		// value then has no effect, because jmsAcknowledge and getMaxDeliveryAttempts test
		// transacted first.
		if ((ackMode == AUTO_ACKNOWLEDGE) || (ackMode == CLIENT_ACKNOWLEDGE) || (ackMode == DUPS_OK_ACKNOWLEDGE) || (transacted)) {
			acknowledgeMode = ackMode;
		}
		else {
			JMSException ex = new JMSException("invalid value for acknowledgement mode");
			MQeTrace.trace(this, (short) -8702, 98304L, ex);
			throw ex;
		}
		
		if(acknowledgeMode == DUPS_OK_ACKNOWLEDGE) {
			// ACKNOWLEDGE_NUM_MSGS is static, so this count from the factory applies to every
			// session in the process, not only this one. Sessions in other modes leave it
			// unchanged.
			ACKNOWLEDGE_NUM_MSGS = connection.getFactory().getDUPSOKCount();
		}

		// begin an MQeTransaction for this session
		// same for all modes - only the behaviour is different
		try {

			// get the transaction logger class
			String txLoggerClass = connection.getFactory().getTransactionLoggerClass();

			// get the transaction logger URL
			String txLogURL = connection.getFactory().getTransactionLogURL();

			MQeTrace.trace(this, (short) -8799, 2162688L, txLoggerClass, txLogURL);

			// create the transaction using the transactionLoggerClass
			this.transaction = new MQeTransaction(txLoggerClass, txLogURL);

			// begin the transaction
			this.transaction.begin();

			MQeTrace.trace(this, (short) -8798, 2162688L);

		}
		catch (Exception e) {
			JMSException ex = new JMSException("failed to start MQeTransaction");
			MQeTrace.trace(this, (short) -8703, 98304L, ex, e);
			ex.setLinkedException(e);
			throw ex;
		}

		// can stop, start, close the session
		// current state is derived from the connection state
		startState = ((connection.isStarted()) ? STARTED : STOPPED);

		MQeTrace.trace(this, (short) -8704, 1114120L);
	}

	// JMS method
	public BytesMessage createBytesMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8705, 1114116L);

		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeBytesMessage();
		}
		finally {
			MQeTrace.trace(this, (short) -8706, 1114120L);
		}
	}

	// JMS method
	public MapMessage createMapMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8707, 1114116L);
	

		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeMapMessage();
		}
		finally {
			MQeTrace.trace(this, (short) -8709, 1114120L);		
		}
	}

	// JMS method
	public Message createMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8710, 1114116L);


		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeNullMessage();
		}
		finally {
			MQeTrace.trace(this, (short) -8711, 1114120L);
		}
	}

	// JMS method
	public ObjectMessage createObjectMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8712, 1114116L);

		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeObjectMessage();
		
		}
		finally {
			MQeTrace.trace(this, (short) -8713, 1114120L);
		}
	}

	// JMS method
	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		MQeTrace.trace(this, (short) -8714, 1114116L);
		
		try {
			// session must be open
			checkSessionOpen();
	
			// use the MQe class to set the object
			return new MQeObjectMessage(object);
	
		}
		finally {
			MQeTrace.trace(this, (short) -8715, 1114120L);
		}
	}

	// JMS method
	public StreamMessage createStreamMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8716, 1114116L);

		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeStreamMessage();
			
		}
		finally {
			MQeTrace.trace(this, (short) -8718, 1114120L);
		}
	}

	// JMS method
	public TextMessage createTextMessage() throws JMSException {
		MQeTrace.trace(this, (short) -8719, 1114116L);
		
		try {
			// session must be open
			checkSessionOpen();
	
			return new MQeTextMessage();
			
		}
		finally {
			MQeTrace.trace(this, (short) -8720, 1114120L);
		}
	}

	// JMS method
	public TextMessage createTextMessage(String message) throws JMSException {
		MQeTrace.trace(this, (short) -8721, 1114116L);
		
		try {
		
			// session must be open
			checkSessionOpen();
	
			return new MQeTextMessage(message);
			
		}
		finally {
			MQeTrace.trace(this, (short) -8722, 1114120L);
		}
	}

	// JMS method
	public boolean getTransacted() throws JMSException {
		MQeTrace.trace(this, (short) -8723, 1114116L);
		
		try {
			// session must be open
			checkSessionOpen();
	
			return transacted;
	
		}
		finally {
			MQeTrace.trace(this, (short) -8725, 1114120L);
		}
	}

	// JMS method
	public void commit() throws JMSException {
		MQeTrace.trace(this, (short) -8726, 1114116L);


		try {
			// session must be open
			checkSessionOpen();

			// session must not be using async thread
			try {
				// Only the async delivery thread may commit while the session is started with a
				// listener. When the session is stopped, any thread may commit.
				checkAsync();
			}
			catch (JMSException jmse) {
				javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("cannot commit when an async listener is using the session thread");
				MQeTrace.trace(this, (short) -8724, 98304L, ex, jmse);
				ex.setLinkedException(jmse);
				throw ex;
			}

			// JMS specifies an IllegalStateException if the session is non-transacted
			if (transacted == false) {
				javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("commit: session is not transactional");
				MQeTrace.trace(this, (short) -8727, 98304L, ex);
				throw ex;
			}

			try {

				// commit the MQeTransaction
				transaction.commit();

				MQeTrace.trace(this, (short) -8728, 3211264L);

				// start another one
				transaction.begin();

				MQeTrace.trace(this, (short) -8729, 3211264L);

			}
			catch (Exception e) {
				JMSException ex = new JMSException("failed to commit and restart MQeTransaction");
				MQeTrace.trace(this, (short) -8730, 98304L, ex, e);
				ex.setLinkedException(e);
				throw ex;
			}
		}
		finally {
			MQeTrace.trace(this, (short) -8731, 1114120L);
		}
	}

	// JMS method
	public void rollback() throws JMSException {
		MQeTrace.trace(this, (short) -8732, 1114116L);

		try {			
			// session must be open
			checkSessionOpen();
	
			// JMS specifies an IllegalStateException if the session is non-transacted
			if (transacted == false) {
				javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("rollback: session is not transactional");
				MQeTrace.trace(this, (short) -8733, 98304L, ex);
				throw ex;
			}
	
			try {
	
				// rollback the MQeTransaction
				transaction.rollback();

				MQeTrace.trace(this, (short) -8734, 3211264L);
	
				// start another one
				transaction.begin();

				MQeTrace.trace(this, (short) -8735, 3211264L);
	
			}
			catch (Exception e) {
				JMSException ex = new JMSException("failed to rollback and restart MQeTransaction");
				MQeTrace.trace(this, (short) -8736, 98304L, ex, e);
				ex.setLinkedException(e);
				throw ex;
			}
	
		}
		finally {
			MQeTrace.trace(this, (short) -8737, 1114120L);
		}		
	}

	// JMS method
	public void close() throws JMSException {
		MQeTrace.trace(this, (short) -8738, 1114116L);

		// want to remove the session from the connection
		close(true);

		MQeTrace.trace(this, (short) -8739, 1114120L);
	}

	// JMS method
	public void recover() throws JMSException {
		MQeTrace.trace(this, (short) -8740, 1114116L);


		try {
			// session must be open
			checkSessionOpen();

			// JMS specifies an IllegalStateException if the session is
			// transacted
			if (transacted == true) {
				javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("recover: session is transactional");
				MQeTrace.trace(this, (short) -8741, 98304L, ex);
				throw ex;
			}

			try {

				// rollback the MQeTransaction
				transaction.rollback();

				MQeTrace.trace(this, (short) -8742, 3211264L);

				// start another one
				transaction.begin();

				MQeTrace.trace(this, (short) -8743, 3211264L);

			}
			catch (Exception e) {
				JMSException ex = new JMSException("failed to rollback and restart MQeTransaction for recover()");
				MQeTrace.trace(this, (short) -8744, 98304L, ex, e);
				ex.setLinkedException(e);
				throw ex;
			}

		}
		finally {
			MQeTrace.trace(this, (short) -8745, 1114120L);
		}
	}

	// JMS method
	public MessageListener getMessageListener() throws JMSException {
		MQeTrace.trace(this, (short) -8746, 1114116L);

		try {		
			// Session-level listeners are not supported. Listeners are set on consumers, which use
			// the async thread.
			JMSException ex = new JMSException("Session.getMessageListener() not supported");
			MQeTrace.trace(this, (short) -8747, 98304L, ex);
			throw ex;
		}
		finally {
			MQeTrace.trace(this, (short) -8748, 1114120L);
		}
	}

	// JMS method
	public void setMessageListener(MessageListener listener) throws JMSException {
		MQeTrace.trace(this, (short) -8749, 1114116L);

		try {
			JMSException ex = new JMSException("Session.setMessageListener() not supported");
			MQeTrace.trace(this, (short) -8750, 98304L, ex);
			throw ex;
		}
		finally {
			MQeTrace.trace(this, (short) -8751, 1114120L);
		}
	}

	// JMS method - not implemented
	public void run() {
		MQeTrace.trace(this, (short) -8752, 1114116L);

		System.out.println("MQeSession.run() finishing");

		MQeTrace.trace(this, (short) -8753, 1114120L);
	}

	// SessionConsumer support methods

	// Session only stops and starts when asked to do so by connection
	void start() {
		MQeTrace.trace(this, (short) -8754, 65540L);

		// Repeated starts do nothing, so listeners are not notified twice.
		if (startState == STARTED) {

			MQeTrace.trace(this, (short) -8755, 2162688L);		
		}
		else {
			// synchronous receivers waiting in the receive(wait) method
			// should now be able to get a message from the destination
			// only asynchronous receivers get a separate thread

			// update the startState
			startState = STARTED;
	
			// make sure any asynchronous message listeners are working
			if (asyncThread != null) {
				asyncThread.notifyListener();
			}
		}

		MQeTrace.trace(this, (short) -8756, 65544L);
	}

	void stop() {
		MQeTrace.trace(this, (short) -8757, 65540L);


		if (startState == STOPPED) {

			MQeTrace.trace(this, (short) -8758, 2162688L);
		}
		else {

			// update the startState - any async listener threads will see this
			// and know they have to wait for a start notify() to get going again
			startState = STOPPED;
			
			// make sure any asynchronous message listeners are not
			// busy delivering messages
			if (asyncThread != null) {
				// wait for the asyncThread to enter the wait state.
				asyncThread.waitForStop(null);
			}
		}

		MQeTrace.trace(this, (short) -8759, 65544L);

	}

	// Connection closing sessions
	void close(boolean cleanup) throws JMSException {
		MQeTrace.trace(this, (short) -8760, 65540L);

		if (startState == CLOSED) {

			MQeTrace.trace(this, (short) -8761, 2162688L);
		}
		else {
			// make sure any Message consumers have stopped
			stop();

			// update the startState
			startState = CLOSED;

			// wake any asynchronous message listener so it sees the closed state
			if (asyncThread != null) {
				// The async thread is parked after stop(). Without this notify it would never see
				// CLOSED and would not exit.
				asyncThread.notifyListener();
			}
			
			// rollback or commit transaction, depending on acknowledge mode
			try {
				// Non-transacted DUPS_OK commits on close, so up to count-1 received but uncommitted
				// messages are not redelivered. All other modes roll back, which returns
				// unacknowledged or uncommitted work.
				if ((transacted == false) && (acknowledgeMode == DUPS_OK_ACKNOWLEDGE)) {
					transaction.commit();
				} else {
					transaction.rollback();
				}
				MQeTrace.trace(this, (short) -8762, 2162688L);
			}
			catch (Exception e) {
				JMSException ex = new JMSException("failed to close MQeTransaction");
				MQeTrace.trace(this, (short) -8763, 98304L, ex, e);
				ex.setLinkedException(e);
				throw ex;
			}
		
			// The close() called from the connection passes false, so the connection's session
			// list is not changed while the connection may be iterating over it.
			if (cleanup) {
				connection.removeSession(this);
			}
		}

		MQeTrace.trace(this, (short) -8764, 65544L);
	}

	// MQeClient_JMS internal method
	// user calling the Message.acknowledge() method
	void userAcknowledge() throws JMSException {
		MQeTrace.trace(this, (short) -8765, 65540L);

		// session must be open
		checkSessionOpen();

		// JMS dictates that only messages received on non-transacted
		// CLIENT_ACKNOWLEDGE sessions can be affected
		if (transacted) {
			javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("acknowledge: session is transactional");
			MQeTrace.trace(this, (short) -8766, 98304L, ex);
			throw ex;
		}
		if (acknowledgeMode != CLIENT_ACKNOWLEDGE) {
			javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("acknowledge: session is not CLIENT_ACKNOWLEDGE");
			MQeTrace.trace(this, (short) -8767, 98304L, ex);
			throw ex;
		}


		try {

			// commit the current transaction
			transaction.commit();

			MQeTrace.trace(this, (short) -8768, 2162688L);

			// and restart it
			transaction.begin();

			MQeTrace.trace(this, (short) -8769, 2162688L);

		}
		catch (Exception e) {
			JMSException ex = new JMSException("failed to commit and restart MQeTransaction for acknowledge()");
			MQeTrace.trace(this, (short) -8770, 98304L, ex, e);
			ex.setLinkedException(e);
			throw ex;
		}

		MQeTrace.trace(this, (short) -8771, 65544L);
	}

	// for session consumers of all three acknowledgment mode types
	// to call internally when the SessionConsumer receives a
	// message from the destination queue
	void jmsAcknowledge() throws JMSException {
		MQeTrace.trace(this, (short) -8772, 65540L);

		boolean commit = false;

		// commit on every message for AUTO_ACKNOWLEDGE,
		// every ACKNOWLEDGE_NUM_MSGS messages for DUPS_OK_ACKNOWLEDGE
		if (transacted == false) {
			if (acknowledgeMode == AUTO_ACKNOWLEDGE) {
				commit = true;
			}
			else if (acknowledgeMode == DUPS_OK_ACKNOWLEDGE) {
				num_not_acknowledged++;
				// In DUPS_OK mode, only every Nth receive commits. For example, with a count of
				// 10, messages 1 to 9 stay in the open transaction and message 10 commits all ten.
				// The counter resets to 0 at that point. Uncommitted messages may be delivered
				// again after a failure.
				if (num_not_acknowledged >= ACKNOWLEDGE_NUM_MSGS) {
					commit = true;
					num_not_acknowledged = 0;
				}
			}
		}


		if (commit) {
			MQeTrace.trace(this, (short) -8773, 2162688L);

			try {

				// commit the current transaction
				transaction.commit();

				MQeTrace.trace(this, (short) -8774, 2162688L);

				// and restart it
				transaction.begin();

				MQeTrace.trace(this, (short) -8775, 2162688L);

			}
			catch (Exception e) {
				JMSException ex = new JMSException("failed to commit and restart MQeTransaction for acknowledge()");
				MQeTrace.trace(this, (short) -8776, 98304L, ex, e);
				ex.setLinkedException(e);
				throw ex;
			}
		}

		MQeTrace.trace(this, (short) -8777, 65544L);
	}

	// Getter and Setter Methods

	boolean isStopped() {
		return (startState == STOPPED);
	}

	boolean isClosed() {
		return (startState == CLOSED);
	}

	boolean isBusy() {
		return busyState;
	}

	void setBusy(boolean isBusy) {
		busyState = isBusy;
	}

	// throw an exception if the session has been closed
	void checkSessionOpen() throws JMSException {
		MQeTrace.trace(this, (short) -8778, 65540L);

		try {
			// Only CLOSED is rejected. A stopped session still allows message creation and
			// transaction calls.
			if (isClosed()) {
				javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("Session is closed");
				MQeTrace.trace(this, (short) -8779, 98304L, ex);
				throw ex;
			}
		}
		finally {
			MQeTrace.trace(this, (short) -8780, 65544L);
		}
	}

	// throw an exception if the session is busy on another thread
	void checkBusy() throws JMSException {
		MQeTrace.trace(this, (short) -8781, 65540L);


		try {
			// busyState is set only through setBusy. This method just reports it.
			if (busyState == true) {
				JMSException ex = new JMSException("cannot use this method while another thread is active");
				MQeTrace.trace(this, (short) -8782, 98304L, ex);
				throw ex;
			}
		}
		finally {
			MQeTrace.trace(this, (short) -8783, 65544L);
		}
	}

	// throw an exception if the session is manipulated from a different thread
	// than the one used for asynchronous message delivery
	// Applies only while the session is not stopped
	void checkAsync() throws JMSException {
		MQeTrace.trace(this, (short) -8784, 65540L);


		try {
			// If no async thread exists, any thread passes this check.
			if ((isStopped() == false) && (asyncThread != null) && (Thread.currentThread() != asyncThread)) {
				JMSException ex = new JMSException("an async listener is active, cannot use this method on another thread");
				MQeTrace.trace(this, (short) -8785, 98304L, ex);
				throw ex;
			}
		}
		finally {
			MQeTrace.trace(this, (short) -8786, 65544L);		
		}
	}

	// throw an exception if an async thread exists and this is a different thread
	// for MessageConsumer methods receive(), receiveNoWait()

	void checkAsyncForReceive() throws JMSException {
		MQeTrace.trace(this, (short) -8787, 65540L);

		try {
			// Unlike checkAsync, this check ignores the stopped state. Once any listener has
			// created the async thread, synchronous receive is refused on every other thread.
			if ((asyncThread != null) && (Thread.currentThread() != asyncThread)) {
				JMSException ex = new JMSException("an async listener has been created, cannot use this method");
				MQeTrace.trace(this, (short) -8788, 98304L, ex);
				throw ex;
			}
		}
		finally {
			MQeTrace.trace(this, (short) -8789, 65544L);
		}
	}

	// return true if running on the async thread
	boolean onAsyncThread() {
		return (Thread.currentThread() == asyncThread);
	}

	// asynchronous MessageListeners - separate thread if any are listening
	void listenerAdded() {
		MQeTrace.trace(this, (short) -8790, 65540L);

		asyncListeners++;

		// A single async thread serves all listeners on the session. Only the first listener
		// creates it.
		if (asyncThread == null) {
			asyncThread = new MQeAsyncThread(this);
			asyncThread.start();
		}

		MQeTrace.trace(this, (short) -8791, 65544L);

	}

	void listenerRemoved() {
		MQeTrace.trace(this, (short) -8792, 65540L);

		asyncListeners--;

		// When the last listener goes, the thread is woken rather than stopped here. The reference
		// is cleared later through removeAsyncThread.
		if ((asyncListeners == 0) && (asyncThread != null)) {
			// wake the asynchronous thread now that no listeners remain
			asyncThread.notifyListener();
		}


		MQeTrace.trace(this, (short) -8793, 65544L);

	}

	int getMaxDeliveryAttempts() {
		MQeTrace.trace(this, (short) -8794, 65540L);

		int attempts = 1;

		// Only AUTO and DUPS_OK sessions allow redelivery up to MAX_DELIVERY_ATTEMPTS. Transacted
		// and CLIENT_ACKNOWLEDGE sessions allow one attempt.
		if (transacted == false) {
			if ((acknowledgeMode == AUTO_ACKNOWLEDGE) || (acknowledgeMode == DUPS_OK_ACKNOWLEDGE)) {
				attempts = MAX_DELIVERY_ATTEMPTS;
			}
		}

		MQeTrace.trace(this, (short) -8795, 65544L);
		return attempts;
	}

	// wait for the async thread, if any, to stop for the given receiver

	void waitForAsyncThread(MQeQueueReceiver receiver) {
		if (asyncThread != null) {
			asyncThread.waitForStop(receiver);
		}
	}

	void removeAsyncThread() {
		MQeTrace.trace(this, (short) -8796, 65540L);

		// remove the reference to the thread
		asyncThread = null;

		MQeTrace.trace(this, (short) -8797, 65544L);
	}

	// enque/dequeue methods for the consumers to deliver messages
	// to the asyncThread

	int getNumAsyncEvents() {
		return listenEvents.size();
	}

	/**
	 * Returns null when the queue is empty, or when the head entry is not a consumer. In both
	 * cases the head entry is still removed.
	 */
	MQeMessageConsumer getNextAsyncEvent() {
		MQeMessageConsumer nextEvent = null;

		if (listenEvents.size() > 0) {

			Object obj = listenEvents.elementAt(0);

			// Events are handled first in, first out, so messages reach listeners in the order
			// addEvent queued them.
			listenEvents.removeElementAt(0);

			if (obj instanceof MQeMessageConsumer) {

				nextEvent = (MQeMessageConsumer) obj;
			}

		}

		return nextEvent;
	}

	void addEvent(MQeMessageConsumer consumer) {
		listenEvents.addElement(consumer);

		// Wakes the async thread so that a queued event is handled without waiting for another
		// notify.
		if (asyncThread != null) {
			asyncThread.notifyListener();
		}
	}

	int getNumAsyncListeners() {
		return asyncListeners;
	}

	// return a reference to the connection object
	MQeConnection getConnection() {
		return connection;
	}

	// return a reference to the session lock
	Object getStateLock() {
		return stateLock;
	}

	// return the current acknowledge mode
	public int getAcknowledgementMode() {
		return acknowledgeMode;
	}
	
	// return the current transaction mode
	boolean getTransactionMode() {
		return transacted;
	}
	
	// return a reference to the MQe transaction
	MQeTransaction getTransaction() {
		return transaction;
	}

	// JMS 1.1 methods
	public int getAcknowledgeMode() throws JMSException {
		return getTransactionMode() ? SESSION_TRANSACTED : getAcknowledgementMode();
	}

	// topics are not supported
	public Topic createTopic(String topicName) throws JMSException {
		throw new javax.jms.IllegalStateException("Session.createTopic() not supported");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		throw new javax.jms.IllegalStateException("Session.createDurableSubscriber() not supported");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		throw new javax.jms.IllegalStateException("Session.createDurableSubscriber() not supported");
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new javax.jms.IllegalStateException("Session.createTemporaryTopic() not supported");
	}

	public void unsubscribe(String name) throws JMSException {
		throw new javax.jms.IllegalStateException("Session.unsubscribe() not supported");
	}
}
