package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeAttributeRule;
import com.ibm.mqe.MQeAuthenticator;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeRegistry;

/**
 *
 * MQeMAttribute is a message attribute used to provide message authenticity and integrity
 * and message body encryption.
 * To protect a message with an MQeMAttribute that uses a cryptor it is necessary to set a key 
 * into the attribute.  When protecting the message the attribute uses a SHA hash to 
 * guarantee authenticity and integrity of the message.
 * The message body is then encrypted with the supplied key using the specified
 * Cryptor (optionally, after using the specified Compressor).
 *
 * <P>MQeMAttribute objects are constructed using a MQeAuthenticator,
 * MQeCryptor and MQeCompressor.
 *
 */
public class MQeMAttribute extends MQeAttribute {

  /**
   * Unique identifier for this version of the MQeMAttribute.
   *
   */
  public static short[] version = { 2, 0, 0, 6 };

  // data element names
  public static final String DATA          = "\u00b8";
  public static final String HASH          = "\u00b9";
  public static final String ENCRYPTED     = "\u00ba";
  public static final String CRYPTOR_ID    = "\u00bb";
  public static final String COMPRESSOR_ID = "\u00bc";

  // the crypto ids
  protected byte cryptorId;
  protected byte compressorId;

  // user key
  protected MQeKey key = new MQeKey();

  /**
   * Creates an encryption attribute for a messsage.
   *
   * @param authenticator    the user authenticator.
   * @param cryptor          the message cryptor.
   * @param compressor       the message compressor.
   */
  public MQeMAttribute(MQeAuthenticator authenticator,MQeCryptor cryptor,MQeCompressor compressor) throws Exception {
    setAuthenticator(authenticator);
    // A null cryptor or compressor is allowed and means that step is skipped. A non-null one must
    // pass the message-attribute check or construction fails with code 2. The authenticator is
    // stored without any check.
    if (cryptor!=null && !MQeAttribute.isValidCryptorForMsgAttr(cryptor.type()))
      throw new MQeException(2,"invalid cryptor");
    setCryptor(cryptor);
    if (compressor!=null && !MQeAttribute.isValidCompressorForMsgAttr(compressor.type()))
      throw new MQeException(2,"invalid compressor");
    setCompressor(compressor);
  }
  /**
   * Activates the attribute.
   *
   * @param channel     the parent channel.
   * @param parms  the activation parameters.
   */
  public void activateMaster(MQeChannel channel,com.ibm.mqe.MQeFields parms) throws Exception {

    // normal processing
    super.activateMaster(channel,parms);
  }

  /**
   * Activates the attribute.
   *
   * @param channel          the parent channel.
   * @param parms       the request activation parameters from the master.
   */
  public void slaveResponse(MQeChannel channel,com.ibm.mqe.MQeFields parms) throws Exception {

    // normal processing
    if (channel==null)
      super.slaveResponse(null,parms);
  }

  /**
   * Activates the attribute.
   *
   * @param channel          the parent channel.
   * @param requestParms     the activation parameters from the master.
   * @param replyParms       the reply parameters to be sent back to the master.
   */
  public void activateSlave(MQeChannel channel,com.ibm.mqe.MQeFields requestParms,com.ibm.mqe.MQeFields replyParms) throws Exception { 

    // normal processing
    if (channel==null)
      super.activateSlave(null,requestParms,replyParms);

  }

