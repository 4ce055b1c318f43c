package com.ibm.mqe;

import java.util.Vector;

/**
 * Represents a message queue. A queue keeps its messages in a message store
 * and notifies registered listeners when messages arrive.
 * <p>
 * An MQeQueue implements the MQeQueueProxy and performs the role of server to
 * the client-side MQeQueueProxy.
 */
public class MQeQueue extends MQeAbstractQueueImplementation implements MQeQueueProxy
{

    // public such that it can be obtained
    public static short[] version = { 2, 0, 0, 6 };

    // Mode Bits
    public final static byte Queue_Confused = (byte) 0x00;

    public final static byte Queue_ASynchronous = (byte) 0x01;

    public final static byte Queue_Synchronous = (byte) 0x02;

    public final static byte Queue_Special = (byte) 0x10;

    // Queue states
    public final static int Queue_State_Closed = 0;

    public final static int Queue_State_Master = 1;

    public final static int Queue_State_Slave = 2;

    public static final int Queue_NoLimit = -1;

    // QoS counter names
    public static final String qBrowses = "Browses";

    public static final String qConfirmGets = "ConfirmGets";

    public static final String qConfirmPuts = "ConfirmPuts";

    public static final String qDeletes = "Deletes";

    public static final String qGets = "Gets";

    public static final String qPuts = "Puts";

    public static final String qFailedGets = "FailedGets";

    public static final String qExpired = "Expired";

    protected final static String QMsgFileType = ".MQeMsg";

    // Stored attribute field codes
    public static final String Queue_Attribute = "QA";

    public static final String Queue_CreationDate = "QCD";

    public static final String Queue_Description = "QD";

    public static final String Queue_Expiry = "QE";

    public static final String Queue_FileDesc = "QFD";

    public static final String Queue_MaxMsgSize = "QMS";

    public static final String Queue_MaxQSize = "QMQS";

    public static final String Queue_Mode = "QM";

    public static final String Queue_Priority = "QP";

    public static final String Queue_QoS = "QQOS";

    public static final String Queue_Rule = "QR";

    public static final String QUEUE_MESSAGE_STORE = "QMSGSTORE";

    // Keys
    private MQeKey key = null;

    // lock
    private String ListenerLock = new String();

    private final Vector listeners = new Vector();

    private MQeAttribute qAttribute = null;

    private String qDescription = "";

    private long qExpiryInterval = 0L;

    private String qFileDesc = null;

    private int qMaxMsgs = Queue_NoLimit;

    private int qMaxMsgSize = Queue_NoLimit;

    private byte qMode = Queue_Confused;

    private byte qPriority = (byte) 4;

    private MQeQueueRule qRule = null;

    private String qRuleClass = null;

    private int qState = Queue_State_Closed;

    private MQeFields QoS = new MQeFields();

    private long creationDate = -1L;

    public static final String DEFAULT_MESSAGE_STORE_CLASS_NAME = "com.ibm.mqe.messagestore.MQeMessageStore";

    private String messageStoreClassName;

    private String stringParameter; // used in

    // open(java.lang.String,java.lang.String)
    // method call

    protected  /* parent */MQeAbstractMessageStore messageStore = null;

    private MQeQueueManager owningQueueManager = null;

    /**
     * Constructs a new queue object.
     */
    public MQeQueue() {
        super();

        MQeTrace.trace(this, (short) -19700, 4L);
        creationDate = System.currentTimeMillis();

        QoS.putLong(qBrowses, 0L);
        QoS.putLong(qConfirmGets, 0L);
        QoS.putLong(qConfirmPuts, 0L);
        QoS.putLong(qDeletes, 0L);
        QoS.putLong(qGets, 0L);
        QoS.putLong(qPuts, 0L);
        QoS.putLong(qExpired, 0L);
        QoS.putLong(qFailedGets, 0L);
        messageStoreClassName = DEFAULT_MESSAGE_STORE_CLASS_NAME;
        MQeTrace.trace(this, (short) -19701, 8L);
    }

    final void _assertIncomingChannelSecurity(MQeAttribute chAtrib)
            throws MQeException {
        MQeTrace.trace(this, (short) -19702, 4L);

        /*
         * Check that the channel meets the security requirements of the queue
         */
        boolean ok = true;

        // With no queue attribute every channel is accepted. With one, the channel attribute must
        // be acceptable to it, and if the queue has an authenticator the channel must also carry
        // an authenticated ID; a null channel attribute then fails.
        if (null != qAttribute) {
            if (!qAttribute.isAcceptable(chAtrib)) {
                ok = false;
            } else if (null != qAttribute.getAuthenticator()) {
                if ((null == chAtrib) || (null == chAtrib.authenticatedID())) {
                    ok = false;
                }
            }
        }

        if (!ok) {
            MQeException e = new MQeException(20,
                                              "Attribute mismatch");
            MQeTrace.trace(this, (short) -19703, 32769L, e);
            throw e;
        }
        MQeTrace.trace(this, (short) -19704, 8L);
    }

    // access method for use by channels which are themselves a special queue
    protected final void _setAccessMode(byte mode) {
        MQeTrace.trace(this, (short) -19705, 4L, new Byte(
                mode));
        qMode = mode;
    }

