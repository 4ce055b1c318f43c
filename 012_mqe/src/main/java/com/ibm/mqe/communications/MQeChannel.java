package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeAttributeRule;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeRunnable;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;

import java.util.Hashtable;

/**
 *  This is the object used to connect one queue manager to another.
 */
public class MQeChannel extends MQe implements MQeRunnable
{
    //-Statics----------------------------------------------------------------------------------  

    public static short[] version = {2,0,0,6,};

  //-Field Names----------------------------------------------------------------------------------
    public static final String Channel_ID = "\u0080";
    /**
     * These keys name the fields exchanged between the two ends: activation and command requests
     * are written under them, and checkError reads the error text, code, origin and serial from
     * replies.
     */
    public static final String Channel_Type = "\u0081";
    public static final String Channel_Data = "\u0082";
    public static final String Channel_Cmd = "\u0083";
    public static final String Channel_Object = "\u0084";
    public static final String Channel_Error = "\u0085";
    public static final String Channel_Reply = "\u0087";
    public static final String Channel_Attribute = "\u0088";
    public static final String Channel_ErrorCode = "\u0089";
    public static final String CHANNEL_EXCEPT_ORIGIN = "\u0090";
    public static final String CHANNEL_EXCEPT_SERIAL = "\u0091";

  //-Names-----------------------------------------------------------------------------------------
  /** Name of local channel */
  public final static String Channel_Local = "LocalChannel";
  /** Command key */
  public final static String Channel_Command = "?Channel";

  //-Commands--------------------------------------------------------------------------------------        
  /** Close the channel */
  protected final static String CloseCmd = "[Close]";
  /** Operate on attributes */
  public final static String AttrCmd = "[Attrib]";

  //-Constants----------------------------------------------------------------------------------
  /** remote end MQe version property Key; used internally to send MQe version info to the remote end  */
  public static final String     Channel_RemoteEndVersion = "y";

  /** 
   * Returned by MQeChannel.getRemoteMQeVersion() to indicate that this MQe queue manager has 
   * established a successful MQe communications session with a queue manager that is not enable to 
   * process MQe version specific information.
   */
   public static final long REMOTE_END_MQE_VERSIONING_NOT_SUPPORTED = 0L;
   
   /** 
    * Returned by MQeChannel.getRemoteMQeVersion() to indicate that the channel has not completed
    * activation and MQe version information about the remote end is not yet available.
    */
   public static final long REMOTE_END_VERSION_CHANNEL_NOT_ENABLED = -1;
   
    
  //-Instance---------------------------------------------------------------------------------------   

    private Hashtable channelTable = null;
    /**
     * Per-channel store of objects by string key; processData looks here for a handler registered
     * under the command name before loading one, and close swaps in an empty table.
     */
    private Hashtable persistent = new Hashtable();
    /**
     * Set only by close and never cleared in this class; once true, command, persistentPut and
     * processRequest all throw code 10.
     */
    private boolean closed = false;
    /**
     * Set once activation finishes; close only sends the close command to the peer while this is
     * true, and connected reports it for adapter-backed channels.
     */
    private boolean enabled = false;
    /**
     * Set by activateSlave, which the local case of activateMaster also calls, so neither a slave
     * nor a local channel sends the close command to a peer.
     */
    private boolean slave = false;
    private long createTime = 0;
    /**
     * -1 means local, and id() then reports Channel_Local; a master adopts the id from the slave's
     * reply, and a slave generates its own with uniqueValue.
     */
    private long sid = -1;
    /**
     * Time of the last activation, encode or decode; idle and timeoutToGo measure from it.
     */
    private long timeStamp = 0;
    private MQeAttribute attribute = null;
    private MQeCommunicationsAdapter commsAdapter = null;
    private MQeListenerSlave listenerSlave = null;
    /**
     * Passed to the connection definition when it creates an adapter; it stays Channel_Command
     * because nothing in this class changes it.
     */
    private String channelCommand = Channel_Command;
    
