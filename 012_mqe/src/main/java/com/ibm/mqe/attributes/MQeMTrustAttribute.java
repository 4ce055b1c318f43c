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
import com.ibm.mqe.registry.MQePrivateRegistry;
import com.ibm.mqe.registry.MQePublicRegistry;
import com.ibm.mqe.registry.MQeRegistry;

import java.math.BigInteger;
import java.util.Date;

/**
 *
 *  Provides WTLS  Mini Certificates based encryption of MQeMessage objects 
 *  with a MQeChannel.<br>  
 *  
 */
public class MQeMTrustAttribute extends MQeAttribute {

  /**
   * Unique identifier for this version of the MQeMAttribute.
   *
   */
  public static short[] version = { 2, 0, 0, 6 };

  protected MQePublicRegistry publicRegistry = null;
  protected MQeRegistry privateRegistry      = null;

  // data element names
  public static final String DATA = "\u00a8";
  public static final String HASH = "\u00a9";
  public static final String SIGNATURE = "\u00aa";
  public static final String ENCRYPTED = "\u00ab";
  public static final String WRAPPED_KEY = "\u00ac";
  public static final String SENDER = "\u00ad";
  public static final String RECIPIENT  = "\u00ae";

  // server and network to request Mini Certs from when they are not available locally
  protected String homeServer     = null;
  protected String homeNetwork    = null;

  /**
   * Certificate checking is on by default. When it is off, checkCertificate returns at once.
   */
  private boolean validateCertificates = true;
  /**
   * This is static, so it is shared by every instance. It is filled once by the first instance
   * that checks a certificate, from that instance's private registry, and later instances reuse
   * it.
   */
  private static BigInteger[] serverKey = null;
  /**
   * Creates an MQeMTrustAttribute for a messsage.
   *
   * @param authenticator    The user authenticator.
   * @param cryptor          The message cryptor.
   * @param compressor       The message compressor.
   * @exception MQeException
   *
   */
  public MQeMTrustAttribute(MQeAuthenticator authenticator,MQeCryptor cryptor,MQeCompressor compressor) throws MQeException {
    // authentication is done with Mini-Certs, so set to null in the base Attribute
    setAuthenticator(null);
    // but must check that this attribute has its own Cryptor, though
    if (cryptor==null)
      throw new MQeException(2,"invalid cryptor");
    // Unlike the plain message attribute, a cryptor is mandatory here, because the shared key must
    // encrypt something. The compressor is stored without a check.
    if (MQeAttribute.isValidCryptorForMsgAttr(cryptor.type())) {
      setCryptor(cryptor);
      setCompressor(compressor);
    } else
      throw new MQeException(2,"invalid cryptor");
  }

  /**
   * Sets a public Registry using this attribute.
   *
   * @param registry  The PublicRegistry to be used.
   * @exception MQeException
   *
   */
  public void setPublicRegistry(MQePublicRegistry registry) throws MQeException {

    // Each registry can be set only once. A second call after a non-null registry fails with code
    // 12, but a null argument leaves it settable.
    if (this.publicRegistry==null)
      this.publicRegistry = registry;
    else
      throw new MQeException(12, "illegal SetPublicRegistry");
  }

  /**
   * Sets a private Registry using this attribute.
   *
   * @param registry  The PrivateRegistry to be used.
   * @exception MQeException
   *
   */
  public void setPrivateRegistry(MQePrivateRegistry registry) throws MQeException {

    if (this.privateRegistry==null)
      this.privateRegistry = registry;
    else
      throw new MQeException(12, "illegal SetPrivateRegistry");
  }


  /**
   * Sets the home server to be used to request Mini Certs when 
   * they are not available locally.
   *
   * @param registryName  The name of the server to be used.
   *
   */
  public void setHomeServer(String registryName) {
    // With no network given, "Network" is used.
    setHomeServer(registryName, "Network"); 
  }

