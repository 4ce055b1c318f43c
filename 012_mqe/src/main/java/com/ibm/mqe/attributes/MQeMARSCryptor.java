package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;

/**
* This class is a MARS cryptor. It uses the first 16 bytes of the key from the
* attribute, a fixed initialisation vector and pads the data to whole blocks.
*/
public class MQeMARSCryptor extends MQeCryptor
{
    public static short[] version = {2,0,0,6};
    
   /**
    * Both the cipher block and the key length are 16 bytes. Only the first 16 key bytes are used.
    */
   private final int blockSize = 16;
   
   /**
   * Activate an instance of MQeMARSCryptor.
   */
   public MQeMARSCryptor(){
	   level = "MARS";
	   }// Activate.

   /**
   * Encrypt data using MQe MARSCrypto.
   * @return byte[].
   * @param data Pointer to simple data buffer
   * @throws Exception Exception caused by lack of data or an illegal operation
   */
   public byte[] encrypt(MQeChannel channel, MQeAttribute attribute, byte[] data)
   throws Exception
   {
       return crypt(true, data, attribute);
   }// Encrypt.

   /**
   * Decrypt data using MQe MARSCrypto.
   * @return byte[].
   * @param data Pointer to simple data buffer
   * @throws Exception Exception caused by lack of data or an illegal operation
   */
   public byte[] decrypt(MQeChannel channel, MQeAttribute attribute, byte[] data)
   throws Exception
   {
       return crypt(false, data, attribute);
   }// Decrypt.
   
   // common encryption code
   protected byte[] crypt(boolean encrypt, byte[] data, MQeAttribute attribute)
   throws Exception
   {
        try {
            int[] marsKeyMaterial;
            byte[] keyBytes = new byte[blockSize];
            int[] stateArray = null;
            int[] stateArray1 = null;
            int[] stateArray2 = null;
            byte[] iv = new byte[blockSize];
            int iv_offset = 0;

            //initialisation vector
            for (int i = 0; i < blockSize; i++) {
                // The fixed vector holds 0 to 15 and is rebuilt identically for decryption, so
                // both sides must keep it unchanged.
                iv[i] = (byte) i;
            }
						
	        if (encrypt) {
	            // Get key for encryption 
	            if (attribute.getKey(true).type().indexOf("SharedKey") == -1)  {
			        // A key shorter than 16 bytes makes arraycopy throw
			        // ArrayIndexOutOfBoundsException, which is reported below as code 501.
			        System.arraycopy(attribute.getKey(true).nextEncryptKey(true, attribute), 0, 
			                         keyBytes, 0, keyBytes.length);
			    }
			    else {
				    System.arraycopy(attribute.getKey(true).nextEncryptKey(false, attribute), 0, 
			                         keyBytes, 0, keyBytes.length);
			    }
            
			    //Encryption code
                MQeTrace.trace(this, (short) -3300, 131072L, "cipMARS", new Integer(keyBytes.length).toString());
			    marsKeyMaterial = CL.marsKey(true, keyBytes, 0, keyBytes.length);
			    byte[] inBytes;
               
			    //Ensure that the input buffer is a whole number of blocks, always
			    //adding at least one padding byte
			    if ((data.length % blockSize) == 0)  {
				    inBytes = new byte[data.length + blockSize];
				    System.arraycopy(data, 0, inBytes, 0, data.length);
                    for (int i = data.length; i < inBytes.length; i++){
                        inBytes[i] = 0;
                    }
			    }
			    else {
                	int frame_padding = blockSize - (data.length % blockSize);
                	inBytes = new byte[data.length + frame_padding];
                	System.arraycopy(data, 0, inBytes, 0, data.length);
                
                	//Fill in the padding so a partial block is not sent for decode
                	for (int i = data.length; i < inBytes.length; i++){
                		inBytes[i] = (byte) frame_padding;
                	}
			    }
				byte[] cryptBytes = new byte[inBytes.length];
				CL.mars(encrypt, marsKeyMaterial, iv, inBytes, 0, inBytes.length, cryptBytes, 0);
		        return cryptBytes;
            }

	        else {//decrypt
	
	            //The key nextDecryptKey() method returns a key based on whether the
	            //MQeKeyType is SharedKey or not
	            if (attribute.getKey(true).type().indexOf("SharedKey") == -1) {
	                System.arraycopy(attribute.getKey(true).nextDecryptKey(true, attribute) , 0 , 
				                     keyBytes , 0, keyBytes.length);
				}
	            else {
		            System.arraycopy(attribute.getKey(true).nextDecryptKey(false, attribute), 0, keyBytes, 0, keyBytes.length);
			    }
    			
                //Decryption code
			    MQeTrace.trace(this, (short) -3301, 131072L, "cipMARS", new Integer(keyBytes.length).toString());
			    marsKeyMaterial = CL.marsKey(false, keyBytes, 0, keyBytes.length);
			    byte[] clearBytes = new byte[data.length];
				CL.mars(encrypt, marsKeyMaterial, iv, data, 0, data.length, clearBytes, 0);

			    //Determine the padding at the end of the text and removing it
			    int padBytes = clearBytes[clearBytes.length - 1];
			    if (padBytes == 0) {
			    padBytes += blockSize;
			    }
			    // For example, 32 decrypted bytes ending in 12 give 20 bytes of output.
			    byte[] outBytes = new byte[clearBytes.length - padBytes];
			    System.arraycopy(clearBytes, 0, outBytes, 0, clearBytes.length - padBytes);
			return outBytes;
			}
        }
        catch (Exception e) {

		// An ArrayIndexOutOfBounds can occur in this module where an incorrect
		// decrypt key has been used
            if (encrypt) MQeTrace.trace(this, (short) -3302, 131072L, "MARS", e);
            else MQeTrace.trace(this, (short) -3303, 131072L, "MARS", e);
	
		    //ArrayIndexOutOfBoundsExceptions could be due to buffer overflows
			//or incorrect crypto key(s)
            if (e instanceof ArrayIndexOutOfBoundsException)
		        throw new MQeException(501, "cipMARS, wrong cipher or key"); 
		    throw e;
		}

    }
    
    // determine if a digest is used
    public boolean digest()
    {
        return true;
    }
   
    // return type for crypto key
    public int getKeyType() throws MQeException
    {
        return 2;
    }
}
