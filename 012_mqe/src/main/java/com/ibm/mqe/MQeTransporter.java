package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.communications.MQeChannelCommandInterface;
import com.ibm.mqe.communications.MQeChannelControlBlock;

import java.io.EOFException;
import java.util.Vector;

/**
 * <code>MQeTransporter</code> is a client declarable subclass of <code>MQe</code> used to add and retrieve messages from a remote queue.
 * A successful return from methods that do not return a value implies that the method completed successfully. If an <code>MQeException</code>
 * is raised from a method that does not return a value, then the request may or may not have been processed.
 *
 * @see MQeFields
 *
 */
public class MQeTransporter extends MQe implements MQeChannelCommandInterface {
	// implemented interfaces:
	// com.ibm.mqe.communications.MQeChannelCommandInterface

	/**
	 * MQeTransporter version number
	 */
	public static short version[] = {2, 0, 0, 6};

	/**
	 * Attribute naming the persistent execution ID.
	 */
	public static final String MQe_Trn_PID					= "\u00a0";
	/**
	 * Attribute naming the XOR attribute.
	 */
	public static final String MQe_Trn_Xor					= "\u00a1";
	/**
	 * Attribute naming the persist attribute.
	 */
	public static final String MQe_Trn_Persist				= "\u00a2";
	/**
	 * Attribute naming the Message Object array attribute.
	 */
	public static final String MQe_Trn_MsgArray				= "\u00a3";
	/**
	 * Attribute naming the Message attribute.
	 */
	public static final String MQe_Trn_Msg					= "\u00a4";
	/**
	 * Attribute naming the destination queue manager attribute.
	 */
	public static final String MQe_Trn_DestQMgr				= "\u00a5";
	/**
	 * Attribute naming the destination queue attribute.
	 */
	public static final String MQe_Trn_DestQ				= "\u00a6";
	/**
	 * Attribute naming the Transporter attribute.
	 */
	public static final String MQe_Trn_Function				= "\u00a7";
	/**
	 * Attribute naming the Transporter error attribute.
	 */
	public static final String MQe_Trn_Error				= "\u00a9";
	/**
	 * Attribute naming the Transporter error code attribute.
	 */
	public static final String MQe_Trn_ErrorCode			= "\u00aa";
	/**
	 * Attribute naming the requested queue manager of a "put message" to another queue manager, or the originating queue manager.
	 */
	public static final String MQe_Trn_ReqQMgr				= "\u00ab";
	/**
	 * Attribute naming the requested queue of a "put message" to another queue.
	 */
	public static final String MQe_Trn_ReqQ					= "\u00ac";
	/**
	 * Attribute naming to enable modification of the request to "browse queue".
	 */
	public static final String MQe_Trn_Modifier				= "\u00ad";
	/**
	 * Attribute naming to enable modification of the request to "browse queue" to only return a unique ID.
	 */
	public static final String MQe_Trn_JustUID				= "\u00ae";
	/**
	 * Attribute holding the confirmation identifier of a request.
	 */
	public static final String MQe_Trn_ConfirmID			= "\u00af";
	/**
	 * These keys carry the origin and serial number of an exception across the link, so it can be
	 * rebuilt with its identity on the master side.
	 */
	public static final String TRANSPORTER_EXCEPT_ORIGIN	= "\u00b0";
	public static final String TRANSPORTER_EXCEPT_NUMBER	= "\u00b1";

	/**
	 * Request name to ascertain the remote queue state.
	 */
	protected static final short Req_GetQueueState	= 1;
	/**
	 * Request name to retrieve messages from the remote queue.
	 */
	protected static final short Req_Get			= 2;
	/**
	 * Request name to add messages to the remote queue.
	 */
	protected static final short Req_Put			= 3;
	/**
	 * Request to browse the contents of the remote queue.
	 */
	protected static final short Req_Browse			= 4;
	/**
	 * Request name to delete messages from the remote queue.
	 */
	protected static final short Req_Delete			= 5;
	/**
	 * Request name to unlock messages in the remote queue.
	 */
	protected static final short Req_Unlock			= 6;
	
	/**
	 * Request name to confirm a successful get of messages from the remote queue.
	 */
	protected static final short Req_ConfirmGet		= 7;
	/**
	 * Request name to confirm a successful put of messages to the remote queue.
	 */
	protected static final short Req_ConfirmPut		= 8;
	
	/**
	 * Request name to put a message to another queue on the remote queue manager.
	 */
	protected static final short Req_PutQMgr		= 9;
	/**
	 * Request name to confirm a successful put to another queue on the remote queue manager.
	 */
	protected static final short Req_ConfirmPutQMgr	=10;
	/**
	 * Request to get a pending message returned to the originating queue manager.
	 */
	protected static final short Req_GetPendingMsg  =11;
	/**
	 * Request name to undo a message marked as Get or Put.
	 */
	protected static final short Req_Undo           =12;
	/**
	 * Request name to confirm a request by its confirmation identifier.
	 */
	protected static final short Req_Confirm        =13;
  
	
	
