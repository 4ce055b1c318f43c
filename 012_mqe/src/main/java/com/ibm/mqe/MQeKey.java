package com.ibm.mqe;

import com.ibm.mqe.attributes.CL;
import com.ibm.mqe.communications.MQeChannel;

import java.security.SecureRandom;

/**
 * This class provides basic security for a user. It also controls the en(de)cryption
 * of communications for authentication and messages.
 *
 * The MQeKey class cannot be used directly to secure communications.
 * The MQeSimpleKey has been provided for this purpose.
 *
 * User's can choose to use the MQeSecurity or MQeSecurityExtended class to provide
 * stronger user authentication.
 *
 * @see MQeSimpleKey
 * @see MQeSecurity
 * @see MQeSecurityExtended
 */
public class MQeKey extends MQe
{
  /**
   * Four-part version number of this class.
   */
  public static short[] version = {2,0,0,6};

  protected byte[] encryptKey = null;
  protected byte[] decryptKey = null;
  protected byte[] localEncryptKey = null;
  protected byte[] localDecryptKey = null;
  protected byte[] publicKey = null;
  protected byte[] privateKey = null;

  /**
   * Activates the key. This implementation does nothing.
   *
   * @param channel Channel which has the underlying local to remote connection.
   * @param attr The attribute using this key.
   */
  public void activate(MQeChannel channel, MQeAttribute attr) throws Exception
  {
  }

  /**
   * Closes the key.
   *
   * @see MQeKey#activate
   */
  public void close()
  {
  }

  /**
   * Tests if two keys are of the same type.
   *
   * @param objectToCompare the MQeKey for comparision purposes.
   */
  public boolean equals(Object objectToCompare)
  {
    // Only type() is compared, so two keys of one type are equal whatever key bytes they hold.
    boolean result;
    MQeKey   key;

    if (objectToCompare instanceof MQeKey)
      {
        key    = (MQeKey) objectToCompare;

        result = type().equals(key.type());
      }
    else
      {
        result = super.equals(objectToCompare);
      }

    return result;
  }

  /**
   * Retrieves the private key; this class has none.
   *
   * @param sequence The message sequence number.
   *
   * @return Returns null.
   */
  public byte[] getPrivateKey(int sequence)
  {
    return null;
  }


  /**
   * Retrieves the public key associated with this MQeKey.
   *
   * @return The current public key.
   *
   * @see MQeKey#getPrivateKey
   */
  public byte[] getPublicKey()
  {
    return publicKey;
  }

  /**
   * Advances the given key in place, using a hash of the key combined
   * with the sequence number, and returns a copy of the key as it was
   * before the update.
   *
   * @param key The current encryption key.
   * @param sequence The sequence number of the message being processed.
   */
  protected byte[] newKey(byte[] key, int sequence)
  {
    int idx;

    // Key length must be 4 to 40 bytes. Below 4 the sequence write goes out of range, and above 40
    // a half exceeds the 20-byte digest.
    byte[] nuKey = new byte[key.length];
    byte[] work1 = new byte[20];
    byte[] work2 = new byte[20];

    System.arraycopy(key, 0, nuKey, 0, nuKey.length);

    // Add sequence into key
    for (idx = 0; idx < 4; idx++) nuKey[nuKey.length - idx - 1] = (byte) ((sequence >> (24 - (idx * 8))) & 0xFF);

    sha(null,nuKey, 0, nuKey.length, work1, 0);
    sha(null,work1, 0, 20, work2, 0);

    // The copy is restored to the pre-update key, which is what the caller receives.
    System.arraycopy(key, 0, nuKey, 0, nuKey.length);
    // With a 24-byte key, bytes 0-11 come from the first digest and bytes 12-23 from the second.
    // For odd lengths the second half gets the extra byte.
    System.arraycopy(work1, 0, key,  0, key.length / 2);
    System.arraycopy(work2, 0, key,  key.length / 2, (key.length + 1) / 2);

    return nuKey;
  }

  /**
   * Returns the decryption key to use. For inbound use the local decrypt
   * key is returned, otherwise the decrypt key is advanced by sequence so
   * that different keys can be used for different messages.
   *
   * @param inbound Specifies if the local key must be used.
   * @param attr Attribute containing the current sequence number. This
   *             needs to be provided as a security hint to ensure the sequence
   *             cannot be faked.
   *
   * @exception MQeException - MQE_ERROR_INVALID_KEY. This exception
   *		        can be thrown if the key is not valid.
   *
   *@return The decrypt key
   */
  public byte[] nextDecryptKey( boolean inbound, MQeAttribute attr) throws MQeException
  {
    byte[]  nuKey;

    if (inbound)
    {
       if (localDecryptKey == null) throw new MQeException(8, "decrypt key not set");
       nuKey = localDecryptKey;
    }
    else
      nuKey = newKey(decryptKey, attr.sequenceNumber(false));

    return nuKey;
  }