    /**
     * Activates the queue. For master queues, the queue will mark itself as
     * active and will open the associated message store. For slave queues, the
     * queue will be marked as active but slave.
     * 
     * @param key
     *            the key to use to verify the queue and to use it
     * @param master
     *            true if the MQeQueue is to do local implementation
     * @exception Exception
     */
    public void activateQueue(MQeKey key, boolean master)
            throws Exception {
        MQeTrace.trace(this, (short) -19706, 4L, getQueueName()
                , getQueueManagerName(), key, new Boolean(master));
        super.activateQueue(key, master);

        // Takes the control block queue lock; the finally block below releases it on every path,
        // including exceptions thrown by the rule, the attribute or the store.
        this.getControlBlock().getQueue();
        MQeTrace.trace(this, (short) -19788, 2097152L,
                getQueueName(), getQueueManagerName());
        // lock the activity and queue so that only one thread can perform the
        // activate or close at a time
        try {
            int nextState = master ? Queue_State_Master : Queue_State_Slave;

            // States are ordered closed 0 < master 1 < slave 2, so activation only ever moves
            // upward: a closed queue can become master or slave, and a master can be raised to
            // slave, but a repeated or lower request changes nothing and skips the rule, key,
            // attribute and store setup below.
            if (nextState > qState) {
                // Note that slave + master = master
                if (Queue_Confused == qMode) {
                    qMode = Queue_Synchronous;
                }

                if (null != rule()) {
                    qRule._queueActivate();
                }
                // first one to set the key value locally wins
                if (null == this.key) {
                    this.key = key;
                }
                if (null != qAttribute) {
                    // first one to set the qAttribute key value locally wins
                    if ((null != this.key) && (null == qAttribute.getKey(false))) {
                        qAttribute.setKey(this.key);
                    }
                    if (master) {
                        // A master activation activates the attribute as master only for a local
                        // queue; other master queues leave the attribute inactive, while every
                        // slave activation activates it as slave.
                        if (isLocalQueue()) {
                            // we are the master
                            qAttribute.activateMaster(null, new MQeFields());
                        }
                    } else {
                        qAttribute.activateSlave(null
                                , new MQeFields(), new MQeFields());
                    }
                }

                // The store is opened here only on the first activation from closed, only when a
                // store description has already been set, and not for a remote synchronous queue;
                // otherwise getMessageStore() creates and opens it lazily on first use.
                if ((0 == qState) && (null != qFileDesc)
                        && (!isRemoteQueue() || !isSynchronous())) {
                    if (null == messageStore) {
                        messageStore = createMessageStore();
                    }
                    // The limits, rule, expiry and priority are pushed to the store before open()
                    // so that the store opens with the queue's current settings rather than its
                    // own defaults.
                    messageStore.setMaxMessageSize(this.getMaxMessageSize());
                    messageStore.setMaxQueueSize(this.getMaxQueueSize());
                    messageStore.setQueueRule(qRule);
                    messageStore.setExpiryInterval(this.getExpiryInterval());
                    messageStore.setDefaultPriority(this.getDefaultPriority());
                    MQeTrace.trace(this, (short) -19786, 2097152L,
                            getQueueName(), getQueueManagerName());
                    messageStore.open(getQueueManagerName(), getQueueName(), this.stringParameter,
                            this.qAttribute);
                    int numberOfMessages = messageStore.getNumberOfMessages();
                    MQeTrace.trace(this, (short) -19787, 2097152L,
                            getQueueName(), getQueueManagerName(),
                            new Integer(numberOfMessages));
                }

                qState = nextState;
            }
            // else the requested state is not above the current state
        } finally {
            // release the lock
            getControlBlock().releaseQueue();
            MQeTrace.trace(this, (short) -19707, 8L,
                    getQueueName(), getQueueManagerName());
        }
    }

    /**
     * Adds a message listener. When a message is placed on the queue, all
     * registered listeners whose filter matches are notified.
     * <p>
     * The implementation retains a reference to the listener and a copy of its
     * associated filter (null if none provided by the invoker).
     * <p>
     * A null filter matches all messages.
     * 
     * @param listener
     *            Reference to the local listener.
     * @param filter
     *            Filter to be applied to the message before listener is called.
     * @exception Exception
     */
    public synchronized void addListener(MQeMessageListenerInterface listener,
            MQeFields filter) throws Exception {
        MQeTrace.trace(this, (short) -19708, 4L, listener,
                filter);
        // Listeners are ignored on an inactive queue: nothing is recorded and the rule is not
        // told. Closing clears the list, so listeners must be added again after reactivation.
        if (this.isQueueActive()) {
            if (null != rule()) {
                qRule._addListener(listener, filter);
            }
            // save a copy of the filter so messages can be matched against it
            MQeFields localFilter = null;
            if (null != filter) {
                // The filter is copied so that later changes by the caller do not alter which
                // messages this listener is notified of.
                localFilter = new MQeFields();
                localFilter.copy(filter, false);
            }

            synchronized (ListenerLock) {
                listeners.addElement(new Listener(listener, localFilter));
            }
        }
        MQeTrace.trace(this, (short) -19709, 8L);
    }

    /**
     * This method is used by queue manager and client applications for browsing
     * the messages on a queue.
     * 
     * @param filter
     *            Fields of the message to be returned by the browse.
     * @param ra
     *            The provide attribute for the incoming browse channel. The
     *            null MQeAttribute indicates no security, otherwise this is
     *            used to unwrap (for decryption) secured messages.
     * @param confirm
     *            Transaction confirmation identifier.
     * @param raw
     *            If true then any unwrap process is not executed and messages
     *            are returned raw.
     * @param msgs
     *            The containing vector for all return messages.
     * @return Request Id for browse transaction.
     * @exception Exception
     */
    public long browseMessages(MQeFields filter, MQeAttribute ra, long confirm,
            boolean raw, Vector msgs) throws Exception {
        MQeTrace.trace(this, (short) -19710, 4L, filter, ra,
                new Long(confirm), new Boolean(raw));
        long requestId = -1L;

        // A request id is allocated only for a confirmed browse; a confirm of 0 keeps the id at -1
        // and returns -1 to the caller.
        if (0L != confirm) {
            requestId = MQe.uniqueValue();
        }
        // Operation code 0 tells the rule this is a browse; getMessage passes 1 and deleteMessage
        // passes 2.
        if ((null != rule()) && !qRule._filterMessage(0, filter)) {
            // Disallowed by rule
            MQeException e = new MQeException(13,
                                              "Disallowed by rule");
            MQeTrace.trace(this, (short) -19712, 32769L, e);
            throw e;
        }
        getMessageStore().browseMessages(filter, confirm, requestId,
                                         raw,
                                         ra,
                                         msgs);

        // The returned messages are wrapped for the provided 'channel'
        // attribute to unwrap, but if raw then these are left wrapped
        if ((null != ra) && !raw) {
            for (int idx = 0; idx < msgs.size(); idx++) {
                msgs.setElementAt(unWrapMsg((MQeMsgObject) msgs.elementAt(idx), ra),
                                  idx);
            }
        }

        QoS.updateValue(qBrowses, 1L);
        MQeTrace.trace(this, (short) -19711, 8L, new Long(
                requestId), new Integer(msgs.capacity()));
        return requestId;
    }