    /**
     * When set, the adapter comes from this definition rather than the property list, and close
     * reports the closed channel back to it.
     */
    private MQeConnectionDefinition connectionDefinition = null;
    /**
     * Built around this channel; once it is marked for deletion, processRequest refuses to send
     * and runnableIsRunning returns false.
     */
    private MQeChannelControlBlock controlBlock = new MQeChannelControlBlock(this);
    //MQe.version as a set of long values after the logical OR operation   
    private long remoteEndMQeVersion = REMOTE_END_VERSION_CHANNEL_NOT_ENABLED;    
//-----------------------------------------------------------------------------------------------
// createAdapter
//-----------------------------------------------------------------------------------------------
    private final MQeCommunicationsAdapter _createAdapter(MQePropertyProvider properties)
        throws Exception
    {
        MQeCommunicationsAdapter returnValue = null;
        // A connection definition takes precedence over the property list; activateMaster calls
        // this only when at least one of the two is non-null.
        if (null == connectionDefinition)
        {
            returnValue = MQeCommunicationsAdapter.createNewAdapter(properties);
        }
        else
        {
            returnValue = connectionDefinition.createNewAdapter(channelCommand);
        }
        MQeTrace.trace(this, (short)-5100, 8L, returnValue);

        return returnValue;
    }

// = APIs ===========================================================================

  //-----------------------------------------------------------------------------------------------
  // constructor
  //-----------------------------------------------------------------------------------------------
  public MQeChannel() throws Exception {}

  //-----------------------------------------------------------------------------------------------
  // constructor
  //-----------------------------------------------------------------------------------------------
  /**
   *  Create a channel and activate it as master.
   *  @param plist Property list or [CommandKey for channel] = value "MQeCommunicationAdapter/Socket"
   *  @see com.ibm.mqe.adapters.MQeCommunicationsAdapter
   */
  public MQeChannel(MQeAttribute attrib, MQePropertyProvider plist) throws Exception
  {
    // Activation happens during construction, so a failed handshake or error reply surfaces as an
    // exception from the constructor.
    activateMaster(attrib, plist);
  }

  //-----------------------------------------------------------------------------------------------
  // activateMaster
  //-----------------------------------------------------------------------------------------------
  /*package*/ MQeFields activateMaster(MQeAttribute attrib, MQePropertyProvider plist) 
                                                                          throws Exception
  {
    MQeTrace.trace(this, (short)-5102, 4L);

    MQeFields reply = null;

    // Creation and last-activity times start equal, so the idle and timeout clocks run from
    // activation.
    createTime = System.currentTimeMillis();
    timeStamp = createTime;
    attribute = attrib;
    // The request goes out under the local id; the real id comes from the reply in the remote
    // case.
    sid = -1;
    MQeFields parms = new MQeFields();
    parms.putLong(Channel_ID, sid);
    parms.putAscii(Channel_Type, "3:");  
    // The peer reads this through extractRemoteMQeVersion and so learns this end's version.
    packInMyVersion(parms);
    if (attrib != null)
    {
      // The attribute's type name travels so the slave can load the same attribute class by name,
      // and the attribute's own activateMaster may add further fields to the request.
      parms.putAscii(Channel_Attribute, attribute.type());
      attribute.activateMaster(this, parms);
    }
    if (null == plist && null == connectionDefinition)
    {   
      // Local channel, no adapter
      commsAdapter = null;
      // In-process case: this same object takes the slave role, generating an id, extracting the
      // version from its own request (so the recorded remote version equals this end's version)
      // and setting slave, with a null table so nothing is registered.
      reply = activateSlave(null, parms);   // activateMaster to approximate activateSlave
      // Undo the id that activateSlave generated, so id() reports Channel_Local for a local
      // channel.
      sid = -1;
    }
    else
    {
      // Remote end reached through an adapter
      commsAdapter = _createAdapter(plist);
      // One round trip over the adapter; checkError throws on an error reply before any id is
      // adopted.
      reply = processRequest(parms);      
      checkError(reply);
      // Every later command from this master carries the id the remote slave assigned.
      sid = reply.getLong(Channel_ID);
            
      //obtain the remote end MQe version after checking for error and 
      // excluding the activateSlave case just above; note that remote end
      // does not have to support MQe versioning but will assume version 0L.
      remoteEndMQeVersion = extractRemoteMQeVersion(reply);  
    }

    // Lets the attribute finish its handshake using the slave's reply; this runs for both the
    // local and remote cases.
    slaveResponse(reply);
    enabled = true;
    MQeTrace.trace(this, (short)-5103, 8L);
    return reply;
  }

