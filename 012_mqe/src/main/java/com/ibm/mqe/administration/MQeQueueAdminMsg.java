package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAbstractQueueImplementation;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeAttributeRule;
import com.ibm.mqe.MQeAuthenticator;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeQueue;
import com.ibm.mqe.MQeQueueControlBlock;
import com.ibm.mqe.MQeRemoteQueue;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;

/**
 * Manipulates an MQeQueue at the Remote Admin server.
 *
 */
public class MQeQueueAdminMsg extends MQeAdminMsg
{
    public static short[] version= { 2,0,0,6 };

    /**
     * Queue Manager Name
     */
    public static final String Queue_QMgrName= "qqmn";

    /**
     * Active Indication (1=Active, 0=In Active)
     */
     public static final String Queue_Active = "qact";

    /**
     * Queue Description
     */
    public static final String Queue_Description= "qd";

    /**
     * Queue File Descriptor
     */
    public static final String Queue_FileDesc= "qfd";

    /**
     * Cryptor Indication
     */
    public static final String Queue_Cryptor = "qcr";

    /**
     * Authenticator Indication
     */
    public static final String Queue_Authenticator = "qau";

    /**
     * Compressor Indication
     */
    public static final String Queue_Compressor = "qco";

    /**
     * Target Registry Class
     */
    public static final String Queue_TargetRegistry = "qtr";
    /**
     * Registry None
     */
    public static final byte Queue_RegistryNone = 0;
    /**
     * Registry QMgr
     */
    public static final byte Queue_RegistryQMgr = 1;
    /**
     * Registry Queue
     */
    public static final byte Queue_RegistryQueue = 2;

    /**
     * Security Attribute Rule Class Name
     */
    public static final String Queue_AttrRule = "qar";

    /**
     * Queue Rule Class Name
     */
    public static final String Queue_Rule = "qr";

    /**
     * Queue Message Size
     */
     public static final String Queue_MaxMsgSize = "qms";

    /**
     * Queue Priority
     */
    public static final String Queue_Priority = "qp";

   /**
     * Queue Mode
     */
    public static final String Queue_Mode = "qm";
     /**
     * Queue Mode Asynchronous
     */
   public static final byte Queue_Asynchronous = 1;
    /**
     * Queue Mode Synchronous
     */
     public static final byte Queue_Synchronous = 2;


    /**
     * Queue Expiry
     */
    public static final String Queue_Expiry = "qe";

    /**
     * Queues Maximum Size
     */
    public static final String Queue_MaxQSize = "qmqs";
    /**
     * Indicates that the Maximum Queue Size has no limit
     */
    public static final int Queue_NoLimit = -1;

    /**
     * Queue Current Size
     */
    public static final String Queue_CurrentSize = "qcs";

    /**
     * Queue Creation Date
     */
    public static final String Queue_CreationDate = "qcd";

    /**
     * Indicates the characteristic with a list of aliases for this queue
     */
    public static final String Queue_QAliasNameList = "qanl";


    /**
     * Current operation is a Security attribute setting operation
     */
    protected boolean securitySet = false;

    /**
     * Contains the current queue name (as used in performSetCharacteristic) 
     */
    protected String qName = null;

    /**
     * Contains the current queue manager name (as used in performSetCharacteristic) 
     */
    protected String qQMgrName = null;

    /**
     * Determines if processing should abort when a bad field is set
     */
    protected boolean abort = false;

    private boolean  queueRequiresActivation;
    private boolean  queueRequiresClosing;
    private MQeQueueControlBlock qcb=null;

    /**
     * Creates a default MQeQueueAdminMsg instance
     */
    public MQeQueueAdminMsg() throws Exception
    {
        super();
        manageResourceType = "com.ibm.mqe.MQeQueue";
        abort = false;
    }

    /**
     * Creates an MQeQueueAdminMsg instance for a specific queue<br>
     *
     * @param qmgrName Queue manager name for the specific queue
     * @param name Name of the specific queue
     * @exception exception An exception condition occurred
     */
    public MQeQueueAdminMsg(String qmgrName, String name) throws Exception
    {
        // this() sets the managed type first. The queue name is then placed in the input fields
        // both directly and through setName.
        this();

        // Set the name in the inputFields
        getInputFields().putAscii("admname", name);

        setName(qmgrName, name);
    }

    /**
     * Create the specified alias name for the current queue
     * 
     * @param alias New alias for the queue
     * @exception exception Repackaged exception condition
     */
    public void addAlias(String alias) throws Exception
    {
        changeAlias(alias);
        // The alias list is built first, then action 52 marks the message as an add-alias.
        // postEvent maps this to event 4.
        setAction(52);
    }

    /**
     * Manipulate the Qalias values, adding it to the existing descriptions
     * 
     * @param alias New alias for the queue
     * @exception exception Repackaged exception condition
     */
    public void changeAlias(String alias) throws Exception
    {
        int idx = 0;
        if (contains("admparms"))
            parms = getFields("admparms");
        else
            parms = new MQeFields();

        // The new alias goes at index n, and the length becomes n+1. For example, two existing
        // aliases give "qanl:2" and a length of 3.
        if (parms.contains(Queue_QAliasNameList))
            idx = parms.getArrayLength(Queue_QAliasNameList);

        // Put the new record on to the end of the set
        parms.putAscii(Queue_QAliasNameList + ":" + idx, alias);

        // Set the new number of array entries on the field marker
        parms.putArrayLength(Queue_QAliasNameList, idx+1);
    }

