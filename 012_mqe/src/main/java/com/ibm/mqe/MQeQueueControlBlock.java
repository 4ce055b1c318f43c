package com.ibm.mqe;

import java.util.Hashtable;
import java.util.Vector;

/**
*   Queue Control Block
**/
public final class MQeQueueControlBlock extends MQeResourceControlBlock {
    /**
     * The current version of the class.
     */	
    public static short[] version = {2,0,0, 6};
    
    /**
     * Flag indicating if the queue is transmitting a message or not.
     */
    private volatile boolean alreadyTransmitting = false;
    
    /**
     * The transmit lock.
     */
    private final Object transmitLock = new Object();

    /**
     * The <code>MQeQueueControlBlock</code> is constructed.
     */
    MQeQueueControlBlock (MQeAbstractQueueImplementation resource) {
        super(resource);
        MQeTrace.trace(this,(short) -19800,2097152L);
    }
   
    /**
     * Registers an Asynchronous Listener for MQeMsgAvailable Events on the underlying queue.
     * 
     * @param listener the message listener.
     * @param filter the filter to be registered.
     * @exception Exception thrown when adding the listener to the queue.
     */
    public void addListener(MQeMessageListenerInterface listener, MQeFields filter) throws Exception  {
        
        MQeTrace.trace(this,(short) -19801 ,2097152L, listener);
     
        try {
            // Every queue operation here follows this pattern. getQueue is called inside try and
            // releaseQueue in finally, so the release happens even when the queue call or getQueue
            // itself throws.
            getQueue().addListener(listener, filter);
        } finally {
            releaseQueue();
        }
    }
    
    /**
     * Performs cleanup actions
     */
    protected final void cleanupResource(Object r) {
        // There is no cleanup action.
        r = null;
    }
   
    /**
     * Confirms a transaction that "includes" the specified message.
     * 
     * @param tsnID transaction ID.
     * @exception Exception the exception thrown when confirming a message.
     */
    public final void confirm(long tsnID) throws Exception {
        
        MQeTrace.trace(this,(short) -19802 ,2097152L, new Long(tsnID));
       
        try {
           getQueue().confirm(tsnID);
        } finally  {
            releaseQueue();
        }
    }
   
    /**
     * Confirms a transaction that "includes" the specified message.
     * Used in conjunction with getMessage
     *
     * @param record the message identifier fields
     * @exception Exception the exception thrown when confirming a message.
     */
    public final void confirmGetMessage( MQeFields record ) throws Exception {
    
        MQeTrace.trace(this,(short) -19803 ,2097152L);
     
        try {
            getQueue().confirmGetMessage(record);
        } finally {
            releaseQueue();
        }
    }
   
