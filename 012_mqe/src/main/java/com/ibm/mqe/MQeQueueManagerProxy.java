package com.ibm.mqe;

import com.ibm.mqe.communications.MQeConnectionDefinition;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A queue manager proxy is an instance in the queue manager
 * which 'represents' another queue manager.
 *
 * <P>It holds the queues belonging to the represented queue manager,
 * including a home server queue if there is one, provides
 * a way of searching for and adding queues, and triggers
 * transmission for those queues.
 */
class MQeQueueManagerProxy extends MQeRunnableInstance
{
	/**
	 * Current version of this class, for object streaming.
	 */
	public static short[] version = {2, 0, 0, 6};

	/**
	 * A separator string derived from the queue manager.
	 */
	private String separator;

	/**
	 * A Vector of child Queues managed by the proxy.
 	 */
	private Vector queues;

	/**
	 * The home server queue managed by the proxy.
	 */
	private MQeHomeServerQueue homeServerQueue;

	/**
	 * The name of the queue manager represented.
	 */
	private String proxyQueueManagerName;

	/**
	 * The queue manager owning this proxy.
	 */
	private MQeQueueManager owningQueueManager;

	/**
	 * Construct a queue manager proxy.
	 * <P>This class is not directly used by applications.
	 *
	 * @param owningQueueManager  The queue manager that owns this
	 * queue manager proxy.
	 * @param queueManagerName  The name of the queue manager represented.
	 */
	MQeQueueManagerProxy(MQeQueueManager owningQueueManager, String queueManagerName)
	{
		this.proxyQueueManagerName = queueManagerName;
		this.owningQueueManager = owningQueueManager;
		queues = new Vector(5);
		this.separator = owningQueueManager.getSeparator();
	}

	/**
	 * Actually manage the queue in this object.
	 * <P>If the queue is a home server queue
	 * then we set the variable homeServerQueue to reference it.
	 *
	 * @param  queue  The queue to add to the queue manager proxy.
	 */
	protected final void _reallyAdd(MQeQueue queue)
	{
	    // remember who owns who
	    queue.setOwningQueueManager(owningQueueManager);

	    // Manage a runnable.
		runnableManage(queue);

		// A home server queue is held apart from the list, so it is never counted by allQueues or
		// pendingMessageCount, and a second one replaces the first.
		if (queue.isHomeServerQueue() == true)
		{
			// The cast holds only while isHomeServerQueue is true for MQeHomeServerQueue instances
			// alone; any other class answering true would throw here.
			homeServerQueue = (MQeHomeServerQueue)queue;
		}
		else
		{
			// Add to the queue list
			// (first check it isn't already there, for activation)
			if ( !queues.contains(queue) )
				queues.addElement(queue);
		}
	}

	/**
	 * Actually unmanage the queue in this object.
	 *
	 * @param  queue  The queue to remove from the queue manager proxy.
	 */
	protected final void _reallyRemove(MQeQueue queue)
	{
		// The runnable is unmanaged first; identity, not equals, then decides whether the home
		// server slot or the list is cleared.
		runnableUnmanage(queue);
		if ( queue == homeServerQueue )
			homeServerQueue = null;
		else
			queues.removeElement(queue);
	}

	/**
	 * Activate queues that we own.
	 *
	 * <P>Activating a child queue may cause rules to run.
	 */
	final void activateQueues()
	{
		// The home server queue is activated before the listed queues, each under the owning queue
		// manager's key.
		if ( null != homeServerQueue )
			homeServerQueue.startupActivate(getKey());
		Enumeration e = queues.elements();
		while ( e.hasMoreElements() )
			((MQeQueue)e.nextElement()).startupActivate(getKey());
	}

