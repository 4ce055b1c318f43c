package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.attributes.CL;
import com.ibm.mqe.attributes.MQeGenCAKey;

/**
 * MQeMiniCertSvrRegistry defines an administrative interface for the activation, creation,
 * deletion and storing of authorisation and other information required to configure certificate
 * server with MiniCertificates.
 * <p>
 * @see com.ibm.mqe.registry.MQeRegistry
 **/
public class MQeMiniCertSvrRegistry extends MQeRegistry {

	public static short[] version = {2,0,0,6};

	// administration constants

	public static final String AuthEntity	= "AuthEntity";
	public static final String EntityAddr	= "EntityAddr";
	/**
	 * Suffix appended to entity names for authorisation entries, so "QM1" is stored as
	 * "QM1_CertReqPIN".
	 */
	public static final String reqPinName = "_CertReqPIN";


	private byte[] KeyRingPwdDig;

	private static byte[] emptyDigest = { 0, 0, 0, 0, 0, 0, 0, 0,
									      0, 0, 0, 0, 0, 0, 0, 0,
									      0, 0, 0, 0 };


	/**
	 * Initialise a minicertificate registry
	 * @param pin String pin number used to enable access to private store for registry
	 * @param keyRingPassword String used to access the private or repudiation key for the registry
	 * @param dirBase String directory in which the private store is to be maintained
	 **/
	public void activate(String pin, String keyRingPassword, String dirBase) throws Exception {

		try {
			MQeFields initParms = new MQeFields();
			// With dirBase "/data" on a "/" platform, DirName becomes "/data/MiniCertSvrRegistry".
			initParms.putAscii("DirName",dirBase + MQe.fileSeparator() + "MiniCertSvrRegistry");
			initParms.putAscii("LocalRegType","com.ibm.mqe.registry.MQePrivateSession");
			initParms.putAscii("PIN",pin);
			initParms.putAscii("KeyRingPassword",keyRingPassword);

			super.activate("MiniCertificateServer",initParms);
			initParms = null;
			String secretKey = null;

			MQeTrace.trace(this,(short) -21900,2097152L,"MiniCertificateServer");


			// The name is passed through unchanged, since this class's getCertificate adds no
			// suffix.
			MQeFields cert = getCertificate("MiniCertificateServer_MiniCertificate");

			// On the first activation no certificate exists, so a key is generated. This requires
			// a non-empty key ring password, or the call fails with 361.
			if (cert == null) {
				// there is no certificate so generate a key for the minicertsvrregistry.
				// we need to have a keyring password passed to us.

				if ((keyRingPassword == null) || (keyRingPassword.equals(""))) {
					throw new MQeException(361, " keyRingPassword missing or invalid");
				}

				KeyRingPwdDig = new byte[20];
				// The 20-byte value filled here is what key generation receives, not the password
				// itself.
				CL.sha(null, MQe.asciiToByte(keyRingPassword), 0, keyRingPassword.length(), KeyRingPwdDig, 0);

				MQeGenCAKey genKey = new MQeGenCAKey();
				genKey.generateKey(this, KeyRingPwdDig);

			} else {

				// the cert is present in the registry, so check that the password works

				MQePrivateSession.validateKeyRingPasswd(this, cert);

				MQeTrace.trace(this,(short) -21901,2097152L,null);

			}


		} catch (Exception ee) {
			MQeTrace.trace(this,(short) -21902,1L,ee);
			// Every failure, including the missing password, is rethrown as MQeException 361.
			throw new MQeException(361,ee.toString());
		}



	}

	/**
	 * Store a minicertificate
	 * @param certName minicertificate name
	 */
	public void putCertificate(MQeFields cert, String certName) throws MQeException {
		//  store for later use.
		try {archive("MiniCert",certName);} catch (Exception aee) {}
		// Errors from archive are ignored, so createEntry always runs.
		createEntry("MiniCert",certName,cert);

	}

	/**
	 * Retrieve a stored minicertificate
	 * @param certName minicertificate name
	 */
	public MQeFields getCertificate(String certName) throws MQeException {

		return read("MiniCert",certName);

	}

