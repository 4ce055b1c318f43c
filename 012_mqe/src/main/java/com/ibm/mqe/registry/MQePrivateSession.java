/*
 * Opens a PIN-protected registry session and manages the entity's Mini Certificate and CRT key
 * within it. open_sp runs the base open, strips PIN and KeyRingPassword from the registry's init
 * parameters, keeps a SHA digest of the key ring password, and then either finds an existing Mini
 * Certificate or requests one when CAIPAddrPort is given. checkPin and the PIN methods store and
 * compare an RC4-protected copy of the entity name under the EntityId entry. crtKeyDec_sp and
 * crtKeySign_sp rebuild an RSA CRT key from the EntityCRTKey entry using that digest, so they
 * depend on open_sp having run first.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.attributes.CL;
import com.ibm.mqe.attributes.MQeMiniCertRequest;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertificate;

import java.math.BigInteger;

/**
 * Private registry subclass of {@link com.ibm.mqe.registry.MQeFileSession} that validates
 * a user's PIN to the correct private registry.
 * 
 */
class MQePrivateSession extends MQeFileSession
{
  /**
   * WebSphere MQ Everyplace version identifier.
   */
  public static short[] version = {2, 0, 0, 6};

  /* -- Member fields -- */
  private String EntityName = null;
  /**
   * Set only by open_sp, when a Mini Certificate is found or downloaded; isSecure_sp reports it.
   */
  private boolean isSecure = false;
  /**
   * Set by checkPin when it creates the EntityId entry, so that open_sp's failure paths remove
   * only an entry made during this open.
   */
  private boolean addedPIN = false;
  /**
   * SHA digest of the key ring password; getCRTKey uses its first 16 bytes as the RC4 key, so it
   * stays null if KeyRingPassword was not supplied.
   */
  private byte[] KeyRingPwdDig; 
  private static long perm = 2064737499334935870L;   /* unused */



  public MQePrivateSession()
  {
  }

  /* -- package methods -- */

  public void open_sp(MQeRegistry registry) throws MQeException
  {
    // The base open runs first; open_sp then reads registry.initParms, which must still hold PIN.
    super.open_sp(registry);

    EntityName = registry.getRegistryName();
    MQeFields init = registry.initParms;

    String pin = "";
    try {
      pin = init.getAscii("PIN").trim();
      init.delete("PIN");

      if (init.contains("KeyRingPassword"))
      {
        String pwStr = init.getAscii("KeyRingPassword").trim();

        if (pwStr != null) 
        {
          KeyRingPwdDig = new byte[20];
          CL.sha(null, MQe.asciiToByte(pwStr), 0, pwStr.length(), KeyRingPwdDig, 0);
        } 

        init.delete("KeyRingPassword");
      }

    }
    catch (Exception e)
    {
      // A missing PIN makes getAscii or trim fail here; any EntityId entry added during this open
      // is removed before the failure is reported as code 304.
      try {
        if (addedPIN)
          deleteEntry_sp("EntityId", EntityName);
      }
      catch (Exception e2) { }
      MQeTrace.trace(this, (short) -22200, 32769L,
                    e);
        throw new MQeException(304,
                    "Registry Open Failed",
                    "Msg="+e);

    }

    MQeMiniCertRequest mcr = null;

    try
    {
      // check for this entity's mini certificate...
      MQeTrace.trace(this, (short) -22201, 2097152L,
                    EntityName);

      // An existing certificate is enough to mark the session secure; no request is made.
      MQeFields fields = this.read_sp("MiniCert", EntityName + "_MiniCertificate");
      if (fields != null)
      {
        MQeTrace.trace(this, (short) -22202, 2097152L,
                    EntityName);
        MQeTrace.trace(this, (short) -22203, 2097152L,
                    EntityName);
        isSecure = true;
      }
      else
      {
        // mini cert request...
        MQeTrace.trace(this, (short) -22204, 1L,
                    EntityName);

        String caip = null;
        if (init.contains("CAIPAddrPort"))
        {   
          caip = init.getAscii("CAIPAddrPort").trim();
        }
        // Without CAIPAddrPort and without a stored certificate, open succeeds but isSecure stays
        // false.
        if (caip != null)
        {
          MQeTrace.trace(this, (short) -22205, 2097152L,
                    caip);

          String certReqPin = null;
          if (init.contains("CertReqPIN"))
          {
            certReqPin = init.getAscii("CertReqPIN").trim();
          }

          // local key ring pin
          mcr = new MQeMiniCertRequest();
          mcr.connect(caip);

          // The request is made with the key ring digest, which may still be null if no
          // KeyRingPassword was given.
          mcr.createRequest(registry, EntityName, certReqPin, KeyRingPwdDig);
          mcr.getServerMiniCert(registry);

          mcr.disconnect();

          isSecure = true;

          MQeTrace.trace(this, (short) -22206, 2097152L,
                    EntityName);
        }
      }
    }
    catch (Exception e)
    {
      // On any failure the connection is closed and every credential entry for this entity is
      // deleted, along with the server certificate, so a half-finished download leaves nothing
      // behind. Delete errors are ignored.
      if (mcr != null) mcr.disconnect();

      try {
        if (addedPIN)
          deleteEntry_sp("EntityId", EntityName);

        deleteEntry_sp("EntityCRTKey", EntityName + "_CRTKey");
        deleteEntry_sp("MiniCert", EntityName + "_MiniCertificate");
        deleteEntry_sp("MiniCert", "MiniCertificateServer_MiniCertificate");
      }
      catch (Exception e2) { }

      MQeTrace.trace(this, (short) -22207, 1L,
                    e);

      String rmsg = null;
      // A NullPointerException gets a fixed message; any other exception has its text included.
      // Both are raised as code 351.
      if (e instanceof NullPointerException)
      {
        rmsg = "Certificate Request Failed";
      }
      else
      {
        rmsg = "Registration exception = "+ e.toString();
      }

      throw new MQeException(351, rmsg);
    }
  }