    /**
     * Create a boilerplate instance of queue parameters. The values used in
     * this method will be the defaults for any values not explicitly set
     * elsewhere.
     *
     * @return MQeFields instance of any input fields for the method
     * @exception Exception An exception condition occurred
     */
    public MQeFields characteristics() throws Exception
    {
        MQeFields newproperties = super.characteristics();
        newproperties.putAscii(Queue_QMgrName, null);
        newproperties.putUnicode(Queue_Description, null);
        newproperties.putBoolean(Queue_Active, false);
        newproperties.putAscii(Queue_FileDesc, null);
        newproperties.putAscii(Queue_Authenticator, null);
        newproperties.putAscii(Queue_Cryptor, null);
        newproperties.putAscii(Queue_Compressor, null);
        newproperties.putByte(Queue_TargetRegistry, Queue_RegistryNone);
        newproperties.putAscii(Queue_AttrRule, null);
        newproperties.putAscii(Queue_Rule, null);
        newproperties.putByte(Queue_Mode, Queue_Synchronous);
        newproperties.putByte(Queue_Priority, (byte) 4);
        newproperties.putLong(Queue_Expiry, 0L);
        // -1 matches Queue_NoLimit, so the default queue size is unlimited. The same -1 is used
        // for the maximum message size.
        newproperties.putInt(Queue_MaxQSize, -1);
        newproperties.putInt(Queue_MaxMsgSize, -1);
        newproperties.putInt(Queue_CurrentSize, 0);
        newproperties.putLong(Queue_CreationDate, 0L);
        // A single null entry gives the alias list an array form before any alias is added.
        newproperties.putAsciiArray(Queue_QAliasNameList, new String[] {null});
        return newproperties;
    }

    /**
     * Check the length of the name to ensure it is acceptable 
     * 
     * @param triName Name of data item to check for valid name
     * @exception MQeException Thrown if the supplied name is unacceptable
     */
    public boolean checkName(String triName) throws MQeException {
        if (!super.checkName(triName)) {
            throw new MQeException(129,
                                   triName + ": invalid name");
        }
        return (true);
    }

    /**
     * Check seeif a resource is an alias not the real name
     * 
     * @exception MQeException Thrown if an alias is used for the name
     */
    protected void checkForAlias() throws MQeException {
        // The managed resource holds the real queue name. When the requested name differs from it,
        // the request came through an alias and is rejected with code 12.
        if (!((MQeQueue)manageResource).getQueueName().equals(getName())) {
            throw new MQeException(12,
                                   "Alias names cannot be used for amending the resource");
        }
    }

    /**
     * Check is the current fields contain security attribute fields.
     * 
     * @return True indicates that the current fields contain some security fields.
     * @exception Exception An exception condition occurred
     */
    protected boolean containsSecurityFields() throws Exception {
        // Check for security definition characteristics.
        if ((getOutputFields().contains(Queue_Authenticator)) ||
            (getOutputFields().contains(Queue_Cryptor)) ||
            (getOutputFields().contains(Queue_Compressor)) ||
            (getOutputFields().contains(Queue_AttrRule)) ||
            (getOutputFields().contains(Queue_TargetRegistry))) {
            return true;
        } else {
            return false;
        }            
    }

    /** 
     * Returns key to registry
     * 
     * @return Registry key for the current resource
     */
    protected String getRegistryKey() {
        String qmgr= null;
        String queue = null;
        try {
            qmgr = ((MQeQueue)manageResource).getQueueManagerName();
            queue = ((MQeQueue)manageResource).getQueueName();
        } catch (Exception ignored) {
			// Ignore
        }
        // A resolve failure leaves qmgr or queue null, and that null is concatenated into the key
        // as text.
        return qmgr + getAdministeredQueueManager().getRegistry().getSeparator() + queue;
    }

    /**
     * Returns class type for resource
     * 
     * @return Class of resource currently being managed
     */
    protected String getRegistryType() {
        return "Queue";
    }

    /**
     * Actions 5 and 4 don't use exact match.  All others use exact match
     * 
     * @return  True = therequest should use exact matching.
     */
    protected boolean exactMatchRequired() {
        // Actions 4 and 5 may resolve the queue through an alias. Every other action needs the
        // real name.
        if (getAction() == 5 || getAction() == 4)
            return false;
        else
            return true;
    }

    /**
     * Returns instance of the resource being managed
     * 
     * @return MQe instance of the managed resource
     * @exception Exception An exception condition occurred
     */
    protected MQe getResource() throws Exception {
        // Mode 4 is the default: activate if needed and close afterwards. Action 6 needs the queue
        // closed so its registry entry can be rewritten (mode 1). When security fields are
        // present, the queue must also be empty (mode 2).
        int mode = 4;
        if (getAction() == 6) {
            mode = 1;
            if (containsSecurityFields()) 
                mode = 2; // Queue must also be empty
        }
        // mode :
        //    0, reference only; 1, close the queue and update its registry;
        //    2, as 1 but the queue must be empty; 3, activate the queue;
        //    4, activate the queue if inactive and close it again afterwards.
        return (MQeQueue)getResource(mode);
    }