	/**
	 * Delete a minicertificate.
	 *
	 * @param certName string name of certificate.
	 */
	public void deleteCertificate(String certName) throws MQeException {
		deleteEntry("MiniCert",certName);
	}


	/**
	 * Authorise a minicert request.
	 * The authorisation pin is run through a SHA digest and compared to the registered digest for the EntityName
	 */
	public boolean  authoriseMiniCertRequest(String entityName, String authPin) {

		// The entity name is combined with the PIN, so the same PIN gives different digests for
		// different entities.
		byte[] newDigest = digest(entityName + authPin);

		try {

			byte[] digest = readAuthEntity(entityName);
			if (MQe.byteToHex(digest).equals(MQe.byteToHex(newDigest))) {

				return true;
			} else {

				return false;			}
		} catch (Exception ee) {

			// Any exception, including a failed read, yields false rather than an error.
			return false;
		}
	}


	/**
	 * Add an Authorisation Entry
	 *
	 * @param entityName Name of authorised entity.
	 * @param authPin string pin number
	 */
	public void addAuthEntity(String entityName, String authPin) throws MQeException {
		MQeFields view = new MQeFields();
		try {
			byte[] digest = digest(entityName + authPin);
			view.putArrayOfByte("certreqpin",digest);
		} catch (Exception dee) {
			throw new MQeException(7);
		}

		// Entries are stored under entityName plus "_CertReqPIN"; a second add for the same entity
		// fails in createEntry.
		createEntry(AuthEntity,entityName + reqPinName,view);
	}

	/**
	 * Update an Authorisation Entry.
	 */
	public boolean updateAuthEntity(String entityName, String authPin) throws MQeException {

		MQeFields view = new MQeFields();
		byte[] digest = null;
		if (authPin != null) {
			digest = digest(entityName + authPin); } else {
			// A null PIN stores the fixed 20-byte emptyDigest in place of a digest.
			digest = emptyDigest;
		}

		try {
			view.putArrayOfByte("certreqpin",digest);
		} catch (Exception dee) {
			throw new MQeException(7);
		}
		return update(AuthEntity,entityName + reqPinName,view);

	}

	/**
	 * Retrieve a stored Authorisation Entry
	 * @return the stored pin digest, or null if there is no entry.
	 */
	public byte[] readAuthEntity(String entityName) throws MQeException{

		MQeFields
		view = read(AuthEntity,entityName + reqPinName);
		byte[] digest = null;

		if (view != null) {
			try {
				digest = view.getArrayOfByte("certreqpin");
			} catch (Exception fee) {
				throw new MQeException(7);
			}
		}
		return digest;
	}

	/**
	 * Delete Authorisation Table Entry
	 *
	 * @param entityName Name of authorised entity.
	 */
	public void deleteAuthEntity(String entityName) throws MQeException {

		deleteEntry(AuthEntity,entityName + reqPinName);

	}

	/**
	 * Store a MQeFields object entry in the Entity Address registry for the given entity Name
	 */
	public void addEntityAddr(String entityName, MQeFields view) throws MQeException {

		createEntry(EntityAddr,entityName, view);

	}

	/**
	 * Update an Entity Address Entry.
	 */
	public boolean updateEntityAddr(String entityName, MQeFields view) throws MQeException {

		return update(EntityAddr,entityName,view);

	}


	/**
	 * Retrieve the MQeFields object entry in the Entity Address registry for the given entity Name
	 */
	public MQeFields readEntityAddr(String entityName) throws MQeException {

		return read(EntityAddr,entityName);

	}

	/**
	 * Delete the MQeFields object entry in the Entity Address registry for the given entity Name
	 */
	public void deleteEntityAddr(String entityName) throws MQeException {

		deleteEntry(EntityAddr,entityName);

	}

	public void putCRTKey(MQeFields view) throws MQeException {

		//Archive existing old key
		try {archive("EntityCRTKey","MiniCertificateServer_CRTKey");} catch (Exception aee) {}

		createEntry("EntityCRTKey","MiniCertificateServer_CRTKey",view);

	}

	// method to create digest

	private byte[] digest(String dataToDigest) {
		byte[] digest = new byte[20] ;
		CL.sha(null,MQe.asciiToByte(dataToDigest),0,dataToDigest.length(),digest,0);

		return digest;
	}

}
