package com.ibm.mqe;

import com.ibm.mqe.communications.MQeCommunicationsException;
import com.ibm.mqe.communications.MQeCommunicationsManager;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p> Provides access to functions which query and modify the
 * queue manager's runtime configuration.
 * <p> The <code>MQeAdministrator</code> allows the user 
 * to:-
 * <ul>
 * <li> define new listeners (start and stop listeners).
 * <li> define queue manager aliases
 * </ul>
 * on the local queue manager.
 * @see		 com.ibm.mqe.MQeQueueManager
 */
 
public final class MQeAdministrator
{ 
 public static short[] version = {2,0,0,6};
 
  /**
   * Name of the listener to be listened on
   */
  public final static String LISTENER_NAME = "name";
  /**
   * Protocol to listen upon
   */
  public final static String LISTENER_PROTOCOL = "listen";
  /**
   * Maximum number of channels
   */
  public final static String LISTENER_MAXIMUM_CHANNELS = "maxChannels";
  /**
   * Current number of channels running
   */
  public final static String LISTENER_CURRENT_CHANNELS = "currentChannels";
  /**
   * Description of listener
   */
  public final static String LISTENER_DESCRIPTION = "description";
  /**
   * Listener running
   */
  public final static String LISTENER_RUNNING = "running";
  /**
   * Channel timeout of the listener
   */
  public final static String LISTENER_CHANNEL_TIMEOUT = "channelTimeout";
 /**
  * Default number of channels a listener can support 
  */
  public final static int LISTENER_DEFAULT_MAX_CHANNELS = 0;
 /**
  * Default value for channel timeout in milliseconds
  */
  public final static long LISTENER_DEFAULT_CHANNEL_TIMEOUT = 300000L;
  private MQeQueueManager queueManager = null;

 /** 
  * Construct a  <code>MQeAdministrator</code> for a given <code>MQeQueueManager</code> "queueMgr".
  * @param queueMgr	the queue manager to administer, or null for the default queue manager
  * @see	 com.ibm.mqe.MQeQueueManager
  */
  public MQeAdministrator(MQeQueueManager queueMgr) {
     // A null argument falls back to the default queue manager. Only isRegistrySecure checks
     // queueManager for null; every other method dereferences it.
     if (null == queueMgr) 
      { queueMgr = MQeQueueManager.getDefaultQueueManager();
      }
    queueManager = queueMgr;
  }

 /**
  * Is the registry secure?
  */
 public final boolean isRegistrySecure() throws MQeException {
    // Stays false when there is no queue manager or it has no registry.
    final boolean[] rc = {false};
    if (null != queueManager) {
	MQeRegistry registry = queueManager.getRegistry();
        if (null != registry) rc[0] = registry.isSecure();
    }
    return rc[0];
 }

 /**
  * Change the channel timeout check to the given millisecond time value for the named listener.
  * @param listenerName	The name of the listener
  * @param channelTimeoutMilliseconds	The time out in milliseconds
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerCheckChannelTimeout(String listenerName, long channelTimeoutMilliseconds) throws MQeCommunicationsException
 {
   _getCommsManager().listenerCheckChannelTimeout(listenerName, channelTimeoutMilliseconds);
 }

 /**
  * Create a new channel listener on the queue manager.
  * @param listenerName	the name of the listener to create.
  * @param protocol	the underlying communications protocol such as TCP.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerCreateNew(String listenerName, MQeProperties protocol) throws MQeCommunicationsException
 {
   // Uses a channel timeout of 300000 ms (5 minutes) and the default maximum channel count.
   this.listenerCreateNew(listenerName, protocol, LISTENER_DEFAULT_CHANNEL_TIMEOUT, LISTENER_DEFAULT_MAX_CHANNELS);
 }

 /**
  * Create a new channel listener on the queue manager.
  * @param listenerName	the name of the listener to create.
  * @param protocol	the underlying communications protocol such as TCP.
  * @param channelTimeoutMilliseconds	the time out in milliseconds.
  * @param maxChannels	the maximum number of channels to serve.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerCreateNew(String listenerName, MQeProperties protocol, long channelTimeoutMilliseconds, int maxChannels) throws MQeCommunicationsException
 {
   _getCommsManager().listenerCreateNew(listenerName, protocol, channelTimeoutMilliseconds, maxChannels);
 }

 /**
  * Return information on a channel listener for a given name.
  * @param listenerName	the name of the listener.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final Hashtable listenerEnquire(String listenerName) throws MQeCommunicationsException
 { return _getCommsManager().listenerEnquire(listenerName);
 }

 /**
  * List names of all channel listeners.
  */  
 public final String[] listenerGetAllNames()
 { return _getCommsManager().listenerGetAllNames();
 }

 /**
  * Delete a channel listener on the queue manager.
  * @param listenerName	the name of the listener to delete.
  * @see	com.ibm.mqe.MQeException
  * @exception MQeException	Exception encountered
  */  
 public final void listenerRemove(String listenerName) throws MQeException
 {
   _getCommsManager().listenerRemove(listenerName);
 }
 