    // notifies the matching listeners that the queue has got a new message
    protected void callListeners(MQeMsgObject msg) throws Exception {
        MQeTrace.trace(this, (short) -19713, 4L);

        // Notification happens while holding the listener lock, so listeners cannot be added or
        // removed during the loop. Each matching listener gets its own info fields built from the
        // message UID fields plus the selected message fields; delivery itself is queued through
        // the event trigger rather than called here.
        synchronized (ListenerLock) {
            for (int i = 0; i < listeners.size(); i++) {
                Listener listener = (Listener) listeners.elementAt(i);
                if (listener.matches(msg)) {
                    // pass the message UID fields plus the queue and type
                    // information to the listener
                    MQeFields info = msg.getMsgUIDFields();
                    if (msg.contains("\u00b1")) {
                        info.copy(msg, true, "\u00b1");
                    }
                    if (msg.contains("\u00b0")) {
                        info.copy(msg, true, "\u00b0");
                    }
                    if (msg.contains("\u00b3")) {
                        byte msgType = msg.getByte("\u00b3");
                        // An existing type field in the info is deleted before the byte is put, so
                        // the message's own value replaces it.
                        if (info.contains("\u00b3")) {
                            info.delete("\u00b3");
                        }
                        info.putByte("\u00b3", msgType);
                    }

                    MQeEventTrigger.AddEvent(new MQeMessageEvent(info,
                            getQueueManagerName(), getQueueName(),
                            listener._listener));
                }
            }

        }

        MQeTrace.trace(this, (short) -19714, 8L);
    }

    /**
     * Close the queue. Closing a queue marks the queue as inactive and releases
     * its rule, attribute, listeners and message store.
     */
    public void close() {
        MQeTrace.trace(this, (short) -19715, 4L);

        // Any failure while closing is traced and swallowed, so close() never throws; a failure
        // part way leaves the later steps undone, including the state reset to closed.
        try {
            if (null != qRule) {
                qRule._queueClose();
                qRule = null;
            }
            if (null != qAttribute) {
                qAttribute.deActivate(null);
            }
            // Listeners are dropped on close even though addListener only records them while
            // active.
            listeners.removeAllElements();
            if (null != messageStore) {
                messageStore.close();
                messageStore = null;
            }

            qState = Queue_State_Closed;
        } catch (Exception e) {
            MQeTrace.trace(this, (short) -19717, 32769L, e);
        }
        MQeTrace.trace(this, (short) -19716, 8L);
    }

    /**
     * Confirms a message operation.
     * 
     * @param confirm
     *            The confirmation identifier to be used to determine which
     *            messages will be confirmed.
     */
    public void confirm(long confirm) throws Exception {

        MQeTrace.trace(this, (short) -19718, 4L, String
                .valueOf(confirm));
        getMessageStore().confirm(confirm);
    }

    // invoke the base msg store to do the work then throw on failure or
    // increment the counter
    /**
     * Confirms that the message referenced by filter has been got from the
     * queue.
     * 
     * @param filter
     *            Fields that describe the message to be got.
     * @exception Exception
     */
    public void confirmGetMessage(MQeFields filter) throws Exception {

        long confirm = 0L;
        String uid = null;
        MQeTrace.trace(this, (short) -19719, 4L, filter);
        try {
            // Both the confirm id and the uid must be present and readable; any failure to read
            // them is reported as an invalid filter, not as the underlying error.
            confirm = filter.getLong("\u00b4");
            uid = filter.getAscii("\u00b2");
        } catch (Exception e) {
            MQeException ex = new MQeException(
                    12, "Invalid filter");
            MQeTrace.trace(this, (short) -19721, 32769L, ex);
            throw ex;
        }
        if (!getMessageStore().confirmGetMessage(uid, confirm)) {
            MQeException ex = new MQeException(-6,
                                               "Item not found: "
                                                       + filter.dumpToString("#0 #1\t\t=\t\t#2"));
            MQeTrace.trace(this, (short) -19722, 32769L, ex);
            throw ex;
        }

        QoS.updateValue(qConfirmGets, 1L);
        MQeTrace.trace(this, (short) -19720, 8L);
    }

    /**
     * Confirms that the message referenced by filter has been put to the queue.
     * 
     * @param filter
     *            Fields that describe the message to be confirmed.
     * @exception Exception
     */
    public void confirmPutMessage(MQeFields filter) throws Exception {

        long confirm = 0L;
        String uid = null;
        MQeTrace.trace(this, (short) -19723, 4L, filter);
        try {
            confirm = filter.getLong("\u00b4");
            uid = filter.getAscii("\u00b2");
        } catch (Exception e) {
            MQeException ex = new MQeException(
                    12, "Invalid filter");
            MQeTrace.trace(this, (short) -19725, 32769L, ex);
            throw ex;
        }
        MQeMsgObject msg = getMessageStore().confirmPutMessage(uid, confirm);
        if (null == msg) {
            MQeException ex = new MQeException(-6,
                                               "Item not found: "
                                                       + filter.dumpToString("#0 #1\t\t=\t\t#2"));
            MQeTrace.trace(this, (short) -19726, 32769L, ex);
            throw ex;
        }

        // For a transactional put, listeners are notified here on confirm rather than in
        // putMessage, using the message returned by the store.
        getQoS().updateValue(qConfirmPuts, 1L);
        callListeners(msg);
        MQeTrace.trace(this, (short) -19724, 8L);
    }

