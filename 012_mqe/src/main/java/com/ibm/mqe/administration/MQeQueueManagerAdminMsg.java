/*
 * Administers the default queue manager through admin messages. characteristics() declares each
 * field name, type and default a request may carry. The perform* methods copy a named field
 * between the live queue manager and parms, and record any failure with setFieldInError instead of
 * throwing. addAlias and removeAlias stage alias names into an indexed "qmals" array in admparms
 * and set action 52 or 53. performAlias then creates or deletes those aliases through
 * MQeAdministrator. postEvent fires an admin event for actions 52, 53 and 6, carrying the alias
 * list from the output fields.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;

import java.util.Enumeration;
import java.util.Vector;

public class MQeQueueManagerAdminMsg extends MQeAdminMsg
{
  public static short         version[] = {2, 0, 0, 6};
  public static final String  QMgr_Description   = "desc";

  public static final String  QMgr_Rules         = "rules";

  public static final String  QMgr_ChnlTimeout   = "chnltimeout";
  public static final String  QMgr_ChnlAttrRules = "chnlattrrules";

  public static final String  QMgr_QueueStore    = "queueStore";

  public static final String  QMgr_MaximumTransmissionThreads    = "maximumTransmissionThreads";

  public static final String  QMgr_BridgeCapable = "bridge_capable";
  /**
   * Alias names are held as an indexed array: entries "qmals:0", "qmals:1", … with the entry count
   * stored under "qmals" itself.
   */
  public static final String  QMgr_Aliases       = "qmals";

  public static final String  QMgr_Queues        = "queues";
  public static final String  QMgr_QueueName     = "qname";
  public static final String  QMgr_QueueQMgrName = "qqmgrname";
  public static final String  QMgr_QueueType     = "qtype";

  public static final String  QMgr_Connections   = "conns";
  public static final String  QMgr_CommsListeners= "commsls";

  public static final String  QMgr_Version       = "qmver";


  public MQeQueueManagerAdminMsg() throws Exception
  {
    super();

    manageResourceType = "com.ibm.mqe.MQeQueueManager";
  }

  public MQeQueueManagerAdminMsg(String name) throws Exception
  {
    this();

    setName(name);
  }

  /**
   * Stages the alias and marks the message with action 52, which postEvent reports as an
   * alias-added event.
   */
  public void addAlias(String qmgralias) throws Exception
  {
    changeAlias(qmgralias);

    setAction(52);
  }

  /**
   * Reuses the existing admparms fields when present, so repeated calls accumulate. For example,
   * changeAlias("A") then changeAlias("B") leaves qmals:0="A", qmals:1="B" and an array length of
   * 2.
   */
  public void changeAlias(String qmgralias) throws Exception
  {
    if ( this.contains("admparms") )
      parms = getFields("admparms");
    else
      parms = new MQeFields();

    int aliasLength = 0;

    if ( parms.contains(QMgr_Aliases) )
      aliasLength = parms.getArrayLength(QMgr_Aliases);


    parms.putAscii(QMgr_Aliases + ":" + aliasLength, qmgralias);

    parms.putArrayLength(QMgr_Aliases, aliasLength+1);
  }

  /**
   * Throws code 12 when the message's name differs from the managed queue manager's real name,
   * that is, when the message addresses it by an alias.
   */
  protected void checkForAlias() throws MQeException
  {
    MQeQueueManager qmgr = (MQeQueueManager)manageResource;

    if ( !qmgr.getName().equals(getName()) )
      throw new MQeException(12, "Alias names cannot be used for amending the resource");
  }

  public MQeFields characteristics() throws Exception
  {
    MQeFields fields = super.characteristics();

    // String
    fields.putUnicode( QMgr_Description   , null              );
    // Each put here supplies a field's type and default value; a null default leaves the value
    // unset.
    fields.putAscii  ( QMgr_Rules         , "com.ibm.mqe.MQeQueueManagerRule" );

    // long
    fields.putLong   ( QMgr_ChnlTimeout   , 60*60*1000        );
    // chnlattrrules, default is null
    fields.putAscii  ( QMgr_ChnlAttrRules , (String)null      );

    // Queue store
    fields.putAscii  ( QMgr_QueueStore    , (String)null      );

    // Capabilities
    fields.putBoolean( QMgr_BridgeCapable , false             );

    // Maximum transmission threads defaults to 0.
    fields.putInt    ( QMgr_MaximumTransmissionThreads, 0 );

    // Queues
    MQeFields item = new MQeFields();
    item.putAscii( QMgr_QueueQMgrName, (String)null );
    item.putAscii( QMgr_QueueName, (String)null );
    item.putAscii( QMgr_QueueType, (String)null );
    // The queue list template is a one-element array whose single item shows the three per-queue
    // fields, all null.
    MQeFields[] fieldsArray = new MQeFields[1];
    fieldsArray[0] = item;
    fields.putFieldsArray( QMgr_Queues, fieldsArray);

    // Connections
    fields.putAsciiArray(QMgr_Connections, new String[0]);

    // Comms listeners
    fields.putAsciiArray(QMgr_CommsListeners, new String[0]);

    // Aliases
    fields.putAsciiArray(QMgr_Aliases, new String[0]);

    // Version
    fields.putArrayOfShort(QMgr_Version, (short [])null);

    // Channel timeout defaults to 60*60*1000 = 3,600,000.
    return fields;
  }

  protected String getRegistryType()
  {
    return "QueueManager";
  }

  protected MQe getResource() throws Exception
  {
    // The managed resource is the default queue manager, so this message administers only that
    // one.
    return MQeQueueManager.getDefaultQueueManager();
  }

  /**
   * Releases nothing, because the resource is the shared default queue manager from getResource.
   */
  protected void releaseResource() throws Exception
  {
    // No option to release resource if it's a MQeQueueManager
  }

  /**
   * Every staged alias is mapped to the queue manager's own name, or deleted when add is false. A
   * failure on one alias is recorded against its index i and the loop goes on to the next alias.
   */
  protected void performAlias(boolean add) throws Exception
  {
    String qmgralias[] = parms.getAsciiArray(QMgr_Aliases);

    MQeAdministrator admin = new MQeAdministrator(null);

    MQeQueueManager qmgr = (MQeQueueManager)manageResource;

    String qmgraddress = qmgr.getName();

    for ( int i = 0; i < qmgralias.length; i++  )
    {
      try
      {
        if ( add )
          admin.queueManagerAliasCreate(qmgralias[i], qmgraddress);
        else
          admin.queueManagerAliasDelete(qmgralias[i]);
      }
      catch ( Exception e )
      {
        setFieldInError(QMgr_Aliases, i, e);
      }
    }
  }

  /**
   * Maps each field name to the matching queue manager getter. Unknown names fall through to the
   * base class, and any exception is recorded against that field.
   */
  protected void performGetCharacteristic(String fieldName) throws Exception
  {
    MQeQueueManager qmgr = (MQeQueueManager)manageResource;
    try
    {
      if ( fieldName.equals("admname") )
      {
        parms.putAscii(fieldName, qmgr.getName() );
      }
      else if ( fieldName.equals(QMgr_BridgeCapable) )
      {
        parms.putBoolean(fieldName, qmgr.getBridgeCapable() );
      }
      else if ( fieldName.equals(QMgr_Description) )
      {
        parms.putUnicode(fieldName, qmgr.getDescription() );
      }
      else if ( fieldName.equals(QMgr_QueueStore) )
      {
        parms.putAscii(fieldName, qmgr.getQueueStore());
      }
      else if ( fieldName.equals(QMgr_ChnlTimeout) )
      {
        parms.putLong(fieldName, qmgr.getChannelTimeout() );
      }
      else if ( fieldName.equals(QMgr_ChnlAttrRules) )
      {
        parms.putAscii(fieldName, qmgr.getChnlAttributeRuleName());
      }
      else if ( fieldName.equals(QMgr_Rules) )
      {
        parms.putAscii(fieldName, qmgr.getQMgrRuleName() );
      }
      else if ( fieldName.equals(QMgr_MaximumTransmissionThreads) )
      {
        // The thread limit is read through an administrator bound to this queue manager rather
        // than from the queue manager directly.
        MQeAdministrator admin = new MQeAdministrator(qmgr);
        int threads = admin.queueManagerGetMaximumTransmissionThreads();
        parms.putInt(fieldName, threads);
      }
      else if ( fieldName.equals(QMgr_Queues) )
      {

        // Each queue is written as an indexed entry "queues:n" and the count is written last. The
        // method returns here instead of falling through.
        int queueLength = 0;

        for ( Enumeration queueList = qmgr.getQueueList(); queueList.hasMoreElements(); )
        {
          // Each element is a String[] holding the queue manager name, the queue name and the
          // queue type, in that order.
          String queue[] = (String[]) queueList.nextElement();

          MQeFields item = new MQeFields();

          item.putAscii(QMgr_QueueQMgrName, queue[0]);
          item.putAscii(QMgr_QueueName, queue[1]);
          item.putAscii(QMgr_QueueType, queue[2]);

          parms.putFields(fieldName+":"+queueLength++, item);
        }

        parms.putArrayLength(fieldName, queueLength);

        // Return at this point
        return;
      }
      else if ( fieldName.equals(QMgr_Connections) )
      {
        // Connections are the names of registry entries of type "RemoteQMgr".
        String[] conns = getRegistry().list("RemoteQMgr");

        for ( int i = 0; i < conns.length; i++  )
          parms.putAscii(QMgr_Connections+":"+i, conns[i]);

        parms.putArrayLength(fieldName, conns.length);

        // Return at this point
        return;
      }
      else if ( fieldName.equals(QMgr_CommsListeners) )
      {
        // Use the MQeAdministrator to get listener names.
        MQeAdministrator admin = new MQeAdministrator(null);

        parms.putAsciiArray(fieldName, admin.listenerGetAllNames() );
      }
      else if ( fieldName.equals(QMgr_Aliases) )
      {
        // Aliases have no direct getter, so they are found by reverse lookup over all alias
        // definitions.
        String[] aliases = performGetAliasesForQM(qmgr.getName());

        parms.putAsciiArray(fieldName, aliases);
      }
      else if ( fieldName.equals(QMgr_Version) )
      {
        // Reports the library-wide MQe.version, not this class's version field.
        parms.putArrayOfShort(fieldName, MQe.version);
      }
      else // default
      {
        super.performGetCharacteristic(fieldName);
      }

    }
    catch( Exception e )
    {
      setFieldInError(fieldName, e);
    }

  }

  /**
   * Scans every alias and keeps those whose target equals qmgrName, preserving enumeration order.
   * With A→QM1, B→QM2 and C→QM1, asking for QM1 gives ["A","C"].
   */
  protected String[] performGetAliasesForQM(String qmgrName)
  {
    Vector vector = new Vector();
    MQeAdministrator admin = new MQeAdministrator(null);

    for ( Enumeration aliases = admin.queueManagerAliasList(); aliases.hasMoreElements(); )
    {
      String alias = (String) aliases.nextElement();

      String aliasLookupName = admin.queueManagerAliasGet(alias);

      if ( aliasLookupName.equals(qmgrName) )
      {
        vector.addElement(alias);
      }
    }

    String[] results = new String[vector.size()];

    for ( int i = 0; i < results.length; i++  )
    {
      results[i] = (String) vector.elementAt(i);
    }

    return results;
  }

  /**
   * "admname" is skipped entirely. Read-only fields raise code 12, which the catch below records
   * as a field error.
   */
  protected void performSetCharacteristic(String fieldName) throws Exception
  {
    MQeQueueManager qmgr = (MQeQueueManager)manageResource;
    try
    {
      if ( !fieldName.equals("admname") ) // Special case handled elsewhere
      {
        if ( fieldName.equals(QMgr_Queues) ||
             fieldName.equals(QMgr_BridgeCapable) ||
             fieldName.equals(QMgr_Connections) ||
             fieldName.equals(QMgr_CommsListeners) ||
             fieldName.equals(QMgr_Version) ) // Read-Only
        {
          throw new MQeException(12,"Read only field: " + fieldName);
        }

        // Single "qmals:n" entries are skipped, because the whole array is applied when the field
        // name is "qmals".
        if ( !fieldName.startsWith(QMgr_Aliases+":") ) // handled by perform alias
        {
          if ( fieldName.equals(QMgr_Description) )
          {
            qmgr.setDescription(parms.getUnicode(fieldName));
          }
          else if ( fieldName.equals(QMgr_QueueStore) )
          {
            qmgr.setQueueStore(parms.getAscii(fieldName));
          }
          else if ( fieldName.equals(QMgr_ChnlTimeout) )
          {
            qmgr.setChannelTimeout(parms.getLong(fieldName));
          }
          else if ( fieldName.equals(QMgr_ChnlAttrRules) )
          {
            qmgr.setChnlAttributeRuleName(parms.getAscii(fieldName));
          }
          else if ( fieldName.equals(QMgr_Rules) )
          {
            qmgr.setQMgrRuleName(parms.getAscii(fieldName));
          }
          else if ( fieldName.equals(QMgr_Aliases) )
          {
            // If aliases are being updated then destroy any existing
            // and set up new ones:
            String qname = qmgr.getName();

            // Remove any existing aliases:
            removeAllAliases(qname);

            // Add new aliases
            performAlias(true);
          }
          else if ( fieldName.equals(QMgr_MaximumTransmissionThreads) )
          {
            MQeAdministrator admin = new MQeAdministrator(qmgr);
            // The thread count is set through an administrator bound to this queue manager.
            int threads = parms.getInt(QMgr_MaximumTransmissionThreads);
            admin.queueManagerSetMaximumTransmissionThreads(threads);
          }
          else // default
          {
            super.performSetCharacteristic(fieldName);
          }
        }
      }
    }
    catch( Exception e )
    {
      setFieldInError(fieldName, e);
    }
    catch( Error ee )
    {
      // Errors recognised by MQe.checkForLinkageError are recorded against the field; any other
      // Error propagates.
      if ( !MQe.checkForLinkageError(ee) )
          throw ee;
      setFieldInError(fieldName, ee);
    }

  }

  /**
   * Stages the alias and marks the message with action 53, which postEvent reports as
   * alias-removed.
   */
  public void removeAlias(String qmgralias) throws Exception
  {
    changeAlias(qmgralias);

    setAction(53);
  }

  /**
   * Deletes every alias that currently targets the given name. Unlike performAlias, the first
   * failure stops the loop and propagates.
   */
  protected void removeAllAliases(String qmgr) throws Exception
  {
    MQeAdministrator admin = new MQeAdministrator(null);

    String[] aliases = performGetAliasesForQM(qmgr);

    for ( int i = 0; i < aliases.length; i++  )
    {
      admin.queueManagerAliasDelete(aliases[i]);
    }
  }

public void postEvent() throws Exception
	{
		try
		{
			MQeFields fields = new MQeFields();
			// If the output fields hold no alias array, the event carries a null alias entry
			// instead.
			try { fields.putAsciiArray(QMgr_Aliases,getOutputFields().getAsciiArray(QMgr_Aliases)); }
			catch (Exception qe)	{ fields.putAsciiArray(QMgr_Aliases,null); }
			
			// Actions other than 52, 53 and 6 fire no event.
			if (getAction() == 52) MQeAdminEventDispatch.FireEvent(this,MQeAdminEvent.MQE_QUEUEMANAGER_ALIAS_ADDED,fields);
			else if (getAction() == 53) MQeAdminEventDispatch.FireEvent(this,MQeAdminEvent.MQE_QUEUEMANAGER_ALIAS_REMOVED,fields);
			else if (getAction() == 6) MQeAdminEventDispatch.FireEvent(this,MQeAdminEvent.MQE_QUEUEMANAGER_UPDATED,fields);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