    /**
     * Releases instance of the managed resource to indicate 
     * that it can be deleted if no other processes have an 
     * interest.
     * 
     * @exception Exception An exception condition occurred
     */
    protected void releaseResource() throws Exception {
        // qcb is set only by getResource(int). Before that call, nothing is released.
        if (qcb != null) { 
            qcb.releaseQueue();
        }

    }

    /**
     * Obtain a local queue reference by name<br>
     * 
     * @param mode An indication as to what use the queue will be put to
     * @return MQeAbstractQueueImplementation The queue reference
     * @exception exception An exception condition occurred
     */
    protected MQe getResource(int mode) throws Exception {
        if (null == manageResource) {
            MQeFields newFields = getOutputFields();

            Object queueLock = (null);
            queueRequiresActivation = (false);
            queueRequiresClosing = (false);

            qName = newFields.getAscii("admname");
            if (newFields.contains(Queue_QMgrName)) {
                qQMgrName = newFields.getAscii(Queue_QMgrName);
            }

            // Obtain the QueueControlBlock (specifically for management)
            boolean exactMatch = exactMatchRequired();
            // Fails with code 108 when neither the name nor an alias matches. Actions 4 and 5 pass
            // exactMatch false, so a lookup may resolve through an alias. checkForAlias then
            // rejects any amend made by alias.
            qcb = getAdministeredQueueManager().adminGetQueueControlBlock(qQMgrName, qName, exactMatch);
            MQeQueue stdQueue = (MQeQueue)qcb.getQueue();

            /* Check the queue exists */ 
            if (stdQueue == null) {
                throw new MQeException(108 
                                       ,"Queue " + qQMgrName + getSeparator() + qName + " does not exist");
            }

            queueLock = stdQueue;

            // Locks on the queue object itself, so the close, activate and registry steps for one
            // queue do not interleave with other admin messages on the same queue.
            synchronized(queueLock) {

                // If we have a mode requiring an active queue, activate it then!

                switch (mode) {

                    case 0: return stdQueue; // Able to return immediately let others decide to do with it!

                    // The queue's active state is recorded before it is closed, so
                    // performRefreshRuntime can reactivate it only if it was active when this
                    // message arrived.
                    case 1: queueRequiresActivation = stdQueue.isQueueActive();
                            stdQueue.adminClose();
                            stdQueue.registryUpdate(getRegistry(), getSeparator());
                            break;
                            
                    case 2: queueRequiresActivation = stdQueue.isQueueActive();
                            // A synchronous remote queue holds no local messages, so it is not
                            // activated to count them. Any other queue is activated so
                            // getNumberOfMessages reflects its store.
                            if (!stdQueue.isRemoteQueue() || !stdQueue.isSynchronous()) {
                                stdQueue.activateQueue(getKey(),true);
                                // A queue with even one message is refused here. A security change
                                // would otherwise leave stored messages under attributes that
                                // differ from the ones they were written with.
                                if (stdQueue.getNumberOfMessages() > 0) {
                                    throw new MQeException(107, "Queue not empty");
                                }
                            }
                            // The close and registry update come after the emptiness check, so a
                            // non-empty queue is left open but unchanged when the exception is
                            // thrown.
                            stdQueue.adminClose();
                            stdQueue.registryUpdate(getRegistry(), getSeparator());
                            break;

                    case 3: stdQueue.activateQueue(getKey(),true);
                            break;

                    // The queue is only flagged for closing when this call activated it. A queue
                    // that was already active stays open after the action.
                    case 4: if (!stdQueue.isQueueActive()) {
                            queueRequiresClosing = true;
                            stdQueue.activateQueue(getKey(),true);
                            }
                            break;

                    default: break;
                }
            }

            // Stored for future use
            qQMgrName = stdQueue.getQueueManagerName();
            manageResource = stdQueue;
        }
        return manageResource;
    }

    /**
     * Obtain the resource type
     * 
     * @return Type of the resource being managed
     * @exception Exception Repackaged exception condition
     */
    protected String getResourceType() throws Exception {
        MQe resource = null;
        String resourceType = null;
        try {
            // Mode 0 returns without activating or closing. releaseResource always frees the
            // control block, even when type() throws.
            resource = getResource(0);
            resourceType = resource.type();
        } finally {
            releaseResource();
        }
        return resourceType;
    }

    /**
     * Determine if the last exception caught indicates a retry
     * should be attempted
     * 
     * @param exception Exception that needs checking for retry
     * @return True = A retry should be attempted
     */
    protected boolean isRetry(Exception triException) {
        boolean retry = false;

        if (triException instanceof MQeException) {
            MQeException triMQeException = (MQeException) triException;

            // Only MQeException code 12 is retried. Both the alias refusal and the read-only field
            // refusal use this code.
            if (triMQeException.code() == 12) {
                retry = true;
            }
        }
        return retry;
    }

