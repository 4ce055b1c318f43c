package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.attributes.CL;
import com.ibm.mqe.attributes.MQeMiniCertRequest;

/**
 * Class for configuring a Private Registry via Mini Certificate.
 *
 * The class downloads the credentials (Mini Certificate and CRT key) for a
 * private registry, keeping a backup of an existing set while the download
 * is attempted.
 */
public class MQePrivateRegistryConfigure {

  /* -- Version -- */
  public static short[] version = {2, 0, 0, 6};

  /* -- Member fields -- */
  MQeRegistry registry = null;
  /**
   * Entry names for the credentials are built from this name, for example "QM1" gives "QM1_CRTKey"
   * and "QM1_MiniCertificate".
   */
  String regName = null;  

  /**
   * Create an un-activated MQePrivateRegistryConfigure object.
   *
   */
  public MQePrivateRegistryConfigure() { }

  /**
   * Creates an un-activated MQePrivateRegistryConfigure object and
   * activates it also.
   *
   * @param  name   String
   * @param  init   MQeFields.
   * @param  pin   registry PIN
   * @exception MQeException If the activate fails.
   * @see #activate
   * @see #close
   */
  public MQePrivateRegistryConfigure(String name, MQeFields init, String pin)throws Exception {
    activate(name, init, pin);  
  }

  /**
   * Activates the MQePrivateRegistryConfigure object using the
   * values contained in an MQeFields object. The name parameter is
   * used as the name of this registry. The contents of the init parameter 
   * are used to configure this MQePrivateRegistryConfigure object.
   *
   * <p>
   * This method must be called before any other operation of this object.
   *
   * @param  name   String
   * @param  init   MQeFields
   * @param  pin   registry PIN
   * @exception MQeException If the activate fails.
   */
  public void activate(String name, MQeFields init, String pin) throws Exception {
    
    // Must be set before copyFields, which checks this name for the separator.
    regName = name;
    MQeFields init2;

    init2 = copyFields(init, pin);
    registry = new MQeRegistry(name, init2);
  }

  /* Check if its a private registry
  *
  * @exception MQeException If the registry is null
  */
  public boolean isPrivateRegistry() throws MQeException
  {
    checkStatus();
    return registry.hasPIN();
  }


  /* Check if the CRT key credential of this registry is available
  * .
  * @exception MQeException If the registry is null
  */
  public boolean credentialsExist() throws MQeException
  {
    checkStatus();
    String entityCrtKeyKeyName = regName + "_CRTKey";
    return registry.read("EntityCRTKey", entityCrtKeyKeyName) != null;
  }

  
  /**
   * Downloads the Mini Certificate and associated CRT key for the registry.
   * If an existing set of credentials exist they are renamed with the backupPrefix.
   * If the download fails the old credentials are restored.
   *
   * @param  init   MQeFields containing the attributes to host this Private Registry.
   * @param  pin String password to access this entity
   * @param  caipAddrPort String host name or IP address of host for Certicate download
   *  in the form of hostname:portnum
   * @param certReqPin String password for the download protocol itself
   * @param backupPrefix a prefix to allow a backup of an existing set of credentials.
   * 
   * @exception MQeException If the there is an issue during download.
   */
  public void getCredentials(MQeFields init, String pin, String caipAddrPort, String certReqPin, String backupPrefix) throws Exception
  {

    // Only registries that report a PIN hold downloadable credentials; anything else fails with
    // code 2.
    if (!isPrivateRegistry()) 
    { 
      throw new MQeException(2, "Not a Private Registry");
    }

    // remember if there is an old set
    boolean renamed = false;
    // The current set is moved from the plain names to backupPrefix names, which frees the plain
    // names for the download. With "bak", "QM1_CRTKey" becomes "bakQM1_CRTKey".
    if (credentialsExist())
    {
      String empty = "";
      renameCredentials(empty, backupPrefix); 
      renamed = true;
    }

    // activate a new one with certificate info
    MQeFields init2 = copyFields(init, pin);
    // Added after copyFields because copyFields always strips these two attributes.
    init2.putAscii("CAIPAddrPort", caipAddrPort);
    init2.putAscii("CertReqPIN", certReqPin);

    try
    {
      // The open registry is closed before the new one opens under the same name. Reopening with
      // CAIPAddrPort set lets the session's open request a certificate, since none is stored under
      // the plain name.
      registry.close();
      registry = new MQeRegistry(regName, init2);
    }
    catch (Exception e)
    {
      // replace if the set
      if (renamed)
      {
        // restore the original set
        MQeFields restored = copyFields(init, pin);
        // Renaming needs an open registry, and the previous one was closed above. It is reopened
        // without the download attributes so no second request is made.
        registry = new MQeRegistry(regName, restored);
        renameCredentials(backupPrefix, "");
      }
      throw e;
    }
  }