	/**
	 * Add all queue names to a specified vector of names.
	 *
	 * <P>Each queue, remote or stored, will generate an array
	 * containing QM name, queue name and queue type.
	 *
	 * @param names The vector of all queue names managed by this proxy.
	 */
	final void addAllQueueNamesTo(Vector names)
	{
	    // List all local queues first ...
		Enumeration f = queues.elements();
		// Local queues are listed before the home server queue, so callers see the home server
		// entry last.
		while ( f.hasMoreElements() )
		{
			MQeQueue q = (MQeQueue)f.nextElement();
			addQueueNameTo(q, names);
		}

		// If we have a home server queue, add it.
		if ( null != homeServerQueue )
			addQueueNameTo(homeServerQueue, names);
	}

	/**
	 * Add the name of the queue to a vector of names.
	 *
	 * @param queue  The queue to be added to the vector.
	 * @param names  The vector of queue names.
	 */
	static final void addQueueNameTo(MQeQueue queue, Vector names)
	{
		// Each entry is a three-element array in the fixed order queue manager name, queue name,
		// type; readers index it by that position.
		String[] qn = new String[3];
		qn[0] = queue.getQueueManagerName();
		qn[1] = queue.getQueueName();
		qn[2] = queue.type();
		names.addElement(qn);
	}

	/**
     * Return a collection of all queues, remote or local, other than
     * the home server queue.
     *
     * @return  An enumeration of the queues held by this queue
     * manager proxy.
     */
    protected final Enumeration allQueues()
    {
    	// The enumeration is over the live Vector, so adding or removing queues while it is walked
    	// can skip or repeat entries.
    	return queues.elements();
    }

    /**
     * Erase all of the records for the queue.
     *
     * @param  queue  The queue which needs to erase itself.
     */
    static final void eraseQueueStore(MQeQueue queue)
    {
        if (queue.getQueueStore() != null)
        {
	       	// Example: a store of "X:dir" with separator "/" gives "X:dir/QM/Q/", and the adapter
	       	// class is looked up as "X".
	       	String separator = MQe.fileSeparator();
	        String queueStore = queue.getQueueStore();
			if ( !queueStore.endsWith(separator) )
				queueStore += separator;
			String queueDirectory = queueStore + queue.getQueueManagerName() +
									separator  + queue.getQueueName() +
									separator;
	        // With no colon there is no adapter to load, so nothing is erased.
	        int i = queueDirectory.indexOf(':');
	        if ( -1 < i )
	        {
	    	    // Every failure while loading, activating or erasing is swallowed, so a store that
	    	    // cannot be removed is left in place silently.
	    	    try
	    	    {
					String adapterType = queueDirectory.substring(0, i);
	                MQeAdapter adapter = (MQeAdapter)MQe.loadObject(adapterType);
					adapter.activate(queueDirectory, null, "<UPDATE>", -1, -1);
					adapter.erase("");
				}
			    catch (Exception e){}
	        }
		}
	}

	/**
	 * Find a queue that exactly matches the name supplied.
	 *
	 * <P>If it finds a match, the queue is returned to the caller.
	 *
	 * @param queueName  The queue name for which to find a match.
	 *
	 * @return  The queue that matches the queue name.
	 */
	final MQeQueue findExactQueue(String queueName)
	{
	    MQeQueue matchingQueue = null;

		// Deal with home server queue first, bearing in mind that
		// there may not be one ...
		Enumeration q = queues.elements();
		// The home server queue matches on queue name alone, and is checked before the list, so it
		// wins over a listed queue of the same name.
		if ( (null != homeServerQueue)  &&
			 homeServerQueue.getQueueName().equals(queueName))
			matchingQueue = homeServerQueue;

		// If not found go through our queues.
		while ( matchingQueue == null && q.hasMoreElements() )
		{
		    MQeQueue queue = (MQeQueue)q.nextElement();
		    // If the queue matches the queue name specified, remember it!
			if ( queue.isSoftMatchFor(proxyQueueManagerName, queueName) )
				matchingQueue = queue;
		}

		return matchingQueue;
	}

