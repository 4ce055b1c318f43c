package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeTrace;

/**
 * An MQe TCP/IP communications adapter which includes the length of the data packet.
 *
 * This class is an MQe internal implementation class. Applications should not reference,
 * create or use instances of this class directly or by any other means.
 *
 * The Tcp/Ip length adapter treats data as persistent by default.
 * The adapter can be made nonpersistent via the property
 * com.ibm.mqe.adapters.MQeCommunicationsAdapter.nopersist
 */
public class MQeTcpipLengthAdapter extends MQeTcpipAdapter
{
	/**
	 * The version identifier for this component.
	 * The numbers represent version, major, minor and beta revision numbers.
	 */
	public static short[] version = {2, 0,  0,  6};			// MQE_VERSION

	/* An adapter can be in persistent or nonpersistent mode.
	 *
	 * A persistent non listening adapter writes Code_Persist to the remote
	 * when it has just connected.
	 * An adapter which receives Code_Persist marks itself persistent.
	 */
	protected boolean nonpersistentAdapter = false;


	// **************************************************************************
	// Length Persist Section
	// **************************************************************************

	static protected final short Code_Pulse    = 0;	/* leading byte of a control code */
	/**
	 * A first byte of Code_Pulse (0) would decode as a zero length, so zero is reserved to mark a
	 * control code. The reader then takes the next byte as the code.
	 */
	static protected final short Code_Persist  = 1;

	// length encoded message description
	static protected final char LengthBits = (char)0xC0;  /* bit mask    */
	/**
	 * The first byte splits in two. The two high bits say how many length bytes follow (0 to 3).
	 * The six low bits hold the lowest bits of the length, so lengths up to 2^30 - 1 fit.
	 */
	static protected final int  DataBits   = 0x3F;        /* data bits */
	static protected final int  ShiftBits  = 6;           /* shift count */

	// **************************************************************************
	// End of Length Section
	// **************************************************************************


	/**
	 * Activates the tcpip with length adapter and readies it for communications purposes.
	 * The adapter is activated by reading the relevant properties, initialising all
	 * components necessary to run and identifying the adapter contacts.
	 *
	 * @param	props	An MQePropertyProvider which contains the properties necessary to activate
	 *					and configure the adapter.
	 *
	 * @exception	Exception	An error occured while activating the adapter.
	 *
	 * @see	com.ibm.mqe.MQe
	 * @see	com.ibm.mqe.MQePropertyProvider
	 */
	public void activate(MQePropertyProvider props) throws Exception
	{
		MQeTrace.trace(this, (short) -1000, 4L, props);

		// get the adapter non persistent attribute before the super's activate method
		String adapter_non_persistent = props.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.nopersist");
		if (null != adapter_non_persistent)
		{
			// Only "true", in any case, gives true. Any other text sets nonpersistentAdapter to
			// false.
			nonpersistentAdapter = (new Boolean(adapter_non_persistent)).booleanValue();
		}

		// a non listening adapter persists unless configured as nonpersistent
		if ((false == this.listeningAdapter)
		&&  (false == this.nonpersistentAdapter))
		{
			// Listening adapters are not marked here. They turn persistent when a Code_Persist
			// arrives from the partner, see controlCode.
			this.persistentAdapter = true;
		}

		super.activate(props);

		MQeTrace.trace(this, (short) -1000, 8L,
						   String.valueOf(this.persistentAdapter),
						   String.valueOf(this.adapterMaxRetries),
						   String.valueOf(this.adapterPacketSize),
						   String.valueOf(this.adapterSocketTimeout));
	}


	/**
	 * Open a connection to another MQeAdapter. This method builds a full duplex virtual
	 * connection which is then used in the send() and read() methods to exchange MQe
	 * messages.
	 *
	 * When a persistent, non listening adapter has just connected, it writes a
	 * Persist control code towards the remote.
	 *
	 * @exception	Exception	An error occured while to establish or maintain a connection
	 *							via the adapter.
	 *
	 * @see	com.ibm.mqe.MQe
	 * @see	com.ibm.mqe.adapters.MQeCommunicationsAdapter
	 */
	public synchronized void open() throws Exception
	{
		MQeTrace.trace(this, (short) -1002, 4L);

		// only write control if "just"connected
		boolean just = (null == socket);

		// This must stay after the socket test above. An open on an already existing socket then
		// does not send Code_Persist a second time.
		super.open();

		// mark it persistent to partner so that it can operate in persist mode
		if ((true == just)
		&&  (true == this.persistentAdapter)
		&&  (false == this.listeningAdapter))
		{
			writeControlCode(Code_Persist);
		}

		MQeTrace.trace(this, (short) -1003, 8L);
	}