    /**
     * Add or remove the alias as indicated by this adminMsg
     * The target queue must also be in a resource list and
     * target a real queue
     * 
     * @param add True indicates this is an add of an alias
     * @exception MQeException Repackaged exception condition
     */
    protected void performAlias(boolean add) throws Exception {
        // Each alias is handled on its own. A failure is recorded against that array index and the
        // loop continues with the remaining aliases.
        MQeAbstractQueueImplementation triQueue = (MQeQueue) manageResource;

        String[] aliases = parms.getAsciiArray(Queue_QAliasNameList);
        // Default QMgrName to that of this queue
        String qmgrName = triQueue.getQueueManagerName();

        // Work through each alias in the array
        for (int idx = 0; idx < aliases.length; idx++) {
            try {
                if (add) {
                    MQeAbstractQueueImplementation realQueue = null;
                    MQeQueueControlBlock queueCB = null;
                    try {
                        queueCB = getAdministeredQueueManager().adminGetQueueControlBlock(qmgrName,
                                                                                          aliases[idx],
                                                                                          true);
                    } catch (MQeException ex) {
                        // Only "does not exist" (108) means the alias name is free. Any other
                        // lookup failure is recorded for this index.
                        if (ex.code() != 108)
                            throw ex;
                        queueCB = null;
                    }
                    if (queueCB != null) {
                        try {
                            realQueue = queueCB.getQueue();
                            // The name already resolves to a queue, so adding it as an alias is
                            // refused. The finally block still releases the control block obtained
                            // for the check.
                            throw new MQeException(105,
                                                   "Already exists as: " + realQueue.getQueueManagerName() + "/" + realQueue.getQueueName());
                        } finally {
                            queueCB.releaseQueue();
                            realQueue = null;
                        }
                    }
                    triQueue.addQueueAliases(new String[]{aliases[idx]});
                } else {
                    // When removing, an alias that is not present is reported with code 6 against
                    // its index.
                    if (!triQueue.removeAlias(aliases[idx])) {
                        throw new MQeException(6 
                                               ,aliases[idx] + " Alias does not exist");
                    }
                } 
            } catch (Exception ex) {
                setFieldInError(Queue_QAliasNameList, idx, ex); 
            }
        } 
    }


    /**
     * Check to see if the Queue Manager Name is OK
     * 
     * @param qmgrName Queue Manager Name
     * @exception MQeException Repackaged exception condition
     */
    public boolean performCheckQMgrName(String qmgrName) throws MQeException {
        if (!super.checkName(qmgrName)) {
            throw new MQeException(129,
                                   qmgrName + ": invalid name");
        }
        // The name is trimmed before comparing, but the comparison itself is case-sensitive.
        if (!qmgrName.trim().equals(getAdministeredQueueManager().getName())) {
            throw new MQeException(129,
                                   qmgrName + ": not local queue manager");
        }
        return true;
    }

    /**
     * Create the local resource/queue using the name as the specified
     * alias contained in the Admin_Parms field.
     * <p>
     * The class of queue is detemined by a similar named element in
     * the InputFields.  The value of this determines the required
     * queue class to be instantiated.
     * 
     * @exception exception repackaged exception condition
     */
    protected void performCreate() throws Exception {
        // The name is trimmed, so surrounding spaces never become part of the stored queue name.
        qName = (getInputFields().getAscii("admname")).trim();
        if (parms.contains(Queue_QMgrName)) {
            qQMgrName = (parms.getAscii(Queue_QMgrName)).trim();
        }
        // Default the QMgrName to that of the current Qmgr
        if ((qQMgrName == null || qQMgrName.length() == 0) &&
            getAdministeredQueueManager() != null) {
            qQMgrName = getAdministeredQueueManager().getName();
        }

        // Defaults are filled in before the create check, so a queue store inherited from the
        // queue manager is also validated.
        performSetDefaults();
        performCreateCheck();

        try {
            // Falls back to manageResourceType when admtype is missing or fails to load.
            manageResource = (MQeQueue)MQe.loadObject(getOutputFields().getAscii("admtype"));
        } catch (Exception ex) {
            // Otherwise create the default from the manage type instance
            manageResource = (MQe) MQe.loadObject(manageResourceType);
        }

        MQeTrace.trace(this, (short) -1900, 2097152L, manageResource.getClass().getName());

        // We could find our QueueManagerName replaced by an alias!
        String realName = getAdministeredQueueManager().queueManagerAliasGet(qQMgrName);
        // A queue manager alias is replaced by the real name before it is set on the queue.
        // performCheckQMgrName has already compared the given name with the local name.
        if (realName != null) {
            qQMgrName = realName;
        }

        ((MQeQueue)manageResource).setQueueName(qName);
        ((MQeQueue)manageResource).setQueueManagerName(qQMgrName);

        performSetCharacteristics();
        performRefreshRuntime();
    }

