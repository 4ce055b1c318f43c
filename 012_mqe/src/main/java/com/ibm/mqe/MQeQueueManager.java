package com.ibm.mqe;

import com.ibm.mqe.communications.MQeCommunicationsManager;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MQeQueueManager controls when a Message Queuing Everywhere instance is active.
 * Each active instance is identified by a name (local qmgr name).
 */
public class MQeQueueManager extends MQe implements Runnable,
        MQeThreadPool.Target
{

    public static short[] version =
    { 2, 0, 0, 6 };

    /**
     * The oldest registry format accepted by _processRegistry, and the version dumpToFields
     * writes.
     */
    private static final long MINIMUM_REQUIRED_REGISTRY_FORMAT_VERSION = shortsToLong(
            (short) 2,
            (short) 0,
            (short) 0,
            (short) 0);

    // Minimum MQe version required
    private static final long RequiredVersion = shortsToLong((short) 2,
            (short) 0,
            (short) 0,
            (short) 0);

    public static final String QueueManager = "QueueManager";

    public static final String Registry = "Registry";

    public static final String AppRunList = "AppRunList";

    public static final String CloseAppRunList = "CloseAppRunList";

    public static final String Name = "Name";

    /*
     * Queue Manager configuration attributes.
     */
    protected static final String QMgr_Rules = "rules";

    protected static final String QMgr_ChnlAttrRules = "chnlattrrules";

    protected static final String QMgr_ChnlTimeout = "chnltimeout";

    protected static final String QMgr_Description = "description";

    protected static final String QMgr_QueueStore = "queuestore";

    protected static final String QMgr_Name = "name";

    private static final String QUEUEMANAGER_ALIASES = "qmgrAliases";

    private static final String REGISTRY_DATA_FORMAT_VERSION = "registryVersion";

    /**
     * Read without locking by getReference and set on activation and close, hence volatile.
     */
    private static volatile MQeQueueManager defaultQueueManager = null;

    /**
     * The Queue Manager Name.
     */
    private String name;

    /**
     * A free format description for the Queue Manager instance.
     */
    private String description;

    /**
     * The default MQeRecoverableQueueStore for new MQeQueue objects.
     */
    private String queueStore = null;

    /**
     * The MQeRegistry object used to access settings. This is the private registry.
     */
    private MQeRegistry registry;

    /**
     * Remember the MQeFields object we activated with to allow unprotected access to secure Registry's at a later
     * date.
     */
    private MQeFields startupParams;

    /**
     * Save key ring password for future reference.
     */
    private byte[] keyRingPwd_D;

    /**
     * Save private session PIN.
     */
    private byte[] pregPIN_D;

    /**
     * Key used when activating queues.
     */
    private MQeKey key;

    /**
     * Queue manager rules that may influence processing.
     */
    private MQeQueueManagerRule rules;

    /* Prototype class name for rules Object */
    private String rulesClassName;

    // Monitor used to wake the asynchronous message service thread.
    private final Object asyncMessageService = new Object();

    // Background thread servicing asynchronous transmission.
    private MQeThread asyncMessageServiceThread;

    /**
     * The communications manager for instantiating and managing MQeCommunications objects.
     */
    private final MQeCommunicationsManager communicationsManager;

    /**
     * The transports for this Queue Manager.
     */
    final private Vector queueManagerProxies = new Vector();

    /**
     * Maps registry names to the registries added through addPrivateRegistry.
     */
    private final Hashtable registryHashtable = new Hashtable();

    /**
     * Set when a message is waiting to go out. run() acts on it only if some proxy reports pending
     * messages.
     */
    private volatile boolean newMsgToTransmit = false;

    /**
     * Set by triggerTransmission so that run() transmits even without a new message.
     */
    private volatile boolean queuedTriggerRequest = false;

    private static final String ExceptStr_QMgr_NotActive = "Queue Manager not active";

    /*
     * Transport threads
     */
    private int maxTxThreads = -1;

    protected static final String QMgr_maxTxThreads = "maxTxThreads";

    private final MQeThreadPool txThreadPool;

    /**
     * Maps alias to real queue manager name; saved in the configuration under
     * QUEUEMANAGER_ALIASES.
     */
    private final Hashtable queueManagerAliases = new Hashtable();

    private static int _threadCounter = 0;

    private static final int QMSTATE_ACTIVE = 1;

    private static final int QMSTATE_CLOSING = 2;

    private static final int QMSTATE_CLOSED = 0;

    /**
     * Starts closed. Only activate(String) sets it to active; close passes through closing back to
     * closed.
     */
    private volatile int qmState = QMSTATE_CLOSED;

    //
    // check whether class MQeBridgeManager exists and initialise MQeBridgeManager accordingly
    private static boolean hasBridgeManager = true;

    /**
     * The communications manager and the transmission pool both get this instance. The pool uses
     * it as its MQeThreadPool.Target, calling back threadPoolRun and threadPoolReport.
     */
    public MQeQueueManager()
    {
        communicationsManager = new MQeCommunicationsManager(this);
        txThreadPool = new MQeThreadPool(this, "TxPool");

        try
        { // locate BridgeManager
            // This only probes whether the class is present. A missing class clears the static
            // flag, and every bridge call in this class is then skipped. The flag is shared by all
            // instances.
            Class.forName("com.ibm.mqe.MQeBridgeManager");
        } catch (ClassNotFoundException classNotFound)
        { // BridgeManager does not exist
            hasBridgeManager = false;
        }
        MQeTrace.trace(this, (short) -25120, 3145732L);
    }

    /**
     * Constructs and activates in one step, using the file based registry in dirName.
     */
    public MQeQueueManager(String name, String dirName) throws Exception
    {
        this();
        activate(name, dirName);
    }

    /**
     * Gives a local queue's attribute the registry its authenticator needs. This applies only when
     * the attribute's fields hold the entry tested below and the authenticator requires a
     * registry, and then the queue manager's own registry must be secure, or code 321 is thrown.
     */
    private final void _addLocalQueue(MQeQueue aQueue) throws Exception
    {

        String queueName = aQueue.getQueueName();
        MQeAttribute pa = aQueue.getQueueAttribute();

        if (null != pa)
        {
            // Need to set attribute registry's if attribute rquires
            // If required and not secure then abort.
            MQeFields attr;

            attr = pa.query();

            if (attr.contains("\u0098")
                    && pa.getAuthenticator().isRegistryRequired())
            {

                if (!registry.isSecure())
                {

                    // Secure Registry required by attribute
                    MQeTrace.trace(this, (short) -19901, 2129921L);
                    throw new MQeException(321,
                            "secure registry required");

                }
                // ensure Registry for attribute not the same as queue manager.
                MQeRegistry r;
                String targReg = null;

                if (attr.contains("\u00a0"))
                    targReg = attr.getAscii("\u00a0");

                MQeTrace.trace(this, (short) -19900, 2097152L, targReg, queueName,
                        attr.getAscii("\u0098"));

                // An authenticator targeting a registry other than the queue manager's gets its
                // own registry, registered under the target name. A registry left over from
                // earlier use of the queue is closed and then activated again by
                // addPrivateRegistry.
                if (!pa.getTarget().equals(registry.getRegistryName()))
                {

                    r = pa.getRegistry();

                    if (null == r)
                    {
                        r = new MQeRegistry();
                        pa.setRegistry(r);
                    }
                    else
                    {
                        // Can have reference to unused registry if addLocalQueue
                        // is called after removeLoacalQueue and reuse of queue.
                        // close and free useless registry
                        r.close();
                    }
                    addPrivateRegistry(pa.getTarget(), r);
                }
                else
                {
                    // When the target is the queue manager's registry, the attribute shares it,
                    // but only if it has no registry yet.
                    if (null == pa.getRegistry())
                    {
                        pa.setRegistry(registry);
                    }
                }
            }
        }

    }

    private final void _closeCleanup() throws Exception
    {
        // Final close step, run after all components have stopped, whether they stopped on request
        // or by force.
        MQeTrace.trace(this, (short) -19902, 2097156L);
        if (null != registry)
        {
            registry.close();
            registry = null;
        }
        // The startup fields and the PIN and password digests are dropped. addPrivateRegistry only
        // creates a digest while its field is null, so a later activation builds fresh ones from
        // its own parameters.
        startupParams = null;
        keyRingPwd_D = null;
        pregPIN_D = null;
        qmState = QMSTATE_CLOSED;
        // Clearing the default lets a new queue manager activate in this JVM. setQueueManagerName
        // rejects activation while any default is set.
        defaultQueueManager = null;
        MQeTrace.trace(this, (short) -19903, 2097160L);
    }

    private final boolean _closeIsClosed()
    {
        // True only when the service thread has gone and the event trigger, transmission pool,
        // communications manager, bridge (if present) and every proxy are no longer running. The
        // checks stop at the first one still running.
        boolean ok = false;
        // The field is cleared only by run() on exit, so a non-null value means the service thread
        // has not finished.
        MQeThread thr = asyncMessageServiceThread;
        if (null != thr)
        {
            MQeTrace.trace(this, (short) -19904, 2097152L);
        }
        else
        {
            if (MQeEventTrigger.Singleton().runnableIsRunning())
            { // running
                MQeTrace.trace(this, (short) -19905, 2097152L);
            }
            else
            {
                if (txThreadPool.runnableIsRunning())
                { // running
                    MQeTrace.trace(this, (short) -19906, 2097152L);
                }
                else
                {
                    if (communicationsManager.runnableIsRunning())
                    { // running
                        MQeTrace.trace(this, (short) -19907, 2097152L);
                    }
                    else
                    {
                        if (hasBridgeManager && !MQeBridgeManager.isClosed())
                        { // running
                            MQeTrace.trace(this, (short) -19908, 2097152L);
                        }
                        else
                        {
                            ok = true;
                        }
                    }
                }
            }
        }
        // Proxies are checked only when every other component has already stopped.
        for (int ix = 0; ok && ix < queueManagerProxies.size(); ix++)
        { // running
            MQeQueueManagerProxy prx = (MQeQueueManagerProxy) queueManagerProxies
                    .elementAt(ix);
            if (prx.runnableIsRunning())
            { // running
                MQeTrace.trace(this, (short) -19909, 2097152L, prx
                        .getName());
                ok = false;
            }
        }
        MQeTrace.trace(this, (short) -19910, 2097160L, new Boolean(ok));
        return ok;
    }

    /**
     * Forces a stop of whatever did not stop on request. Order: bridge, event trigger,
     * transmission pool, service thread, proxies still running, and communications manager last.
     */
    private final void _closeNow() throws Exception
    {
        MQeTrace.trace(this, (short) -19911, 2097156L);
        if (hasBridgeManager && !MQeBridgeManager.isClosed())
            MQeBridgeManager.close();

        MQeEventTrigger.Singleton().runnableDemandStop(100L);
        { // program block to localise named declarations
            MQeThread thr;
            txThreadPool.runnableDemandStop(1000L);
            synchronized (asyncMessageService)
            {
                thr = asyncMessageServiceThread;
                MQeTrace.trace(this, (short) -19912, 2097152L);
                asyncMessageService.notifyAll();
            }
            // The join happens after leaving the monitor. The service thread must reacquire
            // asyncMessageService to return from wait(), so joining while holding it would block
            // both threads.
            if (null != thr)
            {
                MQeThread.setRequestStop();
                MQeTrace.trace(this, (short) -19913, 2097152L);
                thr.mqeJoin();
            }
        } // block
        MQeTrace.trace(this, (short) -19914, 2097152L);
        { // program block to localise named declarations
            Enumeration list;
            list = queueManagerProxies.elements();
            MQeQueueManagerProxy prx;
            while (list.hasMoreElements())
            {
                prx = (MQeQueueManagerProxy) list.nextElement();
                if (prx.runnableIsRunning())
                { // thread is stillrunning
                    prx.runnableDemandStop(100);
                } // thread is stillrunning
            } // repeat
        } // block
        communicationsManager.runnableDemandStop(100L);
        MQeTrace.trace(this, (short) -19915, 2097160L);
    }

    private final void _closeRequest()
    {
        // Only an active queue manager has its bridge, event trigger, service thread, transmission
        // pool and proxies asked to stop. The communications manager is asked to stop in every
        // state.
        if (QMSTATE_ACTIVE == qmState)
        { // active
            MQeTrace.trace(this, (short) -19916, 2097152L);
            if (hasBridgeManager && !MQeBridgeManager.isClosed())
                try
                { // guard close
                    MQeBridgeManager.close();
                } catch (Exception xc)
                { // could do trace here
                } // guard close
            // The state becomes closing before the service thread is woken, so its loop sees an
            // inactive queue manager and exits instead of waiting again. assertActive also treats
            // callers differently in this state.
            qmState = QMSTATE_CLOSING;
            MQeEventTrigger.Singleton().runnableRequestStop();
            synchronized (asyncMessageService)
            {
                asyncMessageService.notifyAll();
            }
            txThreadPool.runnableRequestStop();
            int ix;
            for (ix = 0; ix < queueManagerProxies.size(); ix++)
            { // send request stop
                MQeQueueManagerProxy prx = (MQeQueueManagerProxy) queueManagerProxies
                        .elementAt(ix);
                prx.runnableRequestStop();
            } // send request stop
        } // active
        communicationsManager.runnableRequestStop();
    }

    private final void _ensureBackgroundThreadStarted()
    {
        if (isQueueManagerActive() && ((null == asyncMessageServiceThread)
                || (!asyncMessageServiceThread.isAlive())))
        {
            MQeTrace.trace(this, (short) -19917, 2097152L);
            asyncMessageServiceThread = new MQeThread(this, "(QM)" + this.name
                    + " AsyncServiceThread " + Integer.toString(allocThreadNum()));
            asyncMessageServiceThread.setPriority(Thread.currentThread()
                    .getPriority() - 1);
            asyncMessageServiceThread.start();
        } // thread should start
    }

    /**
     * A null name means the local queue manager. An alias is resolved one level only. This method
     * can also add to queueManagerProxies, so callers that need a consistent list lock it first.
     */
    private final MQeQueueManagerProxy _findQueueManagerProxy(
            String queueManagerName)
    {
        if (null == queueManagerName)
        {
            queueManagerName = this.name; // use local qmgr name
        }
        else
        {
            String realName = queueManagerAliasGet(queueManagerName);
            if (null != realName)
            {
                queueManagerName = realName;
            }
        }

        MQeQueueManagerProxy result = null;

        // Find the MQeQueueManagerProxy for this queueManagerName
        Enumeration elx = queueManagerProxies.elements();
        while (null == result && elx.hasMoreElements())
        {
            MQeQueueManagerProxy qmp = (MQeQueueManagerProxy) elx.nextElement();
            if (qmp.getName().equals(queueManagerName))
            {
                result = qmp;
            }
        }

        // A proxy is created and remembered only when the communications manager returns a
        // connection for the name. Otherwise the result is null.
        if (null == result)
        {
            // No MQeQueueManagerProxy found. Make sure one is created
            // if communications is possible
            if (null != this.getCommunicationsManager().getConnection(
                    queueManagerName))
            {
                result = new MQeQueueManagerProxy(this, queueManagerName);
                queueManagerProxies.addElement(result);
            }
        }

        return result;
    }

    /**
     * Proxies are searched in list order, and the first store and forward queue found wins.
     */
    private final MQeStoreAndForwardQueue _findStoreAndForwardQueueFor(
            String queueManagerName)
    {
        // Find a remote queue representative for this Queue Manager
        Enumeration qmgrs = queueManagerProxies.elements();
        MQeStoreAndForwardQueue q = null;
        while (null == q && qmgrs.hasMoreElements())
        {
            q = ((MQeQueueManagerProxy) qmgrs.nextElement())
                    .findStoreAndForwardQueueFor(queueManagerName);
        }
        return q;
    }

    /**
     * Generate a Confirm ID for the msgID and queue named, derived from a double SHA digest of the
     * local queue manager name, origin queue manager, queue and message id.
     */
    private final long _generateConfirmId(String originQMgr, String queue,
            long msgID)
    {
        byte[] sha = new byte[20];
        byte[] sha2 = new byte[sha.length];
        byte[] confirmIDbin = new byte[8];
        long confirmID;
        // The digest input is the plain concatenation of local name, origin queue manager, queue
        // and message id. For local "QM1", origin "QM2", queue "Q" and id 42 it is the text
        // "QM1QM2Q42".
        byte[] confirmBase = asciiToByte(this.name + originQMgr + queue + msgID);
        MQeKey.sha(null, confirmBase, 0, confirmBase.length, sha, 0);
        MQeKey.sha(null, sha, 0, sha.length, sha2, 0);
        // The eight byte ID takes its first four bytes from the first digest and its last four
        // from the digest of that digest, and is then read back as a long. The same four inputs
        // always give the same ID, which is how a later confirm or undo finds the message locked
        // by a put or get.
        System.arraycopy(sha, 0, confirmIDbin, 0, confirmIDbin.length / 2);
        System.arraycopy(sha2, 0, confirmIDbin, confirmIDbin.length / 2,
                confirmIDbin.length / 2);
        confirmID = byteToLong(confirmIDbin, 0);
        return confirmID;
    }

    /**
     * Both names must be non-empty (code 104), the queue manager must be known (code -106), and
     * the queue name must be free on that proxy (code 105).
     */
    private final void _preAddChecks(MQeQueue queue) throws Exception
    {

        boolean result = false;
        String qmgrName = queue.getQueueManagerName();
        String queueName = queue.getQueueName();

        if ((null == queueName) || (0 == queueName.length())
                || (null == qmgrName) || (0 == qmgrName.length()))
            throw new MQeException(104,
                    "Queue not valid");

        MQeQueueManagerProxy qmp = _findQueueManagerProxy(qmgrName);

        if (null == qmp)
        { // unknown qmgr
            throw new MQeException(-106,
                    "Queue Manager not known");
        } // unknown qmgr

        if (null != qmp.findExactQueue(queueName))
            throw new MQeException(105,
                    "Queue " + qmgrName + "+" + queueName
                            + " already exists");

        // check if its HSQ or S&F
        if (queue instanceof MQeHomeServerQueue)
            result = isThereAHomeServerQueueFor(qmgrName);
        else if (queue instanceof MQeStoreAndForwardQueue)
            result = isThereAStoreAndForwardQueueTo(qmgrName);

        // Only one home server queue and one store and forward queue are allowed per target queue
        // manager.
        if (result)
        { // entry exists
            String q = queue.type();
            // The text after the first ':' of the type names the kind of queue. "x:HomeServer"
            // gives "HomeServer". With no ':' the index is -1, so the whole type is used.
            String qType = q.substring(q.indexOf(":") + 1);
            throw new MQeException(105, qType
                    + " already exists to " + qmgrName);
        } // entry exists
    }

    /**
     * Loads configuration and queues from the primary registry. It must run before activation, and
     * a missing configuration gives code 113.
     */
    private void _processRegistry() throws Exception
    {

        String[] reg;

        MQeFields qmgrConfig = registry.readFields(
                MQeQueueManager.QueueManager, this.name);

        if (qmgrConfig == null)
        {

            throw new MQeException(113,
                    "Queue Manager not configured");
        }

        // PROCESS THE REGISTRY VERSION
        long registryVersion = shortsToLong((short) 1,
                (short) 0,
                (short) 0,
                (short) 0);
        // A configuration without the version field is treated as version 1,0,0,0 and compared
        // with the minimum. dumpToFields always writes the minimum, so configurations it saved
        // pass this check.
        if (qmgrConfig.contains(REGISTRY_DATA_FORMAT_VERSION))
            registryVersion = qmgrConfig.getLong(REGISTRY_DATA_FORMAT_VERSION);
        if (registryVersion < MINIMUM_REQUIRED_REGISTRY_FORMAT_VERSION)
            throw new MQeException(
                    109,
                    "The registry specified is of version "
                            + byteToHex(longToByte(registryVersion))
                            + " and the current code level requires version "
                            + byteToHex(longToByte(MINIMUM_REQUIRED_REGISTRY_FORMAT_VERSION)));

        // RESTORE SOME VALUES FROM THE REGISTRY
        this.restoreFromFields(qmgrConfig);
        MQeTrace.trace(this, (short) -19918, 2097152L, rulesClassName);
        MQeTrace.trace(this, (short) -19919, 131072L,
                getChnlAttributeRuleName());

        // PROCESS THE COMM RULES
        communicationsManager.processRegistry(registry);

        // INITIALIZE THE QUEUES
        reg = registry.list("Queue");

        // Every listed queue entry must be readable, or activation fails with code 303 naming the
        // entry.
        for (int k = 0; k < reg.length; k++)
        {
            MQeQueue queue = (MQeQueue) fromMQeFieldsRepresentation(registry
                    .readFields("Queue", reg[k]));
            if (queue == null)

                throw new MQeException(303,
                        "Registry entry for " + reg[k] + " does not exist");

            MQeQueueManagerProxy qmp = _findQueueManagerProxy(queue
                    .getQueueManagerName());

            // A queue whose queue manager has no proxy, because no connection is known for it, is
            // kept under a new proxy named after the local queue manager.
            if (null == qmp)
            { // unknown qmgr
                qmp = new MQeQueueManagerProxy(this, this.name);
                queueManagerProxies.addElement(qmp);
            }

            // The owner is set before the proxy takes the queue.
            queue.setOwningQueueManager(this);
            qmp._reallyAdd(queue);

            // Local queues and asynchronous remote queues get the same registry set-up as
            // _addLocalQueue, except that the secure registry check is not made here.
            if (!queue.isRemoteQueue() || !queue.isSynchronous())
            { // queue is local
                MQeAttribute qa = queue.getQueueAttribute();
                if (null != qa && null != qa.getAuthenticator()
                        && qa.getAuthenticator().isRegistryRequired())
                { // authenticator requires a Registry
                    String targ = qa.getTarget();
                    MQeRegistry areg = qa.getRegistry();
                    if (!targ.equals(this.getName()))
                    { // remote authenticator
                        if (null == areg)
                        { // no Registry object
                            areg = new MQeRegistry();
                            qa.setRegistry(areg);
                        } // no Registry object
                        else
                        { // old Registry object
                            areg.close();
                        } // old Registry object
                        addPrivateRegistry(targ, areg);
                    } // remote authenticator
                    else
                    { // local authenticator
                        qa.setRegistry(this.getRegistry());
                    } // local authenticator
                } // authenticator requires a Registry
            } // queue is local

        }
    }

    /**
     * Activate the Queue Manager, using file based registry for default parameters.
     * 
     * @param qmName
     *            String Queue Manager name.
     * @param dirNameP
     *            String Directory of File Based Queue Manager defaults.
     * @exception Exception
     */
    public synchronized void activate(String qmName, String dirNameP)
            throws Exception
    {

        try
        { // trace wrapper
            MQeTrace.trace(this, (short) -19920, 3145732L);
            MQeFields startupParams = new MQeFields();
            MQeFields qmgrAttrs = new MQeFields();

            // Setup Queue Manager parameters
            qmgrAttrs.putAscii(Name, qmName);
            startupParams.putFields(QueueManager, qmgrAttrs);

            // Setup File Registry parameters
            MQeFields regAttrs = new MQeFields();
            startupParams.putFields(MQeQueueManager.Registry, regAttrs);

            // Set up the registry directory name
            regAttrs.putAscii("DirName", dirNameP);

            this.activate(startupParams);
            MQeTrace.trace(this, (short) -19921, 3145736L);
        }
        // trace wrapper
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -25100, 1081352L, e);
            throw e;
        }
    }

    /**
     * Activate the Queue Manager.
     * 
     * @param startupParamsP
     *            MQeFields startup parameters.
     * @exception Exception
     *                Thrown if Queue Manager already running.
     */
    public synchronized void activate(MQeFields startupParamsP)
            throws Exception
    {

        try
        { // trace wrapper
            MQeTrace.trace(this, (short) -19922, 3145732L);
            assertInactive();

            // Save startup parameters
            startupParams = startupParamsP;

            // Parameters for Queue Manager and Registry
            MQeFields qmgrAttrs = startupParamsP
                    .getFields(MQeQueueManager.QueueManager);
            MQeFields regAttrs = startupParamsP
                    .getFields(MQeQueueManager.Registry);

            // Set the queue manager name
            setQueueManagerName(qmgrAttrs.getAscii(MQeQueueManager.Name));

            // Create the Registry and add it to the list of Registry's
            // Primary Registry is the KEY one. All other Registry's must
            // be added after activate.
            this.registry = new MQeRegistry();
            // addPrivateRegistry reads this.registry, so the primary registry must be assigned
            // before it is added. _processRegistry then reads the queue manager configuration from
            // it.
            addPrivateRegistry(this.name, registry, regAttrs);
            // The registry is processed while still inactive, because restoreFromFields refuses to
            // run on an active queue manager. activate(String) switches the state afterwards.
            MQeTrace.trace(this, (short) -19924, 2097152L, this.name);

            // Process the Registry for defaults etc.
            this._processRegistry();

            // Activate the local queue manager
            activate(this.name);

            // Rules loaded from the registry hear of the activation only after threads are started
            // and the activation event has fired.
            if (null != rules)
                rules._queueManagerActivate();
            MQeTrace.trace(this, (short) -25125, 3145736L);
        } // trace wrapper
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -25101, 1081352L, e);
            throw e;
        }
    }

    /**
     * Activate the Queue Manager. Do the real work of starting the QMgr, This assumes Registry
     * settings have been created by the method callee.
     * 
     * @param qmName
     *            String Queue Manager name.
     * @exception Exception
     *                Thrown if Queue Manager already running.
     */
    protected synchronized void activate(String qmName) throws Exception
    {
        // Expects the registry and configuration to be in place already. It sets the state and
        // starts the background components.
        assertInactive();

        // The name is checked against any existing default queue manager before this instance
        // becomes the default.
        setQueueManagerName(qmName);

        defaultQueueManager = this;
        MQeTrace.trace(this, (short) -19925, 2097152L, qmName);
        // The state must be active before _ensureBackgroundThreadStarted, which starts the service
        // thread only for an active queue manager.
        qmState = QMSTATE_ACTIVE;
        // The event trigger is a shared singleton that close stops, so it is reset before being
        // started again.
        MQeEventTrigger.Singleton().runnableReset();
        MQeEventTrigger.Singleton().runnableStart();
        communicationsManager.runnableStart();
        if (hasBridgeManager)
            MQeBridgeManager.activate(registry);
        _ensureBackgroundThreadStarted();
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_QUEUEMANAGER_ACTIVATED, null);
    }

    /**
     * Function to add a Message Listener for an application. This is for local queues only.
     * 
     * @param l
     *            MQeMessageListenerInterface The class for receiving asynchronous message callbacks.
     * @param theQueueName
     *            String name of local queue
     * @param appFields
     *            MQeFields Application specific Object for information by MessageListenerInterface
     * @exception Exception
     */
    public void addMessageListener(MQeMessageListenerInterface l,
            String theQueueName, MQeFields appFields) throws Exception
    {
        try
        { // trace wrapper
            MQeTrace.trace(this, (short) -19926, 3145732L);
            assertActive();

            MQeQueueControlBlock queueCB = getQueueControlBlock(getName(),
                    theQueueName,
                    true);

            queueCB.addListener(l, appFields);

            MQeTrace.trace(this, (short) -19927, 3145736L);
        } // trace wrapper
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -25102, 1081352L, e);
            throw e;
        }
    } // addMessageListener()

    /**
     * Function to add a alternate private MQeRegistry for encryption keys etc.
     * 
     * @param name
     *            The Registry name.
     * @param privSession
     *            The private MQeRegistry.
     * @exception Exception
     *                Standard.
     */
    final public void addPrivateRegistry(String name,
            MQeRegistry privSession) throws Exception
    {
        // Takes its settings from the stored startup fields, so it needs a prior
        // activate(MQeFields). Those fields are changed in place by the call below.
        addPrivateRegistry(name, privSession, startupParams
                .getFields(MQeQueueManager.Registry));
    }

    /*
     * Add a private registry and activate it for application use, unless it is the already active
     * queue manager registry.
     */
    final protected void addPrivateRegistry(String name,
            MQeRegistry privSession, MQeFields regAttrs) throws Exception
    {

        // A null name is rejected with code 7 before anything is changed.
        if (null == name)
        {
            MQeTrace.trace(this, (short) -19928, 2129920L);
            throw new MQeException(7,
                    "addPrivateRegistry: null name");
        }
        MQeTrace.trace(this, (short) -19929, 2097152L, name);

        // Without a LocalRegType the registry defaults to the file session class. A failure to
        // store that default is ignored.
        if (regAttrs.contains("LocalRegType"))
        {
            MQeTrace.trace(this, (short) -19930, 2097152L, regAttrs
                    .getAscii("LocalRegType"));
        }
        else
        {
            MQeTrace.trace(this, (short) -19931, 2129920L);

            // no LocalRegType given, so default to a file session
            try
            {
                regAttrs.putAscii("LocalRegType",
                        "com.ibm.mqe.registry.MQeFileSession");

            } // try putAscii

            catch (Exception e)
            {
            } // Just ignore exception
        }

        /*
         * Add the MQeRegistry to the Hashtable
         */
        try
        { // add to table
            // A registry added under an existing name replaces the earlier one in the table. A
            // failure here is only traced.
            registryHashtable.put(name, privSession);
            MQeTrace.trace(this, (short) -19932, 2097152L);
        } catch (Exception e)
        { // trace exception
            MQeTrace.trace(this, (short) -19933, 32769L, e);
        } // trace exception

        /*****************************************************************************
         * Keep a local key built from the PIN, and mask the PIN and the KeyRingPassword with a SHA digest for
         * VM life.
         ****************************************************************************/

        // If we are to protect the inputs, then we need a key
        if (regAttrs.contains("PIN"))
        {
            // The key is rebuilt from the plain PIN each time one is supplied; it is the key later
            // used when activating queues.
            key = new MQeKey();
            key.setLocalKey(regAttrs.getAscii("PIN"));
        }

        // Save the private session PIN and prepare to protect it during this VM session
        if (regAttrs.contains("PIN") && null == pregPIN_D)
        {

            // Only the first PIN seen is kept, as a 20 byte digest. On later calls a missing PIN,
            // or a new plain one, is replaced by that digest before the registry is activated.
            pregPIN_D = new byte[20];

            MQeKey.sha(null,
                    asciiToByte(regAttrs.getAscii("PIN")),
                    0,
                    regAttrs.getAscii("PIN").length(),
                    pregPIN_D,
                    0);

        }
        else if (null != pregPIN_D) // Replace with protected one
            regAttrs.putAscii("PIN", byteToAscii(pregPIN_D));

        // Save the key ring password and prepare to protect it during this
        // VM session
        if (regAttrs.contains("KeyRingPassword")
                && null == keyRingPwd_D)
        {

            // The key ring password follows the same rule as the PIN: the first one is kept as a
            // digest and stands in for it on later calls.
            keyRingPwd_D = new byte[20];

            MQeKey.sha(null,
                    asciiToByte(regAttrs.getAscii("KeyRingPassword")),
                    0,
                    regAttrs.getAscii("KeyRingPassword").length(),
                    keyRingPwd_D,
                    0);

        } // key ring password not set for VM life
        else if (null != keyRingPwd_D) // Replace with protected one
        {
            regAttrs.putAscii("KeyRingPassword", byteToAscii(keyRingPwd_D));
        }

        // FINALLY, we can actually activate the registry, unless the registry is
        // already active as the registry for the QueueManager, in which case
        // it already been activated
        if (!(null != this.registry.getRegistryName() && name
                .equals(this.registry.getRegistryName())))
        {
            // The queue manager's own registry is not activated a second time when it is added
            // again under its own name.
            privSession.activate(name, regAttrs);
        }

        /*
         * Get rid of plain text secrets from external Object view
         */
        if (regAttrs.contains("PIN"))
            regAttrs.delete("PIN");
        // Removed after activation. The same MQeFields object is usually kept in startupParams, so
        // no plain PIN or password stays there.
        if (regAttrs.contains("KeyRingPassword"))
            regAttrs.delete("KeyRingPassword");

        /*
         * Bit of tracing
         */
        if (regAttrs.contains("LocalRegType"))
        {
            if (regAttrs.getAscii("LocalRegType").equals(
                    "com.ibm.mqe.registry.MQePrivateSession"))
            { // note what we found
                if (privSession.isSecure())
                {
                    MQeTrace.trace(this, (short) -19934, 2228224L, name);
                }
                else
                {
                    MQeTrace.trace(this, (short) -19935, 2097152L, name);
                }
            }
            if (regAttrs.getAscii("LocalRegType").equals(
                    "com.ibm.mqe.registry.MQeFileSession"))
            {
                MQeTrace.trace(this, (short) -19936, 2097152L, name);
            }
        } // test what we found
    } // addPrivateRegistry

    /**
     * Add a queue to this Queue Manager. First checks if the queue already exists.
     * 
     * @param queue
     *            the MQeQueue
     * @exception Exception
     */
    public void addQueue(MQeQueue queue) throws Exception
    {

        MQeTrace.trace(this, (short) -19937, 2097156L, queue.getQueueName());

        // Duplicate and kind checks run before the rules see the queue. The rules' answer decides
        // whether the queue is activated straight away.
        _preAddChecks(queue);

        boolean activated = false;

        if (null != rules)
            activated = rules._addQueue(queue);

        // _preAddChecks has already ensured a proxy exists for this queue manager name.
        MQeQueueManagerProxy qp = this._findQueueManagerProxy(queue
                .getQueueManagerName());

        queue.setOwningQueueManager(this);
        qp._reallyAdd(queue);

        // Only local queues get registry set-up for their attribute.
        if (!queue.isRemoteQueue())
            this._addLocalQueue(queue);

        // Activation happens last, once the queue is owned, listed and has its registry.
        if (activated)
            queue.activateQueue(getKey(), true);
        MQeTrace.trace(this, (short) -19938, 2097160L, queue.getQueueName());
    }

    /**
     * Delete a Queue.
     * <p>
     * A validation check is performed for the existence of the queue and the queue being empty.
     * <p>
     * If the checks are passed, the queue is stopped, its registry entry updated, its queue store erased
     * and it is removed from the QueueManager.
     * 
     * @exception com.ibm.mqe.MQeException
     *                queue manager not known, queue does not exist, or queue not empty
     */
    public final MQeQueue adminDeleteQueue(String qmgr, String queueName)
            throws Exception
    {
        MQeQueue thisQueue = null;
        MQeQueueControlBlock queueCB = null;
        // The whole deletion holds the lock on the proxy list, which _getQueueControlBlock also
        // takes, so lookups wait until the queue is gone.
        synchronized (queueManagerProxies)
        { // single thread at a time
            MQeQueueManagerProxy qp = this._findQueueManagerProxy(qmgr);

            if (null == qp)
            { // unknown qmgr
                throw new MQeException(-106,
                        "Queue Manager not known");
            } // unknown qmgr

            // Find Queue
            thisQueue = qp.findExactQueue(queueName);

            if (null == thisQueue)
            { // does not exist
                throw new MQeException(108, "Queue "
                        + qmgr + "+" + queueName + " does not exist");
            } // does not exist

            try
            {
                // getQueue locks the queue; the finally block always releases it. Steps then run
                // in order: purge, rules, emptiness check, stop, registry update, erase store,
                // release resources, remove from proxy.
                queueCB = thisQueue.getControlBlock();
                queueCB.getQueue();
                // get rid of timed expired messages
                thisQueue.purgeExpiredMessages();
                // delete the queue from a rule perspective
                if (null != rules)
                    rules._removeQueue(thisQueue);
                // Expired messages were purged first, so only live messages block deletion. A
                // queue that still holds any keeps its place and code 107 is thrown.
                if (0 < thisQueue.getNumberOfMessages())
                { // empty
                    throw new MQeException(107,
                            "Queue not empty");
                } // empty
                // stop the local queue and release resources
                thisQueue.runnableDemandStop(100);
                // update the registry entry
                thisQueue.registryUpdate(getRegistry(), getSeparator());
                // delete the queue store
                MQeQueueManagerProxy.eraseQueueStore(thisQueue);
                // release the resources
                queueCB.deleteResourceReference();
                // remove from proxy list of queue
                qp._reallyRemove(thisQueue);

                MQeTrace.trace(this, (short) -19939, 2097152L,
                        qmgr,
                        getSeparator(),
                        queueName);
            }
            finally
            {
                // Unlock the queue
                queueCB.releaseQueue();
            } // try and make sure queue released

        } // single thread at a time

        return thisQueue;
    } // adminDeleteQueue

    public final MQeQueueControlBlock adminGetQueueControlBlock(String qmgr,
            String queueName, boolean createIfNecessary) throws Exception
    {
        // Unlike getQueueControlBlock, the queue is not activated here, and no remote
        // representative is created. A null result becomes code 108.
        String qmgrName = this.__validateQueueManagerName(qmgr);
        MQeQueueControlBlock queueCB = this._getQueueControlBlock(qmgrName,
                queueName,
                createIfNecessary);
        if (null == queueCB)
        {
            throw new MQeException(108, "Queue "
                    + queueName
                    + "'"
                    + qmgrName
                    + " does not exist");
        }
        return queueCB;
    }

    // Give me a thread ID number
    synchronized private static int allocThreadNum()
    {
        // The counter is shared by all instances and starts at 1. It only numbers thread names.
        _threadCounter++;
        return _threadCounter;
    }

    /**
     * Make sure that the Queue Manager is active.
     * 
     * @exception com.ibm.mqe.MQeException
     *                Thrown if Queue Manager not active.
     */
    public final void assertActive() throws MQeException
    {
        if (!isQueueManagerActive())
        {
            // While closing, a stop request is raised before throwing, which ends run()'s loop
            // when the caller is the service thread.
            if (QMSTATE_CLOSING == qmState)
            { // block thread
                MQeThread.setRequestStop();
            } // block thread
            throw new MQeException(100,
                    ExceptStr_QMgr_NotActive);
        }
    } // assertActive

    /**
     * Not needed for general application, although shown to prevent <em>duplicate activation</em>.
     * 
     * @exception MQeException
     */
    public final void assertInactive() throws MQeException
    {
        if (isQueueManagerActive())
        {
            throw new MQeException(102,
                    "Queue Manager already active");
        }
    }

    /**
     * Note that a message is pending and wake up the asynchronous message service thread.
     * 
     * @exception Exception
     */
    public final void asyncMessagePending() throws Exception
    {

        // The thread is restarted if it has died, so the wake-up below has a listener whenever the
        // queue manager is active.
        _ensureBackgroundThreadStarted();

        // wakeup the blocked input Object. (Cheaper than using private interrupt)
        synchronized (asyncMessageService)
        {
            MQeTrace.trace(this, (short) -25105, 2097664L);
            newMsgToTransmit = true;
            asyncMessageService.notifyAll();
        }
    }

    /**
     * Browse the messages on a queue.
     * <p>
     * Specifying a qmgrName of local qmgr name or null ensures local messaging.
     * 
     * @param qmgrName
     *            The local or remote Queue Manager name.
     * @param queueName
     *            The FQ name of the queue to browse.
     * @param fields
     *            Additional parameters from the application.
     * @param attr
     *            MQe.Attribute encryption and subscription requirements.
     * @return MQeEnumeration The iteration through messages.
     * @exception Exception
     */
    public MQeEnumeration browseMessages(String qmgrName, String queueName,
            MQeFields fields, MQeAttribute attr, boolean commitAttr)
            throws Exception
    {
        try
        {
            MQeTrace.trace(this, (short) -19940, 3145732L,
                    qmgrName,
                    getSeparator(),
                    queueName);

            if (attr != null)
                attr.checkKey();

            qmgrName = __validateQueueManagerName(qmgrName);
            Vector vect = new Vector();
            // A confirm ID of 0 browses without locking.
            long sequence = browseMessages(qmgrName,
                    queueName,
                    fields,
                    attr,
                    0L,
                    commitAttr,
                    vect);
            MQeTrace.trace(this, (short) -19941, 3145736L,
                    qmgrName,
                    getSeparator(),
                    queueName);
            return new MQeEnumeration(vect.elements(),
                    sequence,
                    qmgrName,
                    queueName);

        } // try trace
        catch (Exception xc)
        {
            MQeTrace.trace(this, (short) -25106, 1081352L, queueName, qmgrName, xc);
            throw xc;
        }
    }

    /**
     * Browse and auto lock messages
     * <p>
     * Specifying a qmgrName of local qmgr name or null ensures local messaging.
     * 
     * @param qmgrName
     *            The local or remote Queue Manager name.
     * @param queueName
     *            The FQ name of the queue to browse.
     * @param fields
     *            Additional parameters from the application.
     * @param attr
     *            MQe.Attribute encryption and subscription requirements.
     * @param confirmID
     *            Confirm identity for new locks.
     * @return MQeEnumeration The iteration through messages.
     * @exception Exception
     */
    public MQeEnumeration browseMessagesAndLock(String qmgrName,
            String queueName, MQeFields fields, MQeAttribute attr,
            long confirmID, boolean commitAttr) throws Exception
    {
        try
        {
            MQeTrace.trace(this, (short) -19942, 3145732L,
                    qmgrName,
                    getSeparator(),
                    queueName);

            if (attr != null)
                attr.checkKey();

            qmgrName = __validateQueueManagerName(qmgrName);
            Vector vect = new Vector();
            // A positive confirmID is turned into the derived confirm ID inside browseMessages
            // before the messages are locked.
            long sequence = browseMessages(qmgrName,
                    queueName,
                    fields,
                    attr,
                    confirmID,
                    commitAttr,
                    vect);
            MQeTrace.trace(this, (short) -19943, 3145736L,
                    qmgrName,
                    getSeparator(),
                    queueName);

            return new MQeEnumeration(vect.elements(),
                    sequence,
                    qmgrName,
                    queueName);

        } // try trace
        catch (Exception xc)
        {
            MQeTrace.trace(this, (short) -25107, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    xc);

            throw xc;

        }
    }

    /**
     * Find out if the Queue Manager is already active.
     * 
     * @return boolean <BR>
     *         True - The Queue Manager has been issued an activate. <BR>
     *         False - The Queue Manager has yet to be issued an activate.
     */
    public final boolean checkActive()
    {
        MQeTrace.trace(this, (short) -19944, 2097152L);
        return isQueueManagerActive();
    }

    /**
     * Close Queue Manager, making sure communications are complete.
     */
    synchronized public void close() throws Exception
    {

        try
        { // trace wrapper
            MQeTrace.trace(this, (short) -19945, 3145732L);

            // Now close the Queue Manager
            closeImmediate();

            MQeTrace.trace(this, (short) -25121, 3145736L);
        } // trace wrapper
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -25108, 1081352L, e);
            throw e;
        }
    }

    /**
     * Close Queue Manager, making sure communications are complete.
     */
    synchronized public void closeImmediate() throws Exception
    {

        MQeTrace.trace(this, (short) -19946, 3145732L);

        try
        {
            // Test for Queue Manager active
            assertActive();

            // Now close the Queue Manager
            if (null != rules)
                rules._queueManagerClose();

            _closeRequest();

            // Unlike closeQuiesce, there is no waiting period: anything still running right after
            // the request is stopped by force.
            if (!_closeIsClosed())
                _closeNow();

            _closeCleanup();

            MQeTrace.trace(this, (short) -24124, 3145736L);
        } // trace wrapper
        catch (Exception e)
        {

            MQeTrace.trace(this, (short) -19947, 1081352L, e);

            throw e;
        }
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_QUEUEMANAGER_CLOSED, null);
    }

    /**
     * Close the Queue Manager: Wait upto a quiece time all the queue manager operations and stop it.
     * 
     * @param closeWait
     *            the delay time in ms to wait
     * @see #close()
     */
    synchronized public void closeQuiesce(long closeWait) throws Exception
    {

        MQeTrace.trace(this, (short) -25122, 3145732L, Long.toString(closeWait), Long
                .toString(System.currentTimeMillis()));

        try
        {

            // CHECK THE QUEUE MANAGER IS ACTIVE
            this.assertActive();

            // ISSUE THE EVENT

            if (null != rules)
                rules._queueManagerClose();

            // INFORM PROXIES AND RUNNABLES WE JUST WANT TO QUIECE
            this._closeRequest();

            // WAIT UTIL THEY HAVE CLOSED
            long deadline = System.currentTimeMillis() + closeWait;
            // Polls every 100 ms until the deadline. With closeWait 500 there are at most about
            // five further checks. A zero or negative closeWait gives a single check and then a
            // forced stop.
            boolean closed;
            closed = _closeIsClosed();
            while (!closed && deadline > System.currentTimeMillis())
            { // wait a bit then test again
                try
                {
                    // An interruption is only traced; polling goes on until the deadline.
                    Thread.sleep(100);
                } catch (InterruptedException iex)
                {
                    MQeTrace.trace(this, (short) -19948, 2097152L);
                } // guard interrupted
                closed = _closeIsClosed();
            } // wait a bit then test again

            // FORCE ANY NON COMPLIANT CLOSES
            if (!closed)
            { // non-compliant closes
                this._closeNow();
            } // non-compliant closes

            // AND CLOSE COMPLETELY
            this._closeCleanup();

            MQeTrace.trace(this, (short) -25123, 3145736L, Long.toString(closeWait), Long
                    .toString(System.currentTimeMillis()));

        } // trace wrapper
        catch (Exception e)
        {

            MQeTrace.trace(this, (short) -25109, 1081352L);
            throw e;
        }
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_QUEUEMANAGER_CLOSED, null);
    }

    /**
     * The confirm method.
     * 
     * @param qmgrName
     *            Queue Manager name
     * @param queueName
     *            Queue name
     * @param messageid
     *            Message id
     * @exception Exception
     *                Standard exception
     */
    public void confirm(String qmgrName, String queueName, long messageid)
            throws Exception
    {
        qmgrName = this.__validateQueueManagerName(qmgrName);
        // The ID is derived exactly as in getMessage and internalPutMessage, so it matches the one
        // stored when the message was locked.
        long confirmID = this._generateConfirmId(qmgrName,
                queueName,
                messageid);

        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                true);
        queueCB.confirm(confirmID);
    }

    public void confirmGetMessage(String qmgrName, String queueName,
            MQeFields applicationData) throws Exception
    {

        MQeTrace.trace(this, (short) -19949, 3145732L, qmgrName, getSeparator(), queueName);

        try
        {
            qmgrName = this.__validateQueueManagerName(qmgrName);
            MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                    queueName,
                    true);
            queueCB.confirmGetMessage(applicationData);
        } catch (Exception e)
        { // trace exception

            MQeTrace.trace(this, (short) -19950, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    e);
            throw e;

        } // trace exception
    }

    public void confirmPutMessage(String qmgrName, String queueName,
            MQeFields applicationData) throws Exception
    {

        MQeTrace.trace(this, (short) -19951, 3145732L, qmgrName, getSeparator(), queueName);

        try
        {
            qmgrName = this.__validateQueueManagerName(qmgrName);
            MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                    queueName,
                    true);
            queueCB.confirmPutMessage(applicationData);
        } catch (Exception e)
        { // trace exception
            MQeTrace.trace(this, (short) -19952, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    e);
            throw e;
        } // trace exception

    }

    /**
     * Delete a message from the queue.
     * <p>
     * The queue manager rules, if any, are run before the delete is passed to the queue.
     * 
     * @param qmgrName
     *            local or remote Queue Manager name
     * @param queueName
     *            The FQ name of the queue on the named Queue Manager.
     * @param applicationData
     *            Application fields.
     * @exception com.ibm.mqe.MQeException
     *                queue unknown
     */
    public void deleteMessage(String qmgrName, String queueName,
            MQeFields applicationData) throws Exception
    {

        MQeTrace.trace(this, (short) -19953, 3145732L, qmgrName, getSeparator(), queueName);
        try
        {

            qmgrName = this.__validateQueueManagerName(qmgrName);

            if (null != rules)
                rules._deleteMessage(qmgrName, queueName, applicationData);

            MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                    queueName,
                    true);
            queueCB.deleteMessage(applicationData);
        } // myself
        catch (Exception e)
        { // trace exception
            MQeTrace.trace(this, (short) -19954, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    e);
            throw e;
        } // trace exception
    }

    /*
     * Dump the QueueManager fields into a MQeFields for saving.
     */
    /*
     * registryVersion - records the registry format version that this code level writes, checked when the
     * registry is processed.
     */
    public MQeFields dumpToFields(MQeFields theFields) throws Exception
    {

        MQeTrace.trace(this, (short) -19955, 2097152L);
        // The format version is written as the minimum this code requires, so a saved
        // configuration is always accepted by _processRegistry.
        theFields.putLong(REGISTRY_DATA_FORMAT_VERSION,
                MINIMUM_REQUIRED_REGISTRY_FORMAT_VERSION);
        theFields.putUnicode(QMgr_Description, description);
        theFields.putLong(QMgr_ChnlTimeout, getChannelTimeout());
        theFields.putAscii(QMgr_Rules, rulesClassName);
        theFields.putAscii(QMgr_ChnlAttrRules, getChnlAttributeRuleName());
        theFields.putAscii(QMgr_QueueStore, queueStore);
        theFields.putInt(QMgr_maxTxThreads, maxTxThreads);
        // Aliases are written only when there is at least one. restoreFromFields reads them back
        // from the same key.
        if (0 < queueManagerAliases.size())
        { // aliases
            MQeFields fields = new MQeFields();
            Enumeration names = queueManagerAliases.keys();
            String name, value;
            while (names.hasMoreElements())
            { // dump list
                name = (String) names.nextElement();
                value = (String) queueManagerAliases.get(name);
                fields.putAscii(name, value);
            } // dump list
            theFields.putFields(QUEUEMANAGER_ALIASES, fields);
        } // aliases
        return theFields;
    }

    /**
     * Find a store and forward queue that holds messages for the named Queue Manager.
     * 
     * @return the store and forward queue, or null if none is found
     */
    public final MQeStoreAndForwardQueue findStoreAndForwardQueueFor(
            String qmName)
    {
        return _findStoreAndForwardQueueFor(qmName);
    }

    /**
     * Return the state of the bridge capability.
     * 
     * @return boolean true if this QM can be a bridge
     * @exception Exception
     */
    public final boolean getBridgeCapable() throws Exception
    {
        boolean result = false;
        // False whenever the queue manager is inactive or the bridge class is absent.
        if (isQueueManagerActive() && hasBridgeManager)
            result = MQeBridgeManager.getBridgeCapable();
        return result;
    }

    /**
     * Return TCP/IP channel timeout.
     */
    public final long getChannelTimeout()
    {
        return communicationsManager.getChannelTimeout();
    }

    /**
     * Return the channel attribute rules class name.
     * 
     * @return String class name. Null if no Rules available.
     */
    public final String getChnlAttributeRuleName()
    {
        return communicationsManager.getChannelAttributeRulesClassName();
    }

    /**
     * Return the communications manager for this Queue Manager
     */
    public final MQeCommunicationsManager getCommunicationsManager()
    {
        return communicationsManager;
    }

    /**
     * Returns the current default queue manager, or null if none is configured.
     */
    public final static MQeQueueManager getDefaultQueueManager()
    {
        return defaultQueueManager;
    }

    /**
     * Get the description for this Queue Manager.
     * 
     * @return String Description.
     */
    public final String getDescription()
    {
        return description;
    }

    final MQeKey getKey()
    {
        return key;
    }

    final int getMaximumTransmissionThreads()
    {
        return maxTxThreads;
    }

    /**
     * Get a message from a local or remote queue.
     * <p>
     * Note: Local get messaging is the same as remote with qmgrName set to local Queue Manager name, or null.
     * 
     * @param qmgrName
     *            The local or remote Queue Manager name.
     * @param queueName
     *            The FQ name of the queue to get from.
     * @param applicationData
     *            Additional parameters from the application.
     * @param subscription
     *            MQe.Attribute encryption and subscription requirements.
     * @param confirmID
     *            Get must involve a commit confirmation when greater than 0.
     */
    public MQeMsgObject getMessage(String qmgrName, String queueName,
            MQeFields applicationData, MQeAttribute subscription, long confirmID)
            throws Exception
    {

        MQeTrace.trace(this, (short) -19956, 3145732L, qmgrName, getSeparator(), queueName);

        // TRACE WRAPPER
        try
        {

            if (subscription != null)
                subscription.checkKey();

            // -------------------------------------------------------------
            // RUN THE QUEUING RULES (if defined)
            qmgrName = this.__validateQueueManagerName(qmgrName);

            // Only a positive confirmID asks for a confirmed get. It is replaced by the derived ID
            // before the rules see it. A zero or negative value passes through unchanged.
            if (0L < confirmID)
                confirmID = _generateConfirmId(qmgrName, queueName, confirmID);

            if (null != rules)
                rules._getMessage(qmgrName,
                        queueName,
                        applicationData,
                        subscription,
                        confirmID);
        } // try trace

        catch (Exception xc)
        {

            MQeTrace.trace(this, (short) -19957, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    xc);
            throw xc;
        }

        // -------------------------------------------------------------
        // GET THE MESSAGE FROM THE QUEUE AND RETURN IT
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                true);

        return queueCB.getMessage(applicationData, subscription, confirmID);
    }

    /**
     * Get the Queue Manager name.
     * 
     * @return String Queue Manager name.
     * @exception com.ibm.mqe.MQeException
     *                Not active.
     */
    final public String getName() throws MQeException
    {
        // The name stays set after close, so this only fails before the first name is set.
        if (null == name)
        { // no name yet
            MQeTrace.trace(this, (short) -19958, 32768L);
            throw new MQeException(100, "QMgr not active");
        } // no name yet
        return name;
    }

    /**
     * Transport only API to extract a pending (waiting for confirmation) message from a queue.
     * 
     * @param queue
     *            String
     * @param params
     *            MQeFields
     * @return MQeMsgObject
     * @throws Exception
     */
    final MQeMsgObject transporterGetPendingMessage(String queue, MQeFields params,
            long handle, MQeAttribute attr) throws Exception
    {

        assertActive();

        if (attr != null)
            attr.checkKey();

        // The argument is used as the queue manager name when looking up the store and forward
        // queue, and it is passed on unchanged.
        MQeStoreAndForwardQueue saf = _findStoreAndForwardQueueFor(queue);

        if (null != saf)
        { // sf found

            MQeTrace.trace(this, (short) -19959, 2097152L);

            // The incoming channel must pass the queue's security check before any pending message
            // is handed out.
            saf._assertIncomingChannelSecurity(attr);

            return saf.getControlBlock().getPendingMessage(queue, params, handle);

        } // sf found

        throw new MQeException(108,
                "No matching store and forward queue found");
    } // transporterGetPendingMessage

    final int getPendingMessageCount()
    {
        // The sum of pending messages over all proxies. run() uses it to decide whether a wake is
        // worth a transmission.
        int count = 0;
        Enumeration qmgrs = queueManagerProxies.elements();
        while (qmgrs.hasMoreElements())
        { // all proxies and all queues
            count += ((MQeQueueManagerProxy) qmgrs.nextElement())
                    .pendingMessageCount();
        } // all proxies and all queues
        MQeTrace.trace(this, (short) -19960, 2097152L);
        return count;
    } // getPendingMessageCount

    /**
     * Return the Prototype queueing rules class name.
     */
    public final String getQMgrRuleName()
    {
        return rulesClassName;
    }

    /**
     * Get a queue control block for the given queue manager and queue name, making sure the queue is
     * active.
     * <p>
     * For a remote queue manager with no such queue, a remote queue representing it is used.
     * 
     * @param qmgrName
     *            Queue Manager name
     * @param queueName
     *            Queue name
     * @param doActivate
     *            passed on when the queue has to be activated
     * @exception com.ibm.mqe.MQeException
     *                if the queue cannot be found
     */
    public final MQeQueueControlBlock getQueueControlBlock(
            final String qmgrName, final String queueName,
            final boolean doActivate) throws Exception
    {

        MQeTrace.trace(this, (short) -19961, 2097156L, qmgrName, getSeparator(), queueName);
        __validateQueueName(queueName);

        // Looked up with create set to false, so a store and forward queue for the queue manager
        // can stand in for a missing queue.
        MQeQueueControlBlock queueCB = this._getQueueControlBlock(qmgrName,
                queueName,
                false);

        // qmgrName must not be null here. A remote representative is made only for names other
        // than the local queue manager.
        if (null == queueCB && !qmgrName.equals(this.name))
        { // try to create representative

            MQeQueueManagerProxy qmgrp = this._findQueueManagerProxy(qmgrName);
            if (null != qmgrp)
                queueCB = qmgrp.getRemoteQueueRepresenting(queueName).getControlBlock();

        } // try to create representative

        // Could not find or create queue
        if (null == queueCB)
            throw new MQeException(108, "Queue "
                    + queueName
                    + "'"
                    + qmgrName
                    + " does not exist");

        // Activation locks the queue and releases it before returning, so the caller gets an
        // unlocked control block.
        this._ensureQueueActive(queueCB, doActivate);
        MQeTrace.trace(this, (short) -19962, 2097160L, qmgrName, getSeparator(), queueName);

        return queueCB;
    } // getQueueControlBlock

    /**
     * Get the queue names known to this queue manager.
     * <p>
     * If there are no queues then the returned enumeration will contain empty.
     * <p>
     * <strong>Queues are not activated</strong>
     * <p>
     */
    public final Enumeration getQueueList() throws Exception
    {
        Vector vector = new Vector();
        Enumeration enm = queueManagerProxies.elements();

        while (enm.hasMoreElements())
        { // add all queueNameList
            ((MQeQueueManagerProxy) enm.nextElement())
                    .addAllQueueNamesTo(vector);
        } // add all queueNameList
        MQeTrace.trace(this, (short) -19963, 2097152L);
        return vector.elements();
    } // getQueueList

    /**
     * Return default recoverable queue store.
     * 
     * @return String Class Name. Null if no DQueueStore available.
     */
    public final String getQueueStore()
    {
        return queueStore;
    }

    /**
     * Get a reference to a Queue Manager by lookup name.
     * <p>
     * Since there is only one Queue Manager per process, the name can be null.
     * 
     * @param qmgrName
     *            local Queue Manager name
     * @return MQeQueueManager Requested Queue Manager whose name matches that supplied
     * @exception com.ibm.mqe.MQeException
     *                If the Queue Manager is not available
     */
    final public static MQeQueueManager getReference(String qmgrName)
            throws MQeException
    {

        MQeQueueManager qmgr = null;

        // With only one queue manager per JVM, a null name returns the default. A name must match
        // the default's name, or code -106 is thrown.
        if (null == qmgrName)
        { // no name
            qmgr = defaultQueueManager;
        } // no name
        else
        { // try name
            if (null != defaultQueueManager
                    && defaultQueueManager.getName().equals(qmgrName))
            { // match
                qmgr = defaultQueueManager;
            } // match
        } // try name
        if (null == qmgr)
        { // no match
            throw new MQeException(-106,
                    "Unknown QMgr Name");
        } // no match
        return qmgr;
    }

    /**
     * Get the private Registry being used for MQeAuthenticators etc.
     * <p>
     * A new registry object is created if none exists yet.
     * </p>
     * 
     * @return MQeRegistry The private Registry object.
     */
    public final MQeRegistry getRegistry()
    {
        // A registry created here is not put in the registry table and is not activated through
        // addPrivateRegistry.
        if (registry == null)
            registry = new MQeRegistry();
        return registry;
    }

    /**
     * Get a private Registry by name.
     * 
     * @return the registry, or null if none is known by that name
     */
    public final MQeRegistry getRegistry(String registryName)
    {
        MQeRegistry registry = null;
        if (null != registryHashtable)
        { // find registry
            // Only registries added through addPrivateRegistry are found; an unknown name gives
            // null.
            registry = (MQeRegistry) registryHashtable.get(registryName);
        } // find registry
        return registry;
    }

    public final MQeQueueManagerRule getRules()
    {
        return rules;
    }

    final String getSeparator()
    {
        // Use the local Registry separator
        if (null == registry)
        {
            // "+" is returned without a registry, because calling getRegistry here would create
            // one.
            return "+";
        }
        return this.getRegistry().getSeparator();
    }

    /**
     * Run the rules, set the attribute and put the message to the queue.
     * 
     * @param qmgrName
     *            String
     * @param queueName
     *            String
     * @param data
     *            MQeMsgObject
     * @param attr
     *            MQeAttribute
     * @param confirmID
     *            long
     * @throws Exception
     */
    public final void internalPutMessage(String qmgrName, String queueName,
            MQeMsgObject data, MQeAttribute attr, long confirmID)
            throws Exception
    {

        qmgrName = this.__validateQueueManagerName(qmgrName);

        // The rules see the caller's confirmID before it is turned into the derived ID, unlike
        // getMessage.
        if (null != rules)
            rules._putMessage(qmgrName, queueName, data, attr, confirmID);

        if (0L < confirmID)
            confirmID = _generateConfirmId(qmgrName, queueName, confirmID);

        // An attribute passed by the caller replaces any attribute already on the message.
        if (null != attr)
            data.setAttribute(attr);

        // Copy a message carrying an attribute before putting it
        if (null != data.getAttribute() && !data.contains("\u00bb"))
        {
            // A message carrying an attribute, and not marked with the entry tested above, is
            // copied before the put. The entry copied below is carried over explicitly.
            MQeMsgObject aNewDataMQeMsgObject = new MQeMsgObject(data);
            if (data.contains("\u00b3"))
                aNewDataMQeMsgObject.putByte("\u00b3", data
                        .getByte("\u00b3"));
            data = aNewDataMQeMsgObject;
        }

        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                true);
        // The queue is locked by getQueue and always released, even when the put fails.
        try
        { // lock queue

            queueCB.getQueue().putMessage(qmgrName, queueName, data, confirmID);

        } // lock queue
        finally
        { // release the queue
            queueCB.releaseQueue();
        } // release the queue
    } // internalPutMessage

    /**
     * Determine whether the Queue Manager is currently active, or not.
     * 
     * @return true if the Queue Manager is active, false if not
     */
    public final boolean isQueueManagerActive()
    {
        return (QMSTATE_ACTIVE == qmState);
    }

    final boolean isThereAHomeServerQueueFor(String queueManagerName)
    {
        boolean isIt = false;

        MQeQueueManagerProxy qmp = _findQueueManagerProxy(queueManagerName);

        /*
         * if we've found a proxy, check it...
         */
        if (null != qmp)
        {
            isIt = (null != qmp.getHomeServerQueue());
        }
        return isIt;
    }

    final boolean isThereAStoreAndForwardQueueTo(String queueManagerName)
    {

        boolean isIt = false;

        MQeQueueManagerProxy qmp = _findQueueManagerProxy(queueManagerName);

        /*
         * if we've found a proxy, check it...
         */
        if (null != qmp)
            isIt = (null != qmp.findStoreAndForwardQueueFor(queueManagerName));

        return isIt;
    }

    /**
     * Put a message to a queue.
     * <p>
     * The origin queue manager of the message is set to this queue manager unless the message asks to keep
     * its own.
     * 
     * @param qmgrName
     *            The local or remote Queue Manager name.
     * @param queueName
     *            The FQ name of the queue to put message to.
     * @param dataMsg
     *            The message.
     * @param attr
     *            MQe.Attribute encryption and subscription requirements.
     * @param confirmID
     *            The latched commit ID used to repeat Messages of same ID
     * @exception Exception
     */
    public void putMessage(String qmgrName, String queueName,
            MQeMsgObject dataMsg, MQeAttribute attr, long confirmID)
            throws Exception
    {

        MQeTrace.trace(this, (short) -19964, 3145732L, qmgrName, getSeparator(), queueName);

        try
        {
            if (attr != null)
                attr.checkKey();

            assertActive();

            // The sender's origin is kept only when the message holds both entries. Otherwise the
            // local name is stamped as the origin.
            boolean preserveQueuemgr = dataMsg
                    .contains("\u00b9");
            preserveQueuemgr = preserveQueuemgr
                    && dataMsg.contains("\u00b2");

            if (!preserveQueuemgr)
                dataMsg.putOriginQMgr(name);

            internalPutMessage(qmgrName, queueName, dataMsg, attr, confirmID);
        } // bulk try exception
        catch (Exception xc)
        {
            MQeTrace.trace(this, (short) -19965, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    xc);
            throw xc;
        } // bulk try exception
        finally
        {
            // The exit trace runs on both normal and failing paths.
            MQeTrace.trace(this, (short) -19999, 1048584L,
                    qmgrName,
                    getSeparator(),
                    queueName);
        } // exit trace

    } // putMessage

    /**
     * Put a pending message to a queue.
     * 
     * @return MQeFields
     * @throws Exception
     */
    protected final MQeFields putPendingMessage(String qmgrName,
            String queueName, MQeMsgObject data) throws Exception
    {
        qmgrName = this.__validateQueueManagerName(qmgrName);
        return this.getQueueControlBlock(qmgrName, queueName, true)
                .putPendingMessage(data);
    }

    /**
     * Add queue creation information to the private registry.
     * 
     * @param queue
     *            MQeQueue
     * @exception Exception
     */
    protected final void queueCreateRegistryEntry(MQeQueue queue)
            throws Exception
    {
        // The entry key is queue manager, separator and queue name, for example "QM1+Q1" with the
        // default separator.
        this.getRegistry().createEntry("Queue",
                queue.getQueueManagerName() + getSeparator()
                        + queue.getQueueName(), queue.toMQeFieldsRepresentation());
    }

    /**
     * Add a Queue Manager name alias.
     * 
     * @param alias
     *            Alias to add in table.
     * @param realName
     *            Name of Queue Manager from QueueManagerProxy.
     */
    public final void queueManagerAliasAdd(String alias, String realName)
    {
        // Adding an existing alias replaces its target. Hashtable throws NullPointerException for
        // a null alias or name.
        queueManagerAliases.put(alias, realName);
    }

    /**
     * Get the Queue Manager name using the alias.
     * 
     * @return String The Queue Manager name for the alias. Null if not in alias table.
     */
    public final String queueManagerAliasGet(String alias)
    {
        return (String) queueManagerAliases.get(alias);
    }

    /**
     * List all the Queue Manager aliases.
     * 
     * @return Enumeration List of the aliases in the table.
     */
    public final Enumeration queueManagerAliasList()
    {
        return queueManagerAliases.keys();
    }

    /**
     * Remove a Queue Manager alias.
     * 
     * @param alias
     *            The alias to remove.
     */
    public final void queueManagerAliasRemove(String alias)
    {
        queueManagerAliases.remove(alias);
    }

    /**
     * Method for allowing changes in the Queue Manager activated value to be written through to the Registry.
     */
    final void refreshRegistry() throws Exception
    {
        this.getRegistry().update(QueueManager,
                getName(),
                this.toMQeFieldsRepresentation(),
                true);
    }

    /**
     * Function to remove a Message Listener for an application. This is for local queues only.
     * 
     * @param mqmli
     *            MQeMessageListenerInterface The class for receiving asynchronous message callbacks.
     * @param theQueueName
     *            Name of the local queue.
     * @param appFields
     *            Application specific object for information by MessageListenerInterface
     */
    public void removeMessageListener(MQeMessageListenerInterface mqmli,
            String theQueueName, MQeFields appFields) throws Exception
    {
        MQeTrace.trace(this, (short) -19966, 3145732L, theQueueName);
        try
        {
            assertActive();
            MQeQueueControlBlock queueCB = this.getQueueControlBlock(
                    this.getName(), theQueueName, true);
            queueCB.removeListener(mqmli, appFields);
        } // bulk try exception

        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -19967, 1081352L, theQueueName, e);
            throw e;
        } // bulk try exception
    } // removeMessageListener

    /**
     * Function to remove a private MQeSession for encryption keys etc. This just closes the private registry
     * and removes it from the queue manager's list of registries.
     * 
     * @param privSession
     *            The private Registry local object.
     */
    final void removePrivateRegistry(MQeRegistry privSession)
    {
        {
            String name = privSession.getRegistryName();
            // The queue manager's own registry is never closed or removed here.
            if (!name.equals(this.name))
            {
                privSession.close();
                if (null != registryHashtable)
                {
                    registryHashtable.remove(name);
                    MQeTrace.trace(this, (short) -19968, 2097152L);
                }
            }
        }
    }

    /**
     * Restore the object in raw parameter form.
     * <p>
     * The input object is an MQeFields oriented structure, since this is the normal Queue Manager invocation.
     * 
     * @param theFields
     *            QueueManager configuration.
     */
    public final void restoreFromFields(MQeFields theFields) throws Exception
    {

        // Must run while inactive: it replaces the rules, the store and the aliases that active
        // processing uses.
        if (isQueueManagerActive())
            throw new MQeException(102,
                    "Queue Manager already active");

        description = theFields.getUnicode(QMgr_Description);

        /* Enable timeout to be changed */
        setChannelTimeout(theFields.getLong(QMgr_ChnlTimeout));

        rulesClassName = theFields.getAscii(QMgr_Rules);

        // if we have queue manager rules, create and activate them now
        if (null != rulesClassName)
        {
            // The rules are created and activated as soon as their class name is read, before the
            // other settings are restored.
            rules = (MQeQueueManagerRule) MQe.loadObject(rulesClassName);
            rules.activate(this);
        }
        // extract MQe transmission threads
        if (theFields.contains(QMgr_maxTxThreads))
            maxTxThreads = theFields.getInt(QMgr_maxTxThreads);
        // The class is checked for existence, so a bad name in the configuration makes the restore
        // fail.
        setChnlAttributeRuleName(theFields.getAscii(QMgr_ChnlAttrRules));

        queueStore = theFields.getAscii(QMgr_QueueStore);

        if (theFields.contains(QUEUEMANAGER_ALIASES))
        { // restore aliases
            MQeFields fields = theFields.getFields(QUEUEMANAGER_ALIASES);
            Enumeration names = fields.fields();
            String alias;
            while (names.hasMoreElements())
            { // dump list
                alias = (String) names.nextElement();
                queueManagerAliasAdd(alias, fields.getAscii(alias));
            } // dump list
        } // restore aliases
    }

    /**
     * Thread Runnable for Queue Manager.
     */
    public final void run()
    {

        // Body of the asynchronous service thread. Queues are activated and a first transmission
        // is triggered only when the rules allow it. It then loops until the queue manager is no
        // longer active or a stop is requested.
        boolean mayFire = true;

        // Is the Queue Manager able to fire when all local queues are activated ?
        if (null != rules)
            mayFire = rules._activateQueues();

        if (mayFire)
        { // fire off the queues always
            { // program block to localise named declarations
                Enumeration qmgrs = queueManagerProxies.elements();
                while (qmgrs.hasMoreElements())
                { // activate local queues
                    ((MQeQueueManagerProxy) qmgrs.nextElement())
                            .activateQueues();
                } // activate local queues
            } // block

            // Do a trigger transmission of messages now we have fired up all the queues.
            try
            {
                // A failed first trigger is only traced; the service loop still starts.
                this.triggerTransmission();
            } catch (Exception e)
            { // immediate trigger failed
                MQeTrace.trace(this, (short) -19969, 2097152L, e);
            } // immediate trigger failed
        }

        // Forever until we are told we are not active.
        do
        { // run until close
            try
            { // main block
                { // program block to localise named declarations
                    int msgPending = 0;

                    // The flags are set by asyncMessagePending and triggerTransmission under this
                    // same monitor, and they are read here before waiting. A notify that arrives
                    // between the check and the wait therefore cannot be lost, because the flag is
                    // already seen as set.
                    synchronized (asyncMessageService)
                    { // wait for some traffic
                        // Only wake up if there is actual work:
                        // 1. check for thread work
                        // 2. breakout thread if wake
                        int pendingCount = getPendingMessageCount();
                        // A new-message wake starts transmission only when some proxy reports
                        // pending messages. An explicit trigger request always does.
                        if (newMsgToTransmit && 0 < pendingCount)
                        { // really wake up
                            msgPending = 1;
                            MQeTrace.trace(this, (short) -25110, 2097664L,
                                    new Integer(pendingCount));
                        } // really wake up
                        if (queuedTriggerRequest)
                        { // extra transmits
                            msgPending = 1;
                            MQeTrace.trace(this, (short) -25111, 2097664L);
                        } // extra transmits
                        // No wait happens once the queue manager has left the active state, so the
                        // loop can finish after close has notified the monitor.
                        if (msgPending == 0 && isQueueManagerActive())
                        { // nothing to transmit
                            MQeTrace.trace(this, (short) -25112, 2097664L);
                            asyncMessageService.wait();
                            MQeTrace.trace(this, (short) -19970, 2097664L);
                        } // nothing to transmit
                        // Both flags are cleared on every pass, whether or not they caused the
                        // wake. Requests made while transmission runs outside the monitor set them
                        // again for the next pass.
                        newMsgToTransmit = false;
                        queuedTriggerRequest = false;
                    } // wait for some traffic

                    if (isQueueManagerActive())
                    { // active
                        // A pool still running from an earlier pass is left alone, so this wake
                        // starts no second set of transmission threads.
                        if (txThreadPool.runnableIsRunning())
                        { // is running
                            MQeTrace.trace(this, (short) -25113, 2097664L);
                        } // is running
                        else
                        { // not running
                            // The pending count is passed to the rules, which can refuse this
                            // transmission round by returning false. Without rules the pool is
                            // always started.
                            msgPending = getPendingMessageCount();
                            if (null != getRules()
                                    && !getRules()._triggerTransmission(msgPending))
                            { // no trigger
                                MQeTrace.trace(this, (short) -25115, 2097664L);
                            } // no trigger
                            else
                            { // allowed
                                // Worry about pathelogical cases: no limit, or more threads than proxies
                                msgPending = maxTxThreads;
                                // A negative maximum (the default is -1) or one above the proxy
                                // count is capped at the number of proxies. With three proxies, a
                                // maximum of -1 or 5 gives three pool threads, and a maximum of 2
                                // gives two.
                                if (0 > msgPending
                                        || queueManagerProxies.size() < msgPending)
                                { // conformant value
                                    msgPending = queueManagerProxies.size();
                                } // conformant value
                                txThreadPool.setMaximumThreads(msgPending);
                                MQeTrace.trace(this, (short) -25114, 2097664L, new Integer(
                                        msgPending));
                                // allowed
                                txThreadPool.runnableStart();
                            } // allowed
                        } // not running
                        communicationsManager.ensureBackgroundThreadStarted();
                    } // active
                } // block
            } // main block
            catch (InterruptedException e)
            {
                // May occur, so pass control back
                MQeTrace.trace(this, (short) -19971, 32769L, e);
            } catch (Throwable e)
            {
                // Any failure in a pass is traced and the loop carries on, so one bad pass does
                // not end the service thread while the queue manager is active.
                MQeTrace.trace(this, (short) -19972, 32769L, e);
            }
        } while (isQueueManagerActive() && !MQeThread.getRequestStop());

        // allow a new service thread to be started later
        asyncMessageServiceThread = null;
        MQeTrace.trace(this, (short) -19973, 2097152L);
    }

    /**
     * Set a new channel timeout.
     * 
     * @param newTimeout
     *            The new timeout value at which to set MQeCommunications instances.
     */
    public final void setChannelTimeout(long newTimeout)
    {
        communicationsManager.setChannelTimeout(newTimeout);
    }

    /**
     * Set the channel attribute rules class name.
     * <p>
     * The class is checked for existence before it is passed to the communications manager.
     * </p>
     * 
     * @param className
     *            The fully qualified prototype name.
     * @throws Exception
     *             Bad class name.
     */
    public final void setChnlAttributeRuleName(String className)
            throws Exception
    {
        // A null name clears the rules without any class check.
        if (null != className)
            loadClass(className, true);
        communicationsManager.setChannelAttributeRulesClassName(className);
    }

    /* set this when queue manager is created */
    final static void SetDefaultQueueManager(MQeQueueManager defQmgr)
    {
        // This bypasses the one-per-JVM check in setQueueManagerName.
        defaultQueueManager = defQmgr;
    }

    public final void setDescription(String newDescription)
    {
        description = newDescription;
    }

    /**
     * Has no effect.
     */
    final public void setGlobalHashTable(Hashtable ght)
    {
    }

    final void setMaximumTransmissionThreads(int maxThreads)
    {
        maxTxThreads = maxThreads;
    }

    /**
     * Set the Queue Manager Rules prototype using class.
     * <p>
     * Any existing rule is told about the new one, and the new rule is activated immediately.
     * </p>
     * 
     * @param className
     *            The fully qualified prototype name.
     * @throws MQeException
     *             Bad prototype.
     * @throws Exception
     *             Standard.
     */
    public final void setQMgrRuleName(String className) throws Exception
    {
        MQeQueueManagerRule pr = null;
        if (null != className)
        {
            pr = (MQeQueueManagerRule) MQe.loadObject(className);
        }
        // If existing one then close
        if (null != rules)
            rules.newRule(this, pr);
        // The old rule is told of its successor before being replaced. A null name clears the
        // rules. A failing class load throws before anything changes.
        rules = pr;
        if (null != rules)
            rules.activate(this);
        rulesClassName = className;
    }

    /**
     * Set the name of the Queue Manager.
     * 
     * @param qmName
     *            String Queue Manager name.
     * @exception MQeException
     *                Invalid name.
     * @exception Exception
     *                Standard
     */
    protected final void setQueueManagerName(String qmName) throws Exception
    {
        name = qmName.trim();
        if (null == name || 0 == name.length())
        {
            throw new MQeException(101,
                    "Invalid QMgr Name");
        }
        // Only one queue manager per JVM: a name is refused while any default queue manager is
        // set, including this one.
        if (null != defaultQueueManager)
        {
            throw new MQeException(12,
                    "Only 1 Queue Manager per JVM");
        }
    }

    /**
     * Set the default MQeRecoverableQueueStore for MQeQueue objects to use by default if they have not
     * explicitly set one.
     * <p>
     * The class named before any ':' is checked for existence at this time.
     * </p>
     * 
     * @param newStore
     *            The fully qualified class name
     * @exception MQeException
     *                Bad name, or no name. Standard exceptions
     */
    public final void setQueueStore(String newStore) throws MQeException
    {
        if (null == newStore || "".equals(newStore))
        {
            // bad or no name
            throw new MQeException(3, "Bad queue store");
        }
        // Only the text before the first ':' names the class. "com.x.Store:dir" checks
        // "com.x.Store". A ':' at position 0 means the whole string is checked.
        int sep = newStore.indexOf(":");
        String className = null;
        if (0 < sep)
        { // extract name
            className = newStore.substring(0, sep);
        } // extract name
        else
        {
            className = newStore;
        }
        try
        {
            loadClass(className, true);
        } catch (ClassNotFoundException cnfExc)
        { // bad name
            throw new MQeException(3, "Bad queue store: "
                    + newStore);
        } // bad name
        queueStore = newStore;
    }

    /**
     * Report path for thread pool action.
     */
    public final void threadPoolReport(int threadId, String name)
    {
        switch (threadId)
        {
        case 1:
            MQeTrace.trace(this, (short) -19974, 1L, name);
            break;
        case 2:
            MQeTrace.trace(this, (short) -19975, 2L, name);
            break;
        case 4:
            MQeTrace.trace(this, (short) -19977, 2097152L, name);
            break;
        case 100:
            MQeTrace.trace(this, (short) -19978, 2097152L, name);
            break;
        case 101:
            MQeTrace.trace(this, (short) -19980, 2097152L, name);
            break;
        case 102:
            MQeTrace.trace(this, (short) -19981, 2097152L, name);
            break;
        case 103:
            MQeTrace.trace(this, (short) -19979, 2097152L, name);
            break;
        default:
            MQeTrace.trace(this, (short) -19976, 2097152L, name);
            break;
        } // switch
    }

    /**
     * Callback method from thread run command to get something done.
     * <p>
     * Triggers transmission on the proxy at the given index.
     * 
     * @param index
     *            index number of proxy instance
     * @return boolean true if anything to do
     */
    public final boolean threadPoolRun(int index)
    {
        boolean result = false;
        // An index past the proxy count means nothing to do, and false tells the pool so.
        if (index < queueManagerProxies.size())
        { // proxy present
            MQeQueueManagerProxy prx = (MQeQueueManagerProxy) queueManagerProxies
                    .elementAt(index);
            MQeTrace.trace(this, (short) -19982, 2097664L,
                    prx.getName());
            prx.triggerTransmission();
            MQeTrace.trace(this, (short) -19983, 2097664L,
                    prx.getName());
            result = true;
        } // proxy present
        return result;
    }

    /**
     * Trigger transmitter proxies using a Runnable thread to protect against application recall and stack
     * depth. This will be orchestrated by the asynchMesage transmitter thread
     */
    public void triggerTransmission() throws Exception
    {
        MQeTrace.trace(this, (short) -19984, 3145732L);
        try
        { // trace wrapper

            // Test for Queue Manager active and async service up
            assertActive();
            // The service thread is restarted if it has died, so the request below is picked up.
            _ensureBackgroundThreadStarted();
            { // program block to localise named declarations
                // Wake up the outgoing message service thread
                synchronized (asyncMessageService)
                { // PURGE
                    MQeTrace.trace(this, (short) -25116, 2097664L);
                    // The flag makes the service thread transmit even when no new message was
                    // reported.
                    queuedTriggerRequest = true;
                    asyncMessageService.notifyAll();
                } // PURGE
            } // block
            MQeTrace.trace(this, (short) -25117, 3145736L);
        } // trace wrapper
        catch (Exception e)
        {
            // Failures, including an inactive queue manager, are traced and not rethrown to the
            // caller.
            MQeTrace.trace(this, (short) -19985, 1081352L, e);
        }
    }

    /**
     * The Undo method.
     * 
     * @param qmgrName
     *            the Queue Manager name
     * @param queueName
     *            the queue
     * @param messageid
     *            the message identifier to undo
     * @exception Exception
     *                Standard
     */
    public void undo(String qmgrName, String queueName, long messageid)
            throws Exception
    {

        MQeTrace.trace(this, (short) -19986, 3145732L, qmgrName, getSeparator(), queueName);
        qmgrName = this.__validateQueueManagerName(qmgrName);

        // The rules see the raw message id, before it is turned into the confirm ID.
        if (null != rules)
            rules._undo(qmgrName, queueName, messageid);

        long confirmID = this._generateConfirmId(qmgrName,
                queueName,
                messageid);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                true);

        queueCB.undo(confirmID);

        MQeTrace.trace(this, (short) -19987, 1081352L, qmgrName, getSeparator(), queueName);
    }

    /**
     * The Unlock method.
     * 
     * @param qmgrName
     *            the queue manager name
     * @param queueName
     *            the queue
     * @param applicationData
     *            Parameters containing message id to Unlock
     * @exception Exception
     *                Standard
     */
    public void unlockMessage(String qmgrName, String queueName,
            MQeFields applicationData) throws Exception
    {

        try
        {
            MQeTrace.trace(this, (short) -19988, 3145732L, qmgrName, getSeparator(), queueName);

            qmgrName = this.__validateQueueManagerName(qmgrName);
            MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                    queueName,
                    true);
            queueCB.unlockMessage(applicationData);
            MQeTrace.trace(this, (short) -19989, 3145732L, qmgrName, getSeparator(), queueName);

        } catch (Exception e)
        {
            MQeTrace.trace(this, (short) -25118, 1081352L,
                    qmgrName,
                    getSeparator(),
                    queueName,
                    e);
            throw e;
        }
    }

    /**
     * Wait for a message to be posted to the named queue.
     * 
     * @param qmgrName
     *            Queue Manager name
     * @param queueName
     *            Destination Queue
     * @param applicationData
     *            Application identification fields
     * @param timeoutMillis
     *            maximum time in milliseconds to wait for matching message put to queue
     * @return MQeMsgObject object at top of queue
     */
    public MQeMsgObject waitForMessage(String qmgrName, String queueName,
            MQeFields applicationData, MQeAttribute subscription, long confirmID,
            int timeoutMillis) throws Exception
    {

        MQeTrace.trace(this, (short) -19993, 2097156L, qmgrName, getSeparator(), queueName);

        if (subscription != null)
            subscription.checkKey();

        // Polls the queue every 1000 ms.
        return waitForMessage(qmgrName,
                queueName,
                applicationData,
                subscription,
                confirmID,
                timeoutMillis,
                1000);
    }

    /**
     * Checks that the Queue Manager is active and returns the name of the queue manager to use.
     * 
     * @param qmgrName
     *            The name to use. Null means use the local qmgr name. If an alias is used that alias will be
     *            resolved to the real name.
     * @exception com.ibm.mqe.MQeException
     *                Queue Manager not active
     */
    private final String __validateQueueManagerName(String qmgrName)
            throws MQeException
    {
        assertActive();

        // A null name means the local queue manager, and an alias is resolved one level only.
        if (null == qmgrName)
        {
            qmgrName = this.name;
        }
        else
        {
            String realName = this.queueManagerAliasGet(qmgrName);
            if (null != realName)
            {
                qmgrName = realName;
            }
        }
        // Must not be zero length
        if (0 == qmgrName.length())
        {
            // An empty name, given directly or reached through an alias, is rejected with code
            // 101.
            throw new MQeException(101,
                    "Invalid Queue Manager name");
        }
        return qmgrName;
    } // __validateQueueManagerName

    /**
     * Transport only API to confirm a message.
     * 
     * @param qmgrName
     *            Name of local Queue Manager.
     * @param queueName
     *            Fully qualified name of the queue.
     * @param messageid
     *            Confirm reference.
     * @param attr
     *            Incoming channel attribute.
     * @exception Exception
     *                Standard
     */
    final void transporterConfirm(String qmgrName, String queueName,
            long messageid, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        // All transporter calls follow this pattern: check the key, validate the name, look up
        // without creating, lock the queue, check incoming channel security, act, then always
        // release the lock.
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.confirm(messageid);
        } finally
        {
            queueCB.releaseQueue();
        }

    } // transporterConfirm

    final void transporterConfirmGetMessage(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.confirmGetMessage(appFields);
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterConfirmGetMessage

    final void transporterConfirmPutMessage(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.confirmPutMessage(appFields);
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterConfirmPutMessage

    /**
     * Transport only API to delete a message from a locked queue.
     * 
     * @param qmgrName
     *            String
     * @param queueName
     *            String
     * @param appFields
     *            MQeFields
     * @throws Exception
     */
    final void transporterDeleteMessage(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.deleteMessage(appFields);
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterDeleteMessage

    /**
     * Transport only API to get a message.
     * 
     * @param qmgrName
     *            Name of local Queue Manager.
     * @param queueName
     *            Fully qualified name of the queue.
     * @param confirmID
     *            Latched confirm reference.
     * @param attr
     *            Incoming channel attribute.
     * @return MQeMsgObject Object on top of queue otherwise null
     * @exception Exception
     *                Standard
     */
    final MQeMsgObject transporterGetMessage(String qmgrName, String queueName,
            MQeFields appFields, long confirmID, MQeAttribute attr)
            throws Exception
    {

        if (attr != null)
            attr.checkKey();

        // Check Queue Manager active
        MQeMsgObject data = null;

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            data = queue.getMessage(appFields, null,
                    confirmID);
        } finally
        {
            queueCB.releaseQueue();
        }
        return data;
    } // transporterGetMessage

    final MQeFields transporterGetQueueState(String qmgrName, String queueName)
            throws Exception
    {
        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            return queueCB.getQueue().getQueueState();
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterGetQueueState

    /**
     * Put of message from the pluggable transport class only.
     * <p>
     * 
     * @param qmgrName
     *            Destination local Queue Manager Name.
     * @param queueName
     *            Fully qualified name of the queue.
     * @param dataMsg
     *            MQeMsgObject message
     * @param confirmID
     * @param attr
     *            Incoming subscription security checks.
     * @exception Exception
     *                Standard
     */
    final void transporterPutMessage(String qmgrName, String queueName,
            MQeMsgObject dataMsg, long confirmID, MQeAttribute attr)
            throws Exception
    {

        if (attr != null)
            attr.checkKey();

        // Check Queue Manager active
        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.putMessage(qmgrName, queueName, dataMsg, confirmID);
        } finally
        {
            queueCB.releaseQueue();
        }

    } // transporterPutMessage

    /**
     * Transport only API to undo a message.
     * 
     * @param qmgrName
     *            String
     * @param queueName
     *            String
     * @param confirmID
     *            long
     * @throws Exception
     */
    final void transporterUndo(String qmgrName, String queueName,
            long confirmID, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();

            queue._assertIncomingChannelSecurity(attr);
            queue.undo(confirmID);
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterUndo

    /**
     * Transport only API to unlock a message.
     * 
     * @param qmgrName
     *            String
     * @param queueName
     *            String
     * @param appFields
     *            MQeFields
     * @throws Exception
     */
    final void transporterUnlockMessage(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute attr) throws Exception
    {
        if (attr != null)
            attr.checkKey();

        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(attr);
            queue.unlockMessage(appFields);
        } finally
        {
            queueCB.releaseQueue();
        }
    } // transporterUnlockMessage

    /**
     * Ensure the queue is active.
     */
    private final void _ensureQueueActive(MQeQueueControlBlock queueCB,
            boolean createIfNecessary) throws Exception
    {

        MQeTrace.trace(this, (short) -25126, 4L);

        try
        {
            // getQueue locks the queue, so the lock is released even when activation fails.
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            if (!queue.isQueueActive())
            {
                String[] strArray =
                { queue.getQueueName(), "+", queue.getQueueName() };
                MQeTrace.trace(this, (short) -19994, 2097152L, strArray);
                queue.activateQueue(getKey(), createIfNecessary);
                MQeTrace.trace(this, (short) -19995, 2097152L, strArray);
            }
        } finally
        {
            queueCB.releaseQueue();
        }
        MQeTrace.trace(this, (short) -25127, 8L);

    } // _ensureQueueActive

    /**
     * Get the queue control block for the given queue.
     */
    private final MQeQueueControlBlock _getQueueControlBlock(String qmgrName,
            String queueName, boolean createIfNecessary) throws Exception
    {

        MQeTrace.trace(this, (short) -25128, 4L);
        MQeQueueControlBlock queueCB = null;

        // simple synchronisation on list of QMgr proxies
        synchronized (queueManagerProxies)
        {
            MQeAbstractQueueImplementation queue = null;

            // A proxy keeps track of the local queues and the remote queues for the remote entity
            // if the proxy is not there then we want to try to retrieve it if it is not
            // then throw an Exception to say that it's unknown
            MQeQueueManagerProxy qmgrp = this._findQueueManagerProxy(qmgrName);

            if (null != qmgrp)
                queue = qmgrp.findExactQueue(queueName);

            // A store and forward queue stands in only when the caller does not ask for creation.
            if (null == queue && !createIfNecessary)
                queue = this._findStoreAndForwardQueueFor(qmgrName);

            // Code 106 is thrown only when neither a queue nor a proxy was found. A known proxy
            // without the queue gives null.
            if (null == queue && null == qmgrp)
                throw new MQeException(106,
                        qmgrName + " does not exist");
            if (null != queue)
                queueCB = queue.getControlBlock();

        } // single threaded access to this codeblock

        MQeTrace.trace(this, (short) -25129, 8L);

        return queueCB;
    }

    public long browseMessages(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute subscription, long confirmID,
            boolean autoCommit, Vector entries) throws Exception
    {

        try
        { // trace wrapper

            qmgrName = this.__validateQueueManagerName(qmgrName);
            // The caller's vector is emptied first, so it holds only this browse's results.
            entries.removeAllElements();

            if (0L < confirmID)
                confirmID = _generateConfirmId(qmgrName, queueName, confirmID);
            MQeTrace.trace(this, (short) -19996, 2097152L);

            MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                    queueName,
                    true);

            return queueCB.browseMessages(appFields,
                    subscription,
                    confirmID,
                    autoCommit,
                    entries);

        } // try trace
        catch (Exception e)
        { // trace and throw
            MQeTrace.trace(this, (short) -25119, 1081352L, e);
            throw e;
        } // trace and throw
    }

    final long transporterBrowse(String qmgrName, String queueName,
            MQeFields appFields, long handle, boolean autoLock,
            MQeAttribute subscription, Vector msgVector) throws Exception
    {

        if (subscription != null)
            subscription.checkKey();

        long msgSequence = 0L;

        // We need a queue control block to browseMessagesForReply
        qmgrName = this.__validateQueueManagerName(qmgrName);
        MQeQueueControlBlock queueCB = this.getQueueControlBlock(qmgrName,
                queueName,
                false);
        try
        {
            MQeAbstractQueueImplementation queue = queueCB.getQueue();
            queue._assertIncomingChannelSecurity(subscription);
            // The subscription is used for the channel check only; the queue browse gets null in
            // its place.
            msgSequence = queue.browseMessages(appFields,
                    null,
                    handle,
                    autoLock,
                    msgVector);
        } finally
        {
            queueCB.releaseQueue();
        }

        return msgSequence;
    }

    /**
     * Wait for a message on the named queue, polling every pollTime milliseconds until timeoutMillis has
     * passed.
     * 
     * @param timeoutMillis
     *            maximum time in milliseconds to wait
     * @param pollTime
     *            time in milliseconds between attempts
     * @return the message got from the queue
     */
    public MQeMsgObject waitForMessage(String qmgrName, String queueName,
            MQeFields appFields, MQeAttribute subscription, long confirmID,
            int timeoutMillis, int pollTime) throws Exception
    {
        MQeMsgObject data;
        MQeQueueControlBlock queueCB = null;

        assertActive();

        String qmName = null;
        qmName = __validateQueueManagerName(qmgrName);
        queueCB = getQueueControlBlock(qmName, queueName, true);

        try
        { // quick check for message
            // A first try without waiting. Any MQeException from it starts the polling wait.
            data = queueCB.getMessage(appFields, subscription, confirmID);
        } // quick check for message
        catch (MQeException getxc)
        { // wait for message
            MQeTrace.trace(this, (short) -19997, 2097152L, String.valueOf(timeoutMillis),
                    qmName,
                    "+",
                    queueName);
            // wait to see if queue wakes up
            { // one time block to breakout
                // Example: timeoutMillis 3500 and pollTime 1000 give tries at 1000, 2000 and 3000
                // ms, then a 500 ms sleep and a final try, about 3500 ms in all.
                while (timeoutMillis > pollTime)
                { // loop until get or timeout
                    Thread.sleep(pollTime);
                    try
                    { // actual test point
                        return queueCB.getMessage(appFields,
                                subscription,
                                confirmID);
                    } // actual test point
                    catch (MQeException checkxc)
                    { // continue only while the queue is empty
                        // Only code 121 keeps the polling going; any other failure ends the wait
                        // at once.
                        if (checkxc.code() != 121)
                            throw checkxc;
                    } // continue until fail
                    timeoutMillis -= pollTime;
                } // loop until get or timeout
                // fall through to here on timeout
                Thread.sleep(timeoutMillis);
                // Either get or throw out
                data = queueCB.getMessage(appFields, subscription, confirmID);
            } // one time block
        } // wait for message
        return data;
    } // waitForMessage

    /**
     * The queue name must not be null or empty.
     */
    private final static void __validateQueueName(String name) throws Exception
    {
        if (null == name || 0 == name.length())
        {
            throw new MQeException(104,
                    "Invalid Queue name");
        }
    }

    /**
     * String representation of the Queue Manager.
     */
    public String toString()
    {
        // Safe before a name is set, unlike getName(), which would throw.
        String queueManagerName = "unnamed";
        if (null != this.name)
            queueManagerName = this.name;
        return "MQeQueueManager(" + queueManagerName + ")[" + this.hashCode() + "]";
    }
} // class MQeQueueManager