	/**
	 * Find the store and forward queue.
	 *
	 * @param forRemoteQueueManagerName The name of the queue manager the store and forward queue serves.
	 * @return MQeStoreAndForwardQueue The store and forward queue found.
	 */
	final MQeStoreAndForwardQueue findStoreAndForwardQueueFor(String forRemoteQueueManagerName)
	{
		MQeStoreAndForwardQueue thisSAF = null;

		// Loop through all the queues.
		Enumeration q = queues.elements();
		// The loop does not stop at the first hit, so if several queues serve the same queue
		// manager the last one in the list is returned.
		while (q.hasMoreElements())
		{
			// Cast to a queue.
			MQeAbstractQueueImplementation queue = (MQeQueue) q.nextElement();

			// If the queue matches the assumed SAF queue name, get the details.
			if (queue.isStoreAndForwardQueueFor(forRemoteQueueManagerName))
			{
				thisSAF = (MQeStoreAndForwardQueue) queue;
			}
		}

		return thisSAF;
	}

	/**
	 * Get the home server queue associated with this
	 * queue manager proxy.
	 *
	 * @return <CODE>com.ibm.mqe.MQeHomeServerQueue</CODE>
	 * The home server queue for this QMP.
	 */
	final MQeHomeServerQueue getHomeServerQueue()
	{
		return homeServerQueue;
	}

	/**
	 * Get the security user of the queue manager.
	 *
	 * @return The MQeKey of the queue manager.
	 */
	final MQeKey getKey()
	{
		return owningQueueManager.getKey();
	}

	/**
	 * Get the name of the queue manager proxy.
	 *
	 * @return The name of the queue manager proxy.
	 */
	public final String getName()
	{
		return proxyQueueManagerName;
	}

	/**
	 * Get the registry of the queue manager.
	 *
	 * @return The registry of the owning queue manager.
	 */
	final MQeRegistry getRegistry()
	{
		return owningQueueManager.getRegistry();
	}

	/**
	 * Create a remote queue to represent one on the represented
	 * queue manager. Verify that it exists by a queue state
	 * operation.
	 *
	 * @param queueName  The name of the queue which is represented by the remote queue.
	 * @return The new remote queue.
	 * @exception  Exception  An exception is returned if the remote queue cannot be
	 * created.
	 */
	final MQeQueue getRemoteQueueRepresenting(String queueName) throws Exception
	{
		MQeRemoteQueue q = null;
		String queueManagerName = owningQueueManager.getName();
		
		try
		{
		    // If we have a transporter class, use it.
			MQeTransporter transporter = (MQeTransporter)MQe.loadObject("DefaultTransporter");
	        
	        // And if and only if we have a transporter class ...
			if (transporter != null)
			{
				// Set the destination queue manager and queue.
				transporter.setDestination(queueManagerName, proxyQueueManagerName, queueName);

				// And activate the transporter as MASTER since we need
				// an output queue.
				transporter.activateMaster(true, false);

				// And also get the queue state while the output queue is open...
				MQeFields fields = transporter.getQueueState();

				// If we get to here without error, define a remote queue ...
	   			q = new MQeRemoteQueue();
				// The new remote queue is named after the represented queue manager, while the
				// transporter destination above was set from the owning one as source.
				q.setQueueManagerName(proxyQueueManagerName);
				q.setQueueName(queueName);
				q.setTransporterClass("DefaultTransporter");
				q.setOwningQueueManager(owningQueueManager);
				q.setQueueState(fields);
				q.setAccessMode((byte) 2);

				// Record the newly defined remote queue.
				MQeTrace.trace(this, (short) -20102, 2129920L, q.getQueueName(), q.getQueueManagerName());
				// The queue is listed and written to the registry before the admin event is fired,
				// so listeners already find it defined.
				queues.addElement(q);
				q.registryUpdate(getRegistry(), separator);

				// Defining this yourself, need to send your own queue defined event
		        MQeFields eventFields = new MQeFields();
				eventFields.putAscii("admname", queueName);
				eventFields.putAscii("qqmn", proxyQueueManagerName);
				eventFields.putAscii("admtype", q.type());
				eventFields.putByte("qm", (byte) 2);
				eventFields.putAsciiArray("qanl", null);
				MQeAdminEventDispatch.FireEvent(this,
				        						MQeAdminEvent.MQE_QUEUE_ADDED,
				  								eventFields);
			}
		}
		catch (MQeException e)
		{
			// If the exception generated as a result of us activating
			// the transporter was real, then pass it on ... unless
			// we were dynamic about definition ...
			MQeConnectionDefinition connection = owningQueueManager.getCommunicationsManager().getConnection(
				proxyQueueManagerName);
			
            // A missing connection or channel class means the queue was being defined on the fly,
            // so the failure is reported as "does not exist" with code 108 instead of the
            // transporter error.
            if ( (null == connection) || (null == connection.getChannelClassName()) )
            {
                // If this was not a real exception then throw a queue does not exist
                // queue exception (as we're being dynamic!).
    			throw new MQeException(
					108,
		            "Queue "+
		            proxyQueueManagerName+
		            separator+
		            queueName+
		            " does not exist");
            }
            else
    			throw e;
		}

		// This is null when no DefaultTransporter could be loaded and no exception was raised.
		return q;
	}

