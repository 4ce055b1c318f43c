package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeHomeServerQueue;

/*===========================================================================*
 * Module Description
 *
 * Provides a remote administration interface for a MQeHomeServerQueue object.
 *===========================================================================*/
public class MQeHomeServerQueueAdminMsg extends MQeRemoteQueueAdminMsg 
{
  public static short version [] = {2,0,0,6}; 

  public static final String Queue_QTimerInterval = 
    "qti"; // the timer interval of the queue

  /*------------------------------------------------------------------------*
   * Public methods (MQe required)
   *-------------------------------------------------------------------------*/

  // Default constructor -- simply sets the resource type to "com.ibm.mqe.MQeHomeServerQueue"
  // Parameters: 
  // none
  public MQeHomeServerQueueAdminMsg() throws Exception
  {
    super(); // throws Exception
    manageResourceType = "com.ibm.mqe.MQeHomeServerQueue";
  }

  // Constructor -- sets the resource type and the name of the MQeHomeServerQueue object to be managed.
  // Parameters: 
  // <name>, <nameSpace> - the naming of the MQeHomeServerQueue object to be managed, passed to setName
  public MQeHomeServerQueueAdminMsg(String name, String nameSpace) throws Exception
  {
    this();
    setName(name, nameSpace); // throws Exception
  }

  /*------------------------------------------------------------------------*
   * Public methods (MQe optional)
   *-------------------------------------------------------------------------*/

  // Returns the representation of  this object.
  // Parameters: 
  // none
  // Returns: 
  // MQeFields -- the field based representation of this object.
  public MQeFields characteristics() throws Exception
  {
    MQeFields fields = super.characteristics(); // throws Exception
    // the timer interval
    fields.putLong(Queue_QTimerInterval, 0L);
    return fields;
  }

  /*------------------------------------------------------------------------*
   * Protected methods - performs the actions that would normally be overriden
   *-------------------------------------------------------------------------*/

  // Gets the value of a specified field.
  // Parameters: 
  // <field> - the name of the field
  // Returns: 
  // void -- nothing
  protected void performGetCharacteristic(String field) throws Exception
  {
    MQeHomeServerQueue q = (MQeHomeServerQueue)manageResource;

    try
    {
      // Only the timer interval is handled here; other fields fall through to the remote queue
      // handling, and failures are recorded per field.
      if (field.equals(Queue_QTimerInterval))
      {
        parms.putLong(field, q.getTimerInterval());
      }
      else
      {
        super.performGetCharacteristic(field);
      }
    }
    catch (Exception e)
    {
      setFieldInError(field, e);
    }
  }

  // Sets the value of a specified field in an MQeHomeServerQueue object.
  // Parameters: 
  // <field> - the name of the field
  // Returns: 
  // void -- nothing
  protected void performSetCharacteristic(String field) throws Exception
  {
    MQeHomeServerQueue q = (MQeHomeServerQueue)manageResource;

    try
    {
      // The value is read as a long; a wrong type or a missing value is recorded against the field
      // instead of failing the whole update.
      if (field.equals(Queue_QTimerInterval))
      {
        q.setTimerInterval(parms.getLong(field));
      }
      else
      {
        super.performSetCharacteristic(field);
      }
    }
    catch (Exception e)
    {
      setFieldInError(field, e);
    }
    catch (java.lang.Error e)
    {
      // Linkage errors are recorded against the field; any other Error is rethrown.
      if (MQe.checkForLinkageError(e))
      {
        setFieldInError(field, e);
      }
      else
      {
        throw e;
      }
    } 
  }

} // MQeHomeServerQueueAdminMsg
