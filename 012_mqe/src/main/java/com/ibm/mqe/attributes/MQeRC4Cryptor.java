/*
 * Encrypts and decrypts byte arrays with RC4 under a 16-byte key from the attribute's key object.
 * encrypt and decrypt both call crypt, which differs only in whether the next encrypt key or the
 * next decrypt key is fetched. The result is always the same length as the input.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;

/**
 * RC4 provides a high strength encryption algorithm.
 * <p>
 * RC4 is a variable key length symmetric cipher.
 * MQe uses a 128-bit (16 byte) key.
 */

public class MQeRC4Cryptor extends MQeCryptor {
    // Key length in bytes.  
private final int        keyLength = 16;

/** Version number */ 
public static short [] version = {2,0,0,6};

    public MQeRC4Cryptor() {
	level="RC4";
    }

    public byte [] encrypt(MQeChannel channelID, MQeAttribute attr, byte []  content) throws Exception { 
        return crypt(true,content,attr);
    }

    public byte [] decrypt(MQeChannel channelID, MQeAttribute attr, byte [] content) throws Exception {
		// Decrypt the entry
        return crypt(false,content,attr);
    }

    protected byte [] crypt(boolean operation, byte [] content, MQeAttribute attr) throws Exception {

        try {
            byte [] key = new byte[keyLength];

            if ( operation ) {
				// Key objects whose type name lacks "SharedKey" are asked for their next key with
				// true, and shared keys with false; only the first 16 bytes of the returned key
				// are copied.
				if (attr.getKey(true).type().indexOf("SharedKey") == -1)
					System.arraycopy(attr.getKey(true).nextEncryptKey(true,attr),0,key,0,key.length);
				else
				    System.arraycopy(attr.getKey(true).nextEncryptKey(false,attr),0,key,0,key.length);
			MQeTrace.trace(this, (short)-3800, 131072L, "cipRC4", new Integer(key.length).toString()); 
			}
			else {
				if (attr.getKey(true).type().indexOf("SharedKey") == -1)
					System.arraycopy(attr.getKey(true).nextDecryptKey(true,attr),0,key,0,key.length);
				else
				    System.arraycopy(attr.getKey(true).nextDecryptKey(false,attr),0,key,0,key.length);
			MQeTrace.trace(this, (short)-3801, 131072L, "cipRC4", new Integer(key.length).toString()); 
			}

            byte [] ks = null;
            Object ctx=null;
			// The key schedule is built from the 16 key bytes, and the whole content is then
			// processed in one pass into a new array of equal length, so the caller's array is not
			// written to.
			ks = CL.rc4key(key, 0, key.length);
			
            // Perform operation on the entire array
            byte [] enc_tmp = new byte[content.length];

			CL.rc4(ks, content, 0, content.length, enc_tmp, 0);
			ks=null;

        return enc_tmp;

        } catch (Exception ex) {
            if (operation) {
                MQeTrace.trace(this, (short)-3802, 131072L, "RC4", ex);                
            } else {
                MQeTrace.trace(this, (short)-3803, 131072L, "RC4", ex);                                
            }
	    	// Array index errors, which the message ties to a wrong cipher or key, are reported as
	    	// MQeException 501; any other exception is rethrown unchanged.
	    	if ( ex instanceof ArrayIndexOutOfBoundsException )
                throw new MQeException(501, "cipRC4, wrong cipher or key");
			else
				throw ex;
        }		          
    }
    
    public boolean digest() {
        return true;
    }

    public int getKeyType() throws MQeException{
		return 2;
    }
}
