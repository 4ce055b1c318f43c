package com.ibm.mqe.event;

/**
 * The MQeEventListener interface forms the root level definition for all other
 * listener types.
 * 
 */
public interface MQeEventListener {
   /**
    * This is implicitly public, static and final. The interface declares no methods and is only a
    * common supertype for listeners.
    */
   static short[] version = { 2, 0, 0, 6};
}
