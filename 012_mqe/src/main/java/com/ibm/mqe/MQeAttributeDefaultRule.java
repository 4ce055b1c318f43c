/*
 * Checks whether an incoming attribute matches the owning attribute part by part. A null attribute
 * is accepted only when the owner has no authenticator, cryptor or compressor. Otherwise each of
 * the three parts must be the same object or equal by `equals`. `permit` returns the data
 * unchanged.
 */
package com.ibm.mqe;

/**
 * <code>MQeAttributeDefaultRule</code> acts as the default rule for
 * <code>MQeAttribute</code> objects.
 * @see		 com.ibm.mqe.MQeRule
 * @see		 com.ibm.mqe.MQeAttribute
 */
public class MQeAttributeDefaultRule extends MQeAttributeRule
{
 public static short[] version = {2,0,0,6};
 public boolean isAcceptable(MQeAttribute attr) {
	MQeAttribute obj = (MQeAttribute) owner;
	if (attr == null) {
	 	return obj.getAuthenticator() == null &&
			obj.getCryptor() == null &&
			obj.getCompressor() == null;
	} else {
		// An authenticator mismatch with null on either side is refused. The cryptor and
		// compressor checks only test the owner's side for null before calling `equals`.
		if (attr.getAuthenticator() != obj.getAuthenticator()) {
			if (obj.getAuthenticator() == null || 
			    attr.getAuthenticator() == null || 
			    obj.getAuthenticator().equals(attr.getAuthenticator()) == false) return false;
		}
		if (attr.getCryptor() != obj.getCryptor()) {
			if (obj.getCryptor() == null || 
			    obj.getCryptor().equals(attr.getCryptor()) == false) return false;
		}
		if (attr.getCompressor() != obj.getCompressor()) {
			if (obj.getCompressor() == null || 
		        obj.getCompressor().equals(attr.getCompressor()) == false) return false;
	 	}
		return true;
	}
 }
 public Object permit(Object src, Object dest,Object data) throws Exception {
        return data;
 }
}
