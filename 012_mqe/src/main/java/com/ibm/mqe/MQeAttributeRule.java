/*
 * Ranks one attribute against the owning attribute using a bit mask built by `mask`.
 * `isAcceptable` and `permit` refuse when the owner has an authenticator or cryptor that the
 * target lacks. When both have a cryptor, the target must be at least as strong, judged by
 * position in the cryptor list. `permit` also calls replace hooks for parts present on both sides,
 * and these refuse by throwing.
 */
package com.ibm.mqe;

/**
 * <code>MQeAttributeRule</code> acts as a test rule for
 * <code>MQeAttribute</code> objects.
 * @see		 com.ibm.mqe.MQeRule
 * @see		 com.ibm.mqe.MQeAttribute
 * @see		 com.ibm.mqe.MQeAttributeDefaultRule
 */
public class MQeAttributeRule extends MQeRule
{
 public static short[] version = {2,0,0,6};
 /**
  * Order ranks strength, weakest first; cryptor types are matched against `MQe.abbreviate` of each
  * name, so reordering changes which replacements are refused.
  */
 protected String[] cryptors = 
 { "com.ibm.mqe.attributes.MQeXorCryptor", //MUST BE FIRST (least security)
   "com.ibm.mqe.attributes.MQeDESCryptor",
   "com.ibm.mqe.attributes.MQe3DESCryptor",
   "com.ibm.mqe.attributes.MQeRC4Cryptor", 
   "com.ibm.mqe.attributes.MQeRC6Cryptor", 
   "com.ibm.mqe.attributes.MQeMARSCryptor", 
 };
 /**
  * With no originating rule this same instance is reused instead of asking the superclass for a
  * new rule.
  */
 public MQeAttributeRule newRule(Object newOwner, MQeAttributeRule originatingRule) throws Exception {
	if (originatingRule == null) return this;
	else return (MQeAttributeRule) super.newRule(newOwner,originatingRule);
 }
 public boolean isAcceptable(MQeAttribute attr) {
	int flags = mask(attr);
	// Only 0x40 (owner has an authenticator, the target none) is refused; 0x44 requires equal
	// types, and any other combination passes.
	switch(flags & 0x44) {
		case 0x40:			{return false;} //this combination cannot stand
		case 0x44:{
			if (((MQeAttribute) owner).getAuthenticator().type().equals(attr.getAuthenticator().type()) == false) return false;
		}
	}
	switch(flags & 0x22) {
		case 0x20:				{return false;} //this combination cannot stand
		case 0x22: {
			String tdata = ((MQeAttribute) owner).getCryptor().type();
			String sdata = attr.getCryptor().type();
			int tindex = 0;
			for (tindex=0;tindex<cryptors.length;++tindex) 
				if (tdata.equals(MQe.abbreviate(cryptors[tindex],1))) break;
			// Example: an owner using RC4 (index 3) is clamped to 2, so the target must be 3DES or
			// later. An unlisted owner type leaves `tindex` at 6, which also clamps to 2. An owner
			// using Xor (index 0) accepts any listed cryptor.
			if (tindex > 1) tindex = 2; //anything stronger than DES requires at least 3DES
			int index = tindex;
			for (;index<cryptors.length;++index) 
				if (sdata.equals(MQe.abbreviate(cryptors[index],1))) break;
			// The target cryptor was not found at or after the threshold, so it is too weak or
			// unlisted.
			if (index >= cryptors.length) return false;
			break;
		}
	}
	switch(flags & 0x11) {
		case 0x10:
		case 0x11:{
			// no compressor restrictions at this time
		}
	}
 	return true;
 }
 /**
  * Owner parts set 0x40/0x20/0x10 and target parts set 0x04/0x02/0x01. For example, an owner with
  * a cryptor and a target without one gives 0x20.
  */
 public int mask(Object target) {
	int flags = 0;
	if (owner instanceof MQeAttribute) {
		MQeAttribute obj = (MQeAttribute) owner;
		if (obj.getAuthenticator() != null) flags |= 0x40;
		if (obj.getCryptor() != null) flags |= 0x20;
		if (obj.getCompressor() != null) flags |= 0x10;
	}
	if (target instanceof MQeAttribute) {
		MQeAttribute attr = (MQeAttribute) target;
		if (attr.getAuthenticator() != null) flags |= 0x04;
		if (attr.getCryptor() != null) flags |= 0x02;
		if (attr.getCompressor() != null) flags |= 0x01;
	}
	return flags;
 }
 public Object permit(Object src, Object dest,Object data) throws Exception {
	if (src instanceof MQeAttribute && data instanceof MQeAttribute) {
		int flags = mask(data);
		if ((flags & 0x44) == 0x44) {
			replaceAuthenticator(data);
		}
		if ((flags & 0x22) == 0x22) {
			replaceCryptor(data);
		}
		if ((flags & 0x11) == 0x11) {
			replaceCompressor(data);
		}
		// The same refusal as in `isAcceptable`, applied after the replace hooks have run.
		if ((flags & 0x44) == 0x40 ||
		    (flags & 0x22) == 0x20) {
			throw new MQeException(13, "Disallowed by rule");
		} else return data;
	} else throw new MQeException(13, "Disallowed by rule");
 }
 protected void replaceAuthenticator(Object data) throws Exception {
	MQeAttribute obj = (MQeAttribute) owner;
	// Once the owner's authenticator has an authenticated ID, replacing it is refused.
	if (obj.getAuthenticator().authenticatedID() != null) {
		throw new MQeException(13, "Disallowed by rule");
	}
 }
 protected void replaceCryptor(Object data) throws Exception {
	String tdata = ((MQeAttribute) owner).getCryptor().type();
	String sdata = ((MQeAttribute) data).getCryptor().type();
	// Downgrading to Xor is refused if the owner uses any listed cryptor after Xor.
	if (sdata.equals(MQe.abbreviate(cryptors[0],1))) { //new cryptor is the weakest one
		for (int index=1;index<cryptors.length;++index) { //refuse if the current cryptor is stronger
			if (tdata.equals(MQe.abbreviate(cryptors[index],1))) throw new MQeException(13, "Disallowed by rule");
		}
	}
	if (sdata.equals(MQe.abbreviate(cryptors[1],1))) { // DES
		for (int index=2;index<cryptors.length;++index) {//refuse if the current cryptor is stronger than DES
			if (tdata.equals(MQe.abbreviate(cryptors[index],1))) throw new MQeException(13, "Disallowed by rule");
		}
	}
 }
 protected void replaceCompressor(Object data) throws Exception {
 }
}