	/**
	 * Indicates whether the current Transporter is a slave.
	 */
	protected boolean slave						= false;
	/**
	 * Indicates whether it is the first time the current Transporter is used.
	 */
	protected boolean initial					= true;
	/**
	 * Indicates whether to use persistence and/or resync.
	 */
	protected boolean persist					= true;
	/**
	 * Indicates whether the data transferred in fields is to be xored.
	 */
	protected boolean xorData                   = true;
	/**
	 * The name of the originating queue manager. 
	 */
	protected String originQMgr					= "";
	/**
	 * The name of the destination queue manager.
	 */
	protected String destQMgr					= "";
	/**
	 * The name of the destination queue on the destQMgr.
	 */
	protected String destQ						= "";
	
	/**
	 * The MQeChannel used to communicate with remote queue manager.
	 */
	protected MQeChannel channel				= null;
	/**
	 * MQeFields element to hold outgoing communication.
	 */
	protected MQeFields sendFields				= new MQeFields();
	/**
	 * MQeFields element to hold incoming communication.
	 */
	protected MQeFields recvFields				= new MQeFields();
	
	/**
	 * <code>MQeQueueManager</code> that is capturing the messages.
	 */
	protected MQeQueueManager queueManager		= null;
	
	/**
	 * Unique ID for this class used to store recoverable instances.
	 */
	private String cmdPID						= type();

	/**
	 * <code>MQeChannelControlBlock</code> associated with the Transporter instance.
	 */
	private MQeChannelControlBlock channelControlBlock;
	
	/**
	 * Queue attribute for the source and target queues.
	 */
	private MQeAttribute queueAttribute			= null;

	/**
	 * Holds the version number of that other queue manager.
	 */
	private long partnerVersion					= -1L;

	
	/**
	 * Gets a <code>MQeChannelControlBlock</code> for the destination queue manager from the communications manager.
	 * @return the new <code>MQeChannelControlBlock</code>.
	 * @exception Exception the exception raised.
	 */
	private final MQeChannelControlBlock _getChannelControlBlock() throws Exception {
		// The control block comes from the default queue manager's communications manager, keyed
		// by destQMgr and the queue attribute. If none is returned, error -106 is raised.
		MQeTrace.trace(this, (short)-21600, 4L);
		MQeChannelControlBlock newBlock = MQeQueueManager.getDefaultQueueManager().getCommunicationsManager().getChannelControlBlock(destQMgr, queueAttribute, false);
		if (null == newBlock) {
			MQeException e = new MQeException(-106, "Queue Manager not known");
			MQeTrace.trace(this, (short)-21600, 32769L, e);
			throw e;
		}
		MQeTrace.trace(this, (short)-21601, 8L);
		return newBlock;
	}
	
	
	/**
	 * Determines whether the specified exception was caused by a problem that could be overcome by resending the request or whether it is a permanent error.
	 * @param e the exception to test.
	 * @return 'true' if the exception was caused by a problem that could result in
	 *		   a change in the control block's state, 'false' otherwise.
	 */
	private final boolean _isRetryableException(Exception e) {
		MQeTrace.trace(this, (short)-21603, 4L, e);
		boolean didFail = false;
		MQeException me;
		// The exception is matched by class name rather than by instanceof, so subclasses of
		// SocketException are not treated as retryable here. EOFException does include its
		// subclasses.
		if (e.getClass().getName().equals("java.net.SocketException") || e instanceof EOFException) {
			if (null != channelControlBlock) {
				// The broken control block is marked for deletion and dropped. The next _prepare
				// then obtains a fresh one and reactivates the remote side.
				channelControlBlock.markForDeletion();					// Invalid the channel
			}
			channelControlBlock = null;									// Force a lookup
			didFail = true;
		}
		else if (e instanceof MQeException) {
			me = (MQeException)e;
			// Any other MQeException code counts as permanent and is returned as not retryable.
			switch(me.code()) {
				case 9:
				case 10:
				case 24:
					if (null != channelControlBlock) {
						channelControlBlock.markForDeletion();		// Invalid the channel
					}
					channelControlBlock = null;						// Force a lookup
					didFail = true;
					break;
		
				// Codes 12 and 20 only release the channel, without marking the block for
				// deletion. The block is still dropped so that the next _prepare looks it up again
				// and reactivates.
				case 12:
				case 20:
					if (channelControlBlock != null) {
						channelControlBlock.releaseChannel();		// Release the channel
						channel = null;
					}
					channelControlBlock = null;						// Force a re-activate message when we re-obtain the channel
					didFail = true;
					break;
			}
		}
		MQeTrace.trace(this, (short)-21603, 8L, String.valueOf(didFail));
		return didFail;
	}

  
	/**
	 * Prepares the Transporter for sending data to a remote queue manager. This checks for changes
	 * in state and reactivates the interface when a new control block or channel was obtained.
	 * The MQeChannelControlBlock is retrieved to allow access to the channel.
	 * @exception Exception the exception raised.
	 */
	private final void _prepare() throws Exception {
		boolean reactivate = false;
		MQeTrace.trace(this, (short)-21605, 4L);

		// Check whether the control block is no longer valid.
		if (null != channelControlBlock) {
			// A control block that is no longer valid has its channel released before the block is
			// dropped, so the channel is not left held.
			if (!channelControlBlock.isValid()) {
				channelControlBlock.releaseChannel();
				channelControlBlock = null;							// Release it as it is not valid.
			}
		}
		
		if (null == channelControlBlock) {
			channelControlBlock = _getChannelControlBlock();
			reactivate = true;										// Have to reactivate it on the other machine
			// A new control block means a new remote dialogue. cmdPID goes back to the class type
			// until the remote side replies with a persistent ID in MQe_Trn_PID.
			cmdPID = type();
		}

		// Allocate an MQeChannel object for the destination queue manager.
		if (null != channelControlBlock) {
			channel = channelControlBlock.getChannel();
			if (null == channel) {
				// The block is looked up again when it hands out no channel, and the lookup is
				// tried only once. If no channel can be had, channel stays null, and
				// _remoteExecute then runs the request in-process through processCommand.
				channelControlBlock = _getChannelControlBlock();
				reactivate = true;									// Have to reactivate it on the other machine
				if (null != channelControlBlock) {
					channel = channelControlBlock.getChannel();		// Get the channel from the associated transceiver
				}
			}
		}
		
		if (null == channel) {
			MQeTrace.trace(this, (short)-21607, 2097152L);
		} else {
			if (reactivate) {
				// The remote side is reactivated only when a channel was actually obtained and the
				// block was newly looked up.
				activateMaster(persist, xorData);
			}
			// Retrieves the MQe version number of other end of the channel
			partnerVersion = channel.getRemoteMQeVersion();
		}

		MQeTrace.trace(this, (short)-21606, 8L, String.valueOf(partnerVersion), String.valueOf(cmdPID));
	}
	