  /**
   * Validate a registry password against a key ring
   * associated with the registry correctly 
   * @see com.ibm.mqe.registry.MQeFileSession
   *
   * @param  registry The MQeRegistry whose registry key to use.
   * @param  pin_p Fields holding the WTLS certificate to verify against.
   */
  public static void validateKeyRingPasswd(MQeRegistry registry,  MQeFields pin_p)
         throws MQeException
  {
    boolean b=false;
    MQeException ex = null;

    try
    {
      // A fixed 20-byte block is signed with the registry's CRT key and checked against the RSA
      // integers in the WTLS certificate. A mismatch shows that the key ring password did not
      // decrypt the key correctly.
      byte[] test = new byte[] { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20 };
      byte[] testenc = registry.crtKeySign(test);

      MQeWTLSCertificate mqewc = new MQeWTLSCertificate(pin_p.getArrayOfByte("WTLS"));

      b = !CL.verifyISO9796(mqewc.getRSAIntegers(), test, 0, test.length,
               testenc, 0, testenc.length) ;
    }
    catch (Exception e)
    {
      // Any exception in the check counts as a failed verification, so the same 351 error is
      // thrown.
      b = true;
      MQeTrace.trace(null, (short) -22214, 32769L,
                    e);
    }

    if (b)
    {
      ex = new MQeException(351,
                            "Possibly Bad Key Ring Password");
      MQeTrace.trace(null, (short) -22213, 32769L,
                    ex);
      throw ex;

    }
  }


  void checkPin(String name, MQeFields init) throws Exception
  {
    String pwStr = null;

    // A PIN field that is present is trimmed, so leading or trailing spaces do not change the
    // stored value.
    if (init.contains("PIN")) pwStr = init.getAscii("PIN").trim();

    String msg = null;
    if (name == null)
    {
      msg = "name="+name;
    }

    if (pwStr == null)
    {
      msg = ((msg == null) ? "" : (msg + ", ")) + "PIN=null";
    }

    if (msg != null)
    {
      MQeTrace.trace(this, (short) -22208, 1L,
                     name, "BadPIN");
      throw new MQeException(350,
                    "PrivateRegistry Open failed: code="+
                    350+
                    " (" + msg + ")");
    }

    MQeFields ifields = new MQeFields();
    ifields.putArrayOfByte("protpin", protectPIN(name, pwStr));

    // The first open with a given name creates the EntityId entry from this PIN. Later opens must
    // yield byte-equal protpin bytes, or they fail with code 350.
    MQeFields ofields = read_sp("EntityId", name);
    if (ofields == null)
    {
      createEntry_sp("EntityId", name, ifields);
      addedPIN = true;

      MQeTrace.trace(this, (short) -22209, 2097152L,
                     null);
    }
    else if (!ifields.isEqualTo(ofields))
    {
      MQeTrace.trace(this, (short) -22210, 1L,
                     name, "BadPIN");
      throw new MQeException(350,
                    "Activating "+name+
                    " PrivateRegistry: code="+
                    350+
                    " (bad PIN)");
    }
  }

