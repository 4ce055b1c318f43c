package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.registry.MQeMiniCertSvrRegistry;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Date;

/**
 * Generate the CA key for the mini certificate server, store its
 * encoded private parts in the registry and create the CA certificate.
 *
 */
public class MQeGenCAKey  extends MQe {


  /**
   * Version stamp
   * 
   */
   public static short[] version  = {2,0,0,6};

  protected static final String CERTIFICATE_NAME = "MiniCertificateServer_MiniCertificate";
  /**
   * Seconds, not milliseconds, to match the time divided by 1000 below. ONE_YEAR = 31,536,000 and
   * TWO_YEARS = 63,072,000.
   */
  protected static final long ONE_YEAR           = 365*24*60*60;
  protected static final long TWO_YEARS          = 2*ONE_YEAR;


 /**
  * Creates a new RSA key and stores its encoded private parts. It then stores a certificate signed
  * with that same key.
  */
 public void generateKey(MQeMiniCertSvrRegistry registry, byte[] password)
    throws Exception {
    // Generate the RSA Key
    BigInteger[] rsaKey         = CL.rsaKey(128, true, true);

    // Put keys on registry
    MQeFields keys              = createKeyFields(rsaKey, password);
    // The key is stored before the certificate is built. If certificate creation fails, the new
    // key is already in the registry.
    registry.putCRTKey(keys);

    // Create the CA certificate
    byte iso3AsciiE65537[]  = new byte[3];    
    // The bytes 01 00 01 read big-endian equal 65537, the public exponent named by the variable.
    iso3AsciiE65537[0]      = (byte)1;
    iso3AsciiE65537[1]      = (byte)0;
    iso3AsciiE65537[2]      = (byte)1;

    // rsaKey[0] is passed as the modulus. A null registry makes createCertificate sign with
    // rsaKey.
    MQeWTLSCertificate caCert = this.createCertificate(rsaKey[0].toByteArray(),
                                                       iso3AsciiE65537,
                                                       null,
                                                       rsaKey);
    MQeFields cert    = new MQeFields();

    cert.putArrayOfByte("WTLS", caCert.getCertificate());
    registry.putCertificate(cert,CERTIFICATE_NAME);
  }

  
  /**
   * Reuses the public key of the stored CA certificate and gives it a fresh two-year validity from
   * now. It is signed with the CA key held in the registry. Throws MQeException 6 if no WTLS
   * certificate is stored.
   */
  public void renewCAKey(MQeMiniCertSvrRegistry registry)
    throws Exception {

    MQeFields caCert            = null;

    caCert                      = registry.read("MiniCert",
                                                CERTIFICATE_NAME);
    if (caCert !=null && caCert.contains("WTLS")) {
      MQeWTLSCertificate cert   = null;
      byte[][] iCfields         = null;

      cert          = new MQeWTLSCertificate(caCert.getArrayOfByte("WTLS"));
      iCfields      = cert.getRSAPublicKey();
      cert          = this.createCertificate(iCfields[0],
                                             iCfields[1],
                                             registry,
                                             null);
      MQeFields newCAcert        = new MQeFields();

      newCAcert.putArrayOfByte("WTLS", cert.getCertificate());
      registry.putCertificate(newCAcert, CERTIFICATE_NAME);

    } else {
        throw new MQeException(6,
                               "cannot read " + CERTIFICATE_NAME);
    }
  }