 /**
  * Set the maximum number of channels on a listener.
  * @param listenerName	the name of the listener.
  * @param maxChannels  	the maximum number of channels.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerSetMaximumChannels(String listenerName, int maxChannels) throws MQeCommunicationsException
 {
   _getCommsManager().listenerSetMaximumChannels(listenerName, maxChannels);
 }
				     
 /**
  * Start a channel listener on the queue manager.
  * @param listenerName	the name of the listener to start.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerStart(String listenerName) throws MQeCommunicationsException
 {
   _getCommsManager().listenerStart(listenerName);
 }

 /**
  * Stop a channel listener on the queue manager.
  * @param listenerName	the name of the listener to stop.
  * @param stopFlag	the stop option passed to the communications manager.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerStop(String listenerName, boolean stopFlag) throws MQeCommunicationsException
 {
   _getCommsManager().listenerStop(listenerName,stopFlag);
 }


 /**
  * Create a new queue manager alias.
  * @param aliasName	the alias name.
  * @param qMgrAndQueueName	the name the alias refers to.
  * @exception MQeException	Exception encountered
  */  
 public final void queueManagerAliasCreate(String aliasName, String qMgrAndQueueName) throws MQeException
 {
      // The checks run in this order: the alias must not be a store-and-forward target (reason
      // 12), must not be an existing alias (231), and must not be a connection definition name
      // (12).
      if (null != queueManager.findStoreAndForwardQueueFor(aliasName))
        { throw new MQeException(12, "cannot add alias as it is target of a S&F queue");
      }
      else if (null != queueManager.queueManagerAliasGet(aliasName))
        { throw new MQeException(231, "alias name "+aliasName+" already exists"); 
      }
      else if (null != queueManager.getCommunicationsManager().getConnection(aliasName))
        { throw new MQeException(12, "alias name "+aliasName+" already exists as a connection definition");
      }
      else
        { queueManager.queueManagerAliasAdd(aliasName,qMgrAndQueueName);
          // notify registry
          try
          { queueManager.refreshRegistry();
          }
          catch (Exception e)
          {
// A registry refresh failure is printed, not thrown. The alias stays in the running queue manager
// even if the registry was not updated.
e.printStackTrace();
          }
      }
  }

 /**
  * Delete a queue manager alias.
  * @param aliasName  	Name of alias
  * @return true if the alias existed and was removed
  */
 public final boolean queueManagerAliasDelete(String aliasName)
 { boolean rc = false;
  
      // An unknown alias returns false instead of throwing.
      if (null != queueManager.queueManagerAliasGet(aliasName))
        { queueManager.queueManagerAliasRemove(aliasName);
          // notify registry
          try
          { queueManager.refreshRegistry();
          }
          catch (Exception e)
          {
e.printStackTrace();
          }
          rc = true;
        }
      return rc;
 }

 /**
  * Get a queue manager alias by name.
  * @param aliasName    the name of alias
  * @return the queue manager alias associated with the name, if it exists
  */
 public final String queueManagerAliasGet(String aliasName)
 { return queueManager.queueManagerAliasGet(aliasName);
 }

 /**
  * List queue manager aliases.
  */
 public final Enumeration queueManagerAliasList()
 { return queueManager.queueManagerAliasList();
 }

 /**
  * Return the maximum number of transmission threads for this queue manager.
  * @return the maximum number of transmission threads.
  */
 public final int queueManagerGetMaximumTransmissionThreads()
 { return queueManager.getMaximumTransmissionThreads();
 }

 /**
  * Set the maximum number of transmission threads for the queue manager.
  * @param maximumTransmissionThreads  	the maximum number of transmission threads.
  */
 public final void queueManagerSetMaximumTransmissionThreads(int maximumTransmissionThreads)
 { queueManager.setMaximumTransmissionThreads(maximumTransmissionThreads);
 }

 /************** queueInformation **************/
	
 /**
  * Return information on a selected queue.
  * @param queueManagerName	the queue manager name or alias, or null for the local queue manager.
  * @param queueName	queue name
  * @return a <code>Hashtable</code> describing the queue information (Queue information).
  * @exception Exception	Exception encountered
  */  
  public Hashtable getQueueInformation(String queueManagerName, String queueName) throws Exception
  { String qMInTable = null;
    // An alias is replaced by its stored value, an unknown name is used as given, and null means
    // the local queue manager.
    if (queueManagerName!=null) 
    { qMInTable = queueManagerAliasGet(queueManagerName);
      if (qMInTable == null) 
        qMInTable = queueManagerName;
    }
    else
    { qMInTable = this.queueManager.getName();
    }
    return queueManager.getQueueControlBlock(qMInTable,queueName,false).getQueueInfo();
  }
  
   /**
  * Set the description on a channel listener.
  * @param listenerName	the name of the listener
  * @param description	the description to set 
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerSetDescription(String listenerName, String description) throws MQeCommunicationsException
 {
     MQeCommunicationsException rc = null;
     // This call reports failure by returning an exception instead of throwing it, so it is
     // rethrown here to match the other listener methods.
     rc = _getCommsManager().listenerSetDescription(listenerName,description);
     if (null != rc){
      throw rc;
     }
 }

  /**
  * Set the channel timeout for client channels 
  * @param listenerName	the name of the listener
  * @param channelTimeoutMilliseconds	the time out in milliseconds.
  * @exception MQeCommunicationsException	Communications exception encountered
  */  
 public final void listenerSetChannelTimeout(String listenerName, long channelTimeoutMilliseconds) throws MQeCommunicationsException
 {
   _getCommsManager().listenerSetChannelTimeout(listenerName,channelTimeoutMilliseconds);
 }


 private final void __trace(String desc)
 { System.out.println("Administrator: "+desc);
 }


 /**
  * Fetched from the queue manager on every call; nothing is cached here.
  */
 private final MQeCommunicationsManager _getCommsManager()
 { return queueManager.getCommunicationsManager();
 }
}
