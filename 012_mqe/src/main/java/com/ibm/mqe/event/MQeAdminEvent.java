package com.ibm.mqe.event;

import com.ibm.mqe.MQeFields;

/**
 * A generic administrative event type.
 * 
 * @see MQeAdminEventListener
 */
public class MQeAdminEvent extends MQeEvent {
    public static short[] version = { 2, 0, 0, 6};

   // Event type
   /** Event type for unknown changes */
   public static final int MQE_UNKNOWN_EVENT = 0x00000000;
   /** Event type for queue changes */
   public static final int MQE_QUEUE_EVENT = 0x00000001;
   /** Event type for connection changes */
   public static final int MQE_CONNECTION_EVENT = 0x00000002;
   /** Event type for listener changes */
   public static final int MQE_COMMS_LISTENER_EVENT = 0x00000004;
   /** Event type for bridge changes */
   public static final int MQE_BRIDGE_EVENT = 0x00000008;
   /** Event type for proxy changes */
   public static final int MQE_MQQMPROXY_EVENT = 0x00000010;
   /** Event type for client connection changes */
   public static final int MQE_CLIENTCONNECTION_EVENT = 0x00000020;
   /** Event type for MQ listener changes */
   public static final int MQE_MQLISTENER_EVENT = 0x00000040;
   /** Event type for queue manager changes */
   public static final int MQE_QUEUEMANAGER_EVENT = 0x00000080;
   
   // Event subtypes
   /** Queue has been added. */
   public static final int MQE_QUEUE_ADDED = 0x00000001;
   /** Queue has been removed. */
   public static final int MQE_QUEUE_REMOVED = 0x00000002;
   /** Queue Alias has been added. */
   public static final int MQE_QUEUE_ALIAS_ADDED = 0x00000004;
   /** Queue Alias has been removed. */
   public static final int MQE_QUEUE_ALIAS_REMOVED = 0x00000008;
   /** Queue has been updated. */
   public static final int MQE_QUEUE_UPDATED = 0x00000010;
   /** Connection has been added. */
   public static final int MQE_CONNECTION_ADDED = 0x00000020;
   /** Connection has been removed. */
   public static final int MQE_CONNECTION_REMOVED = 0x00000040;
   /** Connection Alias has been added. */
   public static final int MQE_CONNECTION_ALIAS_ADDED = 0x00000080;
   /** Connection Alias has been removed. */
   public static final int MQE_CONNECTION_ALIAS_REMOVED = 0x00000100;
   /** Connection has been updated. */
   public static final int MQE_CONNECTION_UPDATED = 0x00000200;
   /** <CODE>CommsListener</CODE> has been added. */
   public static final int MQE_COMMS_LISTENER_ADDED = 0x00000400;
   /** <CODE>CommsListener</CODE> has been removed. */
   public static final int MQE_COMMS_LISTENER_REMOVED = 0x00000800;
   /** <CODE>Bridge</CODE> has been added. */
   public static final int MQE_BRIDGE_ADDED = 0x00001000;
   /** <CODE>Bridge</CODE> has been removed. */
   public static final int MQE_BRIDGE_REMOVED = 0x00002000;
   /** proxy has been added. */
   public static final int MQE_MQQMPROXY_ADDED = 0x00004000;
   /** proxy has been removed. */
   public static final int MQE_MQQMPROXY_REMOVED = 0x00008000;
   /** Client connection has been added. */
   public static final int MQE_CLIENTCONNECTION_ADDED = 0x00010000;
   /** Client connection has been removed. */
   public static final int MQE_CLIENTCONNECTION_REMOVED = 0x00020000;
   /** MQe MQ listener has been added. */
   public static final int MQE_MQLISTENER_ADDED = 0x00040000;
   /** MQe MQ listener has been removed. */
   public static final int MQE_MQLISTENER_REMOVED = 0x00080000;
   /** Queue manager has been activated. */
   public static final int MQE_QUEUEMANAGER_ACTIVATED = 0x00100000;
   /** Queue manager has been closed. */
   public static final int MQE_QUEUEMANAGER_CLOSED = 0x00200000;
   /** Queue manager has received a QM alias added event. */
   public static final int MQE_QUEUEMANAGER_ALIAS_ADDED = 0x00400000;
   /** Queue manager has received a QM alias removed event. */
   public static final int MQE_QUEUEMANAGER_ALIAS_REMOVED = 0x00800000;
   /** Queue manager has received a QM details updated event. */
   public static final int MQE_QUEUEMANAGER_UPDATED = 0x01000000;