  /**
   * Called to encode data on outbound messages.
   *
   * @param channel    the channel through which this message will be sent.
   * @param data       the raw data to be encoded.
   * @param offset     the offset of data.
   * @param length     the length of data.
   */
  public byte[] encodeData(MQeChannel channel, byte[] data, int offset, int length) throws Exception {

    // quick out if no data
    if (data==null) return data;

    MQeFields outFields  = new MQeFields();
    MQeFields dataFields = new MQeFields();
    byte[] dataEncoded   = null;
    byte[] hash          = new byte[20];

    // first find a key to use for the encryption
    MQeKey key = getKey(false);

    // if using a cryptor then there must be a key
    if (key==null && getCryptor()!=null) {
      MQeTrace.trace(this, (short)-3400,131072L,null);
      throw new MQeException(508,null);
    }

    // makes a SHA hash for protection
    CL.sha(null,data,0,data.length,hash,0);

    // create a set of fields use both the hash and the data encrypt everything in one shot
    dataFields.putArrayOfByte(DATA,data);
    dataFields.putArrayOfByte(HASH,hash);
    // DATA and HASH are dumped into one block so that one compress and encrypt pass covers both.
    // decodeData restores this block and recomputes the hash over DATA.
    dataEncoded = dataFields.dump();

    // determine the id of the cryptor, its index in the cryptor names
    if (getCryptor()==null)
      cryptorId = 0;

    else {
      String cryptorType = getCryptor().type();
      // The cryptor id is the index in Cryptor_Names whose abbreviated name equals the cryptor's
      // type. decodeData uses this index to load or match the class by its full name, so both ends
      // must share the same Cryptor_Names order. Id 0 means no cryptor. A type matching none of 1
      // to 5 fails with code 2.
      if (cryptorType.equals(MQe.abbreviate(MQeAttribute.Cryptor_Names[2],1)))
        cryptorId = 2;

      else {
        if (cryptorType.equals(MQe.abbreviate(MQeAttribute.Cryptor_Names[1],1)))
          cryptorId = 1;

        else {
          if (cryptorType.equals(MQe.abbreviate(MQeAttribute.Cryptor_Names[3],1)))
            cryptorId = 3;


          else {
            if (cryptorType.equals(MQe.abbreviate(MQeAttribute.Cryptor_Names[4],1))) 
              cryptorId = 4;

            else {
              if (cryptorType.equals(MQe.abbreviate(MQeAttribute.Cryptor_Names[5],1)))
                cryptorId = 5;

              else
                throw new MQeException(2,"invalid cryptor");
            }
          }
        }
      }
    }

    // store the cryptor id
    outFields.putByte(CRYPTOR_ID,cryptorId);

    // find the compressor id if any, its index in the compressor names
    if (getCompressor()==null)
      compressorId = 0;

    else {
      String compressorType = getCompressor().type();
      // The compressor id uses the same rule against Compressor_Names. Id 0 means none, ids 1 to 3
      // are accepted, and anything else fails with code 2.
      if (compressorType.equals(MQe.abbreviate(MQeAttribute.Compressor_Names[1],1)))
        compressorId = 1;

      else {
        if (compressorType.equals(MQe.abbreviate(MQeAttribute.Compressor_Names[2],1)))
	        compressorId = 2;

        else {
          if (compressorType.equals(MQe.abbreviate(MQeAttribute.Compressor_Names[3],1)))
            compressorId = 3;

          else 
            throw new MQeException(2,"invalid compressor");
        }
      }
    }
    outFields.putByte(COMPRESSOR_ID,compressorId);

    // apply the compressor
    if (compressorId != 0) 
      dataEncoded = getCompressor().compress(null,this,dataEncoded);

    // encrypt it now or just use array depending on the cryptor
    if (cryptorId==0)
      outFields.putArrayOfByte(ENCRYPTED,dataEncoded);
    else {
      byte[] result = getCryptor().encrypt(null,this,dataEncoded);
      outFields.putArrayOfByte(ENCRYPTED,result);
    }

    // all done
    return outFields.dump();
  }

