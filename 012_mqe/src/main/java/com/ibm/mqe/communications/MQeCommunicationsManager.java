/*
 * Manages a queue manager's outgoing connection definitions and its incoming listeners, and runs a
 * background loop that checks channel idle timeouts. getChannelControlBlock finds the first
 * connection definition that accepts a queue manager name and asks it for a new or reused channel.
 * Listeners live in memory and are also saved as "Listeners" records in the queue manager's
 * registry. processRegistry rebuilds both lists from "RemoteQMgr" and "Listeners" records. start()
 * starts the background thread, then this instance and every listener; runnableRun then sleeps for
 * whatever checkChannelTimeout returns, for as long as isActive() holds.
 */
package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeRunnableInstance;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A manager instance works for the single queue manager given to its constructor. It reaches the
 * registry through that queue manager.
 */
public final class MQeCommunicationsManager extends MQeRunnableInstance
{
    public static short[] version = { 2, 0, 0, 6 };

    private static final String REG_TYPE_LISTENER = "Listeners";

    /**
     * Holds MQeConnectionDefinition objects in insertion order. Vector methods lock on the vector
     * itself, so synchronized (connections) blocks keep adds and removes out while a search or
     * enumeration runs.
     */
    private final Vector connections = new Vector();

    private MQeQueueManager _queueManager;

    /**
     * 300000 is five minutes in milliseconds, matching the setChannelTimeout description. It is
     * copied into chnlTimeout at construction.
     */
    private long defaultChannelTimeout = 300000L;

    /**
     * Zero turns off the timeout checks on connection definitions in checkChannelTimeout. The
     * value is also passed to getChannel when an existing channel is reused.
     */
    private long chnlTimeout;

    /**
     * Passed unchanged to the connection definition whenever a channel is fetched. It stays null
     * until setChannelAttributeRulesClassName is called.
     */
    private String channelAttributeRulesClassName;

    /**
     * Holds MQeListener objects. Each one normally has a matching registry record keyed by its
     * listener name.
     */
    private final Vector listeners = new Vector();

    /**
     * Static, so the count is shared by every manager instance in the process, and successive
     * background threads get distinct names.
     */
    private static int backgroundThreadCounter = 0;

    public MQeCommunicationsManager(MQeQueueManager qm)
    {
        super();
        chnlTimeout = defaultChannelTimeout;
        MQeTrace.trace(this, (short) -5503, 4L);
        _queueManager = qm;
    }

    /**
     * Sets the rules class to be used
     */
    public final void setChannelAttributeRulesClassName(String className)
    {
        channelAttributeRulesClassName = className;
    }

    /**
     * Linear scan that stops at the first definition whose hasDestination accepts qmgrName, so an
     * earlier definition shadows later ones for the same destination. Returns null when the list
     * is empty or nothing matches.
     */
    private final MQeConnectionDefinition _findConnectionFor(String qmgrName)
    {
        MQeTrace.trace(this, (short) -5506, 4L, qmgrName);

        MQeConnectionDefinition def = null;
        Enumeration list = connections.elements();
        while ((null == def) && (list.hasMoreElements()))
        {
            def = (MQeConnectionDefinition) list.nextElement();
            if (!def.hasDestination(qmgrName))
            {
                def = null;
            }

        }

        MQeTrace.trace(this, (short) -5511, 8L, def);

        return (def);

    }

    private final MQeRegistry _getRegistry()
    {
        return (getQueueManager().getRegistry());
    }

    /**
     * First call gives "CommsManagerBackgroundThread", the second "CommsManagerBackgroundThread
     * 1", the third "... 2", and so on.
     */
    private final synchronized String _uniqueBackgroundThreadName()
    {
        String name = "CommsManagerBackgroundThread";

        if (backgroundThreadCounter > 0)
        {
            name = name + " " + backgroundThreadCounter;
        }
        backgroundThreadCounter++;

        return (name);
    }

