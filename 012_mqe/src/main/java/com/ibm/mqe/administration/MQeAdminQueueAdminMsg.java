package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminQueue;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueue;

// Provides a remote administration interface for a MQeAdminQueue object
public class MQeAdminQueueAdminMsg extends MQeQueueAdminMsg {
  public static short version [] = {2,0,0,6}; 

  public static final String Queue_QTimerInterval = 
    "qti"; // the timer interval of the queue

  // Default constructor -- simply sets the resource type to "com.ibm.mqe.MQeAdminQueue"
  // Parameters: 
  // none
  public MQeAdminQueueAdminMsg() throws Exception {
    super(); // throws Exception
    manageResourceType = "com.ibm.mqe.MQeAdminQueue";
  }

  // Constructor -- sets the resource type and the name of the MQeAdminQueue object to be managed.
  // Parameters: 
  // <name>, <nameSpace> - the naming of the MQeAdminQueue object to be managed, passed to setName
  public MQeAdminQueueAdminMsg(String name, String nameSpace) throws Exception {
    this();
    setName(name, nameSpace); // throws Exception
  }

  // Returns the representation of  this object.
  // Parameters: 
  // none
  // Returns: 
  // MQeFields -- the field based representation of this object.
  public MQeFields characteristics() throws Exception {
    MQeFields fields = super.characteristics(); // throws Exception
    // the timer interval
    fields.putLong(Queue_QTimerInterval, 0L);
    return fields;
  }

  protected MQe getResource() throws Exception {
    // Any action other than update uses the inherited resource lookup unchanged.
    if (getAction() != 6) { // 6: update
      return super.getResource();
    }
    // when updating an administered queue that has security fields, a queue
    // holding more than one message is put back onto the queue manager and
    // the update is refused
    MQeQueue q = (MQeQueue)getResource(3);
    // The message count is only checked when the update carries security fields; otherwise the
    // queue is returned regardless of its contents.
    if (containsSecurityFields()) {
      int noMessages = q.getNumberOfMessages();
      if (noMessages > 1)  {
        // The queue is added back to the queue manager before the exception, so a refused update
        // does not leave it detached.
        getAdministeredQueueManager().addQueue(q);
        throw new MQeException(107, "More than 1 message on queue");
      }
    }
    return q;
  }

  // Gets the value of a specified field.
  // Parameters: 
  // <field> - the name of the field
  // Returns: 
  // void -- nothing
  protected void performGetCharacteristic(String field) throws Exception {
    MQeAdminQueue q = (MQeAdminQueue)manageResource;

    try {
      // Only the timer interval is handled here; every other field goes to the superclass, and any
      // failure is recorded against the field instead of aborting the whole get.
      if (field.equals(Queue_QTimerInterval)) {
        parms.putLong(field, q.getTimerInterval());
      } else {
        super.performGetCharacteristic(field);
      }
    } catch (Exception e) {
      setFieldInError(field, e);
    }
  }

  // Sets the value of a specified field in an MQeAdminQueue object.
  // Parameters: 
  // <field> - the name of the field
  // Returns: 
  // void -- nothing
  protected void performSetCharacteristic(String field) throws Exception {
    MQeAdminQueue q = (MQeAdminQueue)manageResource;

    try {
      if (field.equals(Queue_QTimerInterval)) {
        q.setTimerInterval(parms.getLong(field));
      } else {
        super.performSetCharacteristic(field);
      }
    } catch (Exception e) {
      setFieldInError(field, e);
    } catch (java.lang.Error e) {
      // Linkage errors are recorded against the field like ordinary exceptions; any other Error is
      // rethrown.
      if (MQe.checkForLinkageError(e)) {
        setFieldInError(field, e);
      } else {
        throw e;
      }
    }
  }
}
