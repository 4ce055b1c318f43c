/*
 * Adds three remote-queue fields to the queue admin message: transporter class, transporter XOR
 * flag and close-when-idle flag. The get and set methods map these to MQeRemoteQueue calls and
 * pass any other field to MQeQueueAdminMsg, recording failures per field. performCheckQMgrName
 * rejects the name of the locally administered queue manager.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeRemoteQueue;

public class MQeRemoteQueueAdminMsg extends MQeQueueAdminMsg
{
  public static short  version[] = {2, 0, 0, 6};
  public static final String  Queue_Transporter = "qtc";
  public static final String  Queue_DefaultTransporter = "DefaultTransporter";
  public static final String  Queue_TransporterXOR = "qtxor";

  public static final String  Queue_CloseIdle = "qcwi";


  public MQeRemoteQueueAdminMsg() throws Exception
  {
    super();

    manageResourceType = "com.ibm.mqe.MQeRemoteQueue";
  }

  public MQeRemoteQueueAdminMsg(String qname, String qmgrname) throws Exception
  {
    this();
    setName(qname,qmgrname);
  }

  public MQeFields characteristics() throws Exception
  {
    MQeFields fields = super.characteristics();

    // New remote queues default to the default transporter, XOR on and close-when-idle off.
    fields.putAscii(Queue_Transporter,Queue_DefaultTransporter);
    fields.putBoolean(Queue_TransporterXOR,true);
    fields.putBoolean(Queue_CloseIdle,false);

    return fields;
  }

  /**
   * Accepts a name only if the base check passes and, after trimming, it differs from the
   * administered queue manager's name. Both failures throw code 129.
   */
  public boolean performCheckQMgrName(final String qmgrname) throws MQeException
  {
    if ( !super.checkName(qmgrname) )
      throw new MQeException(129,qmgrname + ": invalid name");
    else if ( qmgrname.trim().equals(getAdministeredQueueManager().getName()) )
      throw new MQeException(129,qmgrname + ": not a remote queue manager");
    else
      return true;
  }

  protected void performGetCharacteristic(String fieldName) throws Exception
  {
    MQeRemoteQueue queue = (MQeRemoteQueue)manageResource;
    try
    {
      if (fieldName.equals(Queue_Transporter))
      {
        parms.putAscii(fieldName,queue.getTransporterClass());
      }
      else if (fieldName.equals(Queue_TransporterXOR))
      {
        parms.putBoolean(fieldName,queue.getTransporterXOR());
      }
      else if (fieldName.equals(Queue_CloseIdle))
      {
        parms.putBoolean(fieldName,queue.getCloseWhenIdle());
      }
      else // default
        super.performGetCharacteristic(fieldName);
    }
    catch( Exception e )
    {
      setFieldInError(fieldName, e);
    }
  }

  protected void performSetCharacteristic(String fieldName) throws Exception
  {
    MQeRemoteQueue queue = (MQeRemoteQueue)manageResource;
    try
    {
      if (fieldName.equals(Queue_Transporter))
      {
        queue.setTransporterClass(parms.getAscii(fieldName));
      }
      else if (fieldName.equals(Queue_TransporterXOR))
      {
        queue.setTransporterXOR(parms.getBoolean(fieldName));
      }
      else if (fieldName.equals(Queue_CloseIdle))
      {
        queue.setCloseWhenIdle(parms.getBoolean(fieldName));
      }
      else // default
        super.performSetCharacteristic(fieldName);
    }
    catch(Exception e)
    {
      setFieldInError(fieldName,e);
    }
    catch(Error ee)
    {
      // Linkage errors are recorded against the field; any other Error propagates.
      if (!MQe.checkForLinkageError(ee))
          throw ee;
      setFieldInError(fieldName,ee);
    }
  }
	
  protected void performSetDefaults() throws Exception
	{
    super.performSetDefaults(); // initialise all defaults

		// Runs after the base defaults, so the default transporter fills in only a request that
		// omitted it.
		if (!parms.contains(Queue_Transporter))
			parms.putAscii(Queue_Transporter, Queue_DefaultTransporter);
			
	}

}
