package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;

/**
 *Wrapper class for DES encryption
 *<p>
 *A repository of values can be encrypted using MQeDESCryptor and stored locally or transmitted between applications.
 *The key used by the cryptor is taken from the key held by the MQeAttribute parameter.
 *<p>
 *The class is non-MT safe.
 *@see com.ibm.mqe.MQeFields
 *@see com.ibm.mqe.communications.MQeChannel
 *@see com.ibm.mqe.MQeKey
 *
*/
public class MQeDESCryptor extends MQeCryptor {

/**
 *Version stamp
 *
*/
public static short[] version  = {2,0,0,6};

 /**
  * 8 key bytes, one single DES key. Only the first 8 bytes of the next key are used.
  */
 private final int keyLength = 8;

/**
 *MQeDESCryptor constructor.
 *
*/
public MQeDESCryptor() {
// Sets level to "DES". This name identifies the cipher of this cryptor.
super();
level = "DES";
return;
}

/**
 *Encrypt a byte array using DES cipher.
 *
 *@param mqech <code>MQeChannel</code> reference
 *@param obj <code>MQeAttribute</code> holding the encryption key
 *@param value byte[] of data to encrypt
 *@return enciphered byte[] array
 *@exception Exception
 *
*/
public byte[] encrypt(MQeChannel mqech, MQeAttribute obj, byte[] value) throws Exception {
return(crypt(true,value,obj));
}

/**
 *Decrypt a byte array using DES cipher.
 *
 *@param mqech <code>MQeChannel</code> reference
 *@param obj <code>MQeAttribute</code> holding the encryption key
 *@param value byte[] of data to decrypt
 *@return clear byte[] array
 *@exception Exception
 *
*/
public byte[] decrypt(MQeChannel mqech, MQeAttribute obj, byte[] value) throws Exception {
return(crypt(false,value,obj));
}

/**
 *Encrypt or decrypt a byte array using DES cipher.
 *
 *@param enc true to encrypt, false to decrypt
 *@param value byte[] of data to encrypt or decrypt
 *@param obj attribute holding the key
 *@return enciphered or clear byte[] array
 *
*/
protected byte[] crypt(boolean enc, byte[] value, MQeAttribute obj) throws Exception {
// Unlike the 3DES cryptor, this method is not synchronized. The class documents itself as non-MT
// safe.
try {
  byte[] clear;
  byte[] key = new byte[keyLength];

  int[] session = null;
  byte[] dS = null;
  int[] key_sked = null;

  byte[] uiv = new byte[8];
  byte[] iv = uiv;
  int ivpos = 0;

  // The fixed IV 0..7 is shared by encrypt and decrypt. Changing it on one side breaks decryption
  // of existing data.
  for (int i = 0; i < 8; i++) uiv[i] = (byte)i;

  // The SharedKey test picks the boolean argument for nextEncryptKey. Otherwise the key handling
  // matches MQe3DESCryptor.
  if (enc) {
    // generate new session key, each packet has new key
    if (obj.getKey(true).type().indexOf("SharedKey") == -1)  {
      System.arraycopy(obj.getKey(true).nextEncryptKey(true,obj),0,key,0,key.length);
    } else {
      System.arraycopy(obj.getKey(true).nextEncryptKey(false,obj),0,key,0,key.length);
    }
    MQeTrace.trace(this,(short) -2500,131072L,"cipDES",new Integer(key.length).toString());
    key_sked = CL.desKey(enc,key,0,key.length);
    // might need padding
    if (value.length % 8 == 0) {
      // An input that is already a multiple of 8 still gets a full block of 8s. This keeps the
      // last byte always a valid pad count.
      clear = new byte[value.length+8];
      System.arraycopy(value,0,clear,0,value.length);
      for (int i =value.length; i<clear.length; i++) clear[i] = (byte)8; 
    }
    else {
      // Example: 5 bytes gives align = 3 and an 8-byte block ending 3,3,3.
      int align = 8-(value.length % 8);
      clear = new byte[value.length+align];
      System.arraycopy(value,0,clear,0,value.length);
      for (int i =value.length; i<clear.length; i++) clear[i] = (byte) align; 
    }
    dS = new byte[clear.length];
    CL.des(enc,key_sked,iv,clear,0,clear.length,dS,0);
    return(dS);
  }
  else {
    if (obj.getKey(true).type().indexOf("SharedKey") == -1) {
      System.arraycopy(obj.getKey(true).nextDecryptKey(true,obj),0,key,0,key.length);
    } else {
      System.arraycopy(obj.getKey(true).nextDecryptKey(false,obj),0,key,0,key.length);
    }
    MQeTrace.trace(this,(short) -2501,131072L,"cipDES",new Integer(key.length).toString());
    key_sked = CL.desKey(enc,key,0,key.length);
    // The output is the same length as the input. The padding is removed afterwards.
    dS = new byte[value.length];
    CL.des(enc,key_sked,iv,value,0,value.length,dS,0);
    // strip the padding, its length is in the last byte
    int len = dS[dS.length-1];
    // Also catches pad counts larger than the data, so the cS length is never negative.
    if (len < 1 || len > 8 || len > dS.length) {
      throw(new MQeException(501,"cipDES, wrong cipher or key"));
    }
    byte[] cS = new byte[dS.length-len];
    System.arraycopy(dS,0,cS,0,dS.length-len);
    return(cS);
  }
}
catch (Exception e) {
    if (enc) {
        MQeTrace.trace(this,(short) -2502,131072L,"DES",e);
    } else {
        MQeTrace.trace(this,(short) -2503,131072L,"DES",e);
    }
    // Index errors, from short keys or empty input, become 501. Other exceptions pass through.
    if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
      throw(new MQeException(501,"cipDES, wrong cipher or key"));
    } else {
      throw(e);
    }
  }
}

/**
 *Distinguish hash codes of Crypter versions.
 *
 *@return true
 *
*/
public boolean digest() {
    return(true);
  }

/**
 *Get key type of the Crypter object.
 *
 *@return key type.
*/
public int getKeyType() throws MQeException {
    return(2); 
  }

}
