package com.ibm.mqe.registry;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.attributes.CL;

import java.math.BigInteger;

/**
 * Private Store based Registry, used to work with the associated MQePrivate Cipher.
 * It holds the mini certificates of the registry entity.
 *
 * @see com.ibm.mqe.registry.MQeRegistry
 * @see com.ibm.mqe.registry.MQePrivateSession
 **/
public class MQePrivateRegistry extends MQeRegistry {

	public static short[] version = {2,0,0,6};

	/**
	 * Initialise a private registry. This takes more parameters than
	 * the basic registry to define the identity of the registry entity.
	 * The PIN and the key ring password are always required.
	 *
	 * @param queueManagerName The Registry Entity Name
	 * @param dirBase The Directory rooting the Private Store
	 * @param pin The Local Queue Manager PIN number.
	 * @param keyRingPassword The key ring password of the Private Store.
	 * @param certReqPin The PIN for certificate requests, if any.
	 * @param caIpAddrPort The Certificate Server address and port, represented as a string, if any.
	 */
	public void activate(String queueManagerName, String dirBase, String pin, Object keyRingPassword,Object certReqPin,Object caIpAddrPort) throws Exception {
		MQeFields initParms = new MQeFields();
		initParms.putAscii("DirName",dirBase);
		initParms.putAscii("LocalRegType","com.ibm.mqe.registry.MQePrivateSession");
		// The PIN is checked first (error 350), then the key ring password (error 351). The
		// certificate request PIN and CA address are optional.
		if (pin != null) {
			initParms.putAscii("PIN",pin);
			if (keyRingPassword != null) {
				initParms.putAscii("KeyRingPassword",(String)keyRingPassword);
				if (certReqPin != null) {
					initParms.putAscii("CertReqPIN",(String)certReqPin);
				}
				if (caIpAddrPort != null) {
					initParms.putAscii("CAIPAddrPort",(String)caIpAddrPort);
				}
				super.activate(queueManagerName,initParms);
			        initParms = null;

				// The password is checked only after activation, against the certificate stored as
				// queueManagerName + "_MiniCertificate".
				MQePrivateSession.validateKeyRingPasswd(this,getCertificate(queueManagerName));

			} else {
				throw new MQeException(351,"no keyRingPassword");
			}
		} else {
			MQeTrace.trace(this,(short) -22000,1L,queueManagerName + "PrivateRegistry",
					   "BadPIN");

			throw new MQeException(350,"Activating " + queueManagerName + " PrivateRegistry: code=" + 350 + " (PIN=null)");
		}

	}

	/**
	 * Store a minicertificate
	 * @param certName minicertificate name.
	 */
	public void putCertificate(MQeFields view,String certName) throws Exception{
		//  Archive certificate if it already exists (forces create)
		try {
			// Errors from archive are ignored, so createEntry always runs.
			archive("MiniCert",certName + "_MiniCertificate");
		} catch (Exception ee) {
		}
		createEntry("MiniCert",certName + "_MiniCertificate",view);
	}

	/**
	 * Retrieve a stored minicertificate
	 * @return cert certificate structure.
	 */
	public MQeFields getCertificate(String certName) throws MQeException {
		// Suffix is appended, so "QM1" reads the entry "QM1_MiniCertificate".
		return read("MiniCert",certName + "_MiniCertificate");
	}

	/**
	 * Delete a minicertificate.
	 *
	 * @param certName string name of certificate.
	 */
	public void deleteCertificate(String certName) throws Exception {
		deleteEntry("MiniCert",certName + "_MiniCertificate");
	}

	/**
	 * Generate a CRT Key.
	 * The private key parts are returned RC4 encrypted with a key made from the digest.
	 *
	 * @param crtDigest array of BigIntegers which receives the key modulus in its first element.
	 * @param digest array of bytes containing the digest.
	 */
	public static MQeFields genCRTKey(BigInteger[] crtDigest,byte[]digest) throws Exception {

		int keyBitLength = 128;
		// Element 0 goes to the caller. Elements 3 to 7 are stored encrypted as pri1, pri2, exp1,
		// exp2 and crtc; 1 and 2 are not used here.
		BigInteger digits[] = CL.rsaKey(keyBitLength,true,true);

		// crtDigest must have at least one element, or this assignment throws.
		crtDigest[0]= digits[0];
		int rc4Len =  16;
		byte[] rc4Key = CL.rc4key(digest,0,rc4Len);
		byte [] cip = new byte[rc4Key.length];
		// cip is reset from the unchanged rc4Key copy after every call, so each of the five parts
		// starts from the same key bytes.
		System.arraycopy(rc4Key,0,cip,0,rc4Key.length);

		// ****** Other CRT Key Stuff

		byte[] plainBytes = digits[3].toByteArray();
		// Each output buffer is exactly as long as its input.
		byte[] cipherBytes = new byte[plainBytes.length];

		CL.rc4(cip, plainBytes,0, plainBytes.length,cipherBytes,0);
		System.arraycopy(rc4Key,0,cip,0,rc4Key.length);
		byte[] encPr1 = cipherBytes;

		plainBytes = digits[4].toByteArray();
		cipherBytes = new byte[plainBytes.length];

		CL.rc4(cip, plainBytes,0, plainBytes.length,cipherBytes,0);
		System.arraycopy(rc4Key,0,cip,0,rc4Key.length);
		byte[] encPr2 = cipherBytes;

		plainBytes = digits[5].toByteArray();
		cipherBytes = new byte[plainBytes.length];

		CL.rc4(cip, plainBytes,0, plainBytes.length,cipherBytes,0);
		System.arraycopy(rc4Key,0,cip,0,rc4Key.length);

		byte[] encExp1 = cipherBytes;
		plainBytes = digits[6].toByteArray();
		cipherBytes = new byte[plainBytes.length];

		CL.rc4(cip, plainBytes,0, plainBytes.length,cipherBytes,0);
		System.arraycopy(rc4Key,0,cip,0,rc4Key.length);

		byte[] encExp2 = cipherBytes;
		plainBytes = digits[7].toByteArray();
		cipherBytes = new byte[plainBytes.length];

		CL.rc4(cip, plainBytes,0, plainBytes.length,cipherBytes,0);
		byte[] encCrt1 = cipherBytes;

		MQeFields crtK = new MQeFields();
		crtK.putArrayOfByte("pri1",encPr1);
		crtK.putArrayOfByte("pri2",encPr2);
		crtK.putArrayOfByte("exp1",encExp1);
		crtK.putArrayOfByte("exp2",encExp2);
		crtK.putArrayOfByte("crtc",encCrt1);

		return crtK;
	}

}
