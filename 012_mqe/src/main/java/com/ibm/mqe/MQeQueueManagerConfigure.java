package com.ibm.mqe;

import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;

/**
* A Queue Manager Configure object is used to configure a
* Queue Manager before it is 'turned on'
*
* @see com.ibm.mqe.MQeQueueManager
*/
public final class MQeQueueManagerConfigure extends MQeQueueManager {

    /**
     * The current version of the class.
     */	
    public static short[] version = {2,0,0, 6};
    
     /**
     * Internal flag to signify if this MQeQueueManagerConfigure is in defining state or not 
     */
    private boolean qmgrDefining = false;
   
    /**
     * Internal saved field used to initialize the MQeQueueManagerConfigure
     */
    private MQeFields configFields = null;

   /**
     * Internal pin used to delete all info from registry
     */
    private String regPin = null;

    /**
     * Creates a new MQeQueueManagerConfigure.
     *
     * @see #activate
     */
    public MQeQueueManagerConfigure() {}
    
    /**
     * Creates a new MQeQueueManagerConfigure
     * 
     * @param aField Fields representation for this Queue Manager
     * 
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * activate the queue manager
     * @see #activate
     */
    public MQeQueueManagerConfigure(MQeFields aField) throws Exception {
        // This behaves the same as passing a null location: the queue store is left as it is.
        activate(aField,null);
    }
    
    /**
     * Creates a new MQeQueueManagerConfigure
     * 
     * @param aField Fields representation for this Queue Manager 
     * @param aLocation file location of queue manager installation
     * 
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * activate the queue manager
     *
     * @see #activate
     */
    public MQeQueueManagerConfigure(MQeFields aField,String aLocation) throws Exception {
        activate(aField,aLocation);
    }
    
    /**
     * Activate the queue manager with or without a location
     * 
     * @param aField Fields representation for this Queue Manager
     * @param aLocation file location of queue manager installation
     
     * @exception Exception Throw an exception if any error occurs when attempting to
     * activate the queue manager
     */
    public void activate(MQeFields aField,String aLocation) throws Exception {
        if (aLocation != null) {
            // The store location is applied before the active/defining check, so it is changed
            // even when activation then fails.
            setQueueStore(aLocation);
        }
        // A configure object can be activated only once until close() clears the defining state.
        if ((isQueueManagerActive())||(qmgrDefining)) {
            throw new MQeException(102,"Queue Manager already active or being defined");
        }
        // The fields are saved before validation, so they are kept even if activation fails below.
        configFields = aField;
        // The fields must hold a "QueueManager" subfield with an ascii "Name". Surrounding spaces
        // are trimmed before the name is checked and stored.
        String qmgrName = aField.getFields("QueueManager").getAscii("Name").trim();
        MQeQueueManagerAdminMsg nameChecker=new MQeQueueManagerAdminMsg();
        if (!nameChecker.checkName(qmgrName)) {
            throw new MQeException (101,"Invalid Queue Manager name");
        }
        setQueueManagerName(qmgrName);
        // This object becomes the default queue manager before the registry is opened.
        MQeQueueManager.SetDefaultQueueManager(this);
        try {
            accessRegistry(aField);
        } catch (Exception e) {
            // The default is undone on failure, so a failed activation does not leave this object
            // registered as the default queue manager.
            MQeQueueManager.SetDefaultQueueManager(null);
            throw e;
        }
        // This is set last, so only a fully successful activation enters the defining state that
        // checkStatus requires.
        qmgrDefining = true;
    }

    /**
     * Access the registry at the correct location for this Queue Manager
     *
     * @param aField Fields containing registry information
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * access the registry
     */
    protected void accessRegistry(MQeFields aField) throws Exception {
        MQeFields regFields = aField.getFields("Registry");
        // The PIN is optional. Without it regPin stays null, and null is what
        // deleteQueueManagerDefinition later passes to cleanUp.
        if (regFields.contains("PIN"))
            regPin = regFields.getAscii("PIN");
        // The private registry is keyed by this queue manager's name, which activate sets before
        // calling here.
        addPrivateRegistry(getName(), getRegistry(), regFields); 
    }