    /**
     * Check to see if the resource can really be created
     * 
     * @exception Exception repackaged exception condition
     */
    protected void performCreateCheck() throws Exception {
        // Check fully qualified name, QMgr must be local
        checkName(qName);
        performCheckQMgrName(qQMgrName);
        try {
            // file descriptor may be on the end of the classname so check for delimited
            String classname = parms.getAscii(Queue_FileDesc);
            // The class name is the text before the first colon. For example, "a.b.Store:path"
            // loads "a.b.Store".
            int idx = classname.indexOf(":");
            if (idx != -1) {
                classname = classname.substring(0, idx);
            }
            MQe.loadClass(classname, true);
        } catch (Exception e) {
            // The failure is flagged on the field and still rethrown, so create stops here.
            setFieldInError(Queue_FileDesc, e);
            throw e;
        }
    }

    /**
     * Delete a queue, checking any security.
     * 
     * @exception Exception repackaged exception condition
     */
    protected void performDelete() throws Exception {
        getAdministeredQueueManager().adminDeleteQueue(qQMgrName,qName);
    }

    /**
     * Obtain the characteristics from the resource
     * and place back into the the parms field
     * 
     * @param characteristic The specific characteristic to get
     * @exception Exception Repackaged exception condition
     */
    protected void performGetCharacteristic(String characteristic) throws Exception {
        MQeQueue q = (MQeQueue) manageResource;
        String tempString = null;

        try {
            if (characteristic.equals("admname")) {

                parms.putAscii(characteristic, q.getQueueName());
            } else if (characteristic.equals(Queue_QMgrName)) {

                parms.putAscii(characteristic, q.getQueueManagerName());
            } else if (characteristic.equals(Queue_Active)) {

                parms.putBoolean(characteristic, q.isQueueActive());
            } else if (characteristic.equals(Queue_Description)) {

                parms.putUnicode(characteristic, q.getDescription());
            } else if (characteristic.equals(Queue_CurrentSize)) {

                parms.putInt(characteristic, q.getNumberOfMessages());
            } else if (characteristic.equals(Queue_CreationDate)) {

                parms.putLong(characteristic, q.getCreationDate());
            } else if (characteristic.equals(Queue_FileDesc)) {

                parms.putAscii(characteristic, q.getQueueStore());
            } else if (characteristic.equals(Queue_Rule)) {

                parms.putAscii(characteristic, q.getRuleClass());
            } else if (characteristic.equals(Queue_MaxMsgSize)) {

                parms.putInt(characteristic, q.getMaxMessageSize());
            } else if (characteristic.equals(Queue_Priority)) {

                parms.putByte(characteristic, q.getDefaultPriority());
            } else if (characteristic.equals(Queue_Mode)) {

                parms.putByte(characteristic, q.getAccessMode());
            } else if (characteristic.equals(Queue_Expiry)) {

                parms.putLong(characteristic, q.getExpiryInterval());
            } else if (characteristic.equals(Queue_MaxQSize)) {

                parms.putInt(characteristic, q.getMaxQueueSize());
            } else if (characteristic.equals(Queue_QAliasNameList)) {

                String[] strings = q.aliasArray();
                parms.putAsciiArray(characteristic, strings);
            } else if (characteristic.equals(Queue_Cryptor)) {
                tempString = null;
                MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
                if (triAttrib != null ) {
                    MQe triCryptor = (MQe)triAttrib.getCryptor();
                    if (triCryptor != null) {
                        tempString = triCryptor.type();
                    }
                }
                parms.putAscii(characteristic, tempString);
            } else if (characteristic.equals(Queue_Authenticator)) {
                tempString = null;
                MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
                if (triAttrib != null ) {
                    MQe triAttribute = (MQe)triAttrib.getAuthenticator();
                    if (triAttribute != null) {
                        tempString = triAttribute.type();
                    }
                }
                parms.putAscii(characteristic, tempString);
            } else if (characteristic.equals(Queue_Compressor)) {
                tempString = null;
                MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
                if (triAttrib != null ) {
                    MQe triAttribute = (MQe)triAttrib.getCompressor();
                    if (triAttribute != null) {
                        tempString = triAttribute.type();
                    }
                }
                parms.putAscii(characteristic, tempString);
            } else if (characteristic.equals(Queue_AttrRule)) {
                tempString = null;
                MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
                if (triAttrib != null ) {
                    MQe triAttribute = (MQe)triAttrib.getRule();
                    if (triAttribute != null) { 
                        tempString = triAttribute.type();
                    }
                }
                parms.putAscii(characteristic, tempString);
            } else if (characteristic.equals(Queue_TargetRegistry)) {
                byte tempByte = (byte)Queue_RegistryNone;
                String targetName = null;
                MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
                if (triAttrib != null ) {
                    targetName = triAttrib.getTarget();
                    if (targetName != null) {
                        // The registry type is derived from the target. A target equal to the
                        // queue manager name means the queue manager registry. Any other non-null
                        // target means the queue's own registry.
                        if (targetName.equals(qQMgrName)) {
                            tempByte = (byte)Queue_RegistryQMgr;
                        } else {
                            tempByte = (byte)Queue_RegistryQueue;
                        }
                    }
                }
                parms.putByte(characteristic, tempByte);
            } else {
                // Look to see if its a generic Manage Resource
                super.performGetCharacteristic(characteristic);
            }
        } catch (Exception e) {
            // A failure to read one characteristic is recorded against that field and does not
            // stop the others.
            setFieldInError(characteristic, e);
        }
    }