  /**
   * Sets the home server to be used to request Mini Certs when 
   * they are not available locally.
   *
   * @param registryName  The name of the server to be used.
   * @param domainMarker	The Home network/domain name
   */
  public void setHomeServer(String registryName, String domainMarker) {
    this.homeServer  = registryName; 
    this.homeNetwork = domainMarker;
  }

  public void setTarget(String target) throws MQeException {
    super.setTarget(target);
  }

  //--------------------------------------
  // MQeAttribute overrides for MQeMessage
  //--------------------------------------

  /**
   *
   * Signs and encrypts the body of a message for the target registry.
   *
   * @param channel     The parent channel.
   * @param data        The message to be encoded.
   * @param offset      Offset of the data field within the message to be protected.
   * @param length      Length of the data field within the message to be 
   *                    protected.
   * @return The encoded data.
   * @exception MQeException, indicating that the encode failed.
   *
   */
  public byte[] encodeData(MQeChannel channel, byte[] data, int offset, int length) throws Exception {

    // quick out if no data
    if (data==null) return data;

    MQeFields outFields  = new MQeFields();
    MQeFields dataFields = new MQeFields();
    byte[] hash = new byte[20];
    byte[] signature = null;
    // 16 fresh random bytes per message become the symmetric key. They travel only wrapped under
    // the recipient's public key.
    byte[] sharedKeySeed = new byte[16];

    if (privateRegistry==null || publicRegistry==null) {
      MQeTrace.trace(this, (short)-3606,131072L,"sender or recipient Registry not available");
      throw new MQeException(506,"cannot protect data, sender or recipient Registry not available");
    }

    // makes a hash
    CL.sha(null,data,0,data.length,hash,0);

    // get Mini Cert private key and sign the hash
    signature = privateRegistry.crtKeySign(hash);
	
    // add the data, the hash and the signature to the dataFields
    dataFields.putArrayOfByte(DATA,  data);
    dataFields.putArrayOfByte(HASH,  hash);
    dataFields.putArrayOfByte(SIGNATURE,  signature);

    // create the shared key from some random bytes
    MQeKey.random(sharedKeySeed, 0, sharedKeySeed.length);
    // set the keystring into this attribute
    // first find a key to use for the encryption
    MQeKey key = getKey(false);
    // create a key if not available
    if (key==null) {
      key = new MQeKey();
      setKey(key);
    }
    // The key is replaced on every call and stays set afterwards. decodeData applies the same
    // ASCII conversion to the unwrapped seed, so both ends derive the same key.
    key.setLocalKey(MQe.byteToAscii(sharedKeySeed));

    // encrypt data
    outFields.putArrayOfByte(ENCRYPTED, getCryptor().encrypt(null,this, dataFields.dump()));

    // With no target set, the private registry's target registry name is used and kept for later
    // messages. If that is also null, code 306 is thrown.
    if (getTarget()==null) {
      setTarget(privateRegistry.getTargetRegistryName());
      if (getTarget()==null) throw new MQeException(306,"target registry name not available");
    }
  
    MQeTrace.trace(this, (short)-3600,131072L,this.getTarget());
		
    // get Mini Cert of target from local certificate cache - public registry
    MQeFields targetCert = null;
    // Any failure to find or request the certificate is traced and swallowed. targetCert then
    // stays null and the 505 below is thrown.
    try {
      targetCert = publicRegistry.getCertificate(this.getTarget());
      if (targetCert != null) {
        MQeTrace.trace(this, (short)-3601,131072L,this.getTarget(),publicRegistry.getRegistryName());
      } else {
        MQeTrace.trace(this, (short)-3602,131072L,null);
        if (homeServer != null) {
          MQeTrace.trace(this, (short)-3603,131072L,homeServer);
          targetCert = publicRegistry.requestCertificate(this.getTarget(), this.homeServer, homeNetwork); 
        } else {
          MQeTrace.trace(this, (short)-3604,131072L,this.homeServer);
        }
      } 
    } catch (Exception e) {
      MQeTrace.trace(this, (short)-3605,131072L,"target (recipient) Mini Certificate not available");
    }
  
    // use Mini Certs
    if (targetCert != null && targetCert.contains("WTLS")) {
      // checkCertificate throws on a bad server signature, a wrong subject or an expired
      // certificate, unless validation is switched off.
      MQeWTLSCertificate cert = new MQeWTLSCertificate(targetCert.getArrayOfByte("WTLS"));  
      checkCertificate(this.getTarget(), cert);
	
      // encrypt shared key using target's public key
      outFields.putArrayOfByte(WRAPPED_KEY, MQeSharedKey.wrap(cert.getRSAIntegers(), sharedKeySeed));
      // include sender and recipient details in the message header
      outFields.putAscii(SENDER, privateRegistry.getRegistryName()); 
      outFields.putAscii(RECIPIENT, this.getTarget());

      return outFields.dump();
    } else
      throw new MQeException(505,"cannot protect data, target Mini Certificate not available");
  }