	/** 
	 * Sends a request to the remote transporter and processes the reply.
	 * @param request the request to send to the transmitter. 
	 * @exception Exception the exception raised.
	 */
	private void _remoteExecute(short request) throws Exception {
		String key;
		
		// Allow transporter functions to trace the entry point
		MQeTrace.trace(this, (short)-21608, 4L, String.valueOf(request));

		// In slave mode the error is only traced, not thrown, and the request is still sent.
		if (slave) {
			MQeTrace.trace(this, (short)-21609, 32769L, new MQeException(2, "Not supported"));
		}
		
		// Specify the request
		sendFields.putShort(MQe_Trn_Function, request);
		
		key = "";
		// Check xor details etc. only once
		if (initial || (!persist)) {
			initial = false;
			activateMaster(persist, xorData);
		}
		
		if (channel == null) {
			// Custom channel
			recvFields.restore(processCommand(sendFields.dump()), xorData);
		} else {
			// Send the request over the channel
			channel.command(cmdPID, sendFields, recvFields, xorData);
		}
		
		// Recovery keys are removed prior to the subsequent request
		sendFields.restore(null);
		
		// Do we have a new cmdPID?
		if (recvFields.contains(MQe_Trn_PID)) {
			cmdPID = recvFields.getAscii(MQe_Trn_PID);
		}
		
		// Process errors
		if (recvFields.contains(MQe_Trn_Error)) {
			key		= recvFields.getAscii(MQe_Trn_Error);
			int code = 0;			
			String origin = "<unknown QM>";
			int	serialNumber = -1;
			// The code, origin and serial number are read as a group. If any one of them is
			// missing, the remaining defaults stay: code 0, "<unknown QM>" and -1. Fields read
			// before the failure keep their received values.
			try {
				code		= recvFields.getInt(MQe_Trn_ErrorCode);
				origin		= recvFields.getAscii(TRANSPORTER_EXCEPT_ORIGIN);
				serialNumber = recvFields.getInt(TRANSPORTER_EXCEPT_NUMBER);
			}
			catch (Exception anE) {
			}
			MQeException e = new MQeException(code, key);
			e.setIdentity(serialNumber, origin);
			MQeTrace.trace(this, (short)-21611, 32769L, e);
			throw e;
		}
		MQeTrace.trace(this, (short)-21610, 8L);
	}
  
	
	/**
	 * Surrenders the Transporter's channel so another Transporter can use it.
	 */
	private final void _unprepare() {
		MQeTrace.trace(this, (short)-21612, 4L);
		
		if (null != channelControlBlock) {
			channelControlBlock.releaseChannel();
			channel = null;											// Surrendering the channel
		}
		
		MQeTrace.trace(this, (short)-21613, 8L);
	}

  
	/**
	 * Method used by <code>MQeTransporter</code> within slave (or remote) queue managers to activate the transporter for processing from the remote queue manager 
	 * defined in the <i>fields</i> parameter.
	 * @param channel the channel to the remote client.
	 * @param fields the fields specifying details of the request.
	 * @exception Exception the exception raised.
	 */
	public void activate(MQeChannel channel, byte fields[]) throws Exception {
		// Activate remote channel (Master)
		MQeTrace.trace(this, (short)-21614, 4L, channel, String.valueOf(fields));
		this.channel		= channel;
		recvFields.restore(fields);
    
		// Specify the destination address
		xorData = recvFields.getBoolean(MQe_Trn_Xor);

		sendFields.setXor(xorData);
		recvFields.setXor(xorData);

		destQMgr			= recvFields.getAscii(MQe_Trn_DestQMgr);
		destQ				= recvFields.getAscii(MQe_Trn_DestQ);
		queueManager		= MQeQueueManager.getDefaultQueueManager();

		if (queueManager == null) {
			MQeException e = new MQeException(40, "Queue Manager name");
			MQeTrace.trace(this, (short)-21615, 32772L, e);
			throw e;
		} else {
			persist = recvFields.getBoolean(MQe_Trn_Persist);
      
			// A persistent dialogue over a real channel is stored so it can be resumed, and its ID
			// becomes cmdPID. processCommand returns that ID to the master on the first reply.
			// Without persistence, cmdPID is null and no ID is sent back.
			if (persist && this.channel != null) {
				cmdPID = this.channel.persistentPut(this);
			} else {
				cmdPID = null;
			}
			MQeTrace.trace(this, (short)-21616, 8L, String.valueOf(cmdPID));
		}
	}
  

