package com.ibm.mqe.event;

import com.ibm.mqe.MQeFields;

/**
 * The generic event type to be dispatched to a listener.
 * 
 * @see MQeEventListener
 */
public abstract class MQeEvent {
   public static short[] version = { 2, 0, 0, 6};

   /**
    * This is null when the two-argument constructor is used, so a dispatch() that relies on
    * getListener() then has no target.
    */
   private MQeEventListener listener = null;
   private Object source;
   private MQeFields data;

   /** 
     * Generate a new event by a source without a listener.
     * @param source The object that has created the event.
     * @param data The data associated with the event generated.
     */
   public MQeEvent(Object source, MQeFields data) {
      // Delegating keeps all field assignment in the three-argument constructor.
      this(source, data, null);
   }

   /** 
     * Generate a new event by a source and a listener.
     * @param source The object that has created the event.
     * @param data The data associated with the event generated.
     * @param listener The listener associated with this event.
     */
   public MQeEvent(Object source,MQeFields data,MQeEventListener listener) {
      this.listener = listener;
      this.source   = source;
      // Only the reference is stored. getData() returns this same object, so changes made through
      // it are seen by every holder of the event.
      this.data     = data;
    }

   /**
     * Dispatch the event to the listener who registered for this event.
     */
   public abstract void dispatch();

   /**
     * Get the listener who registered for this notification.
     * @return The associated listener.
     */
   protected MQeEventListener getListener() {
      return listener;
    }

   /**
     * Get the data associated with this event.
     * @return Data carried with this event.
     */
   public MQeFields getData() {
      return data;
   } 	
}
