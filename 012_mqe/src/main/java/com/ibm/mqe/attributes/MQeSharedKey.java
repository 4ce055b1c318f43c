package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.communications.MQeChannel;

import java.math.BigInteger;

/**
 * A channel key agreed between the two ends of a channel by Diffie-Hellman, with the parameters
 * of {@link MQeDHk}. The master sends its public value in an "[Attrib]" command, the slave
 * answers with its own, and both derive the same encrypt and decrypt keys from the secret.
 * <p>
 * Also wraps and unwraps a key seed with RSA for the message-level attributes.
 */
public class MQeSharedKey extends MQeKey {
	/** Version number */
	public static short[] version = {2, 0, 0, 6};

	public MQeSharedKey() {
	}

	/**
	 * Master side: agrees the key with the slave over the channel, then enables the channel.
	 */
	public void activate(MQeChannel channel, MQeAttribute attr) throws Exception {
		// dh[2] is the value sent to the slave.
		BigInteger[] dh = newDHKey();
		MQeFields request = new MQeFields();
		MQeFields reply = new MQeFields();
		request.putByte(MQeAttribute.MQe_Attr_Function, MQeAttribute.Attr_SharedKey_Creation);
		request.putAscii(MQeAttribute.MQe_Attr_KeyType, type());
		// toByteArray may add a leading zero byte; the receiver's signum-1 BigInteger reads the
		// bytes as non-negative either way.
		request.putArrayOfByte(MQeAttribute.MQe_Attr_Data, dh[2].toByteArray());
		channel.command(MQeChannel.AttrCmd, request, reply, false);
		setKeys(CL.dh(dh, new BigInteger(1, reply.getArrayOfByte(MQeAttribute.MQe_Attr_Data)), false));
		// The master is enabled once the reply has come back; the slave only reaches lastpending.
		attr.setChannelState(attr.Channel_enabled);
	}

	/**
	 * Slave side: answers the master's public value with its own and takes the same key.
	 */
	protected MQeFields processControl(MQeChannel channel, MQeAttribute attr, MQeFields fieldsIn)
		throws Exception {
		// Each agreement makes a fresh key pair on the slave as well.
		BigInteger[] dh = newDHKey();
		setKeys(CL.dh(dh, new BigInteger(1, fieldsIn.getArrayOfByte(MQeAttribute.MQe_Attr_Data)), false));
		attr.setChannelState(attr.Channel_lastpending);
		MQeFields reply = new MQeFields();
		reply.putArrayOfByte(MQeAttribute.MQe_Attr_Data, dh[2].toByteArray());
		return reply;
	}

	private static BigInteger[] newDHKey() {
		MQeDHk params = new MQeDHk();
		// Both parameters are read as unsigned so that a high first byte cannot make them
		// negative.
		return CL.dhKey(new BigInteger(1, params.getdhp()), new BigInteger(1, params.getdhgen()), 0, false);
	}

	/**
	 * Derives a 32 byte key from the secret; each direction keeps its own copy, as each
	 * advances with the messages it carries.
	 */
	private void setKeys(byte[] secret) throws Exception {
		byte[] work1 = new byte[20];
		byte[] work2 = new byte[20];
		// Key bytes 0 to 19 are SHA(secret) and bytes 20 to 31 are the first 12 bytes of
		// SHA(SHA(secret)), 32 in all.
		sha(null, secret, 0, secret.length, work1, 0);
		sha(null, work1, 0, 20, work2, 0);
		byte[] key = new byte[32];
		System.arraycopy(work1, 0, key, 0, 20);
		System.arraycopy(work2, 0, key, 20, 12);
		setEncryptKey(key);
		// Cloned so the two directions never share one array as they advance.
		setDecryptKey((byte[]) key.clone());
	}

	/**
	 * Wraps a key seed with an RSA public key {modulus, exponent}.
	 */
	static byte[] wrap(BigInteger[] publicKey, byte[] seed) {
		return CL.rsa(true, 2, publicKey, seed, 0, seed.length);
	}

	/**
	 * Unwraps a key seed with an RSA private key in CRT form.
	 */
	public static byte[] unwrap(BigInteger[] crtKey, byte[] wrapped) {
		return CL.rsa(false, 2, crtKey, wrapped, 0, wrapped.length);
	}
}