  /**
   * Create a WTLS CA certificate for the given RSA public key, signed either
   * with the given key pair or, when a registry is given, with the CA key it holds.
   */
 private MQeWTLSCertificate createCertificate(byte[] modulus,
                                            byte[] pubEx,
                                            MQeMiniCertSvrRegistry registry,
                                            BigInteger[] caKeys)
       throws Exception{

    MQeWTLSCertificate    caCert        = new MQeWTLSCertificate();
    String                name          = null;
 
    // Issuer and subject are the same name, so the certificate signs itself. The name depends on
    // the local host name at call time.
    name          = "MQeMCS@" + InetAddress.getLocalHost().getHostName() + "; ; ";
    caCert.setIssuer(name);
    // Get the date
    long toDayInSeconds = new Date().getTime() / 1000;
    caCert.setNotBefore(toDayInSeconds);
    // Get the notAfter date 2 years
    caCert.setNotAfter(toDayInSeconds + TWO_YEARS);
    // Format the subject
    caCert.setSubject(name);
    // Format the RSA public key into the certificate
    caCert.setRSAPublicKey(modulus, pubEx);
    // Get the digest of the cert and sign it
    byte[] toBeSigned   = caCert.getToBeSigned();
    // CL.sha writes its digest into this 20-byte buffer, which is then signed.
    byte[] digest       = new byte[20];

    CL.sha(null, toBeSigned, 0, toBeSigned.length, digest, 0);
 
    if (registry == null) { 
      byte[] signature      = CL.rsa(true, 3, caKeys, digest, 0, digest.length);
      caCert.setSignature(signature);
    } else {
      // sign with the CA private key held in the registry
      caCert.setSignature(registry.crtKeySign(digest));
    }
    return(caCert);

 }
  
  /**
   * Create keyFields from the RSA key pair.
   * These will be stored in a safe registry
   * 
   * @param rsaKey <code>BigInteger[]</code> key pair
   * @param pck <code>byte[]</code> password
   * 
   * @return keys <code>MQeFields</code> fields with safe key entries prepared.
   * 
   * @exception  Exception
   */
  private static MQeFields createKeyFields(BigInteger[] rsaKey, byte[] pck) throws Exception {
  
    MQeFields keys        = null;

    // encode the rsa private keys ready for safe storage in the registry

    // key encode state, each key uses this seed so it is reset, and reused.
    byte[] ekeySeed = CL.rc4key(pck,0,16);
    // state starts as a copy of the seed. Each field below is encoded from this same starting
    // state, so each must be decoded from a fresh copy of the seed.
    byte[] state = new byte[ekeySeed.length];
    System.arraycopy(ekeySeed,0,state,0,ekeySeed.length);

    // Entries 3 to 7 of the key array are stored. Entries 0 to 2 are not written to the registry
    // here.
    byte[] sP = rsaKey[3].toByteArray();
    byte[] pri1 = new byte[sP.length];
    CL.rc4(state, sP,0,sP.length,pri1,0);

    // reset the key encode status
    System.arraycopy(ekeySeed,0,state,0,ekeySeed.length);
    sP = rsaKey[4].toByteArray();
    byte[] pri2 = new byte[sP.length];
    CL.rc4(state,sP,0,sP.length,pri2,0);

    // reset the key encode status
    System.arraycopy(ekeySeed,0,state,0,ekeySeed.length);
    sP = rsaKey[5].toByteArray();
    byte[] exp1 = new byte[sP.length];
    CL.rc4(state,sP,0,sP.length,exp1,0);

    // reset the key encode status
    System.arraycopy(ekeySeed,0,state,0,ekeySeed.length);
    sP = rsaKey[6].toByteArray();
    byte[] exp2 = new byte[sP.length];
    CL.rc4(state,sP,0,sP.length,exp2,0);

    // reset the key encode status
    System.arraycopy(ekeySeed,0,state,0,ekeySeed.length);
    sP = rsaKey[7].toByteArray();
    byte[] crtc = new byte[sP.length];
    CL.rc4(state,sP,0,sP.length,crtc,0);

    // ready to save the reg keys
    keys = new MQeFields();
    // These field names are the registry entries holding the encoded parts. Renaming them changes
    // what is stored.
    keys.putArrayOfByte("pri1", pri1);
    keys.putArrayOfByte("pri2", pri2);
    keys.putArrayOfByte("exp1", exp1);
    keys.putArrayOfByte("exp2", exp2);
    keys.putArrayOfByte("crtc", crtc);

    return(keys); 
  }

}