    // creates a message store of the correct type from the queue properties
    protected MQeAbstractMessageStore createMessageStore() throws Exception {

        // Cleared first so a parameter left from an earlier store description is never reused.
        stringParameter = null;

        MQeTrace.trace(this, (short) -19727, 4L);
        if (null == qFileDesc) {
            qFileDesc = getQueueManager().getQueueStore();
        }

        // the store description is "className:parameter" or just a className
        int splitpt = qFileDesc.indexOf(":");
        if (-1 == splitpt) {
            messageStoreClassName = qFileDesc;
        } else {
            messageStoreClassName = qFileDesc.substring(0,
                    splitpt);
            stringParameter = qFileDesc.substring(splitpt + 1);
        }
        
        MQeAbstractMessageStore messageStore=null;
        // A class that loads but is not a message store only raises ClassCastException and falls
        // through to the default store below.
        try {
            messageStore = (MQeAbstractMessageStore) MQe.loadObject(messageStoreClassName);
        }
        catch (ClassCastException e) 
        {
            // can't cast    
        }
        // The default store then receives the whole store description as its parameter, since no
        // usable class name could be taken from it.
        if (null == messageStore) {
            // if we fail to cast back to the super class, we try the default
            messageStoreClassName = DEFAULT_MESSAGE_STORE_CLASS_NAME;
            messageStore = (MQeAbstractMessageStore) MQe.loadObject(messageStoreClassName);
            stringParameter = qFileDesc; // and if we fail to get a className
            // out of the qFileDesc, we try to
            // pass the whole qfileDesc as the
            // stringParam
        }

        messageStore.setQueueRule(rule());
        messageStore.setDefaultPriority(this.qPriority);
        messageStore.setExpiryInterval(this.qExpiryInterval);
        MQeTrace.trace(this, (short) -19728, 8L);
        return messageStore;
    }

    /**
     * Deletes a message from the queue.
     * 
     * @param filter
     *            Fields that describe the message to be delete.
     * @exception Exception
     */
    public void deleteMessage(MQeFields filter) throws Exception {

        long confirm = 0L;
        long requestID = -1L;
        String uid = null;
        MQeTrace.trace(this, (short) -19729, 4L, filter);
        // the queue rule needs some information about the delete as well
        if ((null != rule()) && !qRule._filterMessage(2, filter)) {
            // Disallowed by rule
            throw new MQeException(13,
                    "Disallowed by rule");
        }
        try {
            confirm = filter.getLong("\u00b4");
            uid = filter.getAscii("\u00b2");
            // The request id is optional; without it the store is called with -1.
            if (filter.contains("\u00b8")) {
                requestID = filter.getLong("\u00b8");
            }
        } catch (Exception e) {
            MQeException ex = new MQeException(
                    12, "Invalid filter");
            MQeTrace.trace(this, (short) -19731, 32769L, ex);
            throw ex;
        }
        // The rule is told of the delete before the store performs it, so the rule is notified
        // even when the store then reports the item not found.
        if (null != rule()) {
            qRule._deleteMessage(filter);
        }
        if (!getMessageStore().deleteMessage(uid, confirm, requestID)) {
            MQeException ex = new MQeException(-6,
                                               "Item not found: "
                                                       + filter.dumpToString("#0 #1\t\t=\t\t#2"));
            MQeTrace.trace(this, (short) -19732, 32769L, ex);
            throw ex;
        }

        QoS.updateValue(qDeletes, 1L);
        MQeTrace.trace(this, (short) -19730, 8L);
    }

    /**
     * Gets all parameters for the queue.
     * 
     * @param parms
     *            The queue parameters. These are specified as fields within the
     *            parms field structure.
     * @return The field structure used to specify the queue's parameters.
     * @exception Exception
     */
    public MQeFields dumpToFields(MQeFields parms) throws Exception {
        MQeTrace.trace(this, (short) -19733, 4L, parms);
        if (null != qAttribute) {
            parms.putFields(Queue_Attribute, qAttribute.query());
        }
        parms.putLong(Queue_CreationDate, creationDate);
        parms.putUnicode(Queue_Description, qDescription);
        parms.putLong(Queue_Expiry, qExpiryInterval);
        parms.putAscii(Queue_FileDesc, qFileDesc);
        parms.putInt(Queue_MaxQSize, qMaxMsgs);
        parms.putInt(Queue_MaxMsgSize, qMaxMsgSize);
        parms.putByte(Queue_Mode, qMode);
        parms.putFields(Queue_QoS, QoS);
        parms.putByte(Queue_Priority, qPriority);
        parms.putAscii(Queue_Rule, qRuleClass);
        parms.putAscii(QUEUE_MESSAGE_STORE, messageStoreClassName);

        MQeTrace.trace(this, (short) -19734, 8L);
        // The superclass adds its own fields to the same structure and its result is returned.
        return super.dumpToFields(parms);
    }

    /**
     * Gets the queue's access mode.
     * 
     * @return The access mode.
     */
    public final byte getAccessMode() {
        return qMode;
    }

    /**
     * Gets the creation date and time of the queue.
     * 
     * @return The date and time in System.currentTimeMillis() format.
     */
    public final long getCreationDate() {
        return creationDate;
    }

    /**
     * Gets the queue's default priority.
     * 
     * @return Priority of user request message
     */
    public final byte getDefaultPriority() {
        return qPriority;
    }

    /**
     * Gets the description of the queue.
     * 
     * @return The queue description.
     */
    public final String getDescription() {
        return qDescription;
    }

    /**
     * Gets the expiry interval for the queue.
     * 
     * @return Expiry Interval for queue.
     */
    public final long getExpiryInterval() {
        return qExpiryInterval;
    }

    final MQeKey getKey() {
        return key;
    }

    /**
     * Gets the maximum size of a message which may be placed on the queue.
     * 
     * @return the maximum message size or -1 if no limit.
     */
    public final int getMaxMessageSize() {
        return qMaxMsgSize;
    }

    /**
     * Gets the maximum number of messages that may be placed on a queue at one
     * time.
     * 
     * @return the maximum queue size or -1 if no limit.
     */
    public final int getMaxQueueSize() {
        return qMaxMsgs;
    }