	/** 
	 * <code>activateMaster()</code> is a protected method used to activate the transporter for processing from the remote queue defined by the parameters to this
	 * method. Without a channel, the transporter is activated locally.
	 *
	 * @param persist true if the command is to be persistent for resynchronisation purposes.
	 * @param xor true if the data between the client and server is to be xored.
	 * @exception Exception the exception raised.
	 */
	protected void activateMaster(boolean persist, boolean xor) throws Exception {
		MQeTrace.trace(this, (short)-21617, 4L, String.valueOf(persist), String.valueOf(xor));

		// Define fields for dialogue
		this.persist	= persist;
		this.xorData	= xor;
    
		// No xor without a channel or on a local channel
		if (channel == null || channel.id().equals("LocalChannel")) {
			this.xorData	= false;
		}
		
		// Change the xor on the fields being transferred
		sendFields.setXor(xorData);
		recvFields.setXor(xorData);
		
		sendFields.putBoolean(MQe_Trn_Xor, xorData);
		sendFields.putBoolean(MQe_Trn_Persist, persist);
		sendFields.putAscii(MQe_Trn_DestQMgr, destQMgr);
		sendFields.putAscii(MQe_Trn_DestQ, destQ);

		// With no channel, activation is done locally by feeding the dumped sendFields straight
		// into activate, acting as the slave side of the same object.
		if (channel == null) {
			// Custom channel
			activate(channel, sendFields.dump());
		}
		MQeTrace.trace(this, (short)-21618, 8L);
	}

	
	/**
	 * <code>browseMessages()</code> is a method used by the client to browse messages that match the template contained in the <i>browseTemplate</i> argument from 
	 * the remote <code>MQeTransporterAgent</code>. Upon completion, <i>messageArray</i> contains the returned messages.
	 *
	 * @param browseTemplate the template of the messages to retrieve from the remote queue.
	 * @param confirmId the confirmation identifier of the last browsed message.
	 * @param justUid when 'true', indicates that just the UID of the browsed message is required.
	 * @param messageArray a vector receiving the <code>MQeFields</code> of the browsed messages.
	 * @return the total returned by the remote side, or -1 if none was returned.
	 * @exception Exception the exception raised.
	 */
	public long browseMessages(MQeFields browseTemplate, long confirmId, boolean justUid, Vector messageArray) throws Exception {
		MQeTrace.trace(this, (short)-21619, 4L);

		// Specify the destination address
		sendFields.putFields(MQe_Trn_Msg, browseTemplate);
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		sendFields.putBoolean(MQe_Trn_JustUID, justUid);
		remoteExecute(Req_Browse);
		long total = -1;
		// The array comes from the keys MQe_Trn_MsgArray + ":" + index, which the slave writes in
		// executeRequest together with the array length.
		MQeFields[] messages = recvFields.getFieldsArray(MQe_Trn_MsgArray);
    
		for (int j = 0; j < messages.length; j++) {
			messageArray.addElement(messages[j]);
		}

		// The total is optional in the reply. When it is absent, -1 is returned.
		if (recvFields.contains("\u00b8")) {
			total = recvFields.getLong("\u00b8");
		}

		MQeTrace.trace(this, (short)-21620, 8L, String.valueOf(total));
		return total;
	}

  
	/**
	 * Method used by the client to send a close message to the remote server. The close message triggers the deletion of all stored information relating to
	 * the Transporter held at the remote server.
	 *
	 */
	public void close() {
		MQeTrace.trace(this, (short)-21621, 4L, cmdPID);
		// close the remote connection
		if (persist && channelControlBlock != null) {
			try {
				_prepare();
				// A cmdPID still equal to type() means the remote side never issued a persistent
				// ID, so there is nothing to remove there. A command with null fields reaches
				// processCommand as an empty request, which runs closeRequest.
				if (channel != null && ! cmdPID.equals(type())) {
					channel.command(cmdPID, null);
				}
			} catch (Exception e) {
			} finally {
				_unprepare();
			}
		}
		
		// After close the field sets are null, so any further request on this object throws a
		// NullPointerException.
		channel		= null;
		sendFields	= null;
		recvFields	= null;

		cmdPID		= null;
		initial		= false;
		persist		= false;

		MQeTrace.trace(this, (short)-21622, 8L);
	}

	
	/**
	 * Indicates that this is a close request - not to be used directly by clients.
	 * @exception Exception the exception raised.
	 */
	protected void closeRequest() throws Exception {
		MQeTrace.trace(this, (short)-21623, 4L, cmdPID);
		if (!slave) {
			throw new MQeException(2, "Not supported");
		}
    
		// The stored dialogue is removed only when a persistent ID was issued and a channel
		// exists. initial is reset so that the next activation sends its PID again.
		if (cmdPID != null && channel != null) {
			// Remove resumable command details
			channel.persistentRemove(cmdPID);
		}
    
		channel	= null;
		cmdPID	= null;
		initial	= true;
		MQeTrace.trace(this, (short)-21624, 8L);
	}

	
	/**
	 * Method to send a confirm request to the remote <code>MQeTransporterAgent</code> for the given confirmation identifier.
	 * @param confirmId the confirmation identifier to confirm.
	 * @exception Exception the exception raised.
	 */
	public void confirm(long confirmId) throws Exception {
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		remoteExecute(Req_Confirm);
	}

	
	/**
	 * Method used by the client to send a confirmation of a remote <i>get</i> operation to the remote <code>MQeTransporterAgent</code>.
	 * The MQeMsgObject should be a descriptor of a message previously read from the remote queue.
	 * 
	 * @param message the actual message received via the get operation.
	 * @exception Exception the exception raised.
	 */
	public void confirmGetMessage(MQeFields message) throws Exception {
		sendFields.putFields(MQe_Trn_Msg, message);
		remoteExecute(Req_ConfirmGet);
	}

	
	/**
	 * <code>confirmPutMessage(MQeFields)</code> is a method used by the client to send a confirmation of a remote <i>put</i> operation to the remote 
	 * <code>MQeQueueManager</code>. The MQeMsgObject should be the descriptor of the message originally supplied to the remote queue using the put operation.
	 * @param message message to confirm.
	 * @exception Exception the exception raised.
	 */
	public void confirmPutMessage(MQeFields message) throws Exception {
		sendFields.putFields(MQe_Trn_Msg, message);
		remoteExecute(Req_ConfirmPut);
	}