    /**
     * Returns true if this queue manager is already defined in registry.
     *
     * @return boolean
     *
     * @exception Exception Throw an exception if any error occurs when attempting 
     * to get the queue manager definition from the registry
     *
     * @see #defineQueueManager
     * @see #deleteQueueManagerDefinition
     */
    public boolean queueManagerExists() throws Exception {
        checkStatus();
        // Any non-null entry in the "QueueManager" section under this name counts as existing.
        return  getRegistry().readFields(
                "QueueManager",
                getName()) != null;
    }

    /**
     * If no queue manager definition exists then create one in the registry.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define the queue manager in the registry.
     *
     * @see #queueManagerExists
     * @see #deleteQueueManagerDefinition
     */
    public void defineQueueManager() throws Exception {
        checkStatus();
        // Defining twice is refused with code 103 instead of overwriting the existing entry.
        if (queueManagerExists()) {
            throw new MQeException(103,"Queue Manager " + getName() + " already defined in registry");
        }
        // The store must be non-empty, and it gains a trailing separator before the dump, so the
        // stored definition carries that form of the path.
        checkQueueStore();
        MQe mqe = new MQeQueueManager();
        // The registry entry is built from a plain MQeQueueManager restored from this object's
        // dump.
        mqe.restore(dump());
        getRegistry().createEntry( "QueueManager", 
            getName(), mqe.toMQeFieldsRepresentation());
    }

    /**
     * Define an admin queue using default name of AdminQ and the 
     * default queue manager details
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define a default admin queue.
     *
     * @see #defineDefaultAdminQueue(String)
     * @see #defineDefaultAdminQueue(String,String)
     * @see #deleteAdminQueueDefinition()
     */
    public void defineDefaultAdminQueue() throws Exception {
        // The default description is built from the name, for example "Admin Queue for QM1".
        defineDefaultAdminQueue( "Admin Queue for " + getName());
    }

    /**
     * Define an admin queue using default name of AdminQ, the 
     * default queue manager details and description supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define an admin queue using default name of AdminQ, the default DB.
     *
     *
     * @see #defineDefaultAdminQueue()
     * @see #defineDefaultAdminQueue(String,String)
     * @see #deleteAdminQueueDefinition()
     */
    public void defineDefaultAdminQueue(String aDescription) throws Exception {
        // The queue is placed in this queue manager's current store location.
        defineDefaultAdminQueue(aDescription,getQueueStore());
    }

    /**
     * Define an admin queue using default name of AdminQ, the 
     * queue manager details and database supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     * @param aLocation location of queue.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     *  define an admin queue using default name of AdminQ, the default DB.
     *
     *
     * @see #defineDefaultAdminQueue()
     * @see #defineDefaultAdminQueue(String)
     * @see #deleteAdminQueueDefinition()
     */
    public void defineDefaultAdminQueue(String aDescription,String aLocation) throws Exception {
        if (aDescription == null) {
            // A null description is stored as an empty string; the other default-queue methods do
            // the same.
            aDescription = "";
        }
        checkStatus();
        // Code 105 is thrown if the queue already has a registry entry, so an existing definition
        // is never replaced.
        checkQueueDoesNotExist(
            "AdminQ");
        MQeAdminQueue queue = new MQeAdminQueue();
        queue.setQueueName("AdminQ");
        queue.setDescription(aDescription);
        queue.setQueueManagerName(getName());
        // A null or empty location is rejected with code 3 before any registry entry is written.
        checkQueueStore(aLocation);
        queue.setQueueStore(withSeparator(aLocation));
        // The entry is created only after the state, name and location checks have all passed.
        queueCreateRegistryEntry( queue );
    }

    /**
     * Define an admin reply queue using default name of AdminReplyQ and the 
     * default queue manager details
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define an admin reply queue using default name of AdminReplyQ, the default DB.
     *
     * @see #defineDefaultAdminReplyQueue(String)
     * @see #defineDefaultAdminReplyQueue(String,String)
     * @see #deleteAdminReplyQueueDefinition()
     */
    public void defineDefaultAdminReplyQueue() throws Exception {
        defineDefaultAdminReplyQueue( "Admin Reply Queue for " + getName());
    }

    /**
     * Define an admin reply queue using default name of AdminReplyQ, the 
     * default queue manager details and description supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define an admin reply queue using default name of AdminReplyQ, the default DB.
     *
     *
     * @see #defineDefaultAdminReplyQueue()
     * @see #defineDefaultAdminReplyQueue(String,String)
     * @see #deleteAdminReplyQueueDefinition()
     */
    public void defineDefaultAdminReplyQueue(String aDescription) throws Exception {
        defineDefaultAdminReplyQueue(aDescription,getQueueStore());
    }