	/**
	 * Read a message from another MQeAdapter. This method waits for an MQe message
	 * to be arrive via the opened virtual connection. If successful then the read
	 * message is returned.
	 *
	 * This version of method is used when the message length is encoded by a length
	 * field.
	 *
	 * If successful this returns a byte[] which contains a message in MQe format.
	 *
	 * @return	byte[] An MQe message sent from another MQe adapter via the connection.
	 *
	 * @exception	Exception	An error occured while reading the message into the buffer or
	 *							the connection failed.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public byte[] read() throws Exception
	{
		MQeTrace.trace(this, (short) -1004, 4L);

		synchronized (readLock)
		{
			// The counter part is writeData() in length version or writeControlCode()
			stream_in = socket.getInputStream();

			byte[] size_bytes = null;
			int length = 0;
			// Each pass reads one frame header. Length is reset every pass, so after a control
			// code the loop reads the next frame.
			do
			{
				int next = 0;
				length = 0;
				next = readByte();

				if (Code_Pulse == next)
				{
					// A non-null response from controlCode ends read in place of a message. The
					// codes handled here all return null.
					byte[] responseMessage = controlCode(readByte());
					if (responseMessage != null)
					{
						return responseMessage;
					}
				}
				else
				{
					// decode the length of the message
					int length8 = (int)((char)next & LengthBits) >> ShiftBits;
					// This mirrors writeData. For example, 0x6C 0x04 gives length8 = 1 and a
					// length of (4 << 6) + 44 = 300.
					size_bytes = new byte[length8+1];
					readBytes(size_bytes, 1, length8);
					size_bytes[0] = (byte)next;

					// The cases fall through on purpose. Following bytes arrive least significant
					// first, so the highest present byte is added first and the six low bits of
					// the first byte are added last.
					switch (length8)
					{
					case 3:
						length = (length << 8) + (size_bytes[3] & 0xFF);
					case 2:
						length = (length << 8) + (size_bytes[2] & 0xFF);
					case 1:
						length = (length << 8) + (size_bytes[1] & 0xFF);
					case 0:
						length = (length << ShiftBits) + (size_bytes[0] & DataBits);
					}
				}

				// skip control codes and empty messages until a message with content arrives
			}
			while (length <= 0);

			byte[] message = readLength(length);

			MQeTrace.trace(this, (short) -1005, 8L);
			return message;
		}
	}

	/**
	 * Writes the serialised message data to the adapter contact connection.
	 * This generates an easily parsable header containing the length of the
	 * serialised data before sending it to the receiving end.
	 *
	 * @param	data	A byte[] containing the data part of the MQe message.
	 *
	 * @exception	Exception	An error occured while writing the data to the
	 *							output stream of the connection.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public void writeData(byte[] data) throws Exception
	{
		MQeTrace.trace(this, (short) -1006, 4L);

		// Null data writes nothing, not even a length header.
		if (null != data)
		{
			synchronized (writeLock)
			{
				int length = 0;
				if (null != data)
				{
					length = data.length;
				}

				// Length Code: the first byte holds the low 6 bits and the count of
				// following length bytes, which carry the rest 8 bits each
				byte[] lengthMessage = new byte[4];
				int Nbyte = 0;
				// For 300 bytes: 300 & 0x3F = 44, and rest = 4 fits in one byte. The header is
				// 0x6C 0x04, where 0x6C is 44 | 1 << 6.
				lengthMessage[0] = (byte)(length & DataBits);
				// At most three following bytes fit in lengthMessage, which keeps lengths below
				// 2^30.
				for (int rest = length >> ShiftBits; rest > 0; rest >>= 8)
				{
					Nbyte++;
					lengthMessage[Nbyte] = (byte)(rest & 0xFF);
				}
				lengthMessage[0] |= Nbyte << ShiftBits;
				Nbyte++;

				// concatenate length bytes with the whole message body
				byte[] message = new byte[Nbyte + data.length];
				// Header and body go out in one write under writeLock, so concurrent writeData
				// calls cannot interleave them.
				System.arraycopy(lengthMessage, 0, message, 0, Nbyte);
				System.arraycopy(data, 0, message, Nbyte, data.length);
				super.write(message.length, message);
			}
		}

		MQeTrace.trace(this, (short) -1007, 8L);
	}

	/**
	 * Writes a response to the given remote request.
	 *
	 * @param	data	A byte[] containing the data part of the MQe message.
	 *
	 * @exception	Exception	An error occured while writing the data to the
	 *							output stream of the connection.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public void writeResponse(byte[] data) throws Exception
	{
		writeData(data);
	}


	/**
	 * This method handles the receipt of control messages into the adapter. A control
	 * message is any message which is not dynamic user data.
	 *
	 * The following control codes are permitted:
	 *
	 * Code_Persist; Mark the adapter as persistent
	 *
	 *
	 * @param	code	The control code received from a remote adapter.
	 *
	 * @return	byte[]	A byte[] containing a response to the control code message.
	 *
	 * @exception	Exception	Not thrown.
	 *
	 */
	protected byte[] controlCode (int code) throws Exception
	{
		byte[] response = null;

		switch (code)
		{
		// A pulse carries no action; read just goes on to the next frame.
		case Code_Pulse:
			break;
		case Code_Persist:
			// No reply is sent back; the remote only learns of this through later traffic.
			this.persistentAdapter = true;
			MQeTrace.trace(this, (short) -1008, 2097152L);
			break;
		}
		return response;
	}
	
	/**
	 * Write control data from the Tcpip with length adapter to the remote.
	 *
	 * @param controlBytes	A byte array containing the encoded control message.
	 *
	 * @exception	Exception	Thrown by write.
	 */
	protected void writeControlCode (byte[] controlBytes) throws Exception
	{
		// This overwrites the first byte with Code_Pulse, whatever the short held. The reader then
		// sees the zero marker and reads the next byte as the code.
		controlBytes[0] = Code_Pulse;
		super.write(controlBytes.length, controlBytes);
	}

	/**
	 * Write control data from the Tcpip with length adapter to the remote.
	 *
	 * @param	controlCode	The control code as a short which we write.
	 *
	 * @exception	Exception	Thrown by write.
	 */
	protected void writeControlCode (short controlCode) throws Exception
	{
		writeControlCode(MQe.shortToByte(controlCode));
	}

}