    /**
     * A resource will need to have its runtime state or data object refreshed
     * 
     * @exception Exception An exception condition occurred
     */
    protected void performRefreshRuntime() throws Exception {
        MQeQueue qamQ = (MQeQueue) manageResource;

        // Action 1 is the create action, so only a newly created queue is registered with the
        // queue manager.
        if (1 == getAction()) {
            MQeTrace.trace(this, (short) -1902, 2097152L);
            getAdministeredQueueManager().addQueue(qamQ);
        }

        // Restores the state getResource found. The queue is reactivated only if it was active
        // before, and closed only if getResource opened it.
        if (queueRequiresActivation) {
            if (!qamQ.isQueueActive()) {
                MQeTrace.trace(this, (short) -1903, 2097152L);
                qamQ.activateQueue(getKey(),true);
            }
        }

        if (queueRequiresClosing) {
            if (qamQ.isQueueActive()) {
                MQeTrace.trace(this, (short) -1904, 2097152L);
                qamQ.close();
            }
        }
    }

    /**
     * Set the MQeAttribute on the resource
     * <p>
     * Determines a common class for all registration methods
     * i.e. Sets an Attribute onto the queue defined by the Attribute
     * a) Obtain the target queue information
     * b) Obtain the target registry information
     * c) Construct a new attribute
     * 
     * @exception Exception Repackaged exception condition
     */
    protected void performSetAttribute() throws Exception {
        MQeAuthenticator triAuth = null;
        MQeCryptor triCryptor = null;
        MQeCompressor triComp = null;
        MQeAttributeRule triRule = null;
        MQeKey triKey = null;
        MQeRegistry triRegistry = null;
        String triTarget = null;

        // Get the key from existing attributes
        MQeAttribute triAttrib = ((MQeQueue)manageResource).getQueueAttribute();
        if (triAttrib != null) {
            triKey = triAttrib.getKey(false);
        }

        String attribName = Queue_Authenticator;
        if (parms.contains(attribName)) {
            // A component present in parms but set to null is cleared, which differs from leaving
            // it absent. For example, qcr=null removes the cryptor, while omitting qcr keeps the
            // current one.
            String temp = parms.getAscii(attribName);
            if (temp != null) {
                triAuth = (MQeAuthenticator) MQe.loadObject(temp);
            }
        } else {
            if (triAttrib != null) 
                triAuth = triAttrib.getAuthenticator();
        }        

        attribName = Queue_Cryptor;
        if (parms.contains(attribName)) {
            String temp = parms.getAscii(attribName);
            if (temp != null) {
                triCryptor = (MQeCryptor) MQe.loadObject(temp);
            }
        } else {
            if (triAttrib != null) 
                triCryptor = triAttrib.getCryptor();
        }        

        attribName = Queue_Compressor;
        if (parms.contains(attribName)) {
            String temp = parms.getAscii(attribName);
            if (temp != null) {
                triComp = (MQeCompressor) MQe.loadObject(temp);
            }
        } else {
            if (triAttrib != null) 
                triComp = triAttrib.getCompressor();
        }        

        attribName = Queue_AttrRule;
        if (parms.contains(attribName)) {
            String temp = parms.getAscii(attribName);
            if (temp != null) {
                triRule = (MQeAttributeRule) MQe.loadObject(temp);
            }
        } else {
            if (triAttrib != null) 
                triRule = triAttrib.getRule();
        }        

        attribName = Queue_TargetRegistry;
        if (parms.contains(attribName)) {
            // Determine registry location and the target location
            String separator = getAdministeredQueueManager().getRegistry().getSeparator();
            byte type = parms.getByte(attribName);
            boolean registryRequired = false;
            if (triAuth != null) {
                registryRequired = triAuth.isRegistryRequired();
            }
            // The target registry type must agree with the authenticator: a registry is required
            // exactly when the authenticator reports isRegistryRequired. With no authenticator,
            // only Queue_RegistryNone is accepted.
            if (registryRequired && type == Queue_RegistryNone) {
                // Registry required but not specified.
                throw new MQeException(130,
                                       "target registry required");
            }
            if (!registryRequired && type != Queue_RegistryNone) {
                // Registry specified but not required 
                throw new MQeException(2,
                                       "target registry not required");
            }

            if (type == Queue_RegistryQMgr) {
                triTarget = qQMgrName;
                triRegistry = getAdministeredQueueManager().getRegistry();
            } else if (type == Queue_RegistryQueue) {
                // A per-queue registry is keyed as qmgr plus separator plus queue name. For
                // example, with "/" as the separator, QM1 and Q1 give "QM1/Q1".
                triTarget = qQMgrName + separator + qName;
                triRegistry = getAdministeredQueueManager().getRegistry(triTarget);
                if (triRegistry == null) {
                    // Create and add the registry
                    // Work out the access mode.  
                    byte accessMode = ((MQeQueue)manageResource).getAccessMode();
                    if (parms.contains(Queue_Mode)) {
                        accessMode = parms.getByte(Queue_Mode);
                    }
                    // Can't add a private registry if the RQ is synchronous
                    // Otherwise just create it now (default private registry)
                    if (!(manageResource instanceof MQeRemoteQueue) || accessMode == Queue_Asynchronous) {
                        triRegistry = new MQeRegistry();
                        getAdministeredQueueManager().addPrivateRegistry(triTarget, triRegistry);
                    }
                }
            }
        } else {
            if (triAttrib != null) {
                triTarget = triAttrib.getTarget();
                triRegistry = triAttrib.getRegistry();
            }
        }        

        // Check that when a cryptor is specified the Administration
        // Registry is functional.
        attribName = Queue_Cryptor;
        // A cryptor is refused when the administration registry has no PIN, unless the queue is a
        // synchronous remote queue.
        if (triCryptor != null && !getAdministeredQueueManager().getRegistry().hasPIN()) {
            byte accessMode = ((MQeQueue)manageResource).getAccessMode();
            if (parms.contains(Queue_Mode)) {
                accessMode = parms.getByte(Queue_Mode);
            }
            if (!(manageResource instanceof MQeRemoteQueue) || accessMode == Queue_Asynchronous) {
                throw new MQeException(321,     
                                       "secure registry required");
            }
        }

        // Construct an attribute and set it onto the queue
        MQeAttribute triAttribute = new MQeAttribute(triRule, triAuth, triCryptor, triComp);
        triAttribute.setTarget(triTarget);
        if (triRegistry != null) {
            triAttribute.setRegistry(triRegistry);
        }
        if (triKey != null) {
            triAttribute.setKey(triKey);
        }
        ((MQeQueue)manageResource).setQueueAttribute(triAttribute);
    }