   /**
    * Holds a subtype constant such as MQE_QUEUE_ADDED, not a group constant. The two sets overlap
    * in value: MQE_QUEUE_ADDED and MQE_QUEUE_EVENT are both 0x00000001. So compare getType() only
    * with subtypes, and use getGroupType() for groups.
    */
   private int type;

   /**
     * Create a new <CODE>MQeAdminEvent</CODE> object for an administration action.
     * @param source The subject of the event.
     * @param type The type of event being generated.
     * @param data The event payload. 
     * @param listener The listener for the event.
     */
   public MQeAdminEvent(Object source, int type, MQeFields data, MQeAdminEventListener listener) {
      // The listener is stored in the base class, and dispatch() later casts it back to
      // MQeAdminEventListener. If it is null, dispatch() throws a NullPointerException.
      super(source, data, listener);
      // Any int is accepted. Values that are not listed subtypes are reported as MQE_UNKNOWN_EVENT
      // by getGroupType().
      this.type = type;
   }

   /**
     * Get the specific type of event being raised.
     * @return Type of event.
     */
   public int getType() {
      return type;
   }

   /**
     * Get the high level type of event being raised.
     * @return General type of event.
     */
   public int getGroupType() {
      // Each test is exact equality, so a combined value is not decomposed. For example,
      // MQE_QUEUE_ADDED | MQE_QUEUE_REMOVED = 0x00000003 matches no branch. Each subtype is a
      // distinct bit, so the order of the branches does not change the result.
      if (type == MQE_QUEUEMANAGER_ACTIVATED || type == MQE_QUEUEMANAGER_CLOSED ||
          type == MQE_QUEUEMANAGER_ALIAS_ADDED || type == MQE_QUEUEMANAGER_ALIAS_REMOVED ||
          type == MQE_QUEUEMANAGER_UPDATED) {
         // A new subtype must be added to one of these conditions, or its events fall through to
         // MQE_UNKNOWN_EVENT.
         return MQE_QUEUEMANAGER_EVENT;
      } else if (type == MQE_MQLISTENER_ADDED || type == MQE_MQLISTENER_REMOVED) {
         return MQE_MQLISTENER_EVENT;
      } else if (type == MQE_CLIENTCONNECTION_ADDED || type == MQE_CLIENTCONNECTION_REMOVED) {
         return MQE_CLIENTCONNECTION_EVENT;
      } else if (type == MQE_MQQMPROXY_ADDED || type == MQE_MQQMPROXY_REMOVED) {
         return MQE_MQQMPROXY_EVENT;
      } else if (type == MQE_BRIDGE_ADDED || type == MQE_BRIDGE_REMOVED) {
         return MQE_BRIDGE_EVENT;
      } else if (type == MQE_COMMS_LISTENER_ADDED || type == MQE_COMMS_LISTENER_REMOVED) {
         return MQE_COMMS_LISTENER_EVENT;
      } else if (type == MQE_CONNECTION_ADDED || type == MQE_CONNECTION_REMOVED ||
                 type == MQE_CONNECTION_ALIAS_ADDED || type == MQE_CONNECTION_ALIAS_REMOVED ||
                 type == MQE_CONNECTION_UPDATED) {
         return MQE_CONNECTION_EVENT;
      } else if (type == MQE_QUEUE_ADDED || type == MQE_QUEUE_REMOVED ||
                 type == MQE_QUEUE_ALIAS_ADDED || type == MQE_QUEUE_ALIAS_REMOVED ||
                 type == MQE_QUEUE_UPDATED) {
         return MQE_QUEUE_EVENT;
      } else {
         // This is reached for 0, for combined bits and for any value not named above.
         return MQE_UNKNOWN_EVENT;
      }
   }

   /**
     * Invoke the given listener with this event.
     */
    public void dispatch() {
      ((MQeAdminEventListener)getListener()).adminChanged(this);
    }
}