  //-----------------------------------------------------------------------------------------------
  // slaveActivate
  //-----------------------------------------------------------------------------------------------
  public synchronized MQeFields activateSlave(Hashtable table, MQeFields parms) 
                                                                         throws Exception
  {
    MQeTrace.trace(this, (short)-5104, 4L);
    MQeFields reply = null;
    // The table may be null, as in the local case; it is kept so close can remove this entry.
    channelTable = table;
    slave = true;

    createTime = System.currentTimeMillis();
    timeStamp = createTime;
    // The id is generated before registration so that the table key matches what id() returns.
    generateChannelID();
    if (channelTable != null)
    { // local channel could not be in table
      channelTable.put(id(), this);
    }
    reply = new MQeFields();
    // The attribute is created from the class name the master sent, and it may write its own
    // fields into the reply.
    if (parms.contains(Channel_Attribute))
    {
      attribute = (MQeAttribute)loadObject(parms.getAscii(Channel_Attribute));
      attribute.activateSlave(this, parms, reply);
    }

    // A master that sent no version field is recorded as 0L.
    remoteEndMQeVersion = extractRemoteMQeVersion(parms);

    // The master adopts this id, and the packed version tells the master this end's version.
    reply.putLong(Channel_ID, sid);            
    packInMyVersion(reply);
    enabled = true;
    MQeTrace.trace(this, (short)-5105, 8L, String.valueOf(remoteEndMQeVersion) );
    return reply;
  }

  //-----------------------------------------------------------------------------------------------
  // changeAttribute
  //-----------------------------------------------------------------------------------------------
  /*package*/ void changeAttribute(MQeAttributeRule rule, MQeAttribute attrib) throws Exception
  {
    MQeTrace.trace(this, (short)-5106, 2097152L);
    // Changing requires an attribute negotiated at activation; otherwise code 12 is thrown.
    if (attribute == null)
    {
      throw new MQeException(12, "No attribute");
    }
    // The new attribute's key is set from its own key type before the current attribute applies
    // the change.
    attrib.setKey(attrib.keyType());
    attribute.change(this, rule, attrib);
  }

  //-----------------------------------------------------------------------------------------------
  // checkError
  //-----------------------------------------------------------------------------------------------
  private static void checkError(MQeFields reply) throws Exception
  {
    MQeTrace.trace("MQeChannel", (short)-5107, 4L);
    // Only replies carrying an error text raise an exception; the code defaults to 0 when the
    // reply has no error code.
    if (reply.contains(Channel_Error))
    {
      String msg = reply.getAscii(Channel_Error);
      int code = 0;
      if (reply.contains(Channel_ErrorCode))
      {
        code = reply.getInt(Channel_ErrorCode);
      }

      String origin = "<unknown QM>";
      int    serial = -1;
      // Origin and serial are optional. If the origin read succeeds and the serial read fails, the
      // read origin is kept and the serial stays -1; if the origin is missing, both defaults stay.
      try
      {     
        origin = reply.getAscii(CHANNEL_EXCEPT_ORIGIN);
        serial = reply.getInt(CHANNEL_EXCEPT_SERIAL);
      }
      catch (Exception e)
      {
        //do nothing   
      }
      
      // The thrown exception carries the remote end's code and message plus the origin and serial
      // identity.
      MQeException mqe = new MQeException(code,msg);
      mqe.setIdentity(serial, origin);

      MQeTrace.trace("MQeChannel", (short)-5108, 8L);
      throw mqe;
    }
  }