    /**
     * Set properties on the resource from the contents of the parms field.
     * This method must wrap all values to ensure full access by all parms.<br>
     * 
     * @exception Exception An exception condition occurred
     */
    protected void performSetCharacteristics() throws Exception {
        // First process the queue file descriptor and
        //  then process the remaining fields.
        if (parms.contains(Queue_FileDesc))
            performSetCharacteristic(Queue_FileDesc);

        String characteristic;
        for (Enumeration enum3 = parms.fields(); enum3.hasMoreElements();) {
            characteristic = (String) enum3.nextElement();
            if (!characteristic.equals(Queue_FileDesc))
                performSetCharacteristic(characteristic);
        }

    }

    /**
     * Set the managed resource property in the parms field
     * 
     * @param characteristic Name of the characteristic
     * @exception Exception An exception condition occurred
     */
    protected void performSetCharacteristic(String characteristic) throws Exception {
        // Set of characteristics on a manage resource case 
        MQeQueue q = (MQeQueue) manageResource;

        MQeTrace.trace(this, (short) -1901, 2097152L, characteristic);

        try {
            // admname and the queue manager name are fixed at creation and are silently skipped
            // here. The read-only fields below are reported as errors instead.
            if (characteristic.equals("admname") ||
                characteristic.equals(Queue_QMgrName)) {
            } else if (characteristic.equals(Queue_Active) ||
                       characteristic.equals(Queue_CurrentSize) ||
                       characteristic.equals(Queue_CreationDate)) {
                // Code 12 is the same code that checkForAlias throws and that isRetry treats as
                // retryable.
                throw new MQeException(12, "Read only field: " + characteristic);
            } else if (characteristic.startsWith(Queue_QAliasNameList + ":")) {
            } else if (characteristic.equals(Queue_Description)) {
                q.setDescription(parms.getUnicode(characteristic));
            } else if (characteristic.equals(Queue_FileDesc)) {
                q.setQueueStore(parms.getAscii(characteristic));
            } else if (characteristic.equals(Queue_Rule)) {
                q.setRuleClass(parms.getAscii(characteristic));
            } else if (characteristic.equals(Queue_MaxMsgSize)) {
                q.setMaxMessageSize(parms.getInt(characteristic));
            } else if (characteristic.equals(Queue_Priority)) {
                q.setDefaultPriority(parms.getByte(characteristic));
            } else if (characteristic.equals(Queue_Mode)) {
                q.setAccessMode(parms.getByte(characteristic));
            } else if (characteristic.equals(Queue_Expiry)) {
                q.setExpiryInterval(parms.getLong(characteristic));
            } else if (characteristic.equals(Queue_MaxQSize)) {
                q.setMaxQueueSize(parms.getInt(characteristic));
            } else if (characteristic.equals(Queue_QAliasNameList)) {
                // Alias must be processed here on create as well
                ((MQeQueue)manageResource).removeAllAliases();
                performAlias(true);
            } else if (containsSecurityFields()) {
                //   Processing setting of a security attribute.
                if (!securitySet) {
                    try {
                        performSetAttribute();
                        securitySet = true;
                    } catch (Exception e) {
                        // A failed security attribute sets abort, so this failure and every later
                        // bad field are rethrown rather than only flagged.
                        abort = true;
                        throw e;
                    }
                }
            } else {
                // Look to see if its a generic Manage Resource
                super.performSetCharacteristic(characteristic);
            }
        } catch (Error e) {
            // Linkage errors, such as a configured class that cannot be loaded, are recorded
            // against the field like exceptions. Other Errors always propagate.
            if (MQe.checkForLinkageError(e)) {
                setFieldInError(characteristic, e);
                if (abort) {
                    throw e;
                }
            } else {
                // Some other form of error, must now rethrow.
                throw e;
            }
        } catch (Exception e) {
            setFieldInError(characteristic, e);
            if (abort) {
                throw e;
            }
        }

    }

