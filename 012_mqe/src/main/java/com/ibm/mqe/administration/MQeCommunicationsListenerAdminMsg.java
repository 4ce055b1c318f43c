package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;

import java.util.Enumeration;
import java.util.Hashtable;

/*===========================================================================*
 * Module Description
 *
 * Remote administration interface for a MQe communications listener defined to an MQe queue manager.
 *===========================================================================*/
public final class MQeCommunicationsListenerAdminMsg extends MQeAdminMsg {
  public static short version [] = {2,0,0,6}; 

  public static final String LISTENER_PROTOCOL = "listen";
  public static final String LISTENER_CHANNEL_TIMEOUT = "channelTimeout";
  public static final String LISTENER_MAXIMUM_CHANNELS = "maxChannels";
  
  public static final int LISTENER_DEFAULT_MAX_CHANNELS = 0;
  /**
   * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
   */
  public static final long LISTENER_DEFAULT_CHANNEL_TIMEOUT = 5*60*1000L;

  public static final String LISTENER_CURRENT_CHANNELS = "currentChannels";
  public static final String LISTENER_DESCRIPTION = "description";
  public static final String LISTENER_RUNNING = "running";

  /*------------------------------------------------------------------------*
  * Instance variables
  *-------------------------------------------------------------------------*/

  Hashtable listenerParms = null;

  /*------------------------------------------------------------------------*
  * Public methods (MQe required)
  *-------------------------------------------------------------------------*/

  // Default constructor -- simply sets the resource type to "com.ibm.mqe.communications.MQeListener"
  // Parameters: 
  // none
  public MQeCommunicationsListenerAdminMsg() throws Exception {
    super();
    manageResourceType = "com.ibm.mqe.communications.MQeListener";
  }

  // Constructor -- invokes the super method of <name>, where <name> is the name of the MQeListener object.
  // Parameters: 
  // <name> - the name of a MQeListener object to be managed
  public MQeCommunicationsListenerAdminMsg(String name) throws Exception {
    this();
    setName(name);
  }

  private final MQeAdministrator _getAdministrator() {
    // A new administrator with a null argument is built on every call; no instance is kept between
    // calls.
    return (new MQeAdministrator(null));
  }

  /*------------------------------------------------------------------------*
  * Public methods (MQe optional)
  *-------------------------------------------------------------------------*/

  // Returns the representation of  this object.
  // Parameters: 
  // none
  // Returns: 
  // MQeFields -- the field based representation of this object.
  public MQeFields characteristics() throws Exception {
    MQeFields dp = super.characteristics();
    // Template only: the values are placeholders listing the fields a listener message
    // understands.
    dp.putUnicode(LISTENER_DESCRIPTION, null);
    dp.putFields(LISTENER_PROTOCOL, new MQeFields());
    dp.putInt(LISTENER_MAXIMUM_CHANNELS, LISTENER_DEFAULT_MAX_CHANNELS);
    dp.putInt(LISTENER_CURRENT_CHANNELS, 0);
    dp.putLong(LISTENER_CHANNEL_TIMEOUT, LISTENER_DEFAULT_CHANNEL_TIMEOUT);
    dp.putBoolean(LISTENER_RUNNING, false);
    return dp;
  }

  /*------------------------------------------------------------------------*
  * Protected methods (to tailor behaviour)
  *-------------------------------------------------------------------------*/

  // Create a listener with the default channel timeout and maximum channels.
  // Parameters: 
  // <protocol> - the name of the protocol
  // <port> - the port number
  public final void create(String protocol, int port) {
    create(protocol, port, LISTENER_DEFAULT_CHANNEL_TIMEOUT, LISTENER_DEFAULT_MAX_CHANNELS);
  }

  public final void create(String protocol, int port, long timeout, int maximumChannels) {
    MQeFields listenFields = new MQeFields();
    String val;
    try {
      // Exceptions while filling the protocol fields are swallowed, so a failed put leaves those
      // keys out and the create still goes ahead.
      listenFields.putUnicode("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", protocol);
      val = new String();
      val = String.valueOf(port);
      listenFields.putUnicode("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", val);
      listenFields.putUnicode("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen", "true");
    } catch (Exception e) {
    }
    // Any port is accepted here and passed on as its decimal string, for example 1881 becomes
    // "1881".
    this.create(listenFields, timeout, maximumChannels);
  }