    /**
     * Retrieves a message from the queue. If no message matching the filter is
     * found, then an exception is thrown.
     * 
     * @param filter
     *            Fields that describe the message to be retrieved.
     * @param ra
     *            The provide attribute for the incoming channel. The null
     *            MQeAttribute indicates no security, otherwise this is used to
     *            unwrap (for decryption) secured messages.
     * @param confirm
     *            The confirmation identifier.
     * 
     * @return The message specified by filter.
     * @exception Exception
     */
    public MQeMsgObject getMessage(MQeFields filter, MQeAttribute ra,
            long confirm) throws Exception {

        MQeTrace.trace(this, (short) -19735, 4L, filter, ra,
                new Long(confirm));
        if ((null != rule()) && !qRule._filterMessage(1, filter)) {
            // Disallowed by rule
            MQeException e = new MQeException(13,
                                              "Disallowed by rule");
            MQeTrace.trace(this, (short) -19737, 32769L, e);
            throw e;
        }

        MQeMsgObject msg = getMessageStore().getMessage(filter, confirm, ra);

        // A get that finds no message counts as a failed get and throws; it never returns null.
        if (null != msg) {
            QoS.updateValue(qGets, 1L);
            // The returned messages is wrapped for the provided 'channel'
            // attribute to unwrap
            if (null != ra) {
                msg = unWrapMsg(msg, ra);
            }
            // The filter check avoids building the UID fields when this trace level is off.
            if (MQeTrace.passesFilter(8L)) {
                MQeTrace.trace(this, (short) -19736, 8L, msg.getMsgUIDFields());
            }
            return msg;
        }

        QoS.updateValue(qFailedGets, 1L);
        MQeException e = new MQeException(-121, "Message not found");
        MQeTrace.trace(this, (short) -19738, 32769L, e);
        throw e;

    }

    // creates and opens the message store on first use; drops it if it has
    // recorded an error
    protected MQeAbstractMessageStore getMessageStore() throws Exception {

        MQeTrace.trace(this, (short) -19739, 4L);
        // The store is created and opened together on first use; the same store instance is then
        // reused until close.
        if (null == messageStore) {
            messageStore = createMessageStore();
            messageStore.open(getQueueManagerName(), getQueueName(), this.stringParameter,
                    this.qAttribute);
        }
        if (null != messageStore) {
            // A store that has recorded an exception is discarded before rethrowing, so the next
            // call creates and opens a fresh store.
            MQeMessageStoreException e = messageStore.getLastException();
            if (null != e) {
                messageStore = null;
                MQeTrace.trace(this, (short) -19741, 32769L, e);
                throw e;
            }
        }
        MQeTrace.trace(this, (short) -19740, 8L);
        return messageStore;
    }

    // messages which have passed their expiry, but have not been collected
    // would still be visible
    // this call can be used to ensure that they are no longer visible
    public int purgeExpiredMessages() throws Exception {
        int purges = 0;
        // An inactive queue reports 0 purges without creating a store.
        if (isQueueActive()) {
            purges = getMessageStore().purgeExpiredMessages();
        }
        return purges;
    }

    /**
     * Gets the number of messages in the queue, activating the queue first if
     * it is not active.
     * 
     * @return The number of messages on the queue.
     * @exception Exception
     */
    public int getNumberOfMessages() throws Exception {

        MQeTrace.trace(this, (short) -19742, 4L, getQueueName(), getQueueManagerName());
        int num = 0;

        // Counting messages activates an inactive queue as master with the queue manager key, so
        // this call can open the message store as a side effect.
        if (!this.isQueueActive()) {
            MQeTrace.trace(this, (short) -19789, 4L,
                    getQueueName(), getQueueManagerName());
            this.activateQueue(this.getQueueManager().getKey(), true);

            MQeTrace.trace(this, (short) -19790, 4L,
                    getQueueName(), getQueueManagerName());
        }

        // Activation may still leave the queue inactive; then 0 is returned without touching the
        // store.
        if (!this.isQueueActive()) {
            MQeTrace.trace(this, (short) -19791, 4L,
                    getQueueName(), getQueueManagerName());
        } else {
            num = getMessageStore().getNumberOfMessages();
        }
        MQeTrace.trace(this, (short) -19743, 8L,
                getQueueName(), getQueueManagerName(), new Integer(num));
        return num;
    }

    protected final MQeQueueManager getOwningQueueManager() {
        return owningQueueManager;
    }

    public final MQeFields getQoS() {
        return QoS;
    }

    /**
     * Gets the MQeAttribute of the queue.
     * 
     * @exception MQeException
     */
    public MQeAttribute getQueueAttribute() throws MQeException {
        return qAttribute;
    }

    /**
     * Gets the message store class name
     * 
     * @return the message store class name. Note an empty or null class name is
     *         possible
     */
    public final String getQueueMessageStoreName() {
        return messageStoreClassName;
    }

    /**
     * Return the fields that describe the current state of the queue.
     * 
     * @return Fields that describe the current queue state.
     * @exception Exception
     */
    protected MQeFields getQueueState() throws Exception {
        MQeTrace.trace(this, (short) -19744, 4L);
        MQeFields state = new MQeFields();
        state.putUnicode(Queue_Description, getDescription());
        state.putLong(Queue_Expiry, getExpiryInterval());
        state.putInt(Queue_MaxMsgSize, getMaxMessageSize());
        state.putInt(Queue_MaxQSize, getMaxQueueSize());
        state.putByte(Queue_Mode, getAccessMode());
        state.putByte(Queue_Priority, getDefaultPriority());
        if (null != getQueueAttribute()) {
            MQeFields atStateFlds = getQueueAttribute().query();
            // replace the abbreviated attribute rule with the alias name
            if (atStateFlds.contains("\u00a2")) {
                String strLocalAttributeRuleName = "ChannelAttrRules";
                String strFullAttributeRuleName = atStateFlds
                        .getAscii("\u00a2");
                if (MQe.abbreviate(MQe.resolveAlias(strLocalAttributeRuleName), 1).equals(
                        strFullAttributeRuleName)) {
                    atStateFlds.putAscii("\u00a2",
                                         strLocalAttributeRuleName);
                }
            }

            state.putFields(Queue_Attribute, atStateFlds);
        }

        MQeTrace.trace(this, (short) -19745, 8L,
                getQueueName(), getQueueManagerName(), state);
        return state;
    }