    /**
     * Setting default values for queue create
     * 
     * @exception Exception Repackaged exception condition
     */
    protected void performSetDefaults() throws Exception {
        // The queue manager's store is used only when the request names none.
        if (!parms.contains(Queue_FileDesc) && getAdministeredQueueManager().getQueueStore() != null) {
            /*
             * No queue store specified, use the one from the queue manager
             */
            parms.putAscii(Queue_FileDesc,getAdministeredQueueManager().getQueueStore());
        }

        if (!parms.contains(Queue_AttrRule) && 
            getAdministeredQueueManager() != null) {
            // Falls back to the channel attribute rule, but only when it is non-empty.
            String chnlAttrRuleValue = getAdministeredQueueManager().getChnlAttributeRuleName();
            if (!(chnlAttrRuleValue == null || chnlAttrRuleValue.length() == 0)) {
                parms.putAscii(Queue_AttrRule,
                               chnlAttrRuleValue);
            }
        }
    }

    /**
     * Remove the alias with the name given
     * 
     * @param alias Name of the alias to remove
     * @exception Exception Repackaged exception condition
     */
    public void removeAlias(String alias) throws Exception {
        changeAlias(alias);
        // Action 53 marks a remove-alias, which postEvent maps to event 8.
        setAction(53);
    }

    /**
     * Set the name of the queue, define the queue manager name as well.
     * Operates exactly as MQeAdminMsg setName, but where the param Queue
     * Manager name is specified as well.
     * <p>
     * This method does not place the name in the parms set.
     * 
     * @param qmgrName name (could be alias) of the local queue manager
     * @param name name (or alias) of the queue
     * @exception Exception An exception condition occurred
     */
    public void setName(String qmgrName, String name) throws Exception {
        // A null queue manager name is left out of the input fields, so the name is resolved
        // later: getResource keeps any earlier value and performCreate falls back to the local
        // queue manager.
        if (qmgrName != null) {
            getInputFields().putAscii(Queue_QMgrName, qmgrName);
        }
        setName(name);
    }

    /**
     * Post an event depending on what action type is being performed.<br>
     * 
     * @exception Exception Repackaged exception from system
     */
    protected void  postEvent() throws Exception {

        boolean aliasFound=true;

        try {
            MQeFields evInfo = new MQeFields();
            evInfo.putAscii("admname", getOutputFields().getAscii("admname"));
            // A missing queue manager name in the output fields falls back to the local queue
            // manager's name.
            try {
                evInfo.putAscii(Queue_QMgrName, getOutputFields().getAscii(Queue_QMgrName));
            } catch (MQeException ex) {
                evInfo.putAscii(Queue_QMgrName, getAdministeredQueueManager().getName());
            }
            evInfo.putAscii("admtype", getResourceType());
            if (getAction() == 2) {
                MQeAdminEventDispatch.FireEvent(this,
                                                MQeAdminEvent.MQE_QUEUE_REMOVED,
                                                evInfo);
            } else {
                try {
                    evInfo.putAsciiArray(Queue_QAliasNameList, getOutputFields().getAsciiArray(Queue_QAliasNameList));
                } catch (MQeException ex) {
                    // When no alias list is present, the generic update event is suppressed,
                    // but create and alias events still fire.
                    evInfo.putAsciiArray(Queue_QAliasNameList, null);
                    aliasFound=false;
                }
                if (getAction() == 1) {
                    try {
                        evInfo.putByte(Queue_Mode, getOutputFields().getByte(Queue_Mode));
                    } catch (MQeException ex) {
                        // Matches the Synchronous default given in characteristics().
                        evInfo.putByte(Queue_Mode, Queue_Synchronous);    // Assume the default
                    }
                    MQeAdminEventDispatch.FireEvent(this,
                                                    MQeAdminEvent.MQE_QUEUE_ADDED,
                                                    evInfo);
                } else if (getAction() == 52) {
                    MQeAdminEventDispatch.FireEvent(this,
                                                    MQeAdminEvent.MQE_QUEUE_ALIAS_ADDED,
                                                    evInfo);
                } else if (getAction() == 53) {
                    MQeAdminEventDispatch.FireEvent(this,
                                                    MQeAdminEvent.MQE_QUEUE_ALIAS_REMOVED,
                                                    evInfo);
                } else {
                    // Event is update queue, this includes queue security amendments
                    if (aliasFound==true)
                    {
                        MQeAdminEventDispatch.FireEvent(this,
                                                        MQeAdminEvent.MQE_QUEUE_UPDATED,
                                                        evInfo);
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is rethrown unchanged, so an event failure reaches the caller.
            throw ex;
        }
    }

}
