/*
 * Serializes and parses a compact RSA certificate. Its byte layout is: version, signature
 * algorithm, issuer (type, 2-byte char set, 1-byte length, text), two 4-byte times, subject in the
 * same shape as issuer, key type, parameter specifier, exponent with a 2-byte length, modulus with
 * a 2-byte length, then a signature with a 2-byte length. A certificate is either built with the
 * no-argument constructor and the setters, or parsed by the byte-array constructor, which locks it
 * against the setters. writeToBeSigned lays out every field except the signature. getToBeSigned
 * returns just that part, and getCertificate appends the signature length and bytes to it.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;

import java.math.BigInteger;

public class MQeWTLSCertificate
{
	public static short[] version =  { 2,0,0,6 };

	/**
	 * Written as the first byte of the layout; the parsing constructor rejects any value other
	 * than 0x01.
	 */
	byte cerificateVersion = 0x01;
	final static byte SIGNATURE_RSA_SHA = 2;
	byte signatureAlgorithm = SIGNATURE_RSA_SHA;
	final static byte TEXT_IDENTIFIER = 1;
	/**
	 * Written for the issuer by writeToBeSigned; the parser checks the incoming byte against
	 * TEXT_IDENTIFIER but does not store it here.
	 */
	byte identifierType = TEXT_IDENTIFIER;
	final static short ISO_8859_1 = 4;
	short issuerCharSet = ISO_8859_1;
	/**
	 * Only its low byte goes into the serialized form, so a parsed value is always 0..255.
	 */
	short issuerLength = 0;
	byte[] issuer;
	/**
	 * Held as a long, but only the low 32 bits are serialized, so a parsed value is always in
	 * 0..4294967295.
	 */
	long notBefore = 0;
	long notAfter = 0;
	byte subjectIdentifierType = TEXT_IDENTIFIER;
	short subjectCharSet = ISO_8859_1;
	short subjectLength = 0;
	byte[] subject;
	final static byte KEY_TYPE_RSA = 2;
	byte publicKeyType = KEY_TYPE_RSA;
	final static byte PARAMETER_SPECIFIER_NONE = 0;
	byte parameterSpecifier = PARAMETER_SPECIFIER_NONE;
	short exponentLength = 0;
	byte[] exponent;
	short modulusLength = 0;
	byte[] modulus;
	short signatureLength = 0;
	byte[] signature;

	/**
	 * Cleared by the parsing constructor; once it is false, every setter throws MQeException with
	 * code 12.
	 */
	private boolean modifiable = true;
	
	private static final int SHA_DIGEST_LENGTH = 20;
	private static final int TIME_FIELD_LENGTH = 4; // only store lower 4 bytes
													// of time
	private static final int LENGTH_FIELD_LENGTH = 2;
	/**
	 * The 8 one-byte fields, plus two 4-byte times, plus four 2-byte fields (both char sets and
	 * the exponent and modulus lengths) give 24 bytes. That is the size of the to-be-signed part
	 * when every variable field is empty.
	 */
	private static final int FIXED_FIELDS_LENGTH = 8 /* single-byte fields */
	+ TIME_FIELD_LENGTH * 2 + LENGTH_FIELD_LENGTH * 4;
	/**
	 * 26 bytes: the shortest acceptable input, meaning an empty to-be-signed part plus the 2-byte
	 * signature length.
	 */
	private static final int MIN_CERTIFICATE_LENGTH = FIXED_FIELDS_LENGTH + LENGTH_FIELD_LENGTH;

	/**
	 * Construct a new certificate.  All fields are initially empty
	 */ 
	public MQeWTLSCertificate()
	{}
	
	/**
	 * Construct an MQe certificate from a byte array, perhaps arrived over the
	 * wire.
	 * 
	 * @param b the serialized certificate
	 * @throws MQeException if the data is too short or uses an unsupported format
	 */
	public MQeWTLSCertificate( byte[] b ) throws MQeException {
		// check b contains a valid certificate
		for ( ;; ) {
			modifiable = false;
			
			// Ensures every fixed field can be read before any length is known; later checks add
			// each variable length as soon as it is read.
			if ( b.length < MIN_CERTIFICATE_LENGTH ) {
				throw new MQeException( 7, "input byte array is too short" );
			}
			
			int offset = 0;
			
			// first byte is certificate version
			// currently there's only one version
			cerificateVersion = b[0];
			// Throughout the parse, unsupported field values throw code 2 and input that is too
			// short throws code 7.
			if ( cerificateVersion != 0x01 ) {
				throw new MQeException( 2, "invalid certificate version" );
			}
			++offset;
			
			// signature algorithm
			signatureAlgorithm = b[offset];
			if ( signatureAlgorithm != SIGNATURE_RSA_SHA ) {
				throw new MQeException( 2, "only RSA SHA signature is supported" );				
			}
			++offset;
			
			// issuer identifier
			byte bType = b[offset];			
			if ( bType != TEXT_IDENTIFIER ) {
				throw new MQeException( 2, "only text identifiers are supported" );
			}
			++offset;
			// issuer char set
			issuerCharSet = MQe.byteToShort( b, offset );
			if ( issuerCharSet != ISO_8859_1 ) {
				throw new MQeException( 2, "only ISO 8859-1 char set is supported" );
			}
			offset += LENGTH_FIELD_LENGTH;
			// issuer length
			issuerLength = (short)( b[offset] & 0xFF );
			// MIN_CERTIFICATE_LENGTH already counts every fixed field, so adding the lengths read
			// so far bounds every read up to the next length field.
			if ( b.length < MIN_CERTIFICATE_LENGTH + issuerLength ) {
					throw new MQeException( 7, "input byte array is too short" );
			}
			++offset;
			// issuer value
			issuer = new byte[issuerLength];
			System.arraycopy( b, offset, issuer, 0, issuerLength );
			offset += issuerLength;
			
													
			// validity interval
			// low order 4 bytes of time		
			notBefore = MQe.byteToInt( b, offset ) & 0x00000000ffffffffL;
			offset += TIME_FIELD_LENGTH;
			notAfter = MQe.byteToInt( b, offset ) & 0x00000000ffffffffL;
			offset += TIME_FIELD_LENGTH;
			
			// subject identifier
			
			bType = b[offset];			
			if ( bType != TEXT_IDENTIFIER ) {
				throw new MQeException( 2, "only text identifiers are supported" );
			}
			++offset;
			// subject char set
			subjectCharSet = MQe.byteToShort( b, offset );
			if ( subjectCharSet != ISO_8859_1 ) {
				throw new MQeException( 2, "only ISO 8859-1 char set is supported" );
			}
			offset += LENGTH_FIELD_LENGTH;
			// subject length
			subjectLength = (short) ( b[offset] & 0xFF );			
			if ( b.length < MIN_CERTIFICATE_LENGTH + issuerLength + subjectLength ) {
					throw new MQeException( 7, "input byte array is too short" );
			}
			++offset;
			// subject value
			subject = new byte[subjectLength];
			System.arraycopy( b, offset, subject, 0, subjectLength );
			offset += subjectLength;
			
			// public key type
			publicKeyType = b[offset];
			if ( publicKeyType != KEY_TYPE_RSA ) {
				throw new MQeException( 2, "only RSA public keys are supported" );
			}
			++offset;
			// parameter specifier
			parameterSpecifier = b[offset];
			if ( parameterSpecifier != PARAMETER_SPECIFIER_NONE  ) {
				throw new MQeException( 2, "explicit parameters are not supported" );
			}
			++offset;															
			// exponent length
			exponentLength = MQe.byteToShort( b, offset );
			if ( b.length < MIN_CERTIFICATE_LENGTH + issuerLength + subjectLength + exponentLength ) {
					throw new MQeException( 7, "input byte array is too short" );
			}
			offset += LENGTH_FIELD_LENGTH;
			// exponent value
			exponent = new byte[exponentLength];
			System.arraycopy( b, offset, exponent, 0, exponentLength );
			offset += exponentLength;			
			// modulus length
			modulusLength = MQe.byteToShort( b, offset );
			if ( b.length < MIN_CERTIFICATE_LENGTH + issuerLength + subjectLength + exponentLength + modulusLength ) {
					throw new MQeException( 7, "input byte array is too short" );
			}
			offset += LENGTH_FIELD_LENGTH;
			// modulus value
			modulus = new byte[modulusLength];
			System.arraycopy( b, offset, modulus, 0, modulusLength );
			offset += modulusLength;			
			// signature length
			signatureLength = MQe.byteToShort( b, offset );
			// Here offset already points at the signature length field, so this check uses the
			// real position rather than the summed minimum; bytes after the signature are not
			// examined.
			if ( b.length < offset + LENGTH_FIELD_LENGTH /* eod */+ signatureLength ) {
					throw new MQeException( 7, "input byte array is too short" );
			}
			offset += LENGTH_FIELD_LENGTH;
			// signature value
			signature = new byte[signatureLength];
			System.arraycopy( b, offset, signature, 0, signatureLength );
			
						
			return;			
		}
	}


	////////////////////////////////////////////////////////////////////
	//	setters
	////////////////////////////////////////////////////////////////////
	// these may only be used to build up a new certificate
	
	public void setIssuer( final String anIssuer ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}
		issuerLength = (short) anIssuer.length();
		issuer = MQe.asciiToByte( anIssuer );
	}
	
	public void setNotBefore( final long aNotBefore ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}
		notBefore = aNotBefore;
	}

	public void setNotAfter( final long aNotAfter ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}
		notAfter = aNotAfter;
	}

	public void setSubject( final String aSubject ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}
		subjectLength = (short) aSubject.length();
		subject = MQe.asciiToByte( aSubject );
	}
	
	public void setRSAPublicKey( final byte[] aModulus, final byte[] aPublicExponent ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}		
		// Both arrays are copied, so later changes to the caller's arrays do not alter the
		// certificate.
		modulusLength = (short) aModulus.length;
		modulus = new byte[modulusLength];
		System.arraycopy( aModulus, 0, modulus, 0, modulusLength );
		
		exponentLength = (short) aPublicExponent.length;
		exponent = new byte[exponentLength];
		System.arraycopy( aPublicExponent, 0, exponent, 0, exponentLength );
	}

	public void setSignature( final byte[] aSignature ) throws MQeException {
		if ( ! modifiable ) {
			throw new MQeException( 12, "not allowed on a restored certificate" );
		}		
		signatureLength = (short) aSignature.length;
		signature = new byte[signatureLength];
		System.arraycopy( aSignature, 0, signature, 0, signatureLength );
	}

	
	////////////////////////////////////////////////////////////////////
	//	getters
	////////////////////////////////////////////////////////////////////
	
	public byte getCertificateVersion() {
		return cerificateVersion;							
	}

	public byte getSignatureAlgorithm() {
		return signatureAlgorithm;		
	}

	public String getIssuerString() {
		return MQe.byteToAscii( issuer );
	}
	
	public long getNotBefore() {
		return notBefore;
	}

	public long getNotAfter() {
		return notAfter;
	}

	public String getSubjectString() {
		return MQe.byteToAscii( subject );
	}

	public byte getPublicKeyType() {
		return publicKeyType;
	}
	
	public byte getParameterSpecifier() {
		return parameterSpecifier;
	}
	
	/**
	 * Returns copies, with the modulus at index 0 and the exponent at index 1, the reverse of
	 * their order in the layout. A zero length yields an empty array, so a fresh certificate whose
	 * arrays were never set still gets two non-null entries.
	 */
	public byte[][] getRSAPublicKey() {
		
		byte[][] key = new byte[2][];
		
		byte[] modData = new byte[modulusLength];
		if ( modulusLength > 0 ) {
			System.arraycopy( modulus, 0, modData, 0, modulusLength );
		}
		key[0] = modData;
				
		byte[] expData = new byte[exponentLength];
		if ( exponentLength > 0 ) {
			System.arraycopy( exponent, 0, expData, 0, exponentLength );
		}
		key[1] = expData;
		
		return key;
	}

	/**
	 * An entry stays null when its length is zero; otherwise BigInteger(byte[]) reads the array as
	 * a big-endian two's-complement value.
	 */
	public BigInteger[] getRSAIntegers() {
		BigInteger integers[] = new BigInteger[2];
		if ( modulusLength > 0 ) {
			integers[0] = new BigInteger( modulus );
		}
		if ( exponentLength > 0 ) {
			integers[1] = new BigInteger( exponent );
		}
		return integers;
	}
	
	/**
	 * Returns a copy; a zero length gives an empty array without touching the field, which may
	 * still be null.
	 */
	public byte[] getSignature() {
		byte[] sig = new byte[signatureLength];
		if ( signatureLength > 0 )
			System.arraycopy( signature, 0, sig, 0, signatureLength );
		return sig;
	}

	/**
	 * Sized as 24 fixed bytes plus the four variable fields; for example, issuer 2, subject 3,
	 * exponent 3 and modulus 64 give 24 + 2 + 3 + 3 + 64 = 96 bytes.
	 */
	public byte[] getToBeSigned() {						
		byte[] toBeSigned = new byte[ FIXED_FIELDS_LENGTH+ issuerLength + subjectLength 
				                  + exponentLength + modulusLength ];
		writeToBeSigned( toBeSigned );
		return toBeSigned;
	}

	public byte[] getCertificate() {
					
		int toBeSignedLength = FIXED_FIELDS_LENGTH+ issuerLength + subjectLength 
		                  + exponentLength + modulusLength;
		// The signature length and the signature follow the to-be-signed bytes. With the 96-byte
		// example and a 64-byte signature, the length sits at offsets 96 and 97 and the
		// certificate is 96 + 2 + 64 = 162 bytes.
		byte cert[] = new byte[ toBeSignedLength + LENGTH_FIELD_LENGTH + signatureLength ];				
		writeToBeSigned( cert );

		byte[] sigLength = MQe.shortToByte( signatureLength );
		cert[toBeSignedLength] = sigLength[0];
		cert[toBeSignedLength+1] = sigLength[1];
		if ( signatureLength > 0 )
			System.arraycopy( signature, 0, cert, toBeSignedLength+2, signatureLength );

		return cert;
	}


	/**
	 * Fills only the first FIXED_FIELDS_LENGTH-plus-variable bytes of the array, leaving the tail
	 * free for getCertificate's signature. Fields are written in the order the parsing constructor
	 * reads them, so the two must change together.
	 */
	private void writeToBeSigned( byte[] toBeSigned ) {
		int offset = 0;
		// first byte is certificate version
		// currently there's only one version
		toBeSigned[offset] = cerificateVersion;
		++offset;

		// signature algorithm
		// currently only MQeWTLSCertificate.SIGNATURE_RSA_SHA is supported
		toBeSigned[offset] = signatureAlgorithm;
		++offset;

		// issuer identifier
		toBeSigned[offset] = identifierType;
		++offset;
		// The char sets and the exponent and modulus lengths are 2-byte fields copied in
		// MQe.shortToByte's byte order, which the parser reverses with MQe.byteToShort.
		byte[] charSet = MQe.shortToByte( issuerCharSet );
		toBeSigned[offset] = charSet[0];
		toBeSigned[offset+1] = charSet[1];
		offset += LENGTH_FIELD_LENGTH;
		byte[] length = MQe.shortToByte( issuerLength );
		// only one least significant byte
		toBeSigned[offset] = length[LENGTH_FIELD_LENGTH-1];
		++offset;
		// This guard lets a certificate whose issuer was never set, and whose array is therefore
		// null, serialize with a zero length.
		if ( issuerLength > 0 ) {
			System.arraycopy( issuer, 0, toBeSigned, offset, issuerLength );
			offset += issuerLength;
		}

													
		// validity interval
		// only write 4 "lowest order" bytes of time
		System.arraycopy( MQe.longToByte( notBefore ), TIME_FIELD_LENGTH ,
				toBeSigned, offset, TIME_FIELD_LENGTH );
		offset += TIME_FIELD_LENGTH;
		System.arraycopy( MQe.longToByte( notAfter ), TIME_FIELD_LENGTH ,
				toBeSigned, offset, TIME_FIELD_LENGTH );
		offset += TIME_FIELD_LENGTH;

		// subject identifier

		toBeSigned[offset] = subjectIdentifierType;
		++offset;
		charSet = MQe.shortToByte( subjectCharSet );
		toBeSigned[offset] = charSet[0];
		toBeSigned[offset+1] = charSet[1];
		offset += LENGTH_FIELD_LENGTH;
		length = MQe.shortToByte( subjectLength );
		// only one least significant byte
		toBeSigned[offset] = length[LENGTH_FIELD_LENGTH-1];
		++offset;
		if ( subjectLength > 0 ) {
			System.arraycopy( subject, 0, toBeSigned, offset, subjectLength );
			offset += subjectLength;
		}

		// public key type
		// only MQeWTLSCertificate.KEY_TYPE_RSA is supported
		toBeSigned[offset] = publicKeyType;
		++offset;
		// parameter specifier
		// only PARAMETER_SPECIFIER_NONE is supported
		toBeSigned[offset] = parameterSpecifier;
		++offset;			
		
		// exponent length
		byte[] expLength = MQe.shortToByte( exponentLength );
		toBeSigned[offset] = expLength[0];
		toBeSigned[offset+1] = expLength[1];
		offset += LENGTH_FIELD_LENGTH;
		if ( exponentLength > 0 ) {
			System.arraycopy( exponent, 0, toBeSigned, offset, exponentLength );
			offset += exponentLength;
		}
		// modulus length
		byte[] modLength = MQe.shortToByte( modulusLength );
		toBeSigned[offset] = modLength[0];
		toBeSigned[offset+1] = modLength[1];
		offset += LENGTH_FIELD_LENGTH;
		if ( modulusLength > 0 ) {
			System.arraycopy( modulus, 0, toBeSigned, offset, modulusLength );
			offset += modulusLength;
		}
	}

}