  //-----------------------------------------------------------------------------------------------
  // close
  //-----------------------------------------------------------------------------------------------
  public void close()
  {
    MQeTrace.trace(this, (short)-5109, 4L);
    // Only an enabled master notifies its peer; failures are ignored so local teardown always
    // proceeds. A second close finds enabled false and sends nothing.
    if (enabled && !slave)
    {
      try
      {
        command(CloseCmd, null);
      }
      catch (Exception e)
      {
        ;
      }
    }
    enabled = false;

    // When a listener slave owns the connection, it is stopped instead of this channel closing the
    // adapter directly.
    if (null != listenerSlave)
    {
      listenerSlave.runnableRequestStop();
      listenerSlave = null;
    }
    else
    {
      if (commsAdapter != null)    // slave has no adapter
      {
        try
        {
          commsAdapter.close();    // close underlying connection
        }
        catch (Exception e){}
      }
    }

    if (attribute != null)
    {
      try
      {
        attribute.close(this);
      }
      catch (Exception e)
      {
        ;
      }
    }

    // Must run before sid is reset below; afterwards id() would return Channel_Local and the wrong
    // key would be removed.
    if (channelTable != null)
    {
      channelTable.remove(id());
    }

    commsAdapter = null;
    closed = true;
    attribute = null;
    // Stored objects, including any registered command handlers, are dropped with the old table.
    persistent = new Hashtable();
    sid = -1;

    // Restores the marker that getRemoteMQeVersion reports for a channel not ready for use.
    remoteEndMQeVersion = REMOTE_END_VERSION_CHANNEL_NOT_ENABLED;

    // The definition is told about the closure once, and the link is then cleared so a repeated
    // close does not notify it again.
    if (null != connectionDefinition)
    {
      connectionDefinition.closedChannel(this);
      connectionDefinition = null;
    }

    MQeTrace.trace(this, (short)-5110, 8L);
  }

  //-----------------------------------------------------------------------------------------------
  // command
  //-----------------------------------------------------------------------------------------------
  public byte[] command(String cmd, byte[] requestdata) throws Exception
  {
    MQeTrace.trace(this, (short)-5111, 4L, cmd);
    // Any command on a closed channel fails with code 10.
    if (closed)
    {
      throw new MQeException(10, "Channel closed");
    }
    byte[] reply = null;
    MQeFields parms = new MQeFields();
    parms.putLong(Channel_ID, sid);
    // The command name is encoded like the data, and null request data passes through encodeData
    // unchanged.
    parms.putArrayOfByte(Channel_Cmd, encodeData(MQe.asciiToByte(cmd)));
    parms.putArrayOfByte(Channel_Data, encodeData(requestdata));
    MQeFields replyfields = null;
    // Without an adapter (local channel) the request is handled in process by processData on this
    // same object.
    if (commsAdapter == null)
    { // Slave
      replyfields = processData(parms);
    }
    else
    {
      replyfields = processRequest(parms);
    }
    // An error reply throws before its data is read.
    checkError(replyfields);
    reply = replyfields.getArrayOfByte(Channel_Data);
    reply = decodeData(reply);
    MQeTrace.trace(this, (short)-5112, 8L);
    return reply;
  }

  //-----------------------------------------------------------------------------------------------
  // command
  //-----------------------------------------------------------------------------------------------
  public void command(String cmd, MQeFields parms, MQeFields reply, boolean flags) 
                                                                throws Exception
  {
    // The same flags drive both dump and restore so the reply is read back the way the request was
    // written; the caller's reply object is filled in place.
    byte[] req = parms.dump(flags);
    byte[] rep = command(cmd, req);
    reply.restore(rep, flags);
  }

  //-----------------------------------------------------------------------------------------------
  // connected
  //-----------------------------------------------------------------------------------------------
  /**
   * A channel without an adapter is always connected; otherwise it is connected while enabled
   * and not closed. The adapter itself is not queried.
   */
  /*package*/ boolean connected()
  {
    if (null == commsAdapter)
    { // slave
      return true;
    }
    return enabled && !closed;
  }

  //-----------------------------------------------------------------------------------------------
  // decodeData
  //-----------------------------------------------------------------------------------------------
  /*package*/ byte[] decodeData(byte[] data) throws Exception
  {
    // Refreshing the stamp here means every command sent or received counts as activity; null data
    // or no attribute returns the input unchanged.
    timeStamp = System.currentTimeMillis();
    if (attribute != null && data != null)
    {
      return attribute.decodeData(this, data, 0, data.length);
    }
    return data;
  }

  //-----------------------------------------------------------------------------------------------
  // encodeData
  //-----------------------------------------------------------------------------------------------
  /*package*/ byte[] encodeData(byte[] data) throws Exception
  {
    timeStamp = System.currentTimeMillis();
    if (attribute != null && data != null)
    {
      return attribute.encodeData(this, data, 0, data.length);
    }
    return data;
  }