    /**
     * Adds a connection to the list of connection definitions for outgoing
     * channels.
     */
    public final void addConnectionDefinition(MQeConnectionDefinition def)
    {
        MQeTrace.trace(this, (short) -5512, 4L, def);

        def.getName();
        getQueueManagerName();

        // Appended at the end, so _findConnectionFor still returns any earlier definition that
        // accepts the same name.
        connections.addElement(def);
        // The definition is handed to this manager's runnable management before it receives its
        // back-reference to this manager.
        runnableManage(def);
        def.setCommunicationsManager(this);

        MQeTrace.trace(this, (short) -5513, 8L);
    }

    // Called when notified that an asynchronous message has arrived for the
    // queue manager

    public void asyncMessagePending() throws Exception
    {
        getQueueManager().asyncMessagePending();
    }

    /**
     * Works out how long the background loop should sleep. With chnlTimeout non-zero, period ends
     * as the value returned by the last connection definition checked, or as chnlTimeout when
     * there are none. tempPeriod likewise holds the last listener's answer, or 0 when there are no
     * listeners. For example, with chnlTimeout 300000, definitions answering 300000 and a listener
     * answering 60000, the last branch returns 60000.
     */
    private final long checkChannelTimeout() throws Exception
    {
        boolean chkLsnrs = false;
        long period = 0L;
        long tempPeriod = 0L;

        MQeTrace.trace(this, (short) -5514, 4L);

        if (0L != chnlTimeout)
        {
            period = chnlTimeout;
            // Locking the vector stops addConnectionDefinition or removeConnectionDefinition from
            // changing it during the enumeration.
            synchronized (connections)
            {
                Enumeration list = connections.elements();
                while (list.hasMoreElements())
                {
                    period =
                            ((MQeConnectionDefinition) list.nextElement()).checkChannelTimeout(chnlTimeout);
                }
            }
        }
        else
        {
            chkLsnrs = true;
        }
        for (int i = 0; i < listeners.size(); i++)
        {
            tempPeriod = ((MQeListener) listeners.elementAt(i)).checkChannelTimeout();
        }

        if ((chkLsnrs) && (0L == tempPeriod))// connection timeout is 0,
                                             // so channel pools are not
                                             // checked
        {
            MQeTrace.trace(this, (short) -5515, 8L, "0");
            return (0L);
        }
        else if ((chkLsnrs) && (0L != tempPeriod))// only wake to
                                                  // check listeners
        {
            MQeTrace.trace(this, (short) -5516, 8L, String.valueOf(tempPeriod));
            return (tempPeriod);
        }
        else if (!(chkLsnrs) && (0L == tempPeriod))// only wake to
                                                   // check connection
                                                   // pools
        {
            MQeTrace.trace(this, (short) -5517, 8L, String.valueOf(period));
            return (period);
        }
        else
        // take the smaller of the connection and listener periods
        {
            // Reached only when chnlTimeout is non-zero and the listener period is non-zero.
            period = (period < tempPeriod) ? period : tempPeriod;
        }

        MQeTrace.trace(this, (short) -5518, 8L, String.valueOf(period));

        return (period);
    }

    /**
     * Only records a trace entry; connections and listeners are left as they are.
     */
    public final void close()
    {
        MQeTrace.trace(this, (short) -5502, 2097152L);

    }

    /**
     * Starts a background thread which runs the main connection polling loop.
     */
    public final void ensureBackgroundThreadStarted()
    {
        MQeTrace.trace(this, (short) -5519, 4L);

        runnableStart(_uniqueBackgroundThreadName(), Thread.NORM_PRIORITY);

    }

    public final String getChannelAttributeRulesClassName()
    {
        return (channelAttributeRulesClassName);
    }