  /**
   *
   * Decodes the body of a message using the attributes private key.
   *
   * @param channel     The parent channel.
   * @param data        The message to be decoded.
   * @param offset      Offset of the data within the data block.
   * @param length      Length of the data within the data block.
   * @return The decoded data.
   * @exception MQeException, indicating that the decode failed.
   *
   */
  public byte[] decodeData(MQeChannel channel, byte[] data, int offset, int length) throws Exception {

    // quick out if no data
    if (data==null) return data;

    MQeFields inFields   = new MQeFields();
    MQeFields dataFields = new MQeFields();
    byte[] hash = new byte[20];
    BigInteger[] senderPubKey = null;
    byte[] signature = null;
    byte[] sharedKeySeed = null;

    // load the message
    inFields.restore(data);
    String senderName = inFields.getAscii(SENDER);

    // Both registries are needed on this side too: the private one unwraps the key, and the public
    // one supplies the sender's certificate.
    if (privateRegistry==null || publicRegistry==null) {
      MQeTrace.trace(this, (short)-3618,131072L,inFields.getAscii(RECIPIENT)+"sender or recipient Registry not available");
      throw new MQeException(506,"cannot recover data sender or recipient Registry not available");
    }

    // A message addressed to another registry is rejected with code 506 before any unwrapping or
    // decryption.
    if (!inFields.getAscii(RECIPIENT).equals(privateRegistry.getRegistryName())) {
      MQeTrace.trace(this, (short)-3608,131072L,inFields.getAscii(RECIPIENT),privateRegistry.getRegistryName());
      throw new MQeException(506,"intended recipient's PrivateRegistry not available");             
    } else { 
      MQeTrace.trace(this, (short)-3607,131072L,privateRegistry.getRegistryName());

      // use Mini Cert private key to recover shared symmetric cryptor key
      sharedKeySeed = privateRegistry.crtKeyDec(inFields.getArrayOfByte(WRAPPED_KEY));

      // set the keystring into this attribute
      // first find a key to use for the encryption
      MQeKey key = getKey(false);
      // create a key if not available
      if (key==null) {
        key = new MQeKey();
        setKey(key);
      }
      key.setLocalKey(MQe.byteToAscii(sharedKeySeed));
      
      // decrypt data fields
      dataFields.restore(getCryptor().decrypt(null,this, inFields.getArrayOfByte(ENCRYPTED)));
     
      // check if the message has been tampered with
      CL.sha(null,dataFields.getArrayOfByte(DATA),0,dataFields.getArrayOfByte(DATA).length,hash,0);
      // The checks run in a fixed order: hash (507), then the sender certificate (505), then the
      // signature (502).
      if (MQe.byteToHex(dataFields.getArrayOfByte(HASH)).equals(MQe.byteToHex(hash))) {
	MQeTrace.trace(this, (short)-3609,131072L,senderName);
	
        // get Mini Cert of sender from local certificate cache - public registry
        MQeFields senderCert = null;
        try {
          senderCert = publicRegistry.getCertificate(senderName);
          if (senderCert != null) {
            MQeTrace.trace(this, (short)-3610,131072L,senderName);
          } else {
            MQeTrace.trace(this, (short)-3611,131072L,null);
            if (homeServer != null) {
              MQeTrace.trace(this, (short)-3612,131072L,homeServer);
              senderCert = publicRegistry.requestCertificate(senderName, homeServer, homeNetwork); 
            } else
              MQeTrace.trace(this, (short)-3613,131072L,this.homeServer);
          } 
        } catch (Exception e) {
          MQeTrace.trace(this, (short)-3614,131072L,senderName+" MiniCert not available");
        }

	// if sender certificate available in cache
	if (senderCert != null && senderCert.contains("WTLS")) {
	  MQeWTLSCertificate cert = new MQeWTLSCertificate(senderCert.getArrayOfByte("WTLS"));
	  checkCertificate(senderName, cert);
	
	  // validate signature using sender's public key
	  senderPubKey = cert.getRSAIntegers();  
	  signature = dataFields.getArrayOfByte(SIGNATURE);
	
	  // The signature is verified against the recomputed hash, which at this point equals the HASH
	  // field.
	  if(CL.verifyISO9796(senderPubKey, hash, 0, hash.length, signature, 0, signature.length)) {
	    MQeTrace.trace(this, (short)-3615,131072L,senderName);
	    return dataFields.getArrayOfByte(DATA);
	  } else{
	    MQeTrace.trace(this, (short)-3616,131072L,senderName);
	    throw new MQeException(502,"validating data from "+senderName+",bad signature"); 
	  }
	} else
	  throw new MQeException(505,"cannot recover data, sender's MiniCert not available");
      }
      // This is reached only when the hashes differ, since the matching branch always returns or
      // throws.
      MQeTrace.trace(this, (short)-3617,131072L,senderName);
      throw new MQeException(507,"validating data from "+senderName+", data tampering detected"); 
    }
  }