  //-----------------------------------------------------------------------------------------------
  // equals
  //-----------------------------------------------------------------------------------------------
  /** for slave: differing channelIDs are different channels so Object.equals is correct
    * for master: channel attributes may be used to send to same destination
    */
  public boolean equals(Object ob)
  {
    // An attribute argument is matched by asking this channel's attribute whether it is
    // acceptable, an adapter argument is compared with this channel's adapter, and anything else
    // falls back to the superclass.
    if (ob instanceof MQeAttribute)
    {
      return attribute.isAcceptable((MQeAttribute)ob);
    }
    else if (ob instanceof MQeAdapter)
    {
      return commsAdapter.equals(ob);
    }
    return super.equals(ob);
  }
  
  //-----------------------------------------------------------------------------------------------
  // extractRemoteMQeVersion
  //-----------------------------------------------------------------------------------------------  
  /**
   * An internal method to obtain information about the remote end's MQe version.
   * @param fields the fields received from the remote end
   * @return a long whose parts represent version.vrm.fix.flags of MQe, or 0L if absent
   */
  private long extractRemoteMQeVersion(MQeFields fields)
  {
  //version.vrm.fix.flags of MQe is used but using a long as contained internally  
    long remoteVersion =0L;    
    
    try
    {
      // A missing field throws, and the 0L left in place marks a peer without versioning.
      remoteVersion = fields.getLong(Channel_RemoteEndVersion);
    }
    catch (Exception e)
    {
      //do nothing
    }
    MQe.byteToHex(MQe.longToByte(remoteVersion));
    return remoteVersion;
      
  }

  //-----------------------------------------------------------------------------------------------
  // generateChannelID
  //-----------------------------------------------------------------------------------------------
  private void generateChannelID() throws Exception
  {
    // uniqueValue comes from the MQe superclass.
    sid = uniqueValue();
  }

  //-----------------------------------------------------------------------------------------------
  // getAttribute
  //-----------------------------------------------------------------------------------------------
  public MQeAttribute getAttribute()
  {
    return attribute;
  }

  //-----------------------------------------------------------------------------------------------
  // getControlBlock 
  //-----------------------------------------------------------------------------------------------
  /*package*/ final MQeChannelControlBlock getControlBlock()
  {
    return controlBlock;
  }

  //-----------------------------------------------------------------------------------------------
  // getRemoteMQeVersion 
  //-----------------------------------------------------------------------------------------------  
  /**
   * 
   * @return a long representing the version.vrm.fix.flags of the remote end's 
   * MQe queue manager. Returns 0L for MQe without versioning, or 
   * REMOTE_END_VERSION_CHANNEL_NOT_ENABLED when this comms session is not ready for use.
   * 
   */
  public long getRemoteMQeVersion()
  {    
    return remoteEndMQeVersion;
  }



  //-----------------------------------------------------------------------------------------------
  // id
  //-----------------------------------------------------------------------------------------------
  public String id()
  {
    // For example, sid 42 yields "42", while -1 yields Channel_Local.
    if (sid == -1)
    {
      return Channel_Local;
    }
    else
    {
      return "" + sid;
    }
  }