    /**
     * Returns a control block out of which the appropriate channel can be
     * retrieved
     */
    public final MQeChannelControlBlock getChannelControlBlock(String mgr, MQeAttribute a,
                                                               boolean create) throws Exception
    {
        MQeChannelControlBlock cb = null;
        MQeTrace.trace(this, (short) -5520, 4L, mgr, a, String.valueOf(create));

        // Refuses requests once the queue manager is inactive, the background runnable is not
        // running, or a stop has been requested.
        if (isActive() == false)
        {
            MQeCommunicationsException e =
                    new MQeCommunicationsException(0, "Comms manager not active");
            MQeTrace.trace(this, (short) -5521, 32769L, e);
            throw (e);
        }

        // Holding the vector's lock keeps the chosen definition from being removed through
        // removeConnectionDefinition while its channel is fetched.
        synchronized (connections)
        {
            MQeConnectionDefinition def = _findConnectionFor(mgr);

            if (null != def)
            {
                MQeChannel channel = null;

                String className = getChannelAttributeRulesClassName();
                MQeRegistry registry = _getRegistry();
                if (create)
                {
                    channel = def.getNewChannel(a, registry, className);
                }
                else
                {
                    channel = def.getChannel(a, registry, className, getChannelTimeout());
                }

                if (null != channel)
                {

                    cb = channel.getControlBlock();
                }

            }

        }

        MQeTrace.trace(this, (short) -5522, 8L);

        return (cb);

    }

    public final long getChannelTimeout()
    {
        return (chnlTimeout);
    }

    /**
     * Unlike getChannelControlBlock, this lookup does not hold the connections lock.
     */
    public MQeConnectionDefinition getConnection(String mgr)
    {
        return (_findConnectionFor(mgr));
    }

    /**
     * Returns the queue manager to which this comms manager is attached
     */
    final MQeQueueManager getQueueManager()
    {
        return (_queueManager);
    }