  /**
   * Switch cerificate validation on or off.
   * 
   * Certificate validation should be disabled only if absolutely necessary. 
   * By default it is enabled and calls can be made to disable it.
   * 
   * @param enable  true to validate certificates, false to skip validation.
   */
  public void validateCertificate(boolean enable) {	  
	  this.validateCertificates = enable;
  }
  
  
  /**
   * Closes this attribute.
   *
   * @param channel     The parent channel.
   */
  public void close(MQeChannel channel) {
    // call super to tidy up attribute close
    super.close(channel);
  }

  /*
   * Validates a Mini-Certificate against the key of the Mini-Certificate server,
   * then checks its subject name and its validity period.
   */
  private void checkCertificate(String entityName, MQeWTLSCertificate cert) throws Exception {

    if (!this.validateCertificates)
      return;

    MQeTrace.trace(this, (short)-3626,131072L,entityName);

    // get Mini-Cert Server MiniCert
    loadServerKey();

    // create hash of MiniCert TBS components
    byte[] toBeSigned = cert.getToBeSigned();
    MQeTrace.trace(this, (short)-3627,131072L,(new Integer(toBeSigned.length)).toString());
    byte[] hash = new byte[20];
    CL.sha(null,toBeSigned,0,toBeSigned.length,hash,0);
  
    byte[] signature = cert.getSignature();	
    String subjectName = cert.getSubjectString();	
  	
    // Only the subject text before the first "; " is compared. For example, "QM1; x" becomes
    // "QM1", which must equal entityName exactly.
    int index = subjectName.indexOf("; ");	
    if (index > -1)
      subjectName = subjectName.substring(0, index); 
  	
    MQe.log((byte) 4, 1010, " > validating "+subjectName+" MiniCert");

    // check signature of hashed MiniCert TBS components using stored public signature key of the server
    if(CL.verifyISO9796(serverKey, hash, 0, hash.length, signature, 0, signature.length)) {
      MQeTrace.trace(this, (short)-3628,131072L,subjectName);
      MQe.log((byte) 0, 1010, " > "+subjectName+" MiniCert validated OK");
    } else{
      MQeTrace.trace(this, (short)-3629,131072L,subjectName);
      MQe.log((byte) 1, 1010, " > error validating" + subjectName);
      throw new MQeException(502,"MiniCert = "+subjectName);
    }
  
    // check entityName
    if(!entityName.equals(subjectName)) {
      MQeTrace.trace(this, (short)-3630,131072L,entityName,subjectName);
      throw new MQeException(510,"Bad subject name in certificate "+entityName);
    }
  
    // check currency of the certificate, times in seconds
    long time = (new Date()).getTime() / 1000L;
    // Times are seconds since the epoch. The start is moved back one hour and both bounds are
    // exclusive. For example, with notBefore 10000 the certificate is accepted for times 6401
    // through notAfter - 1.
    long fromTime = cert.getNotBefore() - 3600L;
    long toTime = cert.getNotAfter();

    boolean isValid = true;

    if(!((fromTime < time) && (time < toTime)))
      isValid = false; 

    if(isValid) 
      MQeTrace.trace(this, (short)-3631,131072L,subjectName);
    else {
      MQeTrace.trace(this, (short)-3632,131072L,subjectName);
      throw new MQeException(503,"MiniCert = "+subjectName); 
    }

  }