    /**
     * Gets the store description of the queue.
     * 
     * @return The store description, or null if none has been set.
     */
    public final String getQueueStore() {
        return qFileDesc;
    }

    public final String getRuleClass() throws Exception {
        return (qRuleClass);
    }

    /**
     * Checks if the queue is active. For a queue to become active, it must be
     * explicitly activated.
     * 
     * @return true if the queue is active, false otherwise.
     */
    public final boolean isQueueActive() {
        return (Queue_State_Closed != qState);
    }

    /**
     * Puts the message to the message store. For a non-transactional put the
     * listeners are notified immediately, otherwise once the put is confirmed.
     * 
     * @param todo
     *            the string indicating what to do with the msg if no exception
     *            occurs
     * @param attribute
     *            the attribute used to wrap the msg
     * @param msg
     *            the message object to be put
     * @param confirm
     *            to indicate if it is a transactional put
     * @throws Exception
     *             for errors
     * @see com.ibm.mqe.MQeQueueProxy#putMessage(java.lang.String,
     *      java.lang.String, com.ibm.mqe.MQeMsgObject, long)
     */
    public void putMessage(String todo, String attribute, MQeMsgObject msg,
            long confirm) throws Exception {

        MQeTrace.trace(this, (short) -19746, 4L, new Long(
                confirm));

        getMessageStore().putMessage(msg, confirm);

        QoS.updateValue(qPuts, 1L);
        // A confirm of 0 marks a non-transactional put, so listeners are notified now.
        if (0L == confirm) {
            callListeners(msg);
        }
        // else the listener is only notified once the commit is received
        // refer to confirmPutMessage()

        MQeTrace.trace(this, (short) -19747, 8L);
    }

    // puts a message as pending; if the store hands back a message the
    // listeners are called for it
    protected final MQeFields putPendingMessage(MQeMsgObject msg) throws Exception {
        MQeTrace.trace(this, (short) -19748, 4L);
        // A one-element array lets the store hand back a message alongside the fields it returns.
        MQeMsgObject[] resultMsg = { null };
        MQeFields msgResponse = getMessageStore().putPendingMessage(msg, resultMsg);
        if (null != resultMsg[0]) {
            callListeners(resultMsg[0]);
        }
        MQeTrace.trace(this, (short) -19749, 8L);

        return msgResponse;
    }

    protected final boolean queueManagerIsActive() {
        return owningQueueManager.isQueueManagerActive();
    }

    /**
     * Removes a registered message listener.
     * 
     * @param filter
     *            the filter that is associated with the listener.
     * @param listener
     *            Reference to the listener that is to be removed
     * @exception Exception
     */
    public synchronized void removeListener(
            MQeMessageListenerInterface listener
            , MQeFields filter) throws Exception {
        MQeTrace.trace(this, (short) -19750, 4L, listener,
                filter);
        if (this.isQueueActive()) {
            if (null != rule()) {
                qRule._removeListener(listener, filter);
            }

            synchronized (ListenerLock) {
                // see if we have a match
                Listener doomed = null;
                // Only the first matching entry is removed, so a listener registered twice with
                // equal filters must be removed twice.
                for (int i = 0; (null == doomed) && (i < listeners.size()); i++) {
                    Listener current = (Listener) listeners.elementAt(i);
                    if (current.matches(listener, filter)) {
                        doomed = current;
                    }
                }
                if (null != doomed) {
                    listeners.removeElement(doomed);
                }
            }
        }
        MQeTrace.trace(this, (short) -19751, 8L);
    }

    /**
     * Restores the state of the queue from the given fields.
     * 
     * @param fields
     *            Fields of the queue.
     * @exception Exception
     */
    public void restoreFromFields(MQeFields fields) throws Exception {
        super.restoreFromFields(fields);
        MQeTrace.trace(this, (short) -19752, 4L, fields);
        // A missing attribute entry clears any existing attribute rather than keeping it.
        if (fields.contains(Queue_Attribute)) {
            qAttribute = MQeAttribute.queryReply(fields
                    .getFields(Queue_Attribute));
        } else {
            qAttribute = null;
        }
        creationDate = fields.getLong(Queue_CreationDate);
        qDescription = fields.getUnicode(Queue_Description);
        qExpiryInterval = fields.getLong(Queue_Expiry);
        qFileDesc = fields.getAscii(Queue_FileDesc);
        qMaxMsgs = fields.getInt(Queue_MaxQSize);
        qMaxMsgSize = fields.getInt(Queue_MaxMsgSize);
        qMode = fields.getByte(Queue_Mode);
        qPriority = fields.getByte(Queue_Priority);
        // The counters are replaced wholesale by the restored fields, not merged with the current
        // ones.
        QoS = fields.getFields(Queue_QoS);
        qRuleClass = fields.getAscii(Queue_Rule);
        // The store class is optional in the fields; when missing, the current class name is kept.
        if (fields.contains(QUEUE_MESSAGE_STORE)) {
            this.messageStoreClassName = fields.getAscii(QUEUE_MESSAGE_STORE);
        }
        MQeTrace.trace(this, (short) -19753, 8L);
    }

    // loads and activates the queue rule on first use
    protected final MQeQueueRule rule() throws Exception {
        MQeTrace.trace(this, (short) -19754, 4L);
        // The rule is loaded only once per queue; after close sets it to null, the next call loads
        // and activates it again from the class name.
        if ((null == qRule) && (null != qRuleClass)) {
            qRule = (MQeQueueRule) MQe.loadObject(qRuleClass);
            if (null == qRule) {
                MQeException e = new MQeException(13,
                                                  "Rule Load failed");
                MQeTrace.trace(this, (short) -19756,
                        32776L, e);
                throw e;
            }
            qRule.activate(this);

            // tell the message store about the rule
            if (null != getMessageStore()) {
                getMessageStore().setQueueRule(qRule);
            }
        }
        MQeTrace.trace(this, (short) -19755, 8L);
        return qRule;
    }