    /**
     * Define an admin reply queue using default name of AdminReplyQ, the 
     * queue manager details and database supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     * @param aLocation location of queue.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define an admin reply queue default name of AdminReplyQ, the default DB.
     *
     *
     * @see #defineDefaultAdminReplyQueue()
     * @see #defineDefaultAdminReplyQueue(String)
     * @see #deleteAdminReplyQueueDefinition()
     */
    public void defineDefaultAdminReplyQueue(String aDescription,String aLocation) throws Exception {
        if (aDescription == null) {
            aDescription = "";
        }
        checkStatus();
        // This uses the same existence check as the admin queue, keyed under this queue manager's
        // name.
        checkQueueDoesNotExist("AdminReplyQ");
        MQeQueue queue = new MQeQueue();
        queue.setQueueName("AdminReplyQ");
        queue.setDescription(aDescription);
        queue.setQueueManagerName(getName());
        checkQueueStore(aLocation);
        queue.setQueueStore(withSeparator(aLocation));
        queueCreateRegistryEntry( queue );
    }

    /**
     * Define an dead letter queue using default name of DeadLetterQ and the 
     * default queue manager details
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define a dead letter queue using default name of DeadLetterQ, the default DB.
     *
     * @see #defineDefaultDeadLetterQueue(String,String)
     * @see #defineDefaultDeadLetterQueue(String)
     * @see #deleteDeadLetterQueueDefinition
     */
    public void defineDefaultDeadLetterQueue() throws Exception {
        defineDefaultDeadLetterQueue("Default Dead Letter Queue for " + getName());
    }

    /**
     * Define an dead letter queue using default name of DeadLetterQ, the 
     * default queue manager details and description supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define a dead letter queue using default name of DeadLetterQ, the default DB.
     *
     *
     * @see #defineDefaultDeadLetterQueue(String,String)
     * @see #defineDefaultDeadLetterQueue()
     * @see #deleteDeadLetterQueueDefinition
     */
    public void defineDefaultDeadLetterQueue(String aDescription) throws Exception {
        defineDefaultDeadLetterQueue(aDescription,getQueueStore());
    }

    /**
     * Define an dead letter queue using default name of DeadLetterQ, the 
     * queue manager details and database supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     * @param aLocation location of queue.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * define a dead letter queue using default name of DeadLetterQ, the default DB.
     *
     *
     * @see #defineDefaultDeadLetterQueue(String)
     * @see #defineDefaultDeadLetterQueue()
     * @see #deleteDeadLetterQueueDefinition
     */
    public void defineDefaultDeadLetterQueue(String aDescription,String aLocation) throws Exception {
        if (aDescription == null) {
            aDescription = "";
        }
        checkStatus();
        // This uses the same existence check as the admin queue, keyed under this queue manager's
        // name.
        checkQueueDoesNotExist("DeadLetterQ");
        MQeQueue queue = new MQeQueue();
        queue.setQueueName("DeadLetterQ");
        queue.setDescription(aDescription);
        queue.setQueueManagerName(getName());
        checkQueueStore(aLocation);
        queue.setQueueStore(withSeparator(aLocation));
        queueCreateRegistryEntry( queue );
    }

    /**
     * Define a system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE and the 
     * default queue manager details
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define a default system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE, the default DB.
     *
     * @see #defineDefaultSystemQueue(String,String)
     * @see #defineDefaultSystemQueue(String)
     * @see #deleteSystemQueueDefinition
     */
    public void defineDefaultSystemQueue() throws Exception {
        defineDefaultSystemQueue("Default Queue for " + getName());
    }

    /**
     * Define a system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE, the  
     * default queue manager details and a description supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define a default system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE, 
     * the default DB.
     *
     * @see #defineDefaultSystemQueue(String,String)
     * @see #defineDefaultSystemQueue()
     * @see #deleteSystemQueueDefinition
     */
    public void defineDefaultSystemQueue(String aDescription) throws Exception {
        defineDefaultSystemQueue(aDescription,getQueueStore());
    }