    /**
     * Any exception from the queue manager is traced and turned into a null result.
     */
    protected final String getQueueManagerName()
    {

        try
        {
            return (getQueueManager().getName());
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -5504, 2129920L, e);
            return (null);
        }
    }

    /**
     * With no matching definition, getConnection returns null and the resolve call throws
     * NullPointerException.
     */
    public final MQeConnectionDefinition getResolvedConnectionDefinition(String qmgrName)
            throws Exception
    {
        return (getConnection(qmgrName).resolve());
    }

    /**
     * Returns whether this comms manager is active
     */
    final boolean isActive()
    {
        boolean b = _queueManager.isQueueManagerActive() && runnableIsRunning()
                && !runnableStopRequested();
        MQeTrace.trace(this, (short) -5523, 2097152L, String.valueOf(b));
        return (b);

    }

    /**
     * Tell a listener to check its channel timeout time
     */
    public final void listenerCheckChannelTimeout(String listenerName, long time)
            throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5524, 4L, listenerName, String.valueOf(time));

        MQeListener listener = listenerFind(listenerName);
        if (null == listener)
            throw (new MQeCommunicationsException(0, "Listener not found: " + listenerName));

        listener.checkChannelTimeout(time);

        MQeTrace.trace(this, (short) -5525, 8L);

    }

    /**
     * Creates a new listener record from the given attributes
     */
    public final void listenerCreateNew(String listenerName, MQeProperties properties,
                                        long channelTimeout, int maxChannels)
            throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5526, 4L, listenerName, properties,
                       String.valueOf(channelTimeout), String.valueOf(maxChannels));

        // A duplicate name is refused; the existing listener stays.
        if (null != listenerFind(listenerName))
        {
            MQeCommunicationsException e =
                    new MQeCommunicationsException(0, "Listener name already exists");
            MQeTrace.trace(this, (short) -5528, 32769L, e);
            throw e;
        }
        else
        {
            MQeListener listener = null;
            try
            {
                // Any construction failure is rethrown wrapped in an MQeCommunicationsException.
                listener = new MQeListener(listenerName, properties);
            }
            catch (Exception e)
            {
                MQeCommunicationsException ce = new MQeCommunicationsException(e);
                MQeTrace.trace(this, (short) -5529, 32769L, ce);
                throw (ce);
            }

            if (null != listener)
            {
                // Both settings are applied before dumpToFields, so the saved registry record
                // includes them.
                listener.setMaximumChannels(maxChannels);
                listener.setChannelTimeout(channelTimeout);
                MQeFields registryFields = listener.dumpToFields();
                try
                {
                    MQeRegistry regMgr = _getRegistry();
                    regMgr.update(REG_TYPE_LISTENER, listenerName, registryFields, true);
                    // The listener joins the in-memory list only after the registry update
                    // returns. A registry failure is traced, not thrown.
                    listeners.addElement(listener);
                }
                catch (Exception e)
                {
                    MQeTrace.trace(this, (short) -5530, 32769L, e);
                }
                runnableManage(listener);
            }
        }

        MQeTrace.trace(this, (short) -5527, 8L);

    }

    /**
     * Returns whatever table the listener's own enquire builds. A name that matches no listener
     * throws instead.
     */
    public final Hashtable listenerEnquire(String listenerName) throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5532, 4L, listenerName);

        MQeListener listener = listenerFind(listenerName);
        if (null == listener)
        {
            MQeCommunicationsException e = null;
            e = new MQeCommunicationsException(0, "Listener not found: " + listenerName);
            MQeTrace.trace(this, (short) -5531, 32769L, e);
            throw (e);
        }

        return (listener.enquire());

    }

    /**
     * Returns the listener instance, given the current listener name
     */
    private final MQeListener listenerFind(String listenerName)
    {
        MQeTrace.trace(this, (short) -5533, 4L, listenerName);

        MQeListener l = null;
        synchronized (listeners)
        {
            for (int x = 0; ((null == l) && (x < listeners.size())); x++)
            {
                l = (MQeListener) listeners.elementAt(x);
                if (!l.getListenerName().equals(listenerName))
                {
                    l = null;
                }
            }
        }

        MQeTrace.trace(this, (short) -5534, 8L);

        return (l);

    }

    /**
     * Takes a snapshot of the names in list order while holding the lock. Returns an empty array
     * when no listeners exist.
     */
    public final String[] listenerGetAllNames()
    {
        MQeTrace.trace(this, (short) -5535, 4L);

        String[] listenerNames;
        synchronized (listeners)
        {
            listenerNames = new String[listeners.size()];
            for (int i = 0; i < listenerNames.length; i++)
            {
                listenerNames[i] = ((MQeListener) listeners.elementAt(i)).getListenerName();
            }

            MQeTrace.trace(this, (short) -5536, 8L, listenerNames);

            return (listenerNames);
        }
    }

    public final void listenerJustStoppedStop(MQeListener listener)
    {
    }

    /**
     * Removes the given listener (if stopped)
     */
    public final void listenerRemove(String listenerName) throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5537, 4L, listenerName);

        MQeCommunicationsException ce = null;
        MQeRunnableInstance l = listenerFind(listenerName);
        if (null == l)
        {
            ce = new MQeCommunicationsException(0, "Listener not found: " + listenerName);
            MQeTrace.trace(this, (short) -5539, 32776L, ce);
            throw (ce);

        }

        if (!l.runnableIsRunning())
        {
            try
            {
                // Removal from memory happens before the registry delete. If the delete fails it
                // is only traced, and the listener is still gone from the list.
                listeners.removeElement(l);
                MQeRegistry regMgr = _getRegistry();
                regMgr.deleteEntry(REG_TYPE_LISTENER, listenerName);
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -5540, 32776L, e);
            }
            MQeTrace.trace(this, (short) -5538, 8L);
        }
        else
        {
            ce = new MQeCommunicationsException(0, "cannot remove listener unless it has stopped");
            MQeTrace.trace(this, (short) -5541, 32776L, ce);
            throw (ce);
        }
    }

    /**
     * Tells a listener to change the maximum channels allowed
     */
    public final void listenerSetMaximumChannels(String listenerName, int numMax)
            throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5542, 4L, listenerName);

        MQeListener listener = listenerFind(listenerName);
        if (null == listener)
            throw (new MQeCommunicationsException(0, "Listener not found: " + listenerName));
        listener.setMaximumChannels(numMax);
        MQeFields registryFields = listener.dumpToFields();
        try
        {
            MQeRegistry regMgr = _getRegistry();
            regMgr.update(REG_TYPE_LISTENER, listenerName, registryFields, true);
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -5544, 32768L, e);
        }

        MQeTrace.trace(this, (short) -5543, 8L);

    }

    /**
     * Tells a listener to start listening
     */
    public final void listenerStart(String listenerName) throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5545, 4L, listenerName);

        MQeListener listener = listenerFind(listenerName);
        if (null == listener)
        {
            MQeCommunicationsException e =
                    new MQeCommunicationsException(0, "Listener not found: " + listenerName);
            MQeTrace.trace(this, (short) -5547, 32768L, e);
            throw (e);

        }

        if ((listener).runnableIsRunning() == false)
        {
            listener.startListening();
        }

        MQeTrace.trace(this, (short) -5546, 8L);

    }

    /**
     * Tells a listener to stop listening
     */
    public final void listenerStop(String listenerName, boolean wait)
            throws MQeCommunicationsException
    {
        MQeTrace.trace(this, (short) -5548, 4L, listenerName,
                       String.valueOf(wait));

        MQeRunnableInstance l = listenerFind(listenerName);
        if (null == l)
        {
            MQeCommunicationsException e =
                    new MQeCommunicationsException(0, "Listener not found: " + listenerName);
            MQeTrace.trace(this, (short) -5550, 32769L, e);
            throw (e);
        }

        l.runnableDemandStop(100L);

        runnableUnmanage(l);

        MQeTrace.trace(this, (short) -5549, 8L);

    }

    /**
     * Loads every "RemoteQMgr" record as a connection definition, then every "Listeners" record as
     * a listener. A failure on one record is traced and the loop moves on to the next.
     */
    public final void processRegistry(MQeRegistry registry) throws Exception
    {
        MQeTrace.trace(this, (short) -5551, 4L);

        String list1[] = registry.list("RemoteQMgr");
        for (int i = 0; i < list1.length; i++)
        {
            String name = list1[i];
            try
            {
                MQeFields registryFields =
                        registry.readFields("RemoteQMgr", // record type
                                name); // record id

                MQeConnectionDefinition connDef =
                        (MQeConnectionDefinition) MQe.fromMQeFieldsRepresentation(registryFields);
                String qmgrName = getQueueManager().getName();
                // A record named after this queue manager is traced and skipped, so no connection
                // definition ever points back at itself.
                if (name.equals(qmgrName))
                {
                    MQeTrace.trace(this, (short) -5505, 32770L, name);

                }
                else
                    addConnectionDefinition(connDef);
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -5501, 32770L, name, e);
            }
        }

        String list2[] = registry.list(REG_TYPE_LISTENER);
        for (int j = 0; j < list2.length; j++)
        {
            String name = list2[j];
            try
            {
                MQeFields registryFields = registry.readFields(REG_TYPE_LISTENER, name);
                // Listeners rebuilt here are managed but not started; runnableStart starts them.
                MQeListener connDef = new MQeListener(registryFields);
                listeners.addElement(connDef);
                runnableManage(connDef);
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -5508, 32770L, name, e);
            }
        }

        MQeTrace.trace(this, (short) -5552, 8L);

    }

    /**
     * Removes a connection from the list of connection definitions
     */
    public final void removeConnectionDefinition(MQeConnectionDefinition def)
    {
        MQeTrace.trace(this, (short) -5553, 4L, def);

        connections.removeElement(def);
        def.runnableDemandStop(100L);
        def.setCommunicationsManager(null);
        def.invalidateCachedReferences();
        runnableUnmanage(def);

        MQeTrace.trace(this, (short) -5554, 8L);

    }

    /**
     * Removes a connection from the list of connection definitions
     */
    final void removeConnectionDefinition(String qmgrName)
    {
        removeConnectionDefinition(_findConnectionFor(qmgrName));
    }

    /**
     * Returns the name of the first definition that accepts qmgrName, or null when none does.
     */
    public final String resolveQueueManagerName(String qmgrName)
    {
        MQeConnectionDefinition def = _findConnectionFor(qmgrName);
        if (null != def)
        {
            return (def.getName());
        }
        return (null);
    }

    /**
     * Background loop: checks channel timeouts periodically while the comms
     * manager is active.
     */
    public final void runnableRun()
    {
        MQeTrace.trace(this, (short) -5509, 4L);

        MQeQueueManager qm = getQueueManager();
        while ((null != qm) && isActive())
        {
            try
            {
                // The sleep length is recomputed on every pass, so timeout changes take effect
                // from the next pass.
                runnableSleep(checkChannelTimeout());
            }
            catch (Throwable t)
            {
                MQeTrace.trace(this, (short) -5510, 32769L, t);
            }
            qm = getQueueManager();
        }

        MQeTrace.trace(this, (short) -5555, 8L);

    }

    /**
     * Starts this runnable first, then each known listener in list order.
     */
    public final void runnableStart()
    {
        MQeTrace.trace(this, (short) -5556, 4L);

        super.runnableStart();
        for (int i = 0; i < listeners.size(); i++)
        {
            ((MQeListener) listeners.elementAt(i)).runnableStart();
        }

        MQeTrace.trace(this, (short) -5557, 8L);

    }

    /**
     * Sets the maximum time a connection or listener can be idle before it is
     * disconnected. This is defaulted to 5 minutes, and is checked by the
     * background thread. Setting to 0 disables checking of the connections.
     */
    public final void setChannelTimeout(long time)
    {
        chnlTimeout = time;
    }

    /**
     * Starts the comms manager.
     */
    public final void start()
    {
        ensureBackgroundThreadStarted();
        runnableStart();
    }

    /**
     * Returns a string representation
     */
    public final String toString()
    {
        return ("CommsManager");
    }

    /**
     * Sets the channel timeout of the listener and modifies the registry
     */
    public final MQeCommunicationsException listenerSetChannelTimeout(String name, long time)
    {
        MQeTrace.trace(this, (short) -5558, 4L, name, String.valueOf(time));

        MQeCommunicationsException ce = null;
        MQeListener l = listenerFind(name);
        if (null == l)
        {
            ce = new MQeCommunicationsException(0, "Listener not found");
        }
        else
        {
            l.setChannelTimeout(time);
            MQeFields fields = l.dumpToFields();
            try
            {
                MQeRegistry regMgr = _getRegistry();
                regMgr.update(REG_TYPE_LISTENER, name, fields, true);
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -5560, 32768L, e);
            }
        }

        MQeTrace.trace(this, (short) -5559, 8L, ce);

        return (ce);

    }

    /**
     * Sets the description of the listener and modifies the registry
     */
    public final MQeCommunicationsException listenerSetDescription(String name, String desc)
    {
        MQeTrace.trace(this, (short) -5561, 4L, name, desc);

        MQeCommunicationsException ce = null;
        MQeListener l = listenerFind(name);
        if (null == l)
        {
            ce = new MQeCommunicationsException(0, "Listener not found");
        }
        else
        {
            l.setDescription(desc);
            MQeFields fields = l.dumpToFields();
            try
            {
                MQeRegistry regMgr = _getRegistry();
                regMgr.update(REG_TYPE_LISTENER, name, fields, true);
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -5563, 32768L, e);
            }
        }

        MQeTrace.trace(this, (short) -5562, 8L, ce);

        return (ce);

    }
}