  /**
   * Returns the encryption key to use. For the initial key the local
   * encrypt key is returned, otherwise the encrypt key is advanced by
   * sequence so that different keys can be used for different messages.
   *
   * @param initialKey Specifies if the local key must be used.
   * @param attr Attribute containing the current sequence number. This
   *             needs to be provided as a security hint to ensure the sequence
   *             cannot be faked by a third party.
   *
   * @exception MQeException - MQE_ERROR_INVALID_KEY. This exception
   *		 can be thrown if the key is not valid.
   *
   * @return The encrypt key.
   */
  public byte[] nextEncryptKey(boolean initialKey, MQeAttribute attr) throws MQeException
  {
    byte[]  nuKey;

    if ( initialKey )
    {
      if (localEncryptKey == null) throw new MQeException(8, "encrypt key not set");
      nuKey = localEncryptKey;
    }
    else
      nuKey = newKey(encryptKey, attr.sequenceNumber(true));

    return nuKey;
  }

  /**
   * Used to process authentication properties.
   *
   * @param fc Channel which has the underlying local to remote connection.
   * @param attr The attribute in use.
   * @param fieldsIn Authentication fields
   *
   * @return Always null.
   *
   * @see MQeAttribute
   * @see MQeAuthenticator
   */
   protected MQeFields processControl( MQeChannel fc,
                                       MQeAttribute attr,
                                       MQeFields fieldsIn) throws Exception
   {
    return null;
   }

  /**
   * Used to update the decrypt key.
   *
   * @param k	The decrypt key.
   */
  public void setDecryptKey(byte[] k) throws MQeException
  {
    decryptKey = k;
  }

  /**
   * Sets the encryption key, and derives the local key from it.
   *
   * @param k	The encrypt key.
   */
  public void setEncryptKey(byte[] k) throws MQeException
  {
    encryptKey = k;

    // The local keys are always derived again from the new encrypt key.
    setLocalKey(byteToAscii(encryptKey));
  }

  /**
   * Used to put key details into the key.
   *
   * @param localCipherKey The local cipher key, as a string.  Characters must fit in a byte
   *
   */
  public void setLocalKey(String localCipherKey) throws MQeException
  {
    if (localCipherKey == null) throw new MQeException(12, "invalid localCipherKey");

    char[] chars = new char[localCipherKey.length()];

    localCipherKey.getChars(0, localCipherKey.length(), chars, 0);

    for (int idx = 0; idx < chars.length; idx++)
    {
      // Each character must fit one byte, so the hashed byte count equals the string length.
      if (chars[idx] > (char) 0xFF) throw new MQeException(12, "invalid localCipherKey");
    }

    byte[] work1 = new byte[20];
    byte[] work2 = new byte[20];

    sha(null,asciiToByte(localCipherKey), 0, localCipherKey.length(), work1, 0);
    sha(null,work1, 0, 20, work2, 0);

    // 24 bytes: the 20-byte second digest followed by the first 4 bytes of the first digest.
    localEncryptKey  = new byte[8 + 16];
    System.arraycopy(work2, 0, localEncryptKey, 0, 20);
    System.arraycopy(work1, 0, localEncryptKey, 20, 4);
    // Both local keys are the same array, so changing one changes the other.
    localDecryptKey = localEncryptKey;
  }

  /**
   * Used to set the private key in the key. This implementation does nothing.
   *
   * @param	privateKey The private key.
   */
  public void setPrivateKey(Object privateKey) throws MQeException
  {
  }

  /**
   * Generate a series of random bytes.
   */
  public static void random(byte[] randomBytes, int offset, int length)
  {
   String osName = System.getProperties().getProperty("os.name");

   if ("4690OS".equals(osName))
   {
     // Calling the CL.random method on 4690 does not work
     SecureRandom random = new SecureRandom();

     // Fills a scratch buffer, then copies length bytes into randomBytes at offset, matching the
     // CL.random contract.
     byte[] buffer = new byte[length];

     random.nextBytes(buffer);

     System.arraycopy(buffer, 0, randomBytes, offset, length);
   }
   else
   {
     CL.random(randomBytes, offset, length);
   }
  }

  /**
   * Used to set the public key in the key
   *
   * @param	publicKey The public key, formatted as a byte array.
   */
  public void setPublicKey(byte[] publicKey) throws MQeException
  {
    this.publicKey = publicKey;
  }