	/**
	 * <code>confirmPutMessage(String,String,MQeFields)</code> is a method used by the client to send a confirmation of a queue manager <i>put</i>
	 * operation to the remote <code>MQeTransporterAgent</code> for the target <i>queueManager</i> and queueName.
	 * @param queueManagerName name of the queue manager the message was put to.
	 * @param queueName name of the queue the message was put to.
	 * @param message message to confirm.
	 * @exception Exception the exception raised.
	 */
	public void confirmPutMessage(String queueManagerName, String queueName, MQeFields message) throws Exception {
		sendFields.putAscii(MQe_Trn_ReqQMgr, queueManagerName);
		sendFields.putAscii(MQe_Trn_ReqQ, queueName);
		sendFields.putFields(MQe_Trn_Msg, message);
		remoteExecute(Req_ConfirmPutQMgr);
	}

	
	/** Method used by the client to send a delete message request to the remote <code>MQeTransporterAgent</code>. The delete message request triggers the 
	 * deletion from the remote queue of the object specified in the MQeMsgObject <i>envelope</i>.
	 * @param message message to delete on the remote queue.
	 * @exception Exception the exception raised.
	 */
	public void deleteMessage(MQeFields message) throws Exception {
		sendFields.putFields(MQe_Trn_Msg, message);
		remoteExecute(Req_Delete);
	}

	
	/** 
	 * Executes the queue manager request.
	 *
	 * @param request the request to send.
	 * @exception Exception the exception raised if unhandled.
	 */
	protected void executeRequest(short request) throws Exception {
		String key;
		MQeTrace.trace(this, (short)-21647, 4L, String.valueOf(request));

		// Extract request and continue
		key = null;
		MQeAttribute attribute = null;
		if (null != channel) {
			attribute	= channel.getAttribute();
		}

		switch (request) {
			case Req_GetQueueState: {
				MQeFields state		= queueManager.transporterGetQueueState(destQMgr, destQ);
				sendFields.putFields(MQe_Trn_Msg, state);
				break;
			}

			case Req_Get: {
				MQeTrace.trace(this, (short)-21626, 2097152L, "Get", destQ);
				MQeFields msg		= recvFields.getFields(MQe_Trn_Msg);
				long confirmId		= recvFields.getLong(MQe_Trn_ConfirmID);
				MQeMsgObject msgObj	= queueManager.transporterGetMessage(destQMgr, destQ, msg, confirmId, attribute);
				
				sendFields.putFields(MQe_Trn_Msg, msgObj);
				break;
			}
			
			case Req_Put: {
				MQeMsgObject message	= (MQeMsgObject)recvFields.getFields(MQe_Trn_Msg);
				MQeTrace.trace(this, (short)-21626, 2097152L, "Put", destQ);
				long confirmId			= recvFields.getLong(MQe_Trn_ConfirmID);
				queueManager.transporterPutMessage(destQMgr, destQ, message, confirmId, attribute);
				break;
			}
			
			case Req_Browse: {
				MQeTrace.trace(this, (short)-21628, 2097152L, "Browse", destQ);
				long confirmId		= recvFields.getLong(MQe_Trn_ConfirmID);
				boolean justUid		= recvFields.getBoolean(MQe_Trn_JustUID);
				String prefix		= MQe_Trn_MsgArray + ":";
				MQeFields template	= recvFields.getFields(MQe_Trn_Msg);
				Vector messages		= new Vector();
				long total			= queueManager.transporterBrowse(destQMgr, destQ, template, confirmId, justUid, attribute, messages);

				int length = messages.size();
				for (int j = 0; j < length; j++) {
					sendFields.putFields(prefix + j, (MQeFields)(messages.elementAt(j)));
				}
				
				sendFields.putArrayLength(MQe_Trn_MsgArray, length);
				sendFields.putLong("\u00b8", total);
				break;
			}
			
			case Req_Delete: {
				MQeTrace.trace(this, (short)-21629, 2097152L, "Delete", destQ);
				MQeFields message = recvFields.getFields(MQe_Trn_Msg);
				queueManager.transporterDeleteMessage(destQMgr, destQ, message, attribute);
				break;
			}
			
			case Req_Unlock: {
				MQeTrace.trace(this, (short)-21630, 2097152L, "Unlock ", destQ);
				MQeFields message = recvFields.getFields(MQe_Trn_Msg);
				queueManager.transporterUnlockMessage(destQMgr, destQ, message, attribute);
				break;
			}
			
			case Req_ConfirmGet: {
				MQeTrace.trace(this, (short)-21631, 2097152L, "Confirm Get", destQ);
				MQeFields message = recvFields.getFields(MQe_Trn_Msg);
				queueManager.transporterConfirmGetMessage(destQMgr, destQ, message, attribute);
				break;
			}
			
			case Req_ConfirmPut: {
				MQeTrace.trace(this, (short)-21632, 2097152L, "Confirm Put", destQ);
				MQeFields message = recvFields.getFields(MQe_Trn_Msg);
				queueManager.transporterConfirmPutMessage(destQMgr, destQ, message, attribute);
				break;
			}
			
			case Req_PutQMgr: {
				MQeMsgObject message	= (MQeMsgObject)recvFields.getFields(MQe_Trn_Msg);
				MQeTrace.trace(this, (short)-21635, 2097152L, "Put", destQ);
				// The local variable queueManager hides the field here, so the put goes through
				// this.queueManager.
				String queueManager	= recvFields.getAscii(MQe_Trn_ReqQMgr);
				String queueName		= recvFields.getAscii(MQe_Trn_ReqQ);				
				long confirmId			= recvFields.getLong(MQe_Trn_ConfirmID);
				// The incoming message is unwrapped before it is put to the named queue manager
				// and queue.
				MQeMsgObject unwrapped = message.unwrapMsgObject(null);
				this.queueManager.internalPutMessage(queueManager, queueName, unwrapped, null, confirmId);
				break;
			}
			
			case Req_ConfirmPutQMgr: {
				MQeFields message	= recvFields.getFields(MQe_Trn_Msg);
				MQeTrace.trace(this, (short)-21636, 2097152L, "Confirm Put", destQ);
				String queueManager	= recvFields.getAscii(MQe_Trn_ReqQMgr);
				String queueName		= recvFields.getAscii(MQe_Trn_ReqQ);				
				this.queueManager.confirmPutMessage(queueManager, queueName, message);
				break;
			}
			
			case Req_GetPendingMsg: {
				MQeFields message	= recvFields.getFields(MQe_Trn_Msg);
				String pendingQMgr	= recvFields.getAscii(MQe_Trn_ReqQMgr);
				MQeTrace.trace(this, (short)-21637, 2097152L, pendingQMgr);
				long confirmId			= recvFields.getLong(MQe_Trn_ConfirmID);
				MQeMsgObject msgObj	= queueManager.transporterGetPendingMessage(pendingQMgr, message, confirmId, attribute);

				sendFields.putFields(MQe_Trn_Msg, msgObj);
				break;
			}
			
			case Req_Undo: {
				MQeTrace.trace(this, (short)-21633, 2097152L, "Undo", destQ);
				long confirmId = recvFields.getLong(MQe_Trn_ConfirmID);
				queueManager.transporterUndo(destQMgr, destQ, confirmId, attribute);
				break;
			}

			case Req_Confirm: {
				MQeTrace.trace(this, (short)-21634, 2097152L, "Confirm", destQ);
				long confirmId = recvFields.getLong(MQe_Trn_ConfirmID);
				queueManager.transporterConfirm(destQMgr, destQ, confirmId, attribute);
				break;
			}

			// This should never happen
			default:
				throw new MQeException(41, "Invalid request: " + request);
		}
     
		MQeTrace.trace(this, (short)-21625, 8L);
	}

	
	/**
	 * <code>getMessage()</code> is a method used to get a message from the <i>envelope</i> queue on the remote server. Upon completion, the returned
	 * MQeMsgObject contains the message returned from the remote server.
	 * @param envelope descriptor or identifier of the message to retrieve on the remote queue.
	 * @param confirmId the confirmation identifier of the last message retrieved
	 * @return message returned from the remote server.
	 * @exception Exception the exception raised.
	 */
	public MQeMsgObject getMessage(MQeFields envelope, long confirmId) throws Exception {
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		sendFields.putFields(MQe_Trn_Msg, envelope);

		remoteExecute(Req_Get);
		MQeMsgObject msgObj = (MQeMsgObject)recvFields.getFields(MQe_Trn_Msg);

		return msgObj;
	}

