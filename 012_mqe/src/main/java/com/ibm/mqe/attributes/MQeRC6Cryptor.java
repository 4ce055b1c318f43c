/*
 * Encrypts and decrypts byte arrays with RC6 under a 16-byte key from the attribute's key object
 * and a 16-byte IV holding the bytes 0 to 15. Before encrypting, crypt pads the plaintext to a
 * whole number of 16-byte blocks, and after decrypting it strips that padding. Ciphertext is
 * therefore always 1 to 16 bytes longer than the plaintext.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;

/**
 * RC6 provides a high strength encryption algorithm.
 * <p>
 * RC6 is a block cipher. MQe uses a 128-bit (16 byte) key.
 */


public class MQeRC6Cryptor extends MQeCryptor {
    // Key length in bytes.
private final int keyLength = 16;

public static short [] version = {2,0,0,6};
    public MQeRC6Cryptor() {
	level="RC6";
    }

    public byte [] encrypt(MQeChannel channelID, MQeAttribute attr, byte []  content) throws Exception { 
        return crypt(true,content,attr);
    }

    public byte [] decrypt(MQeChannel channelID, MQeAttribute attr, byte [] content) throws Exception {
		// Decrypt the entry
        return crypt(false,content,attr);
    }

    protected byte [] crypt(boolean operation, byte [] in, MQeAttribute attr) throws Exception {

        try {
            byte [] key = new byte[keyLength];
            byte [] enc_tmp_backup = null;
            byte [] iv_temp = null;
            byte [] enc_tmp = null;
            int [] ks = null;
			
            byte [] iv = new byte[16];

		int iii;
		for (iii=0; iii<16; iii++)
			iv[iii]=(byte)iii;
			
	    if ( operation ) {
			// As in the decrypt branch, key types without "SharedKey" in their name fetch the next
			// key with true and shared keys with false; 16 bytes are copied.
			if (attr.getKey(true).type().indexOf("SharedKey") == -1)
				System.arraycopy(attr.getKey(true).nextEncryptKey(true,attr),0,key,0,key.length);
			else
				System.arraycopy(attr.getKey(true).nextEncryptKey(false,attr),0,key,0,key.length);

			MQeTrace.trace(this, (short)-3900, 131072L, "cipRC6", new Integer(key.length).toString()); 
				 
			ks = CL.rc6Key(true, key, 0, key.length);

			// Padding rule: a length that is already a multiple of 16 gets a full extra block of
			// zeros, otherwise n = 16 - length%16 bytes are added, each holding n. For example, 20
			// bytes take 12 bytes of value 12 to make 32, and 32 bytes become 48 with 16 zero
			// bytes.
			iii = in.length%16;
			if (iii == 0) {  //use multiples of 16 as a special case
				enc_tmp = new byte[in.length+16];//add 16 bytes to store padding
				System.arraycopy(in,0,enc_tmp,0,in.length);
				for (int k = in.length;k<enc_tmp.length; k++) 
					enc_tmp[k]=0;
			}
			else {
				iii = (16-(in.length%16));//number of padding byte
				enc_tmp = new byte[in.length+iii];
				System.arraycopy(in,0,enc_tmp,0,in.length);
				for (int k = in.length; k < enc_tmp.length;k++)
					enc_tmp[k]=(byte)iii;  //store in each byte the pad number
		    }
			enc_tmp_backup = new byte[enc_tmp.length];
		    // The padded plaintext is encrypted into a second buffer of the same length, and that
		    // buffer is what the method returns.
		    CL.rc6(true,ks,iv,enc_tmp,0,enc_tmp.length,enc_tmp_backup,0);
        
		} //if encrypt

        else { //decrypt
			if (attr.getKey(true).type().indexOf("SharedKey") == -1)
				System.arraycopy(attr.getKey(true).nextDecryptKey(true,attr),0,key,0,key.length);
			else
				System.arraycopy(attr.getKey(true).nextDecryptKey(false,attr),0,key,0,key.length);
	
		MQeTrace.trace(this, (short)-3901, 131072L, "cipRC6", new Integer(key.length).toString()); 

			ks = CL.rc6Key(false, key, 0, key.length);

		    enc_tmp = new byte[in.length];
		    CL.rc6(false,ks,iv,in,0,in.length,enc_tmp,0);

			// The last decrypted byte gives the pad length, with 0 meaning 16, which matches the
			// encrypt side. A 32-byte result ending in 12 yields 20 bytes.
			iii = enc_tmp[enc_tmp.length-1];
			if (iii==0)
				iii+=16;

			enc_tmp_backup = new byte[enc_tmp.length-iii];
			System.arraycopy(enc_tmp,0,enc_tmp_backup,0,enc_tmp.length-iii);
        } //else

	    return enc_tmp_backup;
        } catch (Exception ex) {
            if (operation) {
                MQeTrace.trace(this, (short)-3902, 131072L, "RC6", ex);                
            } else {
                MQeTrace.trace(this, (short)-3903, 131072L, "RC6", ex);                                
            }
	    	// Index errors are reported as MQeException 501, and other exceptions are rethrown.
	    	if ( ex instanceof ArrayIndexOutOfBoundsException )
                throw new MQeException(501, "cipRC6, wrong cipher or key");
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
