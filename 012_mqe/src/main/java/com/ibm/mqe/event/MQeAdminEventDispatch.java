package com.ibm.mqe.event;

import com.ibm.mqe.MQeFields;

import java.util.Vector;

/**
 * A single class for the dispatch of all events from the administration components.
 */
public class MQeAdminEventDispatch {
   public static short[] version = { 2, 0, 0, 6};
   
   // The attached listeners (objects that implement MQeAdminEventListener)
   private final static Vector listeners = new Vector(20);
   /**
    * The instance is created eagerly and only serves the static entry points. The listener list
    * itself is static and shared by every caller.
    */
   private final static MQeAdminEventDispatch _singleton = new MQeAdminEventDispatch();

   private MQeAdminEventDispatch() {
   }

   private boolean removeEventListener(MQeAdminEventListener listener) {
        synchronized (listeners) {
            // Vector removes only the first equal element. The false result for an unregistered
            // listener is discarded by RemoveAdminEventListener.
            return listeners.removeElement(listener);
        }
   }

   /**
    * Remove an administration event listener.
    * 
    * @param listener Listener that is currently registered.
    */
    public static void RemoveAdminEventListener(MQeAdminEventListener listener) {
        _singleton.removeEventListener(listener);
    }

   /**
    * Register a new administration event listener.
    *
    * @param listener listener to be registered.
    */
    public static void AddAdminEventListener(MQeAdminEventListener listener) {
        _singleton.addEventListener(listener);
    }
	
    /**  
   * Register a new administration event listener.
    *
    * @param listener listener to be registered.
    */
    private void addEventListener(MQeAdminEventListener listener) {
        synchronized (listeners) {
            // Duplicates are not checked. A listener added twice receives every event twice and
            // must be removed twice.
            listeners.addElement(listener);
        }
    }

  /**
    * Fire an event to be dispatched to zero or more listeners.
    * @param source The subject of the event.
    * @param type The type of event being generated.
    * @param data The event payload. 
    */
    public static void FireEvent(Object source, int type, MQeFields data) {
        _singleton.fireEvent(source, type, data);
    }
	
   /**
    * Fire an event to be despatched to zero or more listeners.
    * @param source The subject of the event.
    * @param type The type of event being generated.
    * @param data The event payload.
    */
    private void fireEvent(Object source,int type,MQeFields data) {
      // Listeners are called in registration order on the caller's thread. An exception thrown by
      // one listener ends the loop, so later listeners do not receive that event.
      Object[] snapshot;
      synchronized (listeners) {
         snapshot = new Object[listeners.size()];
         listeners.copyInto(snapshot);
      }
      for (int n = 0; n < snapshot.length; n++) {
         MQeAdminEventListener listener = (MQeAdminEventListener)snapshot[n];
         // A separate event is built for each listener so that its getListener() returns that
         // listener. The same data object is passed to every listener.
         listener.adminChanged(new MQeAdminEvent(source,type,data,listener));
      }
    }
}