	/**
	 * Get the rules of the queue manager.
	 *
	 * @return The queue manager rules.
	 */
	final MQeQueueManagerRule getRules()
	{
		return owningQueueManager.getRules();
	}

	/**
	 * pendingMessageCount
	 *
	 * <P>Return the number of pending messages in this queue manager proxy.
	 */
	final int pendingMessageCount()
	{
	    // Only listed queues are summed; the home server queue is left out.
	    int result = 0;

		// Run through all the children, adding their message counts.
		Enumeration ext = allQueues();
		while ( ext.hasMoreElements() )
		{
			MQeQueue q = (MQeQueue)ext.nextElement();

			result += q.getPendingMessageCount();
		}

		return result;
	}

	/**
	 * Close a queue manager proxy by closing
	 * the home server queue and the other queues managed by this QM proxy.
	 */
	public final void runnableJustStopped()
	{
		// If there is a home server queue - close it.
		if ( null != homeServerQueue )
		{
			// Update the registry entry for the queue...
			homeServerQueue.registryUpdate(getRegistry(), separator);

		    // And close it.
			homeServerQueue.close();
			// The registry is updated before close, and the reference is cleared after, so a later
			// stop does nothing to this queue.
			homeServerQueue = null;
		}
		// Then close all the other queues.
		for ( int i = 0; i < queues.size(); i++ )
		{
			((MQeAbstractQueueImplementation)queues.elementAt(i)).close();
		}
	    // The list is cleared only after every queue is closed; an exception from one close skips
	    // both the rest and this clear.
	    queues.removeAllElements();
	}

	/**
	 * This RunnableInstance has nothing of its own to run.
	 */
	public final void runnableRun()
	{
	}

	/**
	 * Return the name of this queue manager proxy.
	 *
	 * @return The string representation of the name of the queue manager proxy.
	 */
	public final String toString()
	{
		return "QMP("+proxyQueueManagerName+")";
	}

	/**
	 * Trigger each queue for transmission, including a
	 * home server queue if present.
	 */
    void triggerTransmission()
    {
    	// Trigger home server queue.
    	if ((!runnableStopRequested()) && null != homeServerQueue)
    	{
    		// Each queue is triggered only while no stop is requested; a stop part way through
    		// leaves the remaining queues untriggered.
    		homeServerQueue.getControlBlock().triggerTransmission();
    	}

        // Trigger all the other queues.
		Enumeration q = allQueues();
		while ( !runnableStopRequested() &&
			    q.hasMoreElements() )
		{
			MQeQueue queue = (MQeQueue)q.nextElement();

			queue.getControlBlock().triggerTransmission();
		}
    }
}