	//-----------------------------------------------------------------------
	//  Get the MQe version of the partner, preparing the channel if it is 0
	//-----------------------------------------------------------------------
	public final long getPartnerVersion() {
		if (0L == partnerVersion) {
			try {
				_prepare();
			} catch (Exception e) {
			} finally {
				_unprepare();
			}
		}
		return partnerVersion;
	}

	/** 
	 * <code>getPendingMessage()</code> is a method used to get a pending message from the <i>envelope</i> queue on the originating queue manager.
	 * @param envelope descriptor or identifier of the pending message to retrieve.
	 * @param confirmId the confirmation identifier of the last message retrieved.
	 * @return message returned from the remote pending queue.
	 * @exception Exception the exception raised.
	 */
	public MQeMsgObject getPendingMessage(MQeFields envelope, long confirmId) throws Exception {
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		sendFields.putFields(MQe_Trn_Msg, envelope);

		// Tell the remote side where the message came from
		sendFields.putAscii(MQe_Trn_ReqQMgr, originQMgr);
		remoteExecute(Req_GetPendingMsg);
		MQeMsgObject msgObj = (MQeMsgObject)recvFields.getFields(MQe_Trn_Msg);

		return msgObj;
	}

	
	//
	// Message Level abstract functions
	//
	/**
	 * gets the queueState for the specified destination queue manager.
	 *
	 * @return the queue state.
	 * @exception Exception the exception raised.
	 */
	protected MQeFields getQueueState() throws Exception {
		remoteExecute(Req_GetQueueState);
		// Clearing the control block forces a fresh lookup on the next request. The block is not
		// marked for deletion here.
		channelControlBlock = null;		// Force a lookup on the next request
		return recvFields.getFields(MQe_Trn_Msg);
	}

	
	/** 
	 * This method is used by the <code>MQeTransporter</code> subclass to pass a remote execute request into a queue manager.
	 * 
	 * @param cmd the remote execute command.
	 * @return the byte array of results. 
	 * @exception Exception the exception raised.
	 */
	public byte[] processCommand(byte cmd[]) throws Exception {
		byte[] reply;
		MQeTrace.trace(this, (short)-21638, 4L);
		
		// Any object that has processed a command is a slave from then on. setDestination then
		// refuses changes once initial is false.
		slave = true;
		// Drop all request information from sendFields
		sendFields.restore(null);
		
		// Use cmd PPID if initial request
		if (initial) {
			initial = false;
			// The persistent ID goes back only on the first reply. The master stores it from
			// MQe_Trn_PID and uses it for later commands.
			if (cmdPID != null) {
				sendFields.putAscii(MQe_Trn_PID, cmdPID);
			}
		}
		
		// Process the request
		try {
			// Restore request
			if (null != cmd && 0 != cmd.length) {
				recvFields.restore (cmd, xorData);
				short request = recvFields.getShort(MQe_Trn_Function);
				executeRequest(request);
			}
			else {
				closeRequest();
			}
		} catch (Exception e) {
			// Every failure, whether from the decode, the dispatch or closeRequest, is packed into
			// the reply's error fields instead of being thrown. The master's _remoteExecute
			// rebuilds and throws it.
			new MQeFields();
			MQeException failure = null;
    
			// If the exception contains an MQe exception then chain to it
			if (e instanceof MQeException) {
				failure = (MQeException)e;
			} else {
				failure = new MQeException(e.toString());
			}

			MQeTrace.trace(this, (short)-21640, 33280L, failure);
				
			try {
				sendFields.putAscii(MQe_Trn_Error, failure.getMessage());
				sendFields.putAscii(TRANSPORTER_EXCEPT_ORIGIN, failure.getOriginatingQM());
				sendFields.putInt(MQe_Trn_ErrorCode, failure.code());
			
				sendFields.putInt(TRANSPORTER_EXCEPT_NUMBER, failure.getSerialNumber());
			} catch (Exception ee) {}
		}
    
		// Return the reply
		reply = sendFields.dump(true);
		MQeTrace.trace(this, (short)-21639, 8L);
    	return reply;
	}
  

