package com.ibm.mqe;

/**
 * Gives one thread at a time re-entrant use of a resource, and delays cleanup until the last lock
 * is released once the block is marked for deletion.
 */
public abstract class MQeResourceControlBlock
{
   public static short[]
   version = { 2, 0, 0, 6 };

   private Thread   owningThread = null;
   private int      lockCount = 0;
   private Object   resource;
   private boolean  markedForDeletion = false;

   protected MQeResourceControlBlock(Object obj) 
   {
      MQeTrace.trace(this, (short)-20500, 2097152L);
      resource = obj;
   }

   //*****************************************************************************************
   // Methods not externally synchronized.
   //*****************************************************************************************
   protected final Object _resource()
   {
      return resource;
   }

   //*****************************************************************************************
   // Methods that can throw a runtime exception.
   //*****************************************************************************************
   protected abstract void cleanupResource(Object resource);

   //*****************************************************************************************
   // Synchronized methods.
   //*****************************************************************************************
   protected final Object deleteResourceReference()
   {
      MQeTrace.trace(this, (short)-20501, 4L);

      Object retObj = null;

      // Get synchronization.
      synchronized(this)
      {
         // Remember the object.
         retObj = getResource();
         // NULL the clear down resource reference.
         resource = null;
         // Must remember to release the object - but we already have the lock.
         releaseResource();
      }      
      MQeTrace.trace(this, (short)-20502, 8L);
      return retObj;
   } 

   protected final Object getResource()
   {
      MQeTrace.trace(this, (short)-20503, 4L);

      Thread thread = Thread.currentThread();
      Object retObj = null;
      // A thread that has already been asked to stop gets null instead of waiting.
      boolean stopRequested = MQeThread.getRequestStop(thread);
      
      // Get synchronization.
      synchronized (this)
      {
         // Wait while another live thread holds the resource.
         while (false == markedForDeletion && false == stopRequested &&
                null != resource && null != owningThread &&
                 thread != owningThread && owningThread.isAlive())
         {
            try
            {
               // The one-second timeout rechecks the owner thread being alive and this thread's
               // stop flag even when no notify arrives.
               wait(1000L);
            }
            catch (InterruptedException iexc)
            {} // Ignore
            stopRequested = MQeThread.getRequestStop(thread);
         }
         // We have synchronized access - if the resource hasn't been deleted and is a valid object
         // then give it to this thread to use.
         if (false == markedForDeletion && null != resource && false == stopRequested)
         {
            owningThread = thread;
            // The lock count lets the same thread call getResource again while it already holds
            // the resource; each call needs its own releaseResource.
            lockCount++;
            retObj = resource;
         }
      }
      MQeTrace.trace(this, (short)-20505, 8L);
      return retObj;
   }

   public final boolean isMarkedForDeletion()
   {
      return markedForDeletion;
   }

   public boolean isValid()
   {
      return (    false == markedForDeletion &&
                  null != _resource()                   ); 
   }

   public final synchronized void markForDeletion()
   {
      // If there's no object locked, or if the locker is this thread - clear it down
      // straightaway.
      if (    null == owningThread ||
              Thread.currentThread() == owningThread  )
      {
         // The getResource call adds a lock that is never released, so the resource stays owned by
         // this thread after cleanup.
         Object obj = getResource();
         if (null != obj)
            cleanupResource(obj);
      }
      // Put it onto the list of things to be deleted when their resource is freed.
      markedForDeletion = true;
   }

   protected final synchronized void releaseResource()
   {
      MQeTrace.trace(this, (short)-20506, 4L);

      // Only release if you have locked it.
      if (Thread.currentThread() == owningThread)
      {
         lockCount--;
         // The count can drop below 0 when the owner releases more times than it acquired; it is
         // treated the same as 0.
         if (0 >= lockCount)
         {
            if (markedForDeletion)
            {
               Object obj = resource;
               if (null != obj)
                  cleanupResource(obj);
            }
            else
            {
               // The owner is kept if the block is marked for deletion, so no thread waiting in
               // getResource is woken to take the resource.
               owningThread = null;
               notifyAll();
            }
         }
      }
      MQeTrace.trace(this, (short)-20508, 8L);
   }

   public final void report()
   {
      System.out.println("RCB(" + hashCode() + ") lock count = " + lockCount);
   }

   /**
    * Not synchronized, and the owner and lock count stay as they are; afterwards getResource
    * returns null.
    */
   public void setInvalid()
   {
      resource = null;
   } 
}