  public void cleanUp_sp(String pwStr_p) throws MQeException
  {
    MQeFields pin_p = new MQeFields();

    try
    {
      // A null PIN leaves pin_p empty, so it is compared as an empty field set against the stored
      // entry.
      if (pwStr_p != null)
      {
        pin_p.putArrayOfByte("protpin", protectPIN(EntityName, pwStr_p));
      }

      if (!pin_p.isEqualTo(read_sp("EntityId", EntityName)))
      {
        throw new Exception("Bad current PIN provided");
      }

      // A failed delete is ignored once the PIN matched; other failures become code 319.
      try{
        deleteEntry_sp("EntityId", EntityName);
      }catch (MQeException e){  }
    }
    catch(Exception e1)
    {
      throw new MQeException(319, e1.getMessage());
    }
  }

  public boolean hasPIN_sp() { return true; }

  public boolean isSecure_sp() { return isSecure; }

  public void resetPIN_sp(final String oldStr_p, final String newStr_p) throws MQeException {

    MQeFields pin_p = new MQeFields();
    try {
      if (oldStr_p != null)
      {
        pin_p.putArrayOfByte("protpin", protectPIN(EntityName, oldStr_p));
      }

      // The old PIN must reproduce the stored protpin before the new one replaces it in the same
      // fields object and is written with update_sp. Failures become code 316.
      if (!pin_p.isEqualTo(read_sp("EntityId", EntityName)))
      {
        throw new Exception("Bad current PIN provided");
      }

      if (newStr_p == null)
      {
        throw new Exception("Bad new PIN provided");
      }
      pin_p.putArrayOfByte("protpin", protectPIN(EntityName, newStr_p));
  
      update_sp("EntityId", EntityName, pin_p);
    }
    catch (Exception e) 
    {
      throw new MQeException(316, e.getMessage());
    }
  }

  public byte[] crtKeyDec_sp(byte[] toDecrypt) throws MQeException
  {
    BigInteger[] key = new BigInteger[8];
    try
    {
      MQeFields fields = this.read_sp("MiniCert", EntityName + "_MiniCertificate");

      // getCRTKey fills slots 3 to 7. Slots 0 and 1 are then set from the certificate's public key
      // before unwrapping.
      key = getCRTKey();

      if (fields == null || !fields.contains("WTLS")) 
      {
        throw new Exception( "Mini certificate not available" );
      }
      if (key == null ) 
      {
        throw new Exception( "CRT key not available" );
      }

      MQeWTLSCertificate mqewc = new MQeWTLSCertificate(fields.getArrayOfByte("WTLS"));
      byte[][] publicKey = mqewc.getRSAPublicKey() ;
      key[0] = new BigInteger(publicKey[0]);
      key[1] = new BigInteger(publicKey[1]);

      return MQeSharedKey.unwrap( key , toDecrypt );
    }
    catch (Exception e)
    {
      MQeTrace.trace(this, (short) -22211, 163841L,
                     e);
      throw new MQeException(317, e.toString());
    }
  }