	/**
	 * <code>putMessage()</code> is a method used to put the MQeMsgObject in the <i>message</i> onto the remote queue on the remote server. 
	 * An MQeException is raised if unsuccessful.
	 *
	 * @param message recoverable message to put in the queue.
	 * @param confirmId the confirmation identifier of the last message put.
	 * @return a null MQeMsgObject.
	 * @exception Exception the exception raised.
	 */
	public MQeMsgObject putMessage(MQeMsgObject message, long confirmId) throws Exception {
		MQeTrace.trace(this, (short)-21641, 4L);
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		sendFields.putFields(MQe_Trn_Msg, message);
		
		try {
			_prepare();
			_remoteExecute(Req_Put);
		} catch (Exception e) {
			if (_isRetryableException(e)) {
				// Mark the resent message without changing the caller's message
				sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
				if (!message.contains("\u00b9")) {
					message.putBoolean("\u00b9", true);
					sendFields.putFields(MQe_Trn_Msg, message);
					message.delete("\u00b9");
				} else {
					sendFields.putFields(MQe_Trn_Msg, message);
				}
				_unprepare();
				
				// Retry - Error 600 if it fails them
				try {
					_prepare();
					_remoteExecute(Req_Put);
				} catch (Exception ee) {
					if (_isRetryableException(ee)) {
						ee = new MQeException(600, ee.toString() + " on " + originQMgr);
					}
					throw ee;
				}
			} else {
				throw e;
			}
		} finally {
			_unprepare();
		}
		
		MQeTrace.trace(this, (short)-21642, 8L);
		return null;
	}