    /**
     * Define a system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE, the  
     * default queue manager details and database supplied
     * (Don't call this method outside an MQeQueueManagerConfigure;
     * it is only valid to define the queue while we are in the process of
     * configuring the queue manager.)
     *
     * @param aDescription Text description of queue
     * @param aLocation location of queue.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to 
     * define a default system queue using default name of SYSTEM.DEFAULT.LOCAL.QUEUE, the default DB.
     *
     *
     * @see #defineDefaultSystemQueue(String)
     * @see #defineDefaultSystemQueue()
     * @see #deleteSystemQueueDefinition
     */
    public void defineDefaultSystemQueue(String aDescription,String aLocation) throws Exception {
        if (aDescription == null) {
            aDescription = "";
        }
        checkStatus();
        // This uses the same existence check as the admin queue, keyed under this queue manager's
        // name.
        checkQueueDoesNotExist("SYSTEM.DEFAULT.LOCAL.QUEUE");
        MQeQueue queue = new MQeQueue();
        queue.setQueueName("SYSTEM.DEFAULT.LOCAL.QUEUE");
        queue.setDescription(aDescription);
        queue.setQueueManagerName(getName());
        checkQueueStore(aLocation);
        queue.setQueueStore(withSeparator(aLocation));
        queueCreateRegistryEntry( queue );
    }

    /**
     * Check that queue does not exist in registry
     *
     * @param aQueue name of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * check that specified queue does not exist or if the status changes. 
     */
    protected void checkQueueDoesNotExist(String aQueue) throws Exception {
        // Queue entries are keyed as queue manager name, separator and queue name, for example
        // "QM1", the separator, then "AdminQ".
        if (getRegistry().readFields(
            "Queue", 
            getName() + getSeparator() + aQueue)
            != null) {
            throw new MQeException(105,"Queue " + 
                aQueue + " already defined in registry");
        }
    }

    /**
     * This method will delete the dead letter queue, system queue,
     * administration queue and admin reply queue entries and the queue
     * manager entry from the registry.
     * <b>Note:This action is not reversible.</b>
     *
     * @exception Exception Throw an exception if any error occurs when attempting
     * delete a standard queue manager.
     *
     * @see #defineDefaultAdminQueue()
     * @see #defineDefaultAdminQueue(String)
     * @see #defineDefaultAdminQueue(String,String)
     * @see #defineDefaultAdminReplyQueue()
     * @see #defineDefaultAdminReplyQueue(String)
     * @see #defineDefaultAdminReplyQueue(String,String)
     * @see #defineDefaultDeadLetterQueue()
     * @see #defineDefaultDeadLetterQueue(String)
     * @see #defineDefaultDeadLetterQueue(String,String)
     * @see #defineDefaultSystemQueue()
     * @see #defineDefaultSystemQueue(String)
     * @see #defineDefaultSystemQueue(String,String)
     */
    public void deleteStandardQMDefinitions() throws Exception {
        checkStatus();
        // The queue entries go first and the queue manager entry last. Each queue delete checks
        // the defining state again and builds its key from getName().
        deleteDeadLetterQueueDefinition();
        deleteSystemQueueDefinition();
        deleteAdminQueueDefinition();
        deleteAdminReplyQueueDefinition();
        deleteQueueManagerDefinition();
    }

    /**
     * Remove all registry entries for this queue manager
     * 
     * @exception Exception Throw an exception if any error occurs when attempting to
     * modify the registry
     */
    public void deleteQueueManagerDefinition() throws Exception {
        checkStatus();
        // A missing entry is not an error, because the delete is attempted only when the entry
        // exists. cleanUp runs either way.
        if (getRegistry().readFields("QueueManager",getName()) != null) {
            getRegistry().deleteEntry("QueueManager",getName());
        }
        // regPin is null when the registry configuration had no PIN.
        getRegistry().cleanUp(regPin);
    }

    /**
     * This method will delete the queue manager administration queue
     * entry from the registry.
     * <b>Note:This action is not reversible.</b>
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * delete an admin queue definition.
     *
     * @see #defineDefaultAdminQueue()
     * @see #defineDefaultAdminQueue(String)
     * @see #defineDefaultAdminQueue(String,String)
     */
    public void deleteAdminQueueDefinition() throws Exception {
        checkStatus();
        deleteQueueDefinition("AdminQ");
    }

