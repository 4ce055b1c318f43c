package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeStoreAndForwardQueue;

/**
 * Administration message for a store-and-forward queue, which holds the list of queue managers it
 * forwards for.
 */
public class MQeStoreAndForwardQueueAdminMsg extends MQeRemoteQueueAdminMsg
{

  public static short  version[] = {2, 0, 0, 6};

  public static final int Action_AddQueueManager = 54;
  public static final int Action_RemoveQueueManager = 55;

  public static final String  Queue_QMgrNameList = "qqmnl";

  public MQeStoreAndForwardQueueAdminMsg() throws Exception
  {
    super();
    manageResourceType = "com.ibm.mqe.MQeStoreAndForwardQueue";
  }

  public MQeStoreAndForwardQueueAdminMsg(String qname, String qmgrname) throws Exception
  {
    this();
    setName(qname,qmgrname);
  }

  // Add queue manager name to the list of queue managers
  public void addQueueManager(String qmgrName) throws Exception
  {
    changeQueueManager(qmgrName);
    setAction(Action_AddQueueManager);
  }

  // Perform the necessary updates to MQeFields to allow the message to contain
  // the appropriate details for add/delete queue manager names
  protected void changeQueueManager(String qmgrName) throws Exception
  {
    // Builds on parameters already in the message, so successive calls add to one list.
    if ( this.contains("admparms") )
      parms = getFields("admparms");
    else
      parms = new MQeFields();

    int qmgrListLength = 0;

    if ( parms.contains(Queue_QMgrNameList) )
      qmgrListLength = parms.getArrayLength(Queue_QMgrNameList);

    // Appends at the next index: with one name already held this writes "qqmnl:1" and sets the
    // length to 2.
    parms.putAscii(Queue_QMgrNameList + ":" + qmgrListLength, qmgrName);

    parms.putArrayLength(Queue_QMgrNameList, qmgrListLength+1);
  }

  // Characteristics supported by a store-and-forward queue
  public MQeFields characteristics() throws Exception
  {
    MQeFields fields = super.characteristics();

    // override transmission mode
    fields.putByte( "qm", (byte)1);

    // Override list of queue managers that this queue manages
    fields.putAsciiArray(Queue_QMgrNameList, new String[]{ null });

    return fields;
  }

  protected void performSetCharacteristic(String fieldName) throws Exception
  {
    MQeStoreAndForwardQueue sfq  = (MQeStoreAndForwardQueue)manageResource;

    try
    {
      // Setting the list replaces it: all names are removed first, then the requested ones are
      // added.
      if ( fieldName.equals(Queue_QMgrNameList) )
      {
        // remove all the queue manager names from list and add the latest ones
        sfq.removeAllQueueManagers();
        performQueueManager(true);
      }
      else if ( !fieldName.startsWith(Queue_QMgrNameList + ":") ) // Done in adding
      {
        super.performSetCharacteristic(fieldName);
      }
    }
    catch( Exception e )
    {
      setFieldInError(fieldName, e);
    }
    catch( Error ee )
    {
      if ( !MQe.checkForLinkageError(ee) )
          throw ee;
      setFieldInError(fieldName, ee);
    }
  }

  protected void performActionSelect() throws Exception
  {
    // Both list actions save to the registry afterwards; any other action is passed to the parent.
    switch ( getAction() )
    {
      case Action_AddQueueManager:
        performQueueManager(true);
        performRegistrySave();
        break;

      case Action_RemoveQueueManager:
        performQueueManager(false);
        performRegistrySave();
        break;

      default:
        super.performActionSelect(); // Hands off to the higher level
        break;
    }
  }

  /**
   * Unlike the remote queue check, this allows the local queue manager's name.
   */
  public boolean performCheckQMgrName(final String qmgrName) throws MQeException
  {
    if ( !super.checkName(qmgrName) ) // base check
      throw new MQeException(129,qmgrName + ": invalid name");
    else
      return true;
  }

  protected void performGetCharacteristic(String fieldName) throws Exception
  {
    MQeStoreAndForwardQueue sfq = (MQeStoreAndForwardQueue)manageResource;

    try
    {
      if ( fieldName.equals(Queue_QMgrNameList) )
        parms.putAsciiArray(fieldName,sfq.listQueueManagers());
      else // default
        super.performGetCharacteristic(fieldName);
    }
    catch( Exception e )
    {
      setFieldInError(fieldName, e);
    }
  }

  // helper method
  protected void performQueueManager(boolean add) throws Exception
  {
    MQeStoreAndForwardQueue sfq = (MQeStoreAndForwardQueue)manageResource;

    String[] qmgrNameList = parms.getAsciiArray(Queue_QMgrNameList);

    for ( int i = 0; i < qmgrNameList.length; i++  )
    {
      try
      {
        // Names are trimmed before adding, but removal below uses the untrimmed entry.
        String qmgrName = qmgrNameList[i].trim();

        if (add)
        {
          Object entries = null;

          // A queue manager may be served by only one store-and-forward queue; adding one already
          // listed elsewhere records an error for that index.
          MQeStoreAndForwardQueue sfqall = getAdministeredQueueManager().findStoreAndForwardQueueFor(qmgrName);

          if (sfqall != null)
          {
            String[] qmgrList = sfqall.listQueueManagers();

            for (int j=0; j<qmgrList.length; j++)
            {
              if (qmgrName.equals(qmgrList[j]))
              {
                // Queue manager already served by a store-and-forward queue
                throw new MQeException(105,"Already exists in: " + sfqall.getQueueManagerName() + "/" + sfqall.getQueueName());
              }
            }
          }

          sfq.addQueueManagers(new String[]{qmgrName});
        }
        else
        {
          sfq.removeQueueManager(qmgrNameList[i]);
        }
      }
      catch ( Exception e )
      {
        // Errors are recorded per index so the remaining names are still processed.
        setFieldInError(Queue_QMgrNameList, i, e);
      }
    }
  }


  /**
   * Remove a queue manager name from the store and forward queue.<p>
   * This name needs to be removed before another store and forward
   * queue can deal with the queue manager.
   * <p>
   * This makes it possible to move a remote queue manager from one
   * store and forward queue to another.
   *
   *
   * @param qmgrName the name of the remote queue manager to be removed
   */
  public void removeQueueManager(String qmgrName) throws Exception
  {
    changeQueueManager(qmgrName);
    setAction(Action_RemoveQueueManager);
  }

}