  //get the Mini-Cert Server public key from the certificate stored in the registry
  private void loadServerKey() throws Exception{

    // The server key is read once, from the record "MiniCertificateServer_MiniCertificate" under
    // "MiniCert". If the record is missing, code 505 is thrown and the key stays null, so the next
    // call tries again.
    if(serverKey == null){
	
	// get Mini-Cert Server MiniCert from local cache
	MQeFields subjectObject = privateRegistry.read("MiniCert", "MiniCertificateServer_MiniCertificate");

	if(subjectObject == null || (!subjectObject.contains("WTLS"))) {
	  MQeTrace.trace(this, (short)-3633,1L,"Mini-Certificate Server's");
	  throw new MQeException(505,"cannot validate msg, Mini-Cert Server's certificate not available");
	}

	MQeWTLSCertificate cert = new MQeWTLSCertificate(subjectObject.getArrayOfByte("WTLS"));
	serverKey = cert.getRSAIntegers();	
	}
  }




  //--------------------------------------
  // Unsupported methods from base MQeAttribute
  //--------------------------------------

  /**
   *
   * An unsupported attribute method.
   *
   */
  public void activate(MQeAttributeRule rule,MQeAuthenticator authenticator,MQeCryptor cryptor,MQeCompressor compressor) {
    // do nothing
  }
  /**
   * An unsupported attribute method.
   *
   * @param channel     The parent channel.
   * @param parms  The activation parameters.
   * @exception MQeException, always thrown.
   *
   */
  public void activateMaster(MQeChannel channel,com.ibm.mqe.MQeFields parms) throws Exception {
      // Here the activation calls always fail with code 2, unlike the plain message attribute,
      // which passes them on.
      throw new MQeException(2,"Not supported");  
  }

  /**
   * An unsupported attribute method.
   *
   * @param channel          The parent channel.
   * @param parms       The request activation parameters from the master.
   * @exception MQeException, always thrown.
   *
   */
  public void slaveResponse(MQeChannel channel,com.ibm.mqe.MQeFields parms) throws Exception {
    throw new MQeException(2,"Not supported");  
  }

  /**
   * An unsupported attribute method.
   *
   * @param channel          The parent channel.
   * @param requestParms     The activation parameters from the master.
   * @param replyParms       The reply parameters to be sent back to the master.
   * @exception MQeException, always thrown.
   *
   */
  public void activateSlave(MQeChannel channel,com.ibm.mqe.MQeFields requestParms,com.ibm.mqe.MQeFields replyParms) throws Exception { 
    throw new MQeException(2,"Not supported");  
  }

  /**
   * An unsupported attribute method.
   */
  public boolean isAcceptable(MQeAttribute attribute){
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

  // checks that both the private and the public registry are set
  public void checkKey() throws MQeException {
    // This tests the same condition as encodeData and decodeData, but reports code 508 instead of
    // 506.
    if (privateRegistry==null || publicRegistry==null) {
      throw new MQeException(508,"Private or public registry not set!");   
    }
  }
}