    /**
     * This method will delete the queue manager administration reply queue
     * entry from the registry.
     * <b>Note:This action is not reversible.</b>
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * delete an admin reply queue definition.
     *
     * @see #defineDefaultAdminReplyQueue()
     * @see #defineDefaultAdminReplyQueue(String)
     * @see #defineDefaultAdminReplyQueue(String,String)
     */
    public void deleteAdminReplyQueueDefinition() throws Exception {
        checkStatus();
        deleteQueueDefinition("AdminReplyQ");
    }

    /**
     * This method will delete the standard system queue entry from the
     * registry.
     * <b>Note:This action is not reversible.</b>
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * delete the system queue definition.
     *
     * @see #defineDefaultSystemQueue()
     * @see #defineDefaultSystemQueue(String)
     * @see #defineDefaultSystemQueue(String,String)
     */
    public void deleteSystemQueueDefinition() throws Exception {
        checkStatus();
        deleteQueueDefinition("SYSTEM.DEFAULT.LOCAL.QUEUE");
    }

    /**
     * This method will delete the dead letter queue entry from the
     * registry whilst the QueueManager is being defined.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * delete a dead letter queue definition.
     *
     * @see #defineDefaultDeadLetterQueue()
     * @see #defineDefaultDeadLetterQueue(String)
     * @see #defineDefaultDeadLetterQueue(String,String)
     */
    public void deleteDeadLetterQueueDefinition() throws Exception {
        checkStatus();
        deleteQueueDefinition("DeadLetterQ");
    }

    /**
     * This method will delete the specified queue manager queue
     * entry from the registry.
     *
     * @param queueName name of queue
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * delete a queue definition.
     */
    protected void deleteQueueDefinition (String queueName) throws Exception {
        checkStatus();
        // The key has the same form as in checkQueueDoesNotExist. An absent entry is skipped, so
        // deleting twice does not throw.
        String delQueue = getName() + 
            getSeparator() + queueName;
        if (getRegistry().readFields("Queue",delQueue ) != null) {
            getRegistry().deleteEntry("Queue", delQueue );
        }
    }


    /**
     * Close the Queue Manager and leave the defining state
     */
    public void close() {
        // Closing while not defining does nothing, so close() may be called more than once.
        if (qmgrDefining == false) {
            return;
        } else {
            // This clears the default set by activate. Afterwards checkStatus fails and activate
            // may be called again.
            MQeQueueManager.SetDefaultQueueManager(null);
            qmgrDefining = false;
        }
    }

    /**
     * Checks that the queue manager is in the defining state
     *
     * @exception MQeException thrown if the queue manager is not being defined.
     */
    private void checkStatus() throws MQeException {
        // This guards the define and delete methods: code 100 before a successful activate or
        // after close.
        if (qmgrDefining == false )
        throw new MQeException(100,"Queue Manager not in defining state");
    }

    /** 
     * Check the checkQueueStore parameter for current queue manager
     *
     * @exception Exception Throw an exception if any error occurs when attempting
     * to check the checkQueueStore parameter.
     */
    private void checkQueueStore() throws MQeException {
        checkQueueStore(getQueueStore());
        setQueueStore(withSeparator(getQueueStore()));
    }

    /**
     * Returns the location with a trailing file separator.
     */
    private String withSeparator(String aLocation) {
        // With "/" as separator, "qstore" becomes "qstore/" and "qstore/" is left unchanged.
        return aLocation.endsWith(MQe.fileSeparator()) ? aLocation : aLocation + MQe.fileSeparator();
    }

    /**
     * Check the queue store location.
     *
     * @param aLocation name of location
     *
     * @exception MQeException thrown if the location is null or empty
     */
    private void checkQueueStore(String aLocation) throws MQeException {
        // A null or empty location is rejected with code 3.
        if ((aLocation == null) ||(aLocation.length() == 0)) {
            throw new MQeException(3,"Invalid Queue Store path");
        }
    }

     /**
     * Dumps a MQe queue manager to MQeFields representation
     *
     * @param aField which will receive the dumped data.
     * @return The MQeFields which received the dumped data.
     *
     * @exception Exception Throw an exception if any error occurs when attempting to
     * dump the MQeFields representation of a MQe queue manager.
     */
    public MQeFields dumpToFields(MQeFields aField) throws Exception {
        // The ascii "name" entry is written before the superclass adds its own fields.
        aField.putAscii("name", getName());
        return super.dumpToFields(aField);
    }
}