  /**
   * Unlike decryption, signing places the second public-key part in slot 2, not slot 1.
   */
  public byte[] crtKeySign_sp(byte[] toSign) throws MQeException
  {

    BigInteger[] key = new BigInteger[8];
    try
    {
      MQeFields fields = this.read_sp("MiniCert", EntityName + "_MiniCertificate");

      key = getCRTKey();

      if (fields == null || !fields.contains("WTLS")) 
      {
        throw new Exception( "Mini certificate not available" );
      }
      if (key == null ) 
      {
        throw new Exception( "CRT key not available" );
      }

      MQeWTLSCertificate mqewc = new MQeWTLSCertificate(fields.getArrayOfByte("WTLS"));
      byte[][] publicKey = mqewc.getRSAPublicKey() ;
      key[0] = new BigInteger(publicKey[0]);
      key[2] = new BigInteger(publicKey[1]);

      // Only the first 20 bytes of toSign are processed, which matches the 20-byte test block in
      // validateKeyRingPasswd.
      return CL.rsa(true, 3, key , toSign, 0, 20);
    }
    catch (Exception e)
    {
      MQeTrace.trace(this, (short) -22212, 163841L,
                     e);
      throw new MQeException(318, e.toString());
    }
  }


  /**
   * The PIN is hashed with SHA to 20 bytes, and the first 16 bytes become an RC4 key. That key
   * encrypts the name's ASCII bytes, so the result has the name's length: five bytes for a name
   * such as "Alice". A different PIN gives different bytes for the same name.
   */
  private byte[] protectPIN(String name, String pwStr)  throws MQeException
  {
    byte[] digest = new byte[20];
    CL.sha(null, MQe.asciiToByte(pwStr), 0,
                 pwStr.length(), digest, 0);

    int i = 0;
    byte[] digest16 = new byte[16];
    // The loop body is empty; the copy happens in the update expression, which assigns digest[i]
    // to digest16[i] before i advances.
    for (i=0;i<16;digest16[i]=digest[i++]);
    byte[] state = CL.rc4key(digest16, 0, digest16.length);

    byte[] out = new byte[name.length()];
    CL.rc4(state, MQe.asciiToByte(name), 0,
                  name.length(), out, 0 );

    return out;
  }

  private BigInteger[] getCRTKey() throws Exception
  {
    // Slots 3 to 7 receive pri1, pri2, exp1, exp2 and crtc. Slots 0 to 2 are left null for the
    // callers to fill.
    BigInteger[] key = new BigInteger[8];
    MQeFields fields = new MQeFields();
    fields = this.read_sp("EntityCRTKey", EntityName + "_CRTKey");

    // The key schedule is built once; each part below is decrypted with a fresh copy of it. If no
    // EntityCRTKey entry exists, fields is null and the reads below throw, which the callers wrap
    // as 317 or 318.
    byte[] b = CL.rc4key(KeyRingPwdDig, 0, 16);

    // each part is decrypted with a fresh copy of the key state
    byte[] keyin = new byte[b.length];
    System.arraycopy(b, 0, keyin, 0, b.length);
    byte[] crtc = fields.getArrayOfByte("crtc");
    byte[] out = new byte[crtc.length];
    CL.rc4(keyin, crtc, 0, crtc.length, out, 0);
    key[7] = new BigInteger(out);

    System.arraycopy(b, 0, keyin, 0, b.length);
    byte[] exp2 = fields.getArrayOfByte("exp2");
    out = new byte[exp2.length];
    CL.rc4(keyin, exp2, 0, exp2.length, out, 0);
    key[6] = new BigInteger(out);

    System.arraycopy(b, 0, keyin, 0, b.length);
    byte[] exp1 = fields.getArrayOfByte("exp1");
    out = new byte[exp1.length];
    CL.rc4(keyin, exp1, 0, exp1.length, out, 0);
    key[5] = new BigInteger(out);

    System.arraycopy(b, 0, keyin, 0, b.length);
    byte[] pri2 = fields.getArrayOfByte("pri2");
    out = new byte[pri2.length];
    CL.rc4(keyin, pri2, 0, pri2.length, out, 0);
    key[4] = new BigInteger(out);

    System.arraycopy(b, 0, keyin, 0, b.length);
    byte[] pri1 = fields.getArrayOfByte("pri1");
    out = new byte[pri1.length];
    CL.rc4(keyin, pri1, 0, pri1.length, out, 0);
    key[3] = new BigInteger(out);

    return key;
  }


}
