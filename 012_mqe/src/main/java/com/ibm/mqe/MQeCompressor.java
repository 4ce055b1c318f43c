package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base class for all channel compressors
 *
 */

public abstract class MQeCompressor extends MQe {

/**
 * By default this is the identity: compress and decompress return the given array itself, and the
 * handshake methods return null. Subclasses override only what they need. Equality is by type
 * alone.
 */
public static short[] version = {2, 0, 0, 6};


	/**
	 * Closes the compressor.
	 */
	public void close(MQeChannel channel,MQeAttribute theAttribute) {
	}

	/**
	 * Called by Channels to take whatever byte data that has been given and
	 * compress it.
	 *
	 * @param theData is the data to send/receive prior to decompression.
	 * @return the compressed data.
	 * @exception Exception if processing the compression etc fails.
	 */
	public byte[] compress(MQeChannel channel,MQeAttribute theAttribute, byte[] theData)
	 throws Exception {
		// Returns the same array, not a copy.
		return theData;
	}

	/**
	 * Called by Channels to take whatever byte data that has been given and
	 * decompress it.
	 *
	 * @param theData is the data to send/receive prior to decompression.
	 * @return the decompressed data.
	 * @exception Exception if processing the compression etc fails.
	 */
	public byte[] decompress(MQeChannel channel,MQeAttribute theAttribute, byte[] theData)
	 throws Exception {
		return theData;
	}

	/**
	 * Checks two compressors for equality by considering the type of each.
	 *
	 * @return true if the compressors are equal (i.e. they are of the same type
	 * false otherwise.
	 */
	public boolean equals(Object obj) {
		// Two compressors of the same type are equal whatever their state.
		if (obj instanceof MQeCompressor)
			return type().equals(((MQeCompressor) obj).type());
		else
			return super.equals(obj);
	}

	/**
	 * Called by Channels to allow the compressor to communicate initialisation
	 * information between the Slave and Master compressors only after the channel
	 * has been established.  This is so that other classes with dependencies on
	 * the channels can be used, rather than using them prior to the channel being
	 * active.
	 * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
	 *
	 * @return a byte array containing the initialisation information to be
	 * passed to the slave.
	 *
	 * @exception Exception if processing the compression etc fails.
	 *
	 * @see com.ibm.mqe.communications.MQeChannel
	 * @see com.ibm.mqe.MQeCompressor
	 */
	public byte[] activateMaster(MQeChannel channel,MQeAttribute theAttribute) throws Exception {

		// Null means there is no initialisation data to send to the slave.
		return null;

	}

	/**
	 * Called by Channels to allow the compressor to communicate initialisation
	 * information between the Slave and Master compressors only after the channel
	 * has been established.  This is so that other classes with dependencies on
	 * the channels can be used, rather than using them prior to the channel being
	 * active.  This method is called on the slave side to indicate that the initialisation
	 * data has been passed across.
	 * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
	 *
	 * @param theInitialisationData - the data as returned from the activateMaster method.
	 * @return a byte array containing the initialisation information to be passed to the master.
	 * @exception Exception if processing the compression etc fails.
	 *
	 * @see com.ibm.mqe.communications.MQeChannel
	 * @see com.ibm.mqe.MQeCompressor
	 */
	public byte[] activateSlave(MQeChannel channel,MQeAttribute theAttribute,byte[] theInitialisationData) throws Exception {

		// Null means there is nothing to return to the master.
		return null;

	}

	/**
	 * Called by Channels to allow the compressor to communicate initialisation
	 * information between the Slave and Master compressors only after the channel
	 * has been established.  This is so that other classes with dependencies on
	 * the channels can be used, rather than using them prior to the channel being
	 * active.  This method is called on the master side to indicate that the data returned
	 * by the slave in the activate method has been received.
	 * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
	 *
	 * @param theResponse - the data as returned from the activateSlave method.
	 * @exception Exception if processing the compression etc fails.
	 *
	 * @see com.ibm.mqe.communications.MQeChannel
	 * @see com.ibm.mqe.MQeCompressor
	 */
	public void slaveResponse(MQeChannel channel,MQeAttribute theAttribute, byte[] theResponse) throws Exception {
	}

	/**
	 * Called by Channels to allow the compressor to communicate commands or control
	 * information between the Slave and Master compressors after the initial
	 * activateMaster/activateSlave have been called.  This will normally involve
	 * data being exchanged directly with the adapter/transport mechanism on behalf
	 * of the user, and hence is transmitted directly to the other compressor via the
	 * adapter's contxtIn/contxtOut methods.
	 * If the adapter is not persistent, then the data is asked to be exchanged locally
	 * rather than sent via the adapter.
	 * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
	 *
	 * @param theData - the data to pass to the other compressor.
	 * @return a byte array containing any response from the other compressor.
	 * @exception Exception if processing the compression/de-compression de-compression etc fails.
	 * @see com.ibm.mqe.communications.MQeChannel
	 * @see com.ibm.mqe.MQeCompressor
	 */
	protected byte[] control(MQeChannel channel,MQeAttribute theAttribute, byte[] theData) throws Exception {

		// Null means there is no response from the other compressor.
		return null;

	}

}