    /**
     * confirms a transaction that "includes" the specified message.
     *
     * @param record the message identifier fields
     * @exception Exception the exception thrown when confirming a message.
     */
    public final void confirmPutMessage( MQeFields record ) throws Exception {
        
        MQeTrace.trace(this,(short) -19804 , 2097152L);
       
        try {
            getQueue().confirmPutMessage(record);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Get information about a particular queue 
     *
     * @return Hashtable containing queue attributes of interest
     * @exception Exception the exception thrown when getting queue info.
     */
    public final Hashtable getQueueInfo() throws Exception {
        
        MQeTrace.trace(this,(short) -19805 , 2097152L);
        
        try {
            return getQueue().getQueueInfo();
        } finally {
            releaseQueue();
        }
    }
    
    /**
     * Deletes a message from the queue.
     *
     * @param record the message identifier fields
     * @exception Exception the exception thrown when deleting the message.
     */
    public final void deleteMessage(MQeFields record) throws Exception {
        
        MQeTrace.trace(this,(short) -19806 , 2097152L);
       
        try {
            getQueue().deleteMessage(record); 
        } finally {
            releaseQueue();
        }
    }

    /**
     * Gets a message from the queue.
     * 
     * @param filter used to determine which messages should be retrieved.
     * @param action specified attributes action.
     * @param ms time to wait.
     * @return MQeMsgObject
     * @exception Exception the exception thrown when getting the message.
     */
    public final MQeMsgObject getMessage(MQeFields filter, MQeAttribute action, long ms) throws Exception {
       
        MQeTrace.trace(this,(short) -19807 , 2097152L);
        
        MQeMsgObject mo = null;
        
        try {
            // The queue's result is returned directly, and the finally block still releases the
            // queue after the return.
            return getQueue().getMessage(filter,action,ms);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Gets a pending message from the queue.
     * 
     * @param mid the identifier of the message to get
     * @param action the message fields.
     * @param ms time to wait.
     * @return MQeMsgObject
     * @exception Exception the exception thrown when getting the message.
     */
    public MQeMsgObject getPendingMessage(String mid, MQeFields action, long ms) throws Exception {
        
        MQeTrace.trace(this,(short) -19808 , 2097152L);
        
        MQeMsgObject mo = null;
        
        try {
            return getQueue().getPendingMessage(mid,action,ms);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Returns the queue represented by this queue control block.
     *
     * @return MQeAbstractQueueImplemenation
     * @exception MQeException Throws an exception if the resource is invalid
     */
    public final MQeAbstractQueueImplementation getQueue() throws MQeException {
        
        MQeTrace.trace(this,(short) -19809 ,2097152L);
       
        // The block is invalid once its resource reference is null. A caller holding a cached
        // control block then gets code 108 rather than a failure deeper in the call.
        if (isValid()==false) {
            MQeException e = new MQeException(108,"(Cached reference may be invalid)");
            // The exception is traced before it is thrown, so the failure is recorded even if the
            // caller discards it.
            MQeTrace.trace(this, (short) -19810, 2129920L, e);
            throw e;
        }
        return (MQeQueue)getResource();
    }

    /**
     * Returns true if this queue control block is active (controlling an active queue).
     *
     * @return boolean
     */
    public final boolean isActive() {
        
        MQeTrace.trace(this,(short) -19811 , 2097152L);
        
        MQeQueue queue = (MQeQueue) _resource();
        
        // A block whose queue is gone reports inactive instead of throwing.
        if (queue != null) {
            return queue.isQueueActive();
        }
        
        return false;
    }

    /**
     * Returns true if this queue control block is valid (controlling a valid queue)
     *
     * @return boolean
     */
    public final boolean isValid() {
       
        MQeTrace.trace(this,(short) -19812 ,2097152L);
      
        MQeQueue queue = (MQeQueue) _resource();
        
        if (queue != null)
            return true;
        else
            return false;
    }

    /**
     * Puts a pending message to the queue.
     *
     * @param msgObj the message object to be put
     * @return MQeFields fields representing this message object.
     * @exception Exception the exception thrown when putting the message.
     */
    protected MQeFields putPendingMessage(MQeMsgObject msgObj) throws Exception {
        
        MQeTrace.trace(this,(short) -19813 , 2097152L);
        
        try {
            return getQueue().putPendingMessage(msgObj);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Release the queue handle
     */
    public final void releaseQueue() {
        
        MQeTrace.trace(this,(short) -19814 , 2097152L);
        
        // The release is a traced call to releaseResource and nothing more.
        releaseResource();
    }
    
    /**
     * Removes an Asynchronous Listener for MQeMsgAvailable Events on the underlying queue.
     * 
     * @param listener the message listener to be removed.
     * @param filter the filter to be registered.
     * @exception Exception the exception thrown when removing the listener.
     */
    public synchronized void removeListener(MQeMessageListenerInterface listener, MQeFields filter)
        throws Exception {
           
        MQeTrace.trace(this,(short) -19816 , 2097152L);
        
        try {
            getQueue().removeListener(listener, filter);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Indicates that this queue may need transmitting.
     */
    public final void triggerTransmission() {
        
        MQeTrace.trace(this, (short)-19817, 4L);
        try {
            if (isValid()) {
                boolean ok_to_send;
                /*
                 * Prevent more than one thread trying to transmit it at once.
                 */
                synchronized (transmitLock) {
                    // The test and the set happen together under transmitLock, so only one thread
                    // at a time gets ok_to_send. Other threads return at once, without waiting and
                    // without transmitting.
                    if(alreadyTransmitting) {
                        ok_to_send = false; /* Valid, but some one else is transmitting */
                    } else {
                        alreadyTransmitting = true;
                        ok_to_send = true;
                    }
                }

                if(ok_to_send) {
                    try {
                        ((MQeQueue)_resource()).triggerTransmission();
                    } finally {
                        // Clearing the flag in finally keeps an exception during transmission from
                        // leaving it stuck true and blocking all later triggers. The field is
                        // volatile, so this write outside the lock is visible to the next thread.
                        alreadyTransmitting = false;
                    } 
                }
            }
        } finally {
            // The release runs whether or not the block was valid and whether or not a
            // transmission took place.
            releaseQueue();
        }
   
        MQeTrace.trace(this, (short)-19818, 8L);
    }

    /**
    * Causes the given tsn-id to be 'undone'.
    * 
    * @param tsnID transaction ID.
    * @exception Exception the exception thrown when undoing a tsnID
    */
    public final void undo( long tsnID ) throws Exception {
        
        MQeTrace.trace(this,(short) -19819 , 2097152L);
        
        try {
           getQueue().undo(tsnID);
        } finally  {
            releaseQueue();
        }
    }
    
    /**
     * Unlocks a previously locked message.
     * 
     * @param flds the message identifier of the message.
     * @exception Exception the exception thrown when unlocking a message.
     */
    public final void unlockMessage( MQeFields flds ) throws Exception {
        
        MQeTrace.trace(this,(short) -19820 , 2097152L);
      
        try {
            getQueue().unlockMessage(flds);
        } finally {
            releaseQueue();
        }
    }

    /**
     * Browse messages in the queue.
     *
     * @param select the fields selecting the messages to be browsed
     * @param action specified attributes action.
     * @param maxCount the maximum number of messages to be browsed
     * @param bufferSys (is System)
     * @param msgObj the vector receiving the browsed messages
     * @return long the value returned by the queue's browse
     * @exception Exception the exception thrown when browsing messages.
     */
    public long browseMessages(MQeFields select, MQeAttribute action, long maxCount,
                boolean bufferSys, Vector msgObj)throws Exception {
       
        MQeTrace.trace(this,(short) -19821 ,2097152L);
        
        try {
            // The returned value and the contents added to msgObj come from the queue's own
            // browseMessages; the Vector is passed straight through.
            return getQueue().browseMessages(select,action,maxCount,
                        bufferSys,msgObj);
        } finally {
            releaseQueue();
        }
    }
}