	/**
	 * <code>putMessage(String,String,MQeMsgObject)</code> is a method used by the client to put an MQeMsgObject <i>message</i> to the
	 * remote <i>queueName</i> and <i>queueManager</i>.
	 * 
	 * @param queueManagerName queue manager name to put message to.
	 * @param queueName queue name to put message to.
	 * @param message message to put.
	 * @param confirmId the confirmation identifier of the last message put.
	 * @return a null MQeMsgObject.
	 * @exception Exception the exception raised.
	 */
	public MQeMsgObject putMessage(String queueManagerName, String queueName, MQeMsgObject message, long confirmId) throws Exception {
		sendFields.putLong(MQe_Trn_ConfirmID, confirmId);
		sendFields.putFields(MQe_Trn_Msg, message);
		sendFields.putAscii(MQe_Trn_ReqQMgr, queueManagerName);
		sendFields.putAscii(MQe_Trn_ReqQ, queueName);
    
		// Send the request
		remoteExecute(Req_PutQMgr);
    
		// If no errors, then set null return
		return null;
	}

  
	/**
	 * This method is used to perform a remote execute of a command on the query processor connected to the 
	 * Transporter. The request details were previously placed in sendFields, and the request is retried once
	 * if a retryable error occurs.
	 * @param request the request to send.
	 * @exception Exception the exception raised.
	 */
	protected void remoteExecute(short request) throws Exception {
		MQeTrace.trace(this, (short)-21643, 4L, String.valueOf(request));

		try {
			_prepare();
			// Every request runs this cycle: fill sendFields, prepare the channel, execute,
			// unprepare. If the first attempt fails with a retryable error, the channel state is
			// reset and the request is sent once more from the same sendFields. A second retryable
			// failure is turned into error 600 naming the origin queue manager. Non-retryable
			// errors pass through unchanged. The finally block always gives the channel back,
			// whichever way the call ends.
			_remoteExecute(request);
		} catch (Exception e) {
			if (_isRetryableException(e)) {
				// recover
				_unprepare();
				
				// Retry - Error 600 if it fails them
				try {
					_prepare();
					_remoteExecute(request);
				} catch (Exception ee) {
					if (_isRetryableException(ee)) {
						ee = new MQeException(600, ee.toString() + " on " + originQMgr);
					}
					throw ee;
				}
			} else {
				throw e;
			}
		} finally {
			_unprepare();
		}
		
		MQeTrace.trace(this, (short)-21644, 8L);
	}

  
	/** 
	 * <code>setDestination()</code> establishes the originating queue manager and the destination queue manager and queue for the transporter.
	 * It must be established prior to calling any of the transport methods. It is not supported on a slave that has already been used.
	 * 
	 * @param originQMgr the originating queue manager.
	 * @param destQMgr the destination queue manager.
	 * @param destQ the destination queue.
	 * @exception Exception the exception raised.
	 */
	public void setDestination(String originQMgr, String destQMgr, String destQ) throws Exception {
	    MQeTrace.trace(this, (short)-21645, 4L, originQMgr, destQMgr, destQ);
		// A slave can be given a destination only before it has processed its first command.
		if (slave && (!initial)) {
			throw new MQeException(2, "Not supported");
		}
		// Reset cmdPID
		cmdPID = type();
		this.originQMgr	= originQMgr;
		this.destQMgr	= destQMgr;
		this.destQ		= destQ;
		MQeTrace.trace(this, (short)-21646, 8L);
	}
  
	/**
	 * Sets a queue attribute to be used to determine the relationship 
	 * between the client queue manager and the message sources and sink.
	 *
	 * @param attribute the queue attribute.
	 */
	final void setQueueAttribute(MQeAttribute attribute) {
		this.queueAttribute = attribute;
	}

	
	/**
	 * Method used to send an undo usage request to undo the receipt and marking as active from the remote queue of the object marked as Get.
	 * The unique <i>confirmationID</i> associated with the message is also sent to confirm the intended message.
	 * @param confirmationID the confirmation identifier of the last message retrieved.
	 * @exception Exception the exception raised.
	 */
	public void undo(long confirmationID) throws Exception {
		sendFields.putLong(MQe_Trn_ConfirmID, confirmationID);

		remoteExecute(Req_Undo);
	}

	
	/** 
	 * Method used by the client to send an unlock message request to the remote <code>MQeTransporterAgent</code>. The unlock message request triggers the removal
	 * of the raised <i>in use</i> flag on the remote queue for the object specified in the MQeMsgObject <i>envelope</i>. The MQeMsgObject must be a descriptor of a
	 * message previously read from the remote queue.
	 * @param message message descriptor to unlock.
	 * @exception Exception the exception raised.
	 */
	public void unlockMessage(MQeFields message) throws Exception {
		sendFields.putFields(MQe_Trn_Msg, message);
		remoteExecute(Req_Unlock);
	}

}
