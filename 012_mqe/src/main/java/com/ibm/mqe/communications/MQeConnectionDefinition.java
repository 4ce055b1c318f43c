package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeAttributeRule;
import com.ibm.mqe.MQeAuthenticator;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeRunnable;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one connection's settings (channel class, adapter, via name) and the channels opened over
 * it. As a runnable it forwards start and stop requests to those channels. Channels are bound here
 * by addChannel and dropped by invalidateCachedReferences or closedChannel.
 */
public class MQeConnectionDefinition 
  extends MQe 
  implements MQeRunnable , MQePropertyProvider {

  
  /**
   * version of this class
   */
  public static short[] version = {2, 0, 0, 6};
  
  // names of additional fields in a store
  static public final String Name = "name";
  
  /**
   * connection description
   * @see setDescription
   * @see getDescription
   */
  static public final String Con_Description = "cd";
  
  /**
   * name of channel class used to setup channels on this connection.
   * @see setChannel
   * @see getChannelClassName
   */
  static public final String Con_Channel = "ccc";


  // adapter information is kept in an array of user settable attributes
  static public final String Con_Adapters = "cads";
  
  /**
   * Field name of the adapter in the fields returned by getAdapters
   * @see MQeConnectionDefinition.getAdapters
   */
  static public final String Con_Adapter = "cad";
  
  /**
   * Field name of the adapter parameter
   * @see MQeConnectionDefinition.getAdapters
   */
  static public final String Con_AdapterAsciiParm = "cadap";
  
  /**
   * Field name of the adapter options
   * @see MQeConnectionDefinition.getAdapters
   */
  static public final String Con_AdapterOptions = "caopt";
  
  /**
   * Field name of the adapter class
   */
  static public final String ADAPTER_CLASS = "cac";
  
  /**
   * Field name of the adapter destination array (port, address)
   */
  static public final String ADAPTER_DESTINATION_ARRAY = "cada";
  
  /**
   * Field name of the via queue manager name
   */
  static public final String ADAPTER_VIA = "cv";
  
   
  /* Channel specific information */
  private String name                         = null;
  private String description                  = null;
  private String adapterClassName             = null;   
  private String[] adapterDestinationParameters = null;
  private String viaName                      = null;
  /**
   * Adapter in "class:address:port" form, or a bare via queue manager name with no colon.
   * resolve() and checkAdapter() branch on whether a colon is present.
   */
  private String oldStyleAdapterName = null;
  private String adapterOption = null;
  private String adapterParameter = null;
  public String channelClassName              = null;

  /**
   * Channels currently bound to this definition. The runnable methods and
   * invalidateCachedReferences lock on this vector or on this object, but checkChannelTimeout and
   * closedChannel iterate or modify it without holding the lock.
   */
  private Vector channels;
            
  // properties handed to the adapter
  private Hashtable adapterInformation = null;

  // MQeRunnable support
  /** Allow access to communications manager used by this definition */
  MQeCommunicationsManager communicationsManager;


  /* constructors */
  public MQeConnectionDefinition() {
    super();
    MQeTrace.trace( this, (short) -5600, 4L, null );

    // A definition with no explicit channel class still has a non-empty value here. Because of
    // this, _readAdapterFields rejects a missing adapter unless setChannel has cleared the class
    // first.
    this.channelClassName             = "DefaultChannel";
    channels = new Vector(); 

    adapterInformation  = new Hashtable();
    MQeTrace.trace( this, (short) -5601, 8L );
  }
  
  /**
   * Retrieve additional information needed for this queue manager to
   * connected using a certain adapter instance.
   * The MQeFields array will have one entry for each Adapter instance
   * needed to connect to this queue manager.
   * @see com.ibm.mqe.communications.MQeConnectionDefinition
   * @see com.ibm.mqe.adapters.MQeCommunicationsAdapter
   * @return array of fields containing Adapter information for this queue manager
   */
  public MQeFields[] getAdapters() throws Exception
  {
    MQeTrace.trace(this, (short) -5625, 4L);
    MQeFields tmp = new MQeFields();
    // The old-style name is written even when it is null. Only the parameter and the options are
    // optional.
    tmp.putAscii(Con_Adapter, oldStyleAdapterName);
    if(null != adapterParameter)
      tmp.putAscii(Con_AdapterAsciiParm, adapterParameter);
    if(null != adapterOption)
      tmp.putAscii(Con_AdapterOptions, adapterOption);
    MQeTrace.trace(this, (short) -5626, 8L);
    // The array always has exactly one element, mirroring setAdapters, which reads only index 0.
    return new MQeFields[] { tmp };
  }
  
  /**
   * Return the name of the class used to setup channels over this
   * @see setChannel
   * @return channel class name
   */
  public final String getChannelClassName() {
    return this.channelClassName;
  }

  /**
   * Description field.  This is set by users.
   * @see setDescription
   * @return description of this connection definition
   */
  public String getDescription() {
    return description;
  }

  /**
   * Manager attribute.  Not used.
   * @return null
   */
  public final String getManager() 
  {
    return null;
  }
  
  /**
   * Manager rules attribute.  Not used.
   * @return null
   */
  public final String getManagerRules() 
  {
    return null;
  }


  /**
   * set the adapters for this queue manager.  Only the first entry is used.
   * The field that needs to be included in the MQeFields is Con_Adapter
   * This is the adapter to use for this queue manager
   * @param adapterInfo An array of adapter information
   * @see getAdapters
   */
  public void setAdapters(MQeFields[] adapterInfo) throws Exception {
    MQeTrace.trace(this, (short) -5629, 4L);
    // A null or empty array leaves the adapter settings unchanged. Channels are still invalidated
    // in that case.
    if(null != adapterInfo && adapterInfo.length > 0)
    {
      // Checking runs before the fields are read, so a failed check leaves the current adapter
      // settings intact.
      checkAdapter(adapterInfo[0]);
      _readAdapterFields(adapterInfo[0]);
    }
    
    invalidateCachedReferences();
    MQeTrace.trace(this, (short) -5630, 8L);
  }
  
  /**
   * Define a new channel class to be used by this connection
   * @param channelClassName channel class name
   */
  public void setChannel( String channelClassName ) throws Exception {
    MQeTrace.trace( this, (short) -5631, 4L, channelClassName );
    if ( (null != channelClassName) &&
         (0 != channelClassName.length() ) ) {
      // Loading the class up front makes a bad class name fail here, before any state is changed.
      MQe.loadClass(channelClassName, true);    
    }
    // if here all seemed to have worked perfectly
    invalidateCachedReferences();
    // Null or empty is accepted. _createNewChannel then builds a plain MQeChannel when the value
    // is null.
    this.channelClassName = channelClassName;
    MQeTrace.trace( this, (short) -5632, 8L );
  }
  
  /* 
   * set communications manager (internal method)
   */ 
  public void setCommunicationsManager(MQeCommunicationsManager comms) {
    MQeTrace.trace( this, (short) -5633, 2097152L, comms);    
    this.communicationsManager = comms;
  }
 
  /**
   * Description for this connection definition
   * @param description this description field
   */
  public void setDescription (String description ) {
    MQeTrace.trace( this, (short) -5634, 2097152L, description );
    this.description = description;
  }
  
  /**
   * Manager attribute.  Not used.
   */
  public void setManager (String manager ) 
  {
  }

  /**
   * Manager rules attribute.  Not used.
   */
  public void setManagerRules (String rules ) 
  {
  }
  
  /**
   * Name field for this connection definition. The name for this definition
   * cannot be null or empty or an exception will be thrown
   * @param name this name field
   */
  public void setName (String name ) 
    throws MQeException {
    MQeTrace.trace( this, (short) -5635, 2097152L, name );
    // The name is rejected before channels are invalidated, so an invalid name changes nothing.
    if ( (null==name) || (name.length() == 0) ) {
       MQeException e = new MQeException( 233 , "Invalid Name");
       throw e;
    }
    // update cached reference accessing this object
    invalidateCachedReferences();
    this.name = name;
  }

  /**
   * Get the name field 
   * @see setName
   * @return name field
   */
  public String getName () {
    return name;
  }
  
  /**
   * Dumps the content of this object into a MQeFields object.  This 
   * is done by dumping the specified fields directly into a given
   * MQeFields object and then returning the modified object.
   * 
   * @param   inObj The MQeFields object into which the properties will be
   *          dumped.
   * 
   * @return  The MQeFields object that was modified.
   */
  public MQeFields dumpToFields(MQeFields inObj) 
    throws Exception {
    MQeTrace.trace(this, (short) -5636, 4L);
    if (null != viaName)
      inObj.putAscii( ADAPTER_VIA ,viaName);
    if (null != adapterClassName) {
      inObj.putAscii( ADAPTER_CLASS ,adapterClassName);
      // The address and port array is written only together with a class name, matching
      // restoreFromFields, which reads it only under ADAPTER_CLASS.
      inObj.putAsciiArray( ADAPTER_DESTINATION_ARRAY ,adapterDestinationParameters );
    }
    if (null != adapterParameter)    
      inObj.putAscii( Con_AdapterAsciiParm,adapterParameter );
    
    if(null != adapterOption)
      inObj.putAscii( Con_AdapterOptions,adapterOption );
    inObj.putAscii( Con_Channel ,channelClassName );
    inObj.putUnicode( Con_Description ,description );          
    inObj.putAscii( Name ,name );
    
    // The superclass adds its own fields into the same object, after this class's fields.
    MQeFields superObj = super.dumpToFields(inObj);
    MQeTrace.trace(this, (short) -5637, 8L);
    return superObj;
  }

  // True if the destination is this definition's name, either directly
  // or through a queue manager alias.
  final public boolean hasDestination( String destQueueManager ) {
    MQeTrace.trace( this, (short) -5638, 4L, destQueueManager );
    // Throws if destQueueManager is null. The alias lookup requires that communicationsManager was
    // set first.
    boolean returnCode = destQueueManager.equals( name );
    if (!returnCode)
    {
      String aliasDef = communicationsManager.getQueueManager().queueManagerAliasGet(destQueueManager);
      // A null alias compares false, because name.equals(null) is false.
      returnCode = name.equals(aliasDef);
    }
    MQeTrace.trace( this, (short) -5639, 8L, 
                String.valueOf( returnCode ) );    
    return returnCode;
  }

  /* marks all the channels that use these connection properties for deletion */
  final public synchronized void invalidateCachedReferences() {
    MQeTrace.trace( this, (short) -5640, 4L );
    for (Enumeration e = channels.elements(); e.hasMoreElements(); ) {
      MQeChannel nextChannel = (MQeChannel) e.nextElement();
      nextChannel.markForDeletion();
    }
    channels.removeAllElements();
    MQeTrace.trace( this, (short) -5641, 8L );  
  }

  /*
   * Get a property from this adapter, falling back to the system properties
   */
  public String getProperty(String propName ) {
    MQeTrace.trace( this, (short) -5642, 4L, propName );
    // Adapter-specific values take precedence. A missing key falls back to the JVM system property
    // with the same name.
    String returnValue = (String) adapterInformation.get(propName);
    if (null == returnValue)
      returnValue = System.getProperty(propName);
    
    MQeTrace.trace( this, (short) -5643, 8L, returnValue );    
    return returnValue;
  }
  
  /**
   * Ask the runnable this type of channel belongs to to start to clean its
   * channels up in readiness for an end
   * @param timeout in ms to wait for channels to finish there work before forcing a stop
   */              
  public boolean runnableDemandStop( long timeout ) {
    MQeTrace.trace( this, (short) -5645, 4L, 
               String.valueOf( timeout ) );       
                               
    // ask every running channel to stop
    synchronized (channels) {
      for (int i=0; i<channels.size(); i++ ) {
        MQeRunnable child = (MQeRunnable) channels.elementAt(i);
        if ( child.runnableIsRunning() ) {
          child.runnableDemandStop( timeout );
        }
      }
    }
    MQeTrace.trace( this, (short) -5645, 8L );

    // Always returns false, even after asking channels to stop. Callers should poll
    // runnableIsRunning to learn when stopping is finished.
    return false;                         
  }
  
  /**
   * Check if any channels this receiver is associated with are still alive.
   * @return boolean to indicate if anything is still busy
   */
  public boolean runnableIsRunning()  {
    MQeTrace.trace( this, (short) -5646, 4L );        
    boolean runnableActive = false;

    synchronized (channels) {
      // Stops at the first channel that is still running, so the result is true if any channel is
      // active.
      for (int i=0; (runnableActive == false) && (i<channels.size()); i++ ) {
        MQeRunnable child = (MQeRunnable) channels.elementAt(i);
        runnableActive = child.runnableIsRunning();
      }
    }
  
    MQeTrace.trace( this, (short) -5647, 8L,  
               String.valueOf( runnableActive ) );
            
    return runnableActive;
  }
                                     
  /**
   * Ask all channels to stop as soon as the current process completes
   */
  public void runnableRequestStop() {
    MQeTrace.trace( this, (short) -5648, 4L );                
    
    synchronized (channels) {
      for (int i=0; i<channels.size(); i++ ) {
        MQeRunnable channel = (MQeRunnable) channels.elementAt(i);
        channel.runnableRequestStop();
      }
    }
    MQeTrace.trace( this, (short) -5649, 8L );                
  }
  
  /**
   * Ask the runnable this type of channel belongs to start any stand alone
   * processing that may be neccesary to service this channel
   */      
  public void runnableStart() {
     //nothing needs to happen here
  } 

  protected final void addChannel( MQeChannel channel ) {
    MQeTrace.trace( this, (short) -5650, 4L, channel );

    // add the channel once and bind it to this connection
    if (!channels.contains( channel )) {
      channels.addElement( channel );
    }
    channel.setConnectionDefinition( this );
    MQeTrace.trace( this, (short) -5651, 8L );    
  }

  // checks that the adapter can be resolved or its class loaded
  protected void checkAdapter( MQeFields fields )
    throws Exception {
    MQeTrace.trace(this, (short) -5652, 4L);
    
    // nothing to check without adapter fields
    if ( fields == null) {  
      return; 
    }
    
    String className = fields.getAscii(Con_Adapter );
    // A name without a colon is a via queue manager, so it is checked by resolving it. A null name
    // reaches the else branch and throws there.
    if(null != className && className.indexOf(":") < 0)
      resolve();
    else
      MQe.loadClass(className.substring(0, className.indexOf(":")), true);
    
    MQeTrace.trace(this, (short) -5653, 8L);
  }
  
  protected void restoreFromFields(MQeFields inObj ) 
    throws Exception {
    MQeTrace.trace(this, (short) -5654, 4L);
    // Superclass fields are restored first. This mirrors dumpToFields, which calls super last on
    // the same object.
    super.restoreFromFields(inObj);
 
    if ( inObj.contains( ADAPTER_VIA) ) 
    {
      viaName = inObj.getAscii( ADAPTER_VIA );
      // A via name counts as the adapter name. A following ADAPTER_CLASS field overrides it.
      oldStyleAdapterName = viaName;
    }
    if ( inObj.contains( ADAPTER_CLASS) ) 
    {
      adapterClassName = inObj.getAscii( ADAPTER_CLASS );
      adapterInformation.put(
        "com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", adapterClassName);
      oldStyleAdapterName = adapterClassName;
      
      if ( inObj.contains( ADAPTER_DESTINATION_ARRAY) ) 
      {
        adapterDestinationParameters = inObj.getAsciiArray( ADAPTER_DESTINATION_ARRAY );
        if(null != adapterDestinationParameters && adapterDestinationParameters.length > 0)
        {
          // The array is stored as {port, address}, but the name is built as class:address:port.
          // For example, {"80","host"} gives "C:host:80".
          if(adapterDestinationParameters.length > 1)
          {
            oldStyleAdapterName = oldStyleAdapterName + ":" + adapterDestinationParameters[1];
            oldStyleAdapterName = oldStyleAdapterName + ":" + adapterDestinationParameters[0];
            adapterInformation.put(
              "com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", adapterDestinationParameters[0]);
            adapterInformation.put(
              "com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", adapterDestinationParameters[1]);
          }
          else
            throw new MQeException( 2, 
              " adapter information does not contain address and port"+oldStyleAdapterName);
        }
      }
    }
    if ( inObj.contains( Con_AdapterAsciiParm) )
    {
      adapterParameter = inObj.getAscii( Con_AdapterAsciiParm );    
      _parseOldStyleAdapterParms();
    }
    
    if ( inObj.contains( Con_AdapterOptions) )
    {      
      adapterOption = inObj.getAscii( Con_AdapterOptions );
      _parseOldStyleAdapterOptions();
    }

    // These fields are read unconditionally, so a store that lacks them sets them to whatever the
    // getters return for a missing field.
    channelClassName  = inObj.getAscii( Con_Channel );
    description       = inObj.getUnicode( Con_Description );
    name              = inObj.getAscii( Name );
    
    MQeTrace.trace(this, (short) -5655, 8L); 
  }
  
  private void _parseOldStyleAdapterParms() 
  {
    if(adapterParameter != null)
    {
      adapterInformation.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.servlet",
        adapterParameter);
    }
  }
         
  private void _parseOldStyleAdapterOptions() 
    throws MQeException
  {
    if(null != adapterOption)
    {
      int index = adapterOption.indexOf("<PERSIST>");
      int index2 = adapterOption.indexOf("<NOPERSIST>");
      // The two markers are mutually exclusive. Each one that is present is copied into
      // adapterInformation as "true".
      if(index > -1 && index2 > -1)
      {
        throw new MQeException(
          12,
          "Can't specify both <PERSIST> and <NOPERSIST>");
      }
      if(index > -1)
        adapterInformation.put(
          "com.ibm.mqe.adapters.MQeCommunicationsAdapter.persist", "true");
      if(index2 > -1)
        adapterInformation.put(
          "com.ibm.mqe.adapters.MQeCommunicationsAdapter.nopersist", "true");
    }
  }
  
  /** 
   * Resolve a channel for the given attribute
   */
  final synchronized MQeChannel getChannel( MQeAttribute attribute, 
    MQeRegistry registry, String channelAttributeRulesClassName, long idleTimeout ) 
    throws Exception {
        
    MQeTrace.trace( this, (short) -5656, 4L, attribute,
                registry, channelAttributeRulesClassName, String.valueOf(idleTimeout) );

    MQeChannel channel = null;
    
    // scan all channels for an exact match based on the
    // attribute supplied
    
    channel = _findChannel(attribute, channelAttributeRulesClassName, idleTimeout);  
    if ( channel == null) 
    {
      // see if an existing channel can be upgraded to the attribute
      channel = _findChannelUpgrade(attribute,channelAttributeRulesClassName, idleTimeout);
    }
    if ( channel == null) 
    {
      channel = _createNewChannel(attribute, registry, channelAttributeRulesClassName);
    }
    
    MQeTrace.trace( this, (short) -5657, 8L, channel );
    return channel;
  }

 
 
  /** 
   * Directly get a new channel on this definition
   */
  final MQeChannel getNewChannel( MQeAttribute attribute, 
    MQeRegistry registry, String channelAttributeRulesClassName ) 
    throws Exception {
    
    MQeChannel channel = null;
    
    channel = _createNewChannel(attribute, registry, channelAttributeRulesClassName);
    
    return channel;
  }

 
  /**
   * Monitor idle time of a given connection definition. Tell all channels using
   * this definition to time out if over the timeout limit
   * @param timeout the timeout limit for attempted comms over this connection
   * @return long the smallest remaining time to timeout of the channels kept
   */
  final long checkChannelTimeout( long timeout ) 
    throws Exception {
    
    MQeTrace.trace( this, (short) -5658, 4L, 
                String.valueOf(timeout) );
    // record the smallest time to timeout
    long smallestTimeout = timeout;
    
    // first scan for what needs to be closed
    Vector channelsToClose = new Vector();
    for ( Enumeration e = channels.elements(); e.hasMoreElements(); ) {
      MQeChannel nextChannel = (MQeChannel) e.nextElement();
      if (nextChannel.connected()) {
        if (nextChannel.idle( timeout ) == true) {
          channelsToClose.addElement(nextChannel);
        }
        else 
        {
           long thisChannelTimeout = nextChannel.timeoutToGo( timeout );                    
           // A channel with less than 1000 ms of idle time left is closed now rather than being
           // tracked. For example, with 400 ms left the channel is closed, and the 400 ms does not
           // lower the returned minimum.
           if (thisChannelTimeout < 1000) // nearly timed out anyway
           {
             channelsToClose.addElement(nextChannel);           
           }
           else
           {
             if (thisChannelTimeout < smallestTimeout)
               smallestTimeout = thisChannelTimeout;
           }          
        }          
      }
      else 
      {
        channelsToClose.addElement(nextChannel);
      }
    } 
    
    // then mark the collected channels for deletion
    for ( Enumeration e = channelsToClose.elements(); e.hasMoreElements(); ) {
      MQeChannel nextChannel = (MQeChannel) e.nextElement();    
      MQeTrace.trace( this, (short) -5660, 2097152L,                   
                   nextChannel.id() );        
      nextChannel.markForDeletion();
    }
    MQeTrace.trace( this, (short) -5659, 8L);    
    return smallestTimeout;
  } 
 
  final void closedChannel( MQeChannel channel) {
    // Removes the channel without taking the channels lock and without marking it.
    channels.removeElement( channel );
    MQeTrace.trace( this, (short) -5661, 2097152L,
               name , channel.id() );    
  }
    
  /**
   * Create an adapter based on the resolved connection definition.
   * @param destination used to identify the destination queue manager
   * @return adapter an instance of a comms adapter
   */
  final MQeCommunicationsAdapter createNewAdapter(String destination) 
    throws Exception {
    return resolve()._createNewAdapter(destination);
  }
    
  /**
   * Get a local representation of this connection definition that is
   * attached to the communications manager. This is used when a connection
   * definition is being used to calculate routes or hints of routes.
   */
  final MQeConnectionDefinition resolve() 
    throws Exception {
    MQeTrace.trace( this, (short) -5662, 4L );
    
    MQeConnectionDefinition qmConn = null;
    // A name without a colon is treated as a via queue manager and looked up through the
    // communications manager. Via definitions are resolved recursively, so a cycle of via names
    // never terminates.
    if ( null != oldStyleAdapterName && oldStyleAdapterName.indexOf(":") == -1) {
      // a via queue manager name - look up its connection definition
      qmConn = communicationsManager.getConnection(oldStyleAdapterName);
      if (null != qmConn)
      {
        // can be chained - resolve the via connection as well
        qmConn = qmConn.resolve();
      }  
      if (null == qmConn) {
        throw new MQeException( 106, 
          "Resolution of via queue manager name  "+oldStyleAdapterName+" failed" );
      }
    }
    else {
      // A name with a colon, or a null name, resolves to this definition itself.
      qmConn = this;
    }
    MQeTrace.trace( this, (short) -5663, 8L );    
    return qmConn;
  } 
  
  
  private final boolean _attributeCompare( MQeAttribute existingAttribute, 
     MQeAttribute requiredAttribute, 
     String channelAttributeRulesClassName
   ) 
    throws Exception {
    boolean returnValue = false;
    
    MQeTrace.trace( this, (short) -5602, 4L, 
                existingAttribute, requiredAttribute, channelAttributeRulesClassName);
    if(existingAttribute == null && requiredAttribute == null)
      returnValue = true;
    else if(existingAttribute == null || requiredAttribute == null)
    {
      MQeAttributeRule rules = _createNewChanelAttributeRules(channelAttributeRulesClassName);
      MQeAttribute requiredAtt = new MQeAttribute(rules,null,null, null);
      if(existingAttribute != null)
        returnValue = requiredAtt.isAcceptable( existingAttribute);
      else if (requiredAttribute != null)
        returnValue = requiredAttribute.isAcceptable( requiredAtt);
    }
    else
    {
      if ( null != MQeTrace.getHandler()) 
      {                
       _traceAttributeCompare(existingAttribute, requiredAttribute);
      }
      returnValue = requiredAttribute.isAcceptable(existingAttribute);
    }
    MQeTrace.trace( this, (short) -5603, 8L, 
               String.valueOf( returnValue ) );

    return returnValue;
  }
  
  private final MQeCommunicationsAdapter _createNewAdapter(String destination) 
    throws Exception {
    MQeTrace.trace( this, (short) -5604, 4L, destination );
     
    // Without an explicit servlet parameter, the destination queue manager name is used as the
    // servlet value.
    if(null == adapterParameter)
      adapterInformation.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.servlet",
        destination);
    
    // A via-only definition has no adapter class. Callers go through resolve() first to reach one
    // that does.
    if ( null == adapterClassName) {
      throw new MQeException( 3, oldStyleAdapterName );
    }
    MQeCommunicationsAdapter tempAdapter = 
      MQeCommunicationsAdapter.createNewAdapter(this);
    MQeTrace.trace( this, (short) -5605, 8L);
    return tempAdapter;
   
  }

  private final MQeAttributeRule _createNewChanelAttributeRules(String eventRulesClassName) 
    throws Exception {
    // Null or "" means no rules, and null is passed on to MQeAttribute.
    if ( (eventRulesClassName == null) || eventRulesClassName.equals("") ) 
      return null;    
    return (MQeAttributeRule) MQe.loadObject(eventRulesClassName);

  }
  
  
  
   private final MQeChannel _createNewChannel( MQeAttribute attribute, 
    MQeRegistry registry, String channelAttributeRulesClassName ) 
    throws Exception {
    MQeAttribute requiredAtt = null;
    MQeChannel channelA      = null;
    MQeTrace.trace( this, (short) -5606, 4L, 
               attribute, registry, channelAttributeRulesClassName );
               
    // create a brand new channel
    if ( channelClassName == null ) {
      channelA = new MQeChannel();
    }
    else {
      channelA = (MQeChannel) MQe.loadObject( channelClassName );
    }
    // build the required attribute from the supplied one
    if(null != attribute)
    {
      // A fresh attribute is built from the caller's query data. The caller's own attribute object
      // is never shared with the channel.
      MQeAttribute requiredFilter = MQeAttribute.queryReply(attribute.query());

      MQeAttributeRule rules = _createNewChanelAttributeRules(channelAttributeRulesClassName);
      requiredAtt = new MQeAttribute(rules,requiredFilter.getAuthenticator(),
        requiredFilter.getCryptor(), requiredFilter.getCompressor());
      requiredAtt.setTarget( requiredFilter.getTarget() );
      // set up registry
      requiredAtt.setRegistry(registry);
      requiredAtt.setKey( requiredAtt.keyType() );
    }
    channelA.setConnectionDefinition(this);
    channelA.activateMaster(requiredAtt, null);
    // wait loop till connected
    int loopLimit                      = 20;
    for (int i = 0; !channelA.connected() && (i < loopLimit); i++ ) {
      Thread.sleep( 1000 );
    }
    // got anything?
    if (!channelA.connected())
    {
      throw new MQeException( 14, "Channel failed to connect" );
    }
    addChannel( channelA );

    // trace the attributes of all channels on this connection
    int iter = 1;
    if ( null != MQeTrace.getHandler()) 
    {                
      for (Enumeration e = channels.elements(); e.hasMoreElements(); iter++) {
        MQeChannel nextChannel = (MQeChannel) e.nextElement();
        MQeTrace.trace( this, (short) -5607, 2097152L,                   
                   new Integer( iter ).toString(), name );
    
        if (nextChannel.getAttribute() == null)
        {
          MQeTrace.trace( this, (short) -5608, 2097152L);       
        }
        else
        {
          MQeTrace.trace( this, (short) -5609, 2097152L, 
                    "",
                    "" +nextChannel.getAttribute().getAuthenticator() +
                    ""+nextChannel.getAttribute().getCryptor(),
                    ""+nextChannel.getAttribute().getCompressor() +
                    ""+nextChannel.getAttribute().getKey(false),
                    ""+nextChannel.getAttribute().getRegistry());
        }
      }
    }    
    MQeTrace.trace( this, (short) -5610, 8L, name);
    return channelA;
  }
  


  private final MQeChannel _findChannel( MQeAttribute attribute,   
    String channelAttributeRulesClassName, long idleTimeout ) 
    throws Exception{
    MQeChannel returnValue = null;
    MQeTrace.trace( this, (short) -5664, 4L, 
               attribute, channelAttributeRulesClassName, String.valueOf( idleTimeout ) );
   
    // first look for an authentic match ( if no match attributes specified,  any attrubute will do )
    if ( (attribute == null) || attribute.getAuthenticator() == null
         ||!attribute.getAuthenticator().isRegistryRequired() ) 
    {
      // scan all channels for an exact match based on the
      // attribute supplied
      try 
      {
        Enumeration e = channels.elements();
        while ((null == returnValue) && e.hasMoreElements()) 
        {
          MQeChannel nextChannel = (MQeChannel) e.nextElement();
          // The candidate is set first and cleared on mismatch, so the loop ends at the first
          // usable channel.
          returnValue = nextChannel;
          MQeAttribute nextChannelAttribute = nextChannel.getAttribute();
          if ( ( nextChannel.isMarkedForDeletion() == false) 
            && nextChannel.connected() && nextChannel.idle( idleTimeout ) == false) 
          { 
            if(_attributeCompare(nextChannelAttribute, attribute, channelAttributeRulesClassName) )
              MQeTrace.trace( this, (short) -5611, 2097152L, name );
            else
              returnValue = null;
          }
          else {
             returnValue = null;
          }
        }
      }
      catch(MQeException ex)
      {
        // MQeException code 6 from a comparison is swallowed and no channel is returned. Any
        // other code is traced and rethrown.
        returnValue = null;
        if(ex.code() != 6)
        {
          MQeTrace.trace( this, (short) -5612, 32769L,
            ex);
          throw ex;
        }
      }
    }

    MQeTrace.trace( this, (short) -5613, 8L, returnValue );
           
    return returnValue;
  }   
 
  private final MQeChannel _findChannelUpgrade(
    MQeAttribute attribute,
    String channelAttributeRulesClassName,     
    long idleTimeout ) 
    throws Exception {
    MQeChannel returnValue = null;
    Enumeration e = channels.elements();
    MQeTrace.trace( this, (short) -5614, 4L, 
               attribute, channelAttributeRulesClassName, String.valueOf( idleTimeout ) );

    while ((null == returnValue) && e.hasMoreElements()) 
    {
      MQeChannel nextChannel = (MQeChannel) e.nextElement();
      if ( ( nextChannel.isMarkedForDeletion() == false) && nextChannel.connected() 
           && (nextChannel.idle( idleTimeout ) == false) 
           && (attribute == null ? nextChannel.getAttribute() == null:true)) {
        try
        {
          // check if upgrade ok
          MQeAttributeRule rules = _createNewChanelAttributeRules(channelAttributeRulesClassName);
          MQeAttribute requiredAtt = null;
          if(attribute == null)
            requiredAtt = new MQeAttribute(rules,null,null, null);
          else
            requiredAtt = new MQeAttribute(rules,attribute.getAuthenticator(),
              attribute.getCryptor(), attribute.getCompressor());
          // A channel that refuses the change throws, and the loop moves on to the next channel.
          nextChannel.changeAttribute(null, requiredAtt);
          returnValue = nextChannel;
        }
        catch (Exception ex) { } // channel cannot be upgraded; try the next one
      }
    }
    MQeTrace.trace( this, (short) -5614, 8L, returnValue );

    return returnValue;
  } 
  
  private final void _parseInOldStyleAdapterName(String adapterName)
    throws Exception {
  
    // Splits on the first colon. For example, "a.B:host:80" gives class "a.B", address "host" and
    // port "80". No colon means a via name. A class with only one part after the colon sets no
    // address or port.
    int index = adapterName.indexOf(':');

    MQeTrace.trace( this, (short) -5616, 4L, 
      adapterName );

    if ( -1 == index )
      viaName = adapterName;
    else {  
      adapterClassName = adapterName.substring(0,index);
      adapterInformation.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class",
        adapterClassName);
      String destination = adapterName.substring( index+1);
      index             = destination.indexOf(':');
      if ( -1 != index ) {
        String destAddress    = destination.substring(0,index);
        // An empty address is rejected, but an empty port is accepted.
        if (destAddress.length() == 0)
          throw new MQeException( 2, 
              " adapter information does not contain address and port"+adapterName);
        String destPort       = destination.substring( index+1);        
        // and tuck into the array collection
        adapterDestinationParameters = new String[2];
        adapterDestinationParameters[0] = destPort;
        adapterDestinationParameters[1] = destAddress;  
        
        // also put these into the map
        adapterInformation.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port",
          adapterDestinationParameters[0]);
        adapterInformation.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address",
          adapterDestinationParameters[1]);
                
      }
    }
    MQeTrace.trace( this, (short) -5617, 8L );
  }
  
  
  private void _readAdapterFields(
    MQeFields fields )
    throws Exception {
    MQeTrace.trace( this, (short) -5618, 4L );
    
    // check validity. if you specify the channel but not the adapter,
    // we have to fail.
    if ( null != fields) 
    {
      oldStyleAdapterName = fields.getAscii(Con_Adapter);
      // A channel class without an adapter is rejected. Clearing the channel class first allows an
      // empty adapter.
      if (null != channelClassName &&
          0 != channelClassName.length() &&
          (null == oldStyleAdapterName || 0 == oldStyleAdapterName.length())) {
        MQeException e = new MQeException( 232, 
          "Adapter required" );
        MQeTrace.trace( this, (short) -5620, 32769L,
                     e );
        throw e;
      }
      _parseInOldStyleAdapterName(oldStyleAdapterName); 
        
      // Parameters and options are read only when an adapter name was given.
      if(null != oldStyleAdapterName)
      {
        if(fields.contains(Con_AdapterAsciiParm))
        {
          adapterParameter = fields.getAscii(Con_AdapterAsciiParm);
          _parseOldStyleAdapterParms();
        }
        if(fields.contains(Con_AdapterOptions))
        {
          adapterOption = fields.getAscii(Con_AdapterOptions);
          _parseOldStyleAdapterOptions();
        }
      }
    }
    MQeTrace.trace( this, (short) -5619, 8L );
  }




  
  /**
   * Trace failures are caught, so tracing never interrupts the caller.
   */
  private final void _traceAttribute(String prefix, MQeAttribute attribute) {
    MQeTrace.trace( this, (short) -5621, 4L);       
    try 
     {
      String authId = null;
      String cryptorId = null;
      String compressorId = null;
      String keyId = null;
      String registryId = null;

      MQeAuthenticator auth = attribute.getAuthenticator();
      MQeCryptor crypt = attribute.getCryptor();
      MQeCompressor comp = attribute.getCompressor();
      MQeKey k = attribute.getKey(false);
      MQeRegistry reg = attribute.getRegistry();

      if(auth != null)
        authId = auth.toString();
      if(crypt != null)
        cryptorId = crypt.toString();
      if(comp != null)
        compressorId = comp.toString();
      if(k != null)
        keyId = k.toString();
      if(reg != null)
        registryId = reg.toString();
      
      MQeTrace.trace( this, (short) -5622, 2097152L, 
        prefix+authId,
        cryptorId+compressorId,
        keyId,
        registryId);    
     }
     catch(Exception e) 
     {     
       MQeTrace.trace( this, (short) -5624, 32769L, 
         e);
     }
    MQeTrace.trace( this, (short) -5623, 8L);    
  }

  
    
  private final void _traceAttributeCompare(
    MQeAttribute existingAttribute, 
    MQeAttribute requiredAttribute) {
        
    _traceAttribute(
      "Attribute compare, comparing required attribute :",
      requiredAttribute);
    _traceAttribute(
      "Attribute compare, comparing existing channel attribute :",
      existingAttribute);
  }

}