    /**
     * Sets the queue access mode. The access mode must be explicitly set to
     * either Queue_Synchronous or Queue_ASynchronous. If the access mode is
     * already set, an MQeException will be raised.
     * 
     * @param mode
     *            The required queue mode.
     * @exception MQeException
     */
    public void setAccessMode(byte mode) throws MQeException {
        MQeTrace.trace(this, (short) -19757, 4L, new Byte(
                mode));
        // The mode can be set once only; activation also sets it to synchronous, after which this
        // always throws.
        if (Queue_Confused != qMode) {
            MQeException e = new MQeException(12, "Already set");
            MQeTrace.trace(this, (short) -19759, 32769L, e);
            throw e;
        }

        if ((Queue_Synchronous != mode) && (Queue_ASynchronous != mode)) {
            MQeException e = new MQeException(110, "Invalid Queue Type");
            MQeTrace.trace(this, (short) -19760, 32769L, e);
            throw e;
        }
        _setAccessMode(mode);
        MQeTrace.trace(this, (short) -19758, 8L);
    }

    /**
     * This method should not be used.
     * 
     * @param attribute
     *            null
     */
    public final void setAttribute(MQeAttribute attribute) throws Exception {
        if (null != attribute) {
            MQeException e = new MQeException(2, "Not supported");
            MQeTrace.trace(this, (short) -19761, 32769L, e);
            throw e;
        }
    }

    /**
     * Sets a default priority for the queue. Possible values are 0 through 9.
     * 
     * @param p
     *            The default priority.
     * @exception Exception
     */
    public final void setDefaultPriority(byte p) throws Exception {
        MQeTrace.trace(this, (short) -19763, 4L, new Byte(p));
        // Priorities outside 0 to 9 are rejected before anything is changed.
        if ((0 > p) || (9 < p)) {
            MQeException e = new MQeException(124, "Invalid Priority value");
            MQeTrace.trace(this, (short) -19762, 32769L, e);
            throw e;
        }
        qPriority = p;

        // Setting priority, expiry or size limits creates and opens the message store if it is not
        // yet open.
        if (null != getMessageStore()) {
            getMessageStore().setDefaultPriority(qPriority);
        }
        MQeTrace.trace(this, (short) -19764, 8L);
    }

    /**
     * Sets the description of the queue.
     * 
     * @param description
     *            The queue description.
     * @exception Exception
     */
    public final void setDescription(String description) throws Exception {
        qDescription = description;
    }

    /**
     * Sets an expiry interval for the queue.
     * 
     * @param time
     *            Number of milliseconds
     * @exception Exception
     */
    public final void setExpiryInterval(long time) throws Exception {
        MQeTrace.trace(this, (short) -19765, 2097152L, new Long(time));
        qExpiryInterval = time;

        if (null != getMessageStore()) {
            getMessageStore().setExpiryInterval(qExpiryInterval);
        }
    }

    /**
     * Sets a maximum message size for the queue.
     * 
     * @param size
     *            Maximum size of application message.
     * @exception Exception
     */
    public final void setMaxMessageSize(int size) throws Exception {
        MQeTrace.trace(this, (short) -19785, 2097152L, new Integer(size));
        qMaxMsgSize = size;

        MQeAbstractMessageStore msgStore = getMessageStore();
        if (null != msgStore) {
            msgStore.setMaxMessageSize(size);
        }
    }

    /**
     * Sets a maximum number of messages for the queue.
     * 
     * @param size
     *            Maximum number of messages that may reside concurrently on the
     *            queue.
     * @exception Exception
     */
    public final void setMaxQueueSize(int size) throws Exception {
        MQeTrace.trace(this, (short) -19766, 2097152L, String
                .valueOf(size));
        qMaxMsgs = size;

        MQeAbstractMessageStore msgStore = getMessageStore();
        if (null != msgStore) {
            msgStore.setMaxQueueSize(size);
        }
    }

    final void setOwningQueueManager(MQeQueueManager qmgr) {
        MQeTrace.trace(this, (short) -19767, 4L);
        owningQueueManager = qmgr;
    }

    /**
     * Sets the MQeAttribute of the queue.
     * 
     * @param a
     *            MQeAttribute to be used by queue. May be null.
     * @exception Exception
     */
    public final void setQueueAttribute(MQeAttribute a) throws Exception {

        MQeTrace
                .trace(this, (short) -19768, 2097152L, a);
        if (null != rule()) {
            // Attribute Changes need to tell the Rule
            rule()._attributeChange(a);
        }
        qAttribute = a;
    }

    /**
     * Sets the message store class name, i.e. which MQeAbstractMessageStore
     * implementation class should be used.
     * 
     * @param className
     *            the MQeAbstractMessageStore implementation class name
     */
    public final void setQueueMessageStoreName(String className) {
        MQeTrace.trace(this, (short) -19769, 2097152L, className);
        messageStoreClassName = className;
    }

    /**
     * Sets the queue state from the given parameters.
     * 
     * @param parms
     *            Queue parameters.
     * @exception Exception
     */
    protected void setQueueState(MQeFields parms) throws Exception {

        MQeTrace.trace(this, (short) -19770, 4L, getQueueName(), getQueueManagerName(), parms);
        qDescription = parms.getUnicode(Queue_Description);
        qExpiryInterval = parms.getLong(Queue_Expiry);
        qMaxMsgs = parms.getInt(Queue_MaxQSize);
        qMaxMsgSize = parms.getInt(Queue_MaxMsgSize);
        qPriority = parms.getByte(Queue_Priority);

        /* create a local attribute loaded with defaults */

        MQeAttributeRule attrRule = null;
        // An empty or null rule name leaves the attribute rule null, and the temporary attribute
        // is built without one.
        String attributeRule = owningQueueManager.getChnlAttributeRuleName();

        if ((null != attributeRule) && (0 < attributeRule.length())) {
            attrRule = (MQeAttributeRule) MQe.loadObject(attributeRule);
        }
        MQeAttribute tmpAttr = new MQeAttribute(attrRule, null, null, null
        );

        if (parms.contains(Queue_Attribute)) {
            MQeFields qAttributeParms = parms.getFields(Queue_Attribute);
            // An asynchronous queue cannot take an attribute carrying an authenticator; it is
            // rejected before the attribute is built.
            if ((MQeQueue.Queue_ASynchronous == qMode)
                    && qAttributeParms.contains("\u0098")) {
                MQeException e = new MQeException(
                        20,
                        "Queue has authenticator");
                MQeTrace.trace(this, (short) -19772, 32769L, e);
                throw e;
            }
            MQeAttribute qAttribute = MQeAttribute
                    .queryReply(qAttributeParms);
            if (null != qAttribute) {
                // The temporary attribute was just constructed, so the else branch always runs and
                // the attribute gets the temporary attribute's key.
                if (null == tmpAttr) {
                    qAttribute.setKey(this.getKey());
                } else {
                    qAttribute.setKey(tmpAttr.getKey(false));
                }
            }
            setQueueAttribute(qAttribute);
        }
        MQeTrace.trace(this, (short) -19771, 8L);
    }