  //-----------------------------------------------------------------------------------------------
  // idle
  //-----------------------------------------------------------------------------------------------
  public boolean idle(long graceperiod)
  {
    // Strictly older than the grace period counts as idle: with timeStamp 1000, now 7000 and grace
    // 5000, 1000 < 2000 gives true.
    if (timeStamp < System.currentTimeMillis() - graceperiod)
    {
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------------------------
  // timeoutToGo 
  //-----------------------------------------------------------------------------------------------  
  /**
   * Returns the time before this MQeChannel timeouts on a Slave Channel or close on the Master.
   * timeout is the time in ms before close or timeout occurs.
   */
  /*package*/ long timeoutToGo(long timeout)
  {
    // For example, a timeout of 30000 with last activity 12000 ms ago returns 18000; once the
    // interval reaches the timeout, the result is 0.
    long interval = System.currentTimeMillis() - timeStamp;     
    if (interval < timeout)
    {
      return (timeout - interval);
    }
    else
    {
      return 0; 
    }    
  }

  //-----------------------------------------------------------------------------------------------
  // isMarkedForDeletion
  //-----------------------------------------------------------------------------------------------
  /*package*/ final boolean isMarkedForDeletion()
  {
    return getControlBlock().isMarkedForDeletion();
  }

  //-----------------------------------------------------------------------------------------------
  // loadCommand
  //-----------------------------------------------------------------------------------------------
  private Object loadCommand(String type, byte[] parm) throws Exception
  {
    // A null command type is rejected with code 2.
    if (type == null)
    {
      throw new MQeException(2, "Not supported");
    }

    // The command string names the class to load, and the handler is activated with the request
    // data; this method does not store the handler in the persistent table.
    Object cmd = loadObject(type);
    ((MQeChannelCommandInterface)cmd).activate(this, parm);
    return cmd;
  }

  //-----------------------------------------------------------------------------------------------
  // markForDeletion 
  //-----------------------------------------------------------------------------------------------  
  /**
   * markForDeletion causes the given channel to be identified as one that a manager should 
   * close as soon as possible when done with the channel 
   */
  /*package*/ void markForDeletion()
  {
    getControlBlock().markForDeletion();    
  }

  //-----------------------------------------------------------------------------------------------
  // packInMyVersion
  //-----------------------------------------------------------------------------------------------
  /**
   * The method passes in the version.vrm.fix.flags properties as a single long
   * field into the MQeFields parameter
   * @param parms
   * @throws Exception
   */
  private void packInMyVersion(MQeFields parms) throws Exception     
  { 
    //pack the MQe version/fix/flags attibutes using (MQe.version[0], etc)
    //as bytes into a long value for use in an MQeFields list;
    //See MQe.shortsToLong()
    
    parms.putLong(Channel_RemoteEndVersion , MQe.shortsToLong(MQe.version[0], MQe.version[1], 
                                                   MQe.version[2], MQe.version[3]));
  }

  //-----------------------------------------------------------------------------------------------
  // persistentGet
  //-----------------------------------------------------------------------------------------------
  public Object persistentGet(String key)
  {
    // A null key, or no table, yields null rather than a lookup.
    if (key == null || persistent == null)
    {
      return null;
    }
    return persistent.get(key);
  }

  //-----------------------------------------------------------------------------------------------
  // persistentPut
  //-----------------------------------------------------------------------------------------------
  public String persistentPut(Object data) throws Exception
  {
    // This public form always generates a fresh key from uniqueValue and returns it, so the caller
    // can fetch the object later.
    return persistentPut(null, data);
  }

  //-----------------------------------------------------------------------------------------------
  // persistentPut
  //-----------------------------------------------------------------------------------------------
  private String persistentPut(String key, Object data) throws Exception
  {
    // Storing on a closed channel fails with code 10.
    if (closed)
    {
      throw new MQeException(10, "Channel closed");
    }
    if (key == null)
    {
      key = "" + uniqueValue();
    }
    // With null data, a key is still returned but nothing is stored.
    if (data != null)
    {
      persistent.put(key, data);
    }
    return key;
  }

  //-----------------------------------------------------------------------------------------------
  // persistentRemove
  //-----------------------------------------------------------------------------------------------
  public void persistentRemove(String key)
  {
    // The key must be non-null, because Hashtable rejects null keys.
    persistent.remove(key);
  }

  //-----------------------------------------------------------------------------------------------
  // processData
  //-----------------------------------------------------------------------------------------------
  public synchronized MQeFields processData(MQeFields parms) throws Exception
  { 
    MQeTrace.trace(this, (short)-5115, 4L);
    // Both command and data are decoded with the attribute, mirroring how command encoded them,
    // which also refreshes timeStamp.
    String cmd = MQe.byteToAscii(decodeData(parms.getArrayOfByte(Channel_Cmd)));
    byte[] databuff = decodeData(parms.getArrayOfByte(Channel_Data));
    MQeTrace.trace(this, (short)-5119, 2097152L, id(), cmd);
    byte[] replyData = null;
    // The master's close request shuts this end down; errors are ignored and the reply carries
    // null data.
    if (cmd.equals(CloseCmd))
    {
      try
      {
        close();
      }
      catch (Exception e)
      {
        ;
      }
    }
    else if (cmd.equals(AttrCmd))
    {
      // Attribute control needs a negotiated attribute; otherwise code 20 is thrown.
      if (attribute == null)
      {
        throw new MQeException(20, "No attribute");
      }
      // The decoded data is parsed as control fields, and the attribute's reply fields, if any,
      // are dumped as the reply data.
      MQeFields reply = attribute.processControl(this, new MQeFields(databuff));
      if (reply != null)
      {
        replyData = reply.dump();
      }
    }
    else
    {
      Object handler = null;
      // A handler registered in the persistent table under the command name takes priority;
      // otherwise a handler class named by the command is loaded and activated.
      MQeChannelCommandInterface cmdobj = 
        (MQeChannelCommandInterface)persistentGet(cmd);
      if (null == cmdobj)
      {
        cmdobj = (MQeChannelCommandInterface)loadCommand(cmd, databuff);
      }
      replyData = cmdobj.processCommand(databuff);
    }
    MQeFields reply = new MQeFields();
    // The reply data is encoded on its way back; null reply data stays null.
    reply.putArrayOfByte(Channel_Data, encodeData(replyData));
    MQeTrace.trace(this, (short)-5116, 8L);
    return reply;
  }

  //-----------------------------------------------------------------------------------------------
  // processRequest
  //-----------------------------------------------------------------------------------------------
  private MQeFields processRequest(MQeFields parms) throws Exception
  {
    MQeTrace.trace(this, (short)-5117, 4L);
    // Closed channels and channels marked for deletion both refuse with code 10.
    if (closed)
    {
      throw new MQeException(10, "Closed");
    }


    if (controlBlock.isMarkedForDeletion())
    {
      throw new MQeException(10, "ControlBlock marked for deletion");
    }


    byte[] request = parms.dump();
    // Each request is a single exchange: open, write the dumped request, read one reply, then
    // temporaryClose the adapter.
    commsAdapter.open();
    commsAdapter.writeData(request);
    byte[] reply = commsAdapter.read();
    commsAdapter.temporaryClose();
    MQeFields replyfields = new MQeFields(reply); 
    MQeTrace.trace(this, (short)-5118, 8L);
    return replyfields;
  }

  //-----------------------------------------------------------------------------------------------
  // runnableDemandStop
  //-----------------------------------------------------------------------------------------------
  public boolean runnableDemandStop(long timeout)
  {  
    // The timeout is not used; the channel is marked for deletion and closed at once.
    markForDeletion();
    close();
    return false;
  }

  //-----------------------------------------------------------------------------------------------
  // runnableIsRunning
  //-----------------------------------------------------------------------------------------------
  public boolean runnableIsRunning()
  {    
    // Running lasts until the control block is marked for deletion.
    return !getControlBlock().isMarkedForDeletion();
  }

  //-----------------------------------------------------------------------------------------------
  // runnableRequestStop
  //-----------------------------------------------------------------------------------------------
  public void runnableRequestStop()
  {
    // The same as a demanded stop: mark for deletion, then close.
    markForDeletion();
    close();
  }

  //-----------------------------------------------------------------------------------------------
  // runnableStart
  //-----------------------------------------------------------------------------------------------
  public void runnableStart() 
  {
  }

  //-----------------------------------------------------------------------------------------------
  // setConnectionDefinition
  //-----------------------------------------------------------------------------------------------
  /*package*/ final void setConnectionDefinition(MQeConnectionDefinition conn)
  {
    // Must be set before activateMaster to affect adapter creation and the local-or-remote choice.
    connectionDefinition = conn;      
  }

  //-----------------------------------------------------------------------------------------------
  // slaveResponse 
  //-----------------------------------------------------------------------------------------------  
  private void slaveResponse(MQeFields reply) throws Exception
  {
    MQeTrace.trace(this, (short)-5108, 2097152L, null);
    if (attribute != null)
    {
      // The attribute, if any, completes its side of the handshake from the slave's reply.
      attribute.slaveResponse(this, reply);
    }
    enabled = true;
  }

  //-----------------------------------------------------------------------------------------------
  // setListenerSlave
  //-----------------------------------------------------------------------------------------------
  /*package*/ void setListenerSlave(MQeListenerSlave list)
  {
    // Once set, close stops this listener slave instead of closing the adapter itself.
    listenerSlave = list;
  }

  //-----------------------------------------------------------------------------------------------
  // isEnabled
  //-----------------------------------------------------------------------------------------------
  /*package*/ boolean isEnabled()
  {
    return enabled;
  }

}