  /**
   * Computes the SHA-1 digest of maxLen bytes of buffer starting at off,
   * and writes the 20 byte result into result starting at ptr.
   * The sptr argument is not used.
   */
  public static void sha(int[] sptr, byte[] buffer, int off, int maxLen,
                         byte[] result, int ptr )
  {
    // SHA-1 initial state. The 20 result bytes go to result[ptr..ptr+19], which must have room.
    int a=0x67452301, b=0xefcdab89, c=0x98badcfe, d=0x10325476, e=0xc3d2e1f0;
    int a0,b0,c0,d0,e0,t,j;   // Temporary variables
    int[] w = new int[80];
    boolean dataDone = false;
    boolean paddingDone = false;
    // Whole 4-byte words. The remaining 0-3 bytes are packed during padding.
    int num = maxLen / 4;

    do {

       // Move the input data into words (this is to correct
       // for Endian differences). Words are the units that SHA-1 works
       // with.
       j = 0;
       while (j < 16 && num > 0)
       {
            // Big-endian word assembly, as SHA-1 requires.
            w[j] =  ( buffer[off] & 0xFF ) << 24
                  | ( buffer[off+1] & 0xFF ) << 16
                  | ( buffer[off+2] & 0xFF ) <<  8
                  | ( buffer[off+3] & 0xFF );
            num--;
            off += 4;
            j++;
       }

       if (j < 16) {

          if (!paddingDone)
          {
            int rem = maxLen % 4;

            // An exact word multiple gets a word holding only the 0x80 marker byte.
            if (rem == 0) {
                 w[j++] = 0x80000000;
            } else {
                 // Collect the trailing bytes (cases fall through on purpose)
                 t = 0;
                 switch (rem)
                 {
                   case 3: t |= (buffer[off++] & 0xFF) << 16;
                   case 2: t |= (buffer[off++] & 0xFF) << 8;
                   case 1: t |= (buffer[off++] & 0xFF);
                           break;
                   default:
                           break;
                 }
                 // Trailing bytes are left-aligned and the marker bit follows them. For rem=1 with
                 // byte 0xAB: 0xAB800000.
                 w[j++] = (t << ((4 - rem) << 3)) | (1 << (31 - (rem << 3)));
            }

            // The marker filled word 14, leaving no room for the length, so word 15 is zeroed and
            // the length goes in one more block.
            if (j == 15) {
               w[15] = 0;
            }
            paddingDone = true;
          }

          // The bit length needs words 14 and 15. Once written, this is the last block.
          if (j <= 14) {
              while (j < 14) w[j++] = 0;
              // Bit count split over two words. For example, maxLen 3 gives 0 and 24.
              w[14] = (maxLen >>> 29);
              w[15] = (maxLen << 3);
              dataDone = true;
          }
          // Every block, full or padded, goes through the 80-word schedule below.
          j = 16;

       } // ... if (j < 16)

        // Now that we have 16 words, extend upto 80 words (fast way)
        do {
          t = w[j-3] ^ w[j-8] ^ w[j-14] ^ w[j-16];
          w[j] = (t << 1) | (t >>> 31);
          j++;
        } while (j < 80);

       // Pick up intermediates
       a0 = a;
       b0 = b;
       c0 = c;
       d0 = d;
       e0 = e;
       j = 0;

       do {
         // Rounds 0-19; 20-39, 40-59 and 60-79 follow with their own function and constant.
         t = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[j] + 0x5a827999;
         e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
         j++;
       } while (j < 20);

       do {
         t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] + 0x6ed9eba1;
         e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
         j++;
       } while (j < 40);

       do {
         t = ((a << 5) | (a >>> 27)) + ((b & c) | ((b | c) & d)) + e + w[j] + 0x8f1bbcdc;
         e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
         j++;
       } while (j < 60);

       do {
         t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] + 0xca62c1d6;
         e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = t;
         j++;
       } while (j < 80);

       // Pick up intermediates
       a += a0;
       b += b0;
       c += c0;
       d += d0;
       e += e0;

    } while (!dataDone);

    // Convert the output words to bytes
    for (j = 0; j < 4; j++)
    {
         // Digest words are emitted big-endian, a first.
         result[ptr + j]    = (byte)(a >> (24 - (j << 3)) & 0xFF);
         result[ptr+4  + j] = (byte)(b >> (24 - (j << 3)) & 0xFF);
         result[ptr+8  + j] = (byte)(c >> (24 - (j << 3)) & 0xFF);
         result[ptr+12 + j] = (byte)(d >> (24 - (j << 3)) & 0xFF);
         result[ptr+16 + j] = (byte)(e >> (24 - (j << 3)) & 0xFF);
    }
    return;

  } // sha

}
