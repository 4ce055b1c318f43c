package com.ibm.mqe.event;

/** 
 * Interface that must be implemented by an administration event listener.
 * 
 */
public interface MQeAdminEventListener extends MQeEventListener {
   /**
    * Interface fields are implicitly public, static and final, so this array reference cannot be
    * reassigned.
    */
   static short[] version = { 2, 0, 0, 6};

   /**
   * Method called when an administration action occurs that has been registered by the listener.
   *
   * @param e The particular event that has occurred.
   */
   public void adminChanged(MQeAdminEvent e);
}