  /**
   * Downloads the Mini Certificate and associated CRT key for the registry.
   * If an existing set of certificates exist they are renamed with the backupPrefix.
   * If the download fails the old certificates are restored.
   *
   * @param pin String password to access this entity
   * @param caipAddrPort String host name or IP address of host for Certicate download
   *  in the form of hostname:portnum
   * @param certReqPin String password for the download protocol itself
   * @param backupPrefix String a prefix to allow a backup of an existing set of certificates.
   * 
   * @exception MQeException If the there is an issue during download.
   */
  public void renewCertificates(String pin, String caipAddrPort, String certReqPin, String backupPrefix) throws Exception
  {
    if (!isPrivateRegistry()) 
    { 
      throw new MQeException(2, "Not a Private Registry");
    }


    // remember if there is an old set
    boolean renamed = false;
    // A secure registry already holds a mini certificate, so only then is there a set to back up.
    if (registry.isSecure())
    {
      String empty = "";

      // back up certificates of this registry
      renameCertificates(empty, backupPrefix); 
      renamed = true;

    }

    MQeMiniCertRequest mcr = null;

    try {

      // send request to get certificates
      mcr = new MQeMiniCertRequest();
      mcr.connect(caipAddrPort);
      // The renewal runs against the registry still holding the current credentials.
      // getServerMiniCert then stores the server certificate under its fixed name.
      mcr.renewMiniCert(registry, regName, certReqPin);

      // write certificates for this registry
      mcr.getServerMiniCert(registry);

      // cleanly close the request 
      mcr.disconnect();
    }
    catch (Exception e)
    {

      // cleanly close the request 
      mcr.disconnect();

      // replace certs
      if (renamed)
      {
        // restore the old set if there was one
        renameCertificates(backupPrefix, "");
      }
      throw e;
    }


  }


  /**
   * Close the registry.
   */
  public void close()
  {
    // Safe to call twice. Afterwards every checked method fails with code 100 until activate is
    // called again.
    if (registry != null)
    {
      registry.close();
      registry = null;
    }
  }

  /* -- Private Methods -- */


  private void checkStatus() throws MQeException
  {
    if (registry == null)
    {
      // Not activated
      throw new MQeException(100, "MQePrivateRegistryConfigure is not activate");
    }
  }

  /**
   * Works on a new MQeFields, so init itself is not changed. A non-null pin replaces any PIN
   * already in init.
   */
  private MQeFields copyFields(MQeFields init, String pin) throws Exception
  {
      MQeFields init2 = new MQeFields();
      init2.copy(init, true);

      if (pin != null)
      {
        init2.putAscii("PIN", pin);
      }

      // digest pin
      String separator = "+";
      if (init2.contains("Separator"))
      {
        separator = init2.getAscii("Separator");
      }

      // For names holding the separator ("+" unless init sets "Separator"), as in "QM1+user", the
      // PIN and key ring password are replaced by the ASCII form of their 20-byte digest.
      if (regName.indexOf(separator) > -1)
      {

        String pstring;
        byte[] pin_x = new byte[20];

        if (init2.contains("PIN"))
        {
          pstring = init2.getAscii("PIN");
          CL.sha(null, MQe.asciiToByte(pstring), 0, pstring.length(),  pin_x, 0 );
          init2.putAscii("PIN", MQe.byteToAscii(pin_x));
        }
        if (init2.contains("KeyRingPassword"))
        {
          pstring = init2.getAscii("KeyRingPassword");
          CL.sha(null, MQe.asciiToByte(pstring), 0, pstring.length(),  pin_x, 0 );
          init2.putAscii("KeyRingPassword", MQe.byteToAscii(pin_x));
        }

      }

      // clean up - if user didn't...
      String attr = "CAIPAddrPort";
      // Always removed so a plain activate or a restore never starts a certificate download.
      init2.delete(attr);

      attr = "CertReqPIN";
      init2.delete(attr);

      return init2;
  }


  private void renameCredentials(String oldPrefix, String newPrefix) throws Exception
  {
    String oldCRTType = "EntityCRTKey";
    String oldCRTKey = oldPrefix + regName + "_CRTKey";
    String newCRTKey = newPrefix + regName + "_CRTKey";

    registry.rename(oldCRTType, oldCRTKey, newCRTKey);

    // rename certificates also
    renameCertificates(oldPrefix, newPrefix);
  }

  private void renameCertificates(String oldPrefix, String newPrefix) throws Exception
  {
    String oldCertType;
    String oldCertKey;
    String newCertKey;

    oldCertType = "MiniCert";
    oldCertKey = oldPrefix + regName + "_MiniCertificate";
    newCertKey = newPrefix + regName + "_MiniCertificate";
    registry.rename(oldCertType, oldCertKey, newCertKey);

    oldCertType = "MiniCert";
    // The server certificate name does not depend on regName. With prefix "bak" its backup is
    // "bakMiniCertificateServer_MiniCertificate".
    oldCertKey = oldPrefix + "MiniCertificateServer" + "_MiniCertificate";
    newCertKey = newPrefix + "MiniCertificateServer" + "_MiniCertificate";
    registry.rename(oldCertType, oldCertKey, newCertKey);
  }


}