    /**
     * Sets the store description of the queue. This call may only be made once;
     * if the store description is already set an exception is raised.
     * 
     * @param fileHandle
     *            The store description for the queue.
     * @exception Exception
     */
    public final void setQueueStore(String fileHandle) throws Exception {

        MQeTrace.trace(this, (short) -19773, 4L, fileHandle);
        // The store description can be set only once; restoreFromFields and createMessageStore
        // assign it directly without this check.
        if (null == qFileDesc) {
            qFileDesc = fileHandle;
            MQeTrace.trace(this, (short) -19774, 8L);
        } else {
            MQeException e = new MQeException(12, "Already set");
            MQeTrace.trace(this, (short) -19775, 32769L, e);
            throw e;
        }
    }

    /**
     * Sets the queue rule class.
     * 
     * @param cls
     *            Queue rule class name.
     * @exception Exception
     */
    public final void setRuleClass(String cls) throws Exception {
        MQeQueueRule newRule = null;

        MQeTrace.trace(this, (short) -19776, 4L, cls);
        if (null != cls) {
            newRule = (MQeQueueRule) MQe.loadObject(cls);
        }
        // Without an existing rule, the newly loaded rule is not installed here; it is loaded and
        // activated lazily by rule() from the class name set below.
        if (null != qRule) {
            // Pass across any state that might need to be passed
            qRule = (MQeQueueRule) qRule.newRule(this, newRule);
        }
        if (null != qRule) {
            qRule.activate(this);
            if (null != getMessageStore()) {
                getMessageStore().setQueueRule(qRule);
            }
        }
        qRuleClass = cls;
        MQeTrace.trace(this, (short) -19777, 8L);
    }

    /**
     * Undoes an uncommitted transaction operation. If the confirmation
     * identifier is 0, then an exception is thrown.
     * 
     * @param confirm
     *            Confirmation identifier
     * @exception Exception
     */
    public void undo(long confirm) throws Exception {
        MQeTrace.trace(this, (short) -19778, 4L, new Long(
                confirm));
        // A confirm id of 0 denotes a non-transactional operation, so there is nothing to undo.
        if (0 == confirm) {
            MQeException e = new MQeException(12,
                                              "Invalid ConfirmID");
            MQeTrace.trace(this, (short) -19779, 32769L, e);
            throw e;
        }
        getMessageStore().undo(confirm);
    }

    /**
     * Unlocks a message that was locked as part of a transactional get. The
     * filter parameters must include the message uid, request and confirm
     * identifiers.
     * 
     * @param parms
     * @exception MQeException
     */
    public void unlockMessage(MQeFields parms) throws Exception {
        MQeTrace.trace(this, (short) -19780, 4L, parms);

        // All three ids are required here, unlike deleteMessage where the request id is optional.
        if ((!parms.contains("\u00b2")) || (!parms.contains("\u00b4"))
                || (!parms.contains("\u00b8"))) {
            MQeException e = new MQeException(
                    12, "Invalid filter");
            MQeTrace.trace(this, (short) -19782, 32769L, e);
            throw e;
        }

        long confirmId = 0;
        String msgUidStr = null;
        long reqId = -1L;

        try {
            confirmId = parms.getLong("\u00b4");
            msgUidStr = parms.getAscii("\u00b2");
            if (parms.contains("\u00b8")) {
                reqId = parms.getLong("\u00b8");
            }
        } catch (Exception e) {
            MQeException ex = new MQeException(
                    12, "Invalid filter");
            MQeTrace.trace(this, (short) -19783, 32769L, ex);
            throw ex;
        }

        if (!getMessageStore().unlockMessage(msgUidStr, confirmId, reqId)) {
            throw new MQeException(-6, "Item " + parms
                    + " Not found");
        }

        MQeTrace.trace(this, (short) -19781, 8L);
    }

    // unwraps the message with the given attribute, if any
    protected static MQeMsgObject unWrapMsg(MQeMsgObject msg,
            MQeAttribute a) throws Exception {
        MQeTrace.trace(null, (short) -19784, 4L, msg, a);

        // A null attribute returns the same message object unchanged.
        if (null == a) {
            return msg;
        }
        return msg.unwrapMsgObject(a);
    }

    private final class Listener {
        private MQeFields _filter;

        private MQeMessageListenerInterface _listener;

        Listener(MQeMessageListenerInterface lsnr, MQeFields fields) {
            _listener = lsnr;
            _filter = fields;
        }

        private boolean matches(MQeMessageListenerInterface lsnr,
                MQeFields fields) {
            boolean matches = false;

            // Listeners are compared by identity. Filters match when both are the same object or
            // both are null, or when the stored filter equals the given one; a null stored filter
            // does not match a non-null given filter.
            if (lsnr == _listener) {
                if (_filter == fields) {
                    matches = true;
                } else if (null == _filter) {
                    matches = false;
                } else {
                    matches = _filter.isEqualTo(fields);
                }
            }
            return matches;
        }

        private boolean matches(MQeFields fields) {
            boolean matches = false;

            // A null filter matches every message, while a non-null filter matches only a message
            // that includes all of its fields.
            if (null == _filter) {
                matches = true; // matches everything
            } else if (null != fields) {
                matches = fields.includes(_filter);
            }
            // else do not match anything when the filter on the listener isn't
            // null
            return matches;
        }

    }
}