  public final void create(MQeFields listenFields, long timeout, int maximumChannels) {
    // Action 1 marks this message as a create; the protocol, channel limit and timeout go into the
    // input fields for performCreate.
    setAction(1); // create
    try {
      (getInputFields()).putFields(LISTENER_PROTOCOL, listenFields);
    } catch (Exception e) {
    }
    (getInputFields()).putInt(LISTENER_MAXIMUM_CHANNELS, maximumChannels);
    (getInputFields()).putLong(LISTENER_CHANNEL_TIMEOUT, timeout);
  }

  // Get the registry type for this resource -- set to return null for no registration.
  // Parameters: 
  // none
  // Returns: 
  // String -- the registry type for this resource
  protected String getRegistryType() {
    return null;
  }

  // Enquires on the listener; the listener is not held as a resource object.
  // Parameter: 
  // none
  // Returns: 
  // MQe -- always null
  protected MQe getResource() throws Exception {
    // The enquiry is made for its side effect of failing when no listener of this name exists; no
    // resource object is kept, so null is returned.
    _getAdministrator().listenerEnquire(getName());
    return null;
  }

  // Nothing to release for a listener.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void releaseResource() throws Exception {
  }

  protected void performActionSelect() throws Exception {
    switch (getAction()) {
    case 1: // create
      performCreate();
      break;
    case 2: // delete
      _getAdministrator().listenerRemove(getName());
      break;
    case 6: // update
      performSetCharacteristics();
      break;
    default:
      super.performActionSelect();
      break;
    }
  }

  // Performs a create action.  Creates the listener from the protocol fields, then applies
  // any maximum channels, channel timeout and description given.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performCreate() throws Exception {
    MQeFields fields = null;
    MQeProperties props;

    // The protocol fields are required; their absence fails the create before any listener is
    // made.
    fields = (getInputFields()).getFields(LISTENER_PROTOCOL);  // throws bad field exception
    props = new MQeProperties(fields);
    // The listener must exist before the optional settings below are applied, because each setting
    // is addressed to it by name.
    _getAdministrator().listenerCreateNew(getName(), props);
    if (getInputFields().contains(LISTENER_MAXIMUM_CHANNELS)) {
      performSetCharacteristic(LISTENER_MAXIMUM_CHANNELS);
    }
    if (getInputFields().contains(LISTENER_CHANNEL_TIMEOUT)) {
      performSetCharacteristic(LISTENER_CHANNEL_TIMEOUT);
    }
    if (getInputFields().contains(LISTENER_DESCRIPTION)) {
      performSetCharacteristic(LISTENER_DESCRIPTION);
    }
  }

  // Starts a listener protocol.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performStart() throws Exception {
    _getAdministrator().listenerStart(getName());
  }

  // Stops a listener protocol.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performStop() throws Exception {
    // Stops the named listener; the second argument is passed as true.
    _getAdministrator().listenerStop(getName(), true);
  }

  // Sets the value of a specified field in an MQe object.
  // Parameters: 
  // <field> - the name of the field
  // Returns: 
  // void -- nothing
  protected void performSetCharacteristic(String field) throws Exception {
    try {
      // The protocol is fixed once the listener exists, so an attempt to set it is recorded as an
      // error for that field.
      if (field.equals(LISTENER_PROTOCOL)) {
        throw new MQeException(402, 
                               "protocol cannot be updated: "+field);
      } else if (field.startsWith(LISTENER_MAXIMUM_CHANNELS)) {
        int maximum = getInputFields().getInt(LISTENER_MAXIMUM_CHANNELS);
        // Zero is accepted (it is also the default); only negative values are refused.
        if (maximum < 0) {
          throw new MQeException(12, 
                                 "listener maximum channels must be a positive number "+maximum);
        } else
          _getAdministrator().listenerSetMaximumChannels(getName(), maximum);
      } else if (field.equals(LISTENER_CHANNEL_TIMEOUT)) {
        long timeout = getInputFields().getLong(field);
        // Zero is accepted; only a negative timeout is refused.
        if (timeout < 0) {
          throw new MQeException(12, 
                                 "listener channel timeout must be a positive number "+timeout);
        } else
          _getAdministrator().listenerSetChannelTimeout(getName(), timeout);
      } else if (field.equals(LISTENER_DESCRIPTION)) {
        _getAdministrator().listenerSetDescription(getName(), getInputFields().getUnicode(field));
      } else if (field.equals("admname")) {
        // The name field is not applied to a listener and is skipped.
        ;
      } else {
        super.performSetCharacteristic(field);
      }
    } catch (Exception e) {
      setFieldInError(field, e);
    } catch (java.lang.Error e) {
      if (MQe.checkForLinkageError(e)) {
        setFieldInError(field, e);
      } else {
        throw e;
      }
    } 
  }

  /*------------------------------------------------------------------------*
  * Public methods
  *-------------------------------------------------------------------------*/

  public final void start() {
    setAction(9); // start
  }

  public final void stop() {
    setAction(8); // stop
  }

  /*------------------------------------------------------------------------*
  * Protected methods - performs the actions that would normally be overriden
  *-------------------------------------------------------------------------*/

  // Reads the listener's current settings, then gets each field requested in <parms>.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performGetCharacteristics() throws Exception {
    // Iterates a deep copy of the requested fields, because each get writes its result back into
    // the fields being read.
    Enumeration e = (parms.deepCopy()).fields();  // throws Exception
    String field = null;
    MQeFields fields = null;
    // One enquiry fills listenerParms, which the per-field gets below read from; the protocol get
    // makes its own enquiry.
    listenerParms = _getAdministrator().listenerEnquire(getName());
    while (e.hasMoreElements()) {
      field = (String) e.nextElement();
      performGetCharacteristic(field);  // throws Exception
    }
  } 

  protected void performGetCharacteristic(String field) throws Exception {
    try {
      if (field.equals(LISTENER_PROTOCOL)) {
        MQeProperties protocolProperties = (MQeProperties) _getAdministrator().listenerEnquire(getName()).get(LISTENER_PROTOCOL);
        MQeFields protocolFields = protocolProperties.toMQeFields();
        (getOutputFields()).putFields(LISTENER_PROTOCOL, protocolFields);
      } else if (field.equals("admname")) {
        ;
      } else if (field.equals("admtype")) {
        parms.putAscii(field, manageResourceType);
      } else if (field.equals(LISTENER_MAXIMUM_CHANNELS)) {
        // These casts assume the enquiry table holds an Integer, Long or Boolean under each key; a
        // missing key or another type is caught and recorded as a field error.
        int maximum = ((Integer) listenerParms.get(LISTENER_MAXIMUM_CHANNELS)).intValue();
        (getOutputFields()).putInt(LISTENER_MAXIMUM_CHANNELS, maximum);
      } else if (field.equals(LISTENER_CHANNEL_TIMEOUT)) {
        long timeout = ((Long) listenerParms.get(LISTENER_CHANNEL_TIMEOUT)).longValue();
        (getOutputFields()).putLong(LISTENER_CHANNEL_TIMEOUT, timeout);
      } else if (field.equals(LISTENER_CURRENT_CHANNELS)) {
        int current = ((Integer) listenerParms.get(LISTENER_CURRENT_CHANNELS)).intValue();
        (getOutputFields()).putInt(LISTENER_CURRENT_CHANNELS, current);
      } else if (field.equals(LISTENER_RUNNING)) {
        boolean running = ((Boolean) listenerParms.get(LISTENER_RUNNING)).booleanValue();
        (getOutputFields()).putBoolean(LISTENER_RUNNING, running);
      } else if (field.equals(LISTENER_DESCRIPTION)) {
        String description = (String) listenerParms.get(LISTENER_DESCRIPTION);
        (getOutputFields()).putUnicode(LISTENER_DESCRIPTION, description);
      } else {
        // Unlike the setter, an unknown field is not passed to the superclass; it is reported as
        // invalid.
        throw new MQeException(402,
                               "invalid field: "+field);
      } 
    } catch (Exception e) {
      setFieldInError(field, e);
    }
  }

  /*------------------------------------------------------------------------*
  * Event related methods (used by event exit routines)
  *-------------------------------------------------------------------------*/

  // Posts an event to the event dispatch object.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  public void postEvent() throws Exception {
    try {
      MQeFields IDFields = new MQeFields();

      // Copy the ID fields from the output into the event MQeFields. 
      IDFields.putAscii("admname", (getOutputFields()).getAscii("admname"));

      // Only create and delete raise an event here; other actions post nothing.
      if (getAction() == 1) { // create
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_COMMS_LISTENER_ADDED, IDFields);
      } else if (getAction() == 2) { // delete
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_COMMS_LISTENER_REMOVED, IDFields);
      }
    } catch (Exception e) {
      throw e;
    }
  }

} // MQeCommunicationsListenerAdminMsg
