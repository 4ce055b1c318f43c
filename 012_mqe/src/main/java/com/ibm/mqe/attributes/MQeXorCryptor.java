/*
 * Provides an MQeCryptor that XORs each data byte with a repeating 8-byte key and with the byte's
 * position. During negotiation, activateMaster creates a random encrypt key and returns it.
 * activateSlave adopts the key passed to it as its decrypt key and returns a fresh encrypt key of
 * its own, and slaveResponse stores the key it receives as the decrypt key. Keys already set are
 * kept, and keys may also come from the setters or from the attribute's MQeKey on first use.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;

import java.security.SecureRandom;

/**

Simple XOR cipher

**/

public class MQeXorCryptor
  extends MQeCryptor
{
  public static short[] version = { 2,0,0,6 };

  /**
   * Each side encrypts with its own key and decrypts with the peer's key; a null key leads to
   * lookup or pass-through in encrypt and decrypt.
   */
  protected byte[]    encryptKey     = null;
  protected byte[]    decryptKey     = null;

  public MQeXorCryptor()
  {
    level = "XOR";
  }

  /**
    Activate the Master side of the cipher, this method is called by the
    MQeChannel during negotiation so that the channel is established and
    the cipher is ready for use by the remaining threads.

    @param ID               The channel being negotiated
    @param agent            The attribute in use for the session
    @return                 The encrypt key

  */
  public byte[] activateMaster(
    MQeChannel ID,
    MQeAttribute agent
    ) throws Exception
  {
    super.activateMaster( ID, agent );

    // The key is generated only once, and only when a channel is given; a key already set through
    // setEncryptKey is returned unchanged.
    if ((encryptKey == null) && (ID != null))
    {
      long seed = new SecureRandom().nextLong();

      encryptKey = new byte[8];

      encryptKey[0] =
        (byte)((seed &
          (long) 0xFF
          ));
      // Addition binds tighter than &, so each byte is (seed byte + earlier key byte) & 0xFF. With
      // seed & 0xFF = 0xF0 and (seed >> 16) & 0xFF = 0x20, key[0] is 0xF0 (-16 as a byte) and
      // key[1] is (0x20 - 16) & 0xFF = 0x10.
      encryptKey[1] =
        (byte)((((seed >> 16) & 0xFF) +
          encryptKey[0] &
          (long) 0xFF
          ));
      encryptKey[2] =
        (byte)((((seed >> 8) & 0xFF) +
          encryptKey[1] &
          (long) 0xFF
          ));
      encryptKey[3] =
        (byte)((((seed >> 24) & 0xFF) +
          encryptKey[2] &
          (long) 0xFF
          ));
      encryptKey[4] =
        (byte)((((seed >> 48) & 0xFF) +
          encryptKey[3] &
          (long) 0xFF
          ));
      encryptKey[5] =
        (byte)((((seed >> 32) & 0xFF) +
          encryptKey[2] &
          (long) 0xFF
          ));
      encryptKey[6] =
        (byte)((((seed >> 40) & 0xFF) +
          encryptKey[1] &
          (long) 0xFF
          ));
      encryptKey[7] =
        (byte)((((seed >> 56) & 0xFF) +
          encryptKey[0] &
          (long) 0xFF
          ));
    }

    return encryptKey;
  }


  public void slaveResponse( MQeChannel ID, MQeAttribute agent,
                             byte[] negotiatedKey )
    throws Exception
  {
    super.slaveResponse( ID, agent, negotiatedKey );

    // Keeps any decrypt key already present, so only the first negotiated key is adopted.
    if (decryptKey == null)
    {
      decryptKey = negotiatedKey;
    }
  }


  public byte[] activateSlave( MQeChannel ID, MQeAttribute agent,
                               byte[] negotiatedKey )
    throws Exception
  {


    if (decryptKey == null)
    {
      decryptKey = negotiatedKey;
    }

    // Uses the same chaining as activateMaster but takes the seed bytes in a different order; the
    // superclass is called only after both keys are in place.
    if ((encryptKey == null) && (ID != null))
    {
      long seed = new SecureRandom().nextLong();

      encryptKey = new byte[8];

      encryptKey[0] =
        (byte)((((seed >> 8) & 0xFF) &
          0xFF
          ));
      encryptKey[1] =
        (byte)((((seed >> 24) & 0xFF) +
          encryptKey[0] &
          (long) 0xFF
          ));
      encryptKey[2] =
        (byte)((((seed >> 16) & 0xFF) +
          encryptKey[1] &
          (long) 0xFF
          ));
      encryptKey[3] =
        (byte)((seed +
          encryptKey[2] &
          (long) 0xFF
          ));
      encryptKey[4] =
        (byte)((((seed >> 40) & 0xFF) +
          encryptKey[3] &
          (long) 0xFF
          ));
      encryptKey[5] =
        (byte)((((seed >> 56) & 0xFF) +
          encryptKey[2] &
          (long) 0xFF
          ));
      encryptKey[6] =
        (byte)((((seed >> 32) & 0xFF) +
          encryptKey[1] &
          (long) 0xFF
          ));
      encryptKey[7] =
        (byte)((((seed >> 48) & 0xFF) +
          encryptKey[0] &
          (long) 0xFF
          ));
    }

    super.activateSlave(ID,agent,negotiatedKey );
    return encryptKey;
  }


  /**
      Equal when the superclass considers the objects equal and the
      other object is also an MQeXorCryptor.

      @param   obj   input object for comparison to this object
      @return  true if the objects have equivalent content ...
  */

  public boolean equals( Object obj )
  {
    if (super.equals( obj ) == true )
    {
      // A subclass of MQeXorCryptor also passes this instanceof test.
      return (obj instanceof MQeXorCryptor );
    }
    return false;
  }


  public void setEncryptKey( Object key ) throws Exception
  {
    encryptKey = (byte[]) key;
    MQeTrace.trace( this, (short) -4400, 131072L, null );
  }

  public void setDecryptKey( Object key ) throws Exception
  {
    decryptKey = (byte[]) key;
    MQeTrace.trace( this, (short) -4401, 131072L, null );
  }

  public byte[] encrypt( MQeChannel connection, MQeAttribute agent,
                         byte[] data ) throws Exception
  {
    // With no key and no attribute to supply one, the input array is returned unchanged and
    // unencrypted.
    if ((encryptKey == null) && (agent == null))
    {
      return data;
    }
    if ((encryptKey == null) && (agent != null))
    try
    {
      // Takes the next encrypt key from the attribute's key object; any failure is traced and
      // rethrown as an MQeException carrying its message.
      MQeKey key = agent.getKey( true );
      if (key != null)
      {
        setEncryptKey( key.nextEncryptKey( true, null ) );
      }
    }
    catch( Exception ex )
    {
      MQeTrace.trace( this, (short) -4402, 131072L, ex );
      throw new MQeException( "MQeXorCryptor encrypt failure: " + ex.getMessage() );
    }
    MQeTrace.trace( this, (short) -4403, 131072L, "cipXOR", new Integer(encryptKey.length).toString() );

    byte[] chiper = new byte[data.length];

    for (int base=0; base < data.length; base++)
    {
      // The position term makes equal input bytes encrypt differently along the data. For example,
      // byte 0x41 at position 9 with an 8-byte key uses key[1]; if key[1] is 0x10, the result is
      // 0x41 ^ 0x10 ^ 0x09 = 0x58.
      chiper[base] =
        (byte)(data[base] ^ encryptKey[base%encryptKey.length] ^ (base % 256 & 0xFF));
    }
    return chiper;
  }

  public byte[] decrypt( MQeChannel connection, MQeAttribute agent,
                         byte[] data ) throws Exception
  {
    if ((decryptKey == null) && (agent == null))
    {
      return data;
    }
    if ((decryptKey == null) && (agent != null))
    try
    {
      MQeKey key = agent.getKey( true );
      if (key != null)
      {
        setDecryptKey( key.nextDecryptKey( true, null ) );
      }
    }
    catch( Exception ex )
    {
      MQeTrace.trace( this, (short) -4404, 131072L, ex );
      throw new MQeException( "MQeXorCryptor decrypt failure: " + ex.getMessage() );
    }
    MQeTrace.trace( this, (short) -4405, 131072L, "cipXOR", new Integer(decryptKey.length).toString() );

    byte[] chiper = new byte[data.length];

    for (int base=0; base < data.length; base++)
    {
      chiper[base] =
        (byte)(data[base] ^ decryptKey[base%decryptKey.length] ^ (base % 256 & 0xFF));
    }

    return chiper;
  }

  /**
   * Convenience method to test to see if the cryptosystem contains any keys prior to
   * transmission, so that the properties base can be bypassed for efficiency.
   */
  public boolean carryAKey()
  {
    // True only when both directions have keys, as after negotiation or after both setters have
    // been called.
    return ((encryptKey != null) && (decryptKey != null));
  }


}