  /**
   * Called to decode data on inbound messages.
   *
   * @param channel     the channel from which the inbound message was received.
   * @param data        the encoded data.
   * @param offset      the offset of data.
   * @param length      the length of data.
   *
   * @return The decoded data.
   */
  public byte[] decodeData(MQeChannel channel, byte[] data, int offset, int length) throws Exception {

    // quick out if no data
    if (data==null) return data;

    MQeFields inFields   = new MQeFields();
    MQeFields dataFields = new MQeFields();
    byte[] hash          = new byte[20];

    // load the message
    inFields.restore(data);
    // This overwrites the field left by the previous encode or decode on this instance.
    cryptorId = inFields.getByte(CRYPTOR_ID);

    // load the cryptor named in the message if none is set, otherwise check it matches
    MQeCryptor cryptor = getCryptor();
    // With no cryptor configured, the class named by the message's index is loaded. With one
    // configured, its class name must equal the entry at that index, or code 504 is thrown.
    if (cryptor==null) {
      if (cryptorId != 0) {
        cryptor = (MQeCryptor) MQe.loadObject(MQeAttribute.Cryptor_Names[cryptorId]);
        MQeTrace.trace(this, (short)-3401,131072L,cryptor.type());
      }
    } else {
      if (!(cryptor.getClass().getName().equals(MQeAttribute.Cryptor_Names[cryptorId])))
        throw new MQeException(504, "cryptor mismatch");
    }

    compressorId = inFields.getByte(COMPRESSOR_ID);
    MQeCompressor compressor = getCompressor();
    // The same load-or-match rule applies to the compressor, using the compressor id.
    if (compressor==null) {
      if (compressorId != 0) {
	compressor = (MQeCompressor) MQe.loadObject(MQeAttribute.Compressor_Names[compressorId]);
        MQeTrace.trace(this, (short)-3402,131072L,compressor.type());
      }
    } else 	  
      if (!(compressor.getClass().getName().equals(Compressor_Names[compressorId])))
        throw new MQeException(504, "compressor mismatch");

    // first find a key to use for the encryption
    MQeKey key = getKey(false);

    // if using a cryptor then there must be a key
    if (key==null && cryptor!=null){
      MQeTrace.trace(this, (short)-3405,131072L,null);
      throw new MQeException(508,null);
    }

    // decrypt it now or just use array depending on the cryptor
    byte[] dataEncoded = null;
    // This mirrors encodeData: id 0 means the block was stored without encryption.
    if (cryptorId==0)
      dataEncoded = inFields.getArrayOfByte(ENCRYPTED);
    else {
      dataEncoded=inFields.getArrayOfByte(ENCRYPTED);
      dataEncoded = cryptor.decrypt(null, this, dataEncoded);
    }

    // first expand the compressor if any
    if (compressorId == 0)
      dataFields.restore(dataEncoded);
    else 
      dataFields.restore(compressor.decompress(null,this,dataEncoded));

    // check if it has been tampered with
    CL.sha(null,dataFields.getArrayOfByte(DATA),0,dataFields.getArrayOfByte(DATA).length,hash,0);

    // The data is returned only when the stored hash equals the one recomputed from DATA.
    // Otherwise code 507 is thrown.
    if (MQe.byteToHex(dataFields.getArrayOfByte(HASH)).equals(MQe.byteToHex(hash))) {
      MQeTrace.trace(this, (short)-3403,131072L,null);
      return dataFields.getArrayOfByte(DATA);
    }

    MQeTrace.trace(this, (short)-3404,131072L,null);
    throw new MQeException(507, "data tampering detected");
  }

  /**
   * Closes this attribute.
   *
   * @param channel  the parent channel.
   */
  public void close(MQeChannel channel) {

    // call super to tidy up attribute close
    super.close(channel);
  }

  //--------------------------------------
  // Unsupported methods from base MQeAttribute
  //--------------------------------------

  /**
   * An unsupported attribute method.
   */
  public void activate(MQeAttributeRule rule,MQeAuthenticator authenticator,MQeCryptor cryptor,MQeCompressor compressor){ 
    // do nothing
  }

  /**
   * An unsupported attribute method.
   */
  public boolean isAcceptable(MQeAttribute attribute){
    // This always refuses, whatever attribute is offered.
    return false;
  }

  /**
   * An unsupported attribute method.
   */
  public synchronized void change(MQeChannel channel,MQeAttributeRule rule,MQeAttribute attribute) throws Exception {
    unsupported();
  }

  /**
   * An unsupported attribute method.
   */
  public MQeFields processControl(MQeChannel channel,MQeFields parms) throws Exception {
    unsupported();
    return null;
  }

  /**
   * An unsupported attribute method.
   */
  protected void unsupported() throws Exception {
    // Every unsupported operation that can throw ends here with code 2. The others return null or
    // 0.
    throw new MQeException(2,"Not supported");
  }

  /**
   * An unsupported attribute method.
   */
  public MQeAttributeRule getRule() {
    return null;
  }

  /**
   * An unsupported attribute method.
   */
  public String authenticatedID() {
    return null;
  }

  /**
   * An unsupported attribute method.
   */
  public MQeFields query() throws Exception {
    unsupported();
    return null;
  }

  /**
   * An unsupported attribute method.
   */
  public static MQeAttribute queryReply(MQeFields fields) throws Exception {
    throw new MQeException(2,"Not supported");
  }
  /**
   * An unsupported attribute method.
   */
  public void setRegistry(MQeRegistry registry) throws MQeException {
    throw new MQeException(2,"Not supported");  
  }
  /**
   * An unsupported attribute method.
   */
  public MQeRegistry getRegistry() {
	  return(null);
  }
  /**
   * An unsupported attribute method.
   */
  public int channelState() { 
	  return(0);
  }
  /**
   * An unsupported attribute method.
   */
  public void setChannelState(int state) throws Exception { 
	  unsupported();
  }
  /**
   * An unsupported attribute method.
   */
  public int sequenceNumber(boolean bumpNums) {
	  return(0);
  }

}
