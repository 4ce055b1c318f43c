package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base class for all Channel Encryptors/Decryptors.
 * This class makes no assumption on the initialisation of relationships, however it
 * is better for security reasons to place all the relationship information into the
 * class directly, such that it is unavailable to outsiders.
 */

public abstract class MQeCryptor extends MQe {

/**
 * By default this does no encryption: encrypt and decrypt return the given array itself, key
 * setting is refused and the handshake methods return null.
 */
public static short[] version = {2, 0, 0, 6};

	/**
	 * False unless a subclass sets it. Read through digest().
	 */
	protected boolean digest        = false;

	/**
	 * Reported by securityLevel(). Subclasses that encrypt are expected to replace it.
	 */
	protected String  level         = "none";

    /**
     * Indicates if the cryptor uses carry a key mechanism.
     * This method is provided so that the adapter abstract class does not have to provide support for the method
     * if not required, as not many adapters would be supporting it.  It should always be implemented with
     * the same value as carryAKey in the adapter that it wishes to use carryAKey support.
	 */
    public boolean carryAKey() {
        // Must agree with carryAKey in the adapter this cryptor is paired with.
        return false;
    }

	/**
	 * Called by the underlying channel to obtain initialisation data pertinent to the operation of the
	 * cryptor.  This method allows for the requirements of the MQSeries channels where a initialisation handshake
	 * is expected immediately on connection.  Other implementors tailoring their cryptor to our channels can
	 * use this feature if they like.
	 *
     * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
     *
	 * @param channel - The channel that initilaised the cryptor at the master.
	 * @param theId The id of the queue that initialised the channel at the master.
	 * @return any data that needs to be passed to the slave's activateSlave method.
	 * @exception Exception if there is a problem getting the cryptor initialised.
	 */
	public byte[] activateMaster(MQeChannel channel,MQeAttribute theId) throws Exception {
		// Null means there is no initialisation data for the slave.
		return null;
	}

	/**
	 * Called by the underlying channel to initialise the cryptor at the slave's end of the
	 * connection.  This method allows for the requirements of the MQSeries channels where a initialisation handshake
	 * is expected immediately on connection.  Other implementors tailoring their cryptor to our channels can
	 * use this feature if they like.
	 *
     * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
     *
	 * @param channel - The channel that initilaised the cryptor at the slave.
	 * @param theObj The id of the queue that initialised the channel at the slave.
	 * @param theData The data required by the cryptor - as passed from the master's (activateMaster method).
	 * @return any data that needs to be passed to the master's slaveResponse method.
	 * @exception Exception if there is a problem getting the cryptor initialised.
	 */
	public byte[] activateSlave(MQeChannel channel,MQeAttribute theObj,byte[] theData) throws Exception {
		// Null means there is nothing for the master's slaveResponse.
		return null;
	}

	/**
	 * Terminates the decrypting
	 * This method should destroy any resources owned by the cryptor when it is no longer needed by the queue that
	 * it was created to run for.
	 */
	public void close(MQeChannel channel,MQeAttribute theObj) {
	}

	/**
	 * Send control messages between the master/slave.
	 * This method allows for the requirements of any underlying protocols such as MQSeries channels where there
	 * is an interactive control protocol
	 *
     * Note that in order to use this, the adapters that wish to use this   
	 * must return true from adapterIsPersistent().
     *
	 * @param channel - The channel that used the method
	 * @param theObj The id of the queue that initialised the channel at the slave.
	 * @param theData The data contained in the control message.
	 * @return any data that needs to be passed to the master's slaveResponse method.
	 * @exception Exception if there is a problem parsing the control data.
	 */
	protected byte[] control(MQeChannel channel,MQeAttribute theObj,byte[] theData) throws Exception {
		return null;
	}

	/**
	 * Decrypts the given byte array.
	 * @param aByteOfData is the byte of data to decrypt
	 * @return the resulting byte array.
	 */
	public byte[] decrypt(MQeChannel channel,MQeAttribute theObj,byte[] aByteOfData) throws Exception {
		// Returns the same array, not a copy, so data passes through unchanged.
		return aByteOfData;
	}

	/**
	 * The method returns true if this cryptor is a simple cryptor that needs to digest (i.e. no carry a key).
	 */
	public boolean digest() { return digest; }

	/**
	 * Encrypts the given byte array.
	 * @param aByteOfData is the byte of data to encrypt
	 * @return the resulting byte array.
	 */
	public byte[] encrypt(MQeChannel channel,MQeAttribute theObj,byte[] aByteOfData) throws Exception {
		// Returns the same array, not a copy, so data is sent as given.
		return aByteOfData;
	}

	/**
	 * Checks two decryptors for equality by considering the type of each.
	 *
	 * @return true if the decryptors are equal (i.e. they are of the same type
	 * false otherwise.
	 */
	public boolean equals(Object obj) {
		// Two cryptors of the same type are equal whatever their keys or state.
		if (obj instanceof MQeCryptor)
			return type().equals(((MQeCryptor) obj).type());
		else
			return super.equals(obj);
	}

	/**
	 * Returns the key type for carry a key types.
	 */
	public int getKeyType() throws MQeException { return 0; }

	/**
	 * This method should be used to set the data to be used for decrypting.
	 * It will be called to set the encryption data either after construction
	 * or if this cryptor is being used by another queue in another session.
	 * Administrators at either end of the channel should use an agreed form
	 * of encryption data to ensure that the things that both parties set
	 * will work.
	 */
	public void setDecryptKey(Object obj) throws Exception {
		// Refused with code 2 in the base class. A subclass that accepts keys overrides both
		// setters.
		throw new MQeException(2,"Not supported");
	}

	/**
	 * This method should be used to set the data to be used for encrypting.
	 * It will be called to set the encryption data either after construction
	 * or if this cryptor is being used by another queue in another session.
	 * Administrators at either end of the channel should use an agreed form
	 * of encryption data to ensure that the things that both parties set
	 * will work.
	 */
	public void setEncryptKey(Object obj) throws Exception {
		throw new MQeException(2,"Not supported");
	}

	/**
	 * @return the current level of this cryptor.
	 */
	public String securityLevel() { return level; }

	/**
	 * Called by the underlying channel to allow the cryptor to decide to respond to the slave cryptor.
	 * This method is called on the master side to indicate that the data returned
	 * by the slaves activate/control methods (or previous slaveResponse) has been received.
	 * This method allows for the requirements of the MQSeries channels where a initialisation handshake
	 * is expected immediately on connection.  Other implementors tailoring their cryptor to our channels can
	 * use this feature if they like.
	 *
     * Note that in order to use this, the adapters that wish to use this
	 * must return true from adapterIsPersistent().
     *
	 * @param channel - The channel that initilaised the cryptor at the master.
	 * @param theObj The id of the queue that initialised the channel at the slave.
	 * @param theResponse - any data that was passed from the slave's activate/control method.
	 * @exception Exception if there is a problem getting the cryptor to correctly respond.
	 */
	public void slaveResponse(MQeChannel channel,MQeAttribute theObj, byte[] theResponse) throws Exception {
	}

}
