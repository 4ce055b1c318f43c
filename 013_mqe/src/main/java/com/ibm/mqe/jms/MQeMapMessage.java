package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * MapMessage
 */
public class MQeMapMessage extends MQeMessage implements javax.jms.MapMessage {
	/**
	 * Version numbers of this class.
	 */
	public static short[] version = { 2, 0, 0, 6};
	
	/**
	 * Holds the whole map body, including the "iStr" and "iBA" marker entries. clearBody replaces
	 * it with a new object instead of emptying it.
	 */
	private MQeFields fields = null;

	/**
	* construct a message
	*/
	public MQeMapMessage() throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7451, 1114116L);
		
		this.fields = new MQeFields();
		super.messageClass = "jms_map";
		
		MQeTrace.trace(this, (short) -7452, 1114120L);
	}
	
	/*------------------ */
	/*get's */
	/*------------------ */
	
	/**
	 * Return the boolean value with the given name.
	 *
	 * @param name the name of the boolean
	 * @return the boolean value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public boolean getBoolean(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7453, 1114116L);
		
		// A null name is rejected with a JMSException, not a MessageFormatException. itemExists
		// instead returns false for null.
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7454, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		// An absent name leaves value null, and the conversion helper decides the result. Any
		// failure inside getValue, including an unknown type code, is rethrown as a JMSException
		// with the cause linked.
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7455, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		boolean res = toBoolean(value);
	
		MQeTrace.trace(this, (short) -7457, 1114120L);
		return res;
	}

	/**
	 * Return the byte value with the given name.
	 *
	 * @param name the name of the byte
	 * @return the byte value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public byte getByte(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7458, 1114116L);
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7459, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7460, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		byte res = toByte(value);
		
		MQeTrace.trace(this, (short) -7463, 1114120L);
		return res;
 
	}

	/**
	 * Return the short value with the given name.
	 *
	 * @param name the name of the short
	 * @return the short value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public short getShort(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7464, 1114116L);
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7465, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7466, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		short res = toShort(value);
		
		MQeTrace.trace(this, (short) -7469, 1114120L);
		return res;
 
	}

	/**
	 * Return the Unicode character value with the given name.
	 *
	 * @param name the name of the Unicode character
	 * @return the Unicode character value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public char getChar(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7470, 1114116L);
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7471, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7472, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		char res = toChar(value);
		
		MQeTrace.trace(this, (short) -7475, 1114120L);
		return res;
 
	}

	/**
	 * Return the integer value with the given name.
	 *
	 * @param name the name of the integer
	 * @return the integer value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public int  getInt(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7476, 1114116L);
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7477, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7478, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		int res = toInt(value);
		
		MQeTrace.trace(this, (short) -7481, 1114120L);
		return res;
 
	}

	/**
	 * Return the long value with the given name.
	 *
	 * @param name the name of the long
	 * @return the long value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public long getLong(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7482, 1114116L);
		
		long res = 0;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7483, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7484, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}
	
		res = toLong(value);
		
		MQeTrace.trace(this, (short) -7487, 1114120L);
		return res;

	}

	/**
	 * Return the float value with the given name.
	 *
	 * @param name the name of the float
	 * @return the float value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public float  getFloat(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7488, 1114116L);
		
		float res = 0.0f;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7489, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7490, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}
	
		res = toFloat(value);
		
		MQeTrace.trace(this, (short) -7493, 1114120L);
		return res;
 
	}

	/**
	 * Return the double value with the given name.
	 *
	 * @param name the name of the double
	 * @return the double value with the given name.
	 * @exception JMSException if there is an internal error.
	 * @exception MessageFormatException if this type cannot be converted.
	 */
	public double getDouble(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7494, 1114116L);
		
		double res = 0;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7495, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7496, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}
	
		res = toDouble(value);
		
		MQeTrace.trace(this, (short) -7499, 1114120L);
		return res;
 
	}

	/**
	 * Return the String value with the given name.
	 *
	 * @param name the name of the String
	 * @return the String value with the given name.
	 * @exception JMSException if there is an internal error.
	 */
	public String getString(String name) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7500, 1114116L);
		
		String res = null;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7501, 98304L, e);
			throw e;
		}
		
		if (fields.contains(name)) {
			
			Object value = null;
			
			try {
				value = getValue(name, fields); 
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7502, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}		
			
			// Every stored type except byte[] converts via toString. For example, an Integer 5
			// gives "5" and a Character 'x' gives "x". A name that is absent returns null without
			// an exception.
			if (value == null) {
				res = null;
			} else if (value instanceof byte[]) {
				javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid property type conversion");
				MQeTrace.trace(this, (short) -7503, 98304L, e);
				throw e;	
			} else {
				res = value.toString();
			}
			
		}
		
		MQeTrace.trace(this, (short) -7504, 1114120L);
		return res;
		 
	}

	/**
	 * Return the Java byte array with the given name.
	 *
	 * @param name the name of the Java byte array
	 * @return a copy of the Java byte array with the given name
	 * @exception JMSException if there is an internal error.
	 */
	public byte[] getBytes(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException {
		MQeTrace.trace(this, (short) -7505, 1114116L);
		
		byte[] res = null;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7506, 98304L, e);
			throw e;
		}
		
		Object value = null;		
		
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7507, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}	
	
		res = toBytes(value);
		
		MQeTrace.trace(this, (short) -7508, 1114120L);
		return res;
	}


	/**
	 * Return the Java object value with the given name.
	 *
	 * @param name the name of the Java object
	 * @return the Java object value with the given name, in objectified format
	 * (ie. if it set as an int, then a Integer is returned).
	 * @exception JMSException if there is an internal error.
	 */
	public Object getObject(String name) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7509, 1114116L);
		
		Object value = null;
		
		if (name == null) {
			javax.jms.JMSException e = new javax.jms.JMSException("null field name");
			MQeTrace.trace(this, (short) -7510, 98304L, e);
			throw e;
		}
		
		// An absent name and a stored null both return null, so use itemExists to tell them apart.
		if (fields.contains(name)) {
			try {
				value = getValue(name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7511, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}
		}
		
		MQeTrace.trace(this, (short) -7512, 1114120L);
		return value;
	}

	/**
	 * Return an Enumeration of the field names contained by this MessageMap.
	 *
	 * @return an enumeration of all the names in this MapMessage.
	 */
	public Enumeration getMapNames() throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7513, 3211264L);
		
		// The "iStr" and "iBA" marker entries of short strings and byte arrays are not items.
		Vector names = new Vector();
		for (Enumeration e = fields.fields(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (!(name.endsWith("iStr") && fields.contains(name.substring(0, name.length() - 4)))
					&& !(name.endsWith("iBA") && fields.contains(name.substring(0, name.length() - 3)))) {
				names.addElement(name);
			}
		}
		return names.elements();
	}

	/*------------------ */
	/*set's */
	/*------------------ */


	/**
	 * Set a boolean with the given name.
	 *
	 * @param name the name of the boolean
	 * @param value the boolean value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setBoolean(String name, boolean value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7514, 1114116L);
		
		// Every setter checks read-only before validating the name, so a bad name on a read-only
		// message reports not-writeable.
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7515, 98304L, e);
			throw e;
		}
		
		// Names must pass isValidName. A failing name raises a MessageFormatException and nothing
		// is written.
		if (isValidName(name)) {
			try {
				fields.putBoolean(name, value);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7516, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7517, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7518, 1114120L);
	}

	/**
	 * Set a byte with the given name.
	 *
	 * @param name the name of the byte
	 * @param value the byte value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setByte(String name, byte value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7519, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7520, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				fields.putByte(name, value);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7521, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7522, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7523, 1114120L);
	}

	/**
	 * Set a short with the given name.
	 *
	 * @param name the name of the short
	 * @param value the short value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setShort(String name, short value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7524, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7525, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				fields.putShort(name, value);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7526, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7527, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7528, 1114120L);
	}

	/**
	 * Set a Unicode character with the given name.
	 *
	 * @param name the name of the Unicode character
	 * @param value the Unicode character value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setChar(String name, char value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7529, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7530, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				// The char is stored as a one-character Unicode string with no "iStr" marker, so
				// getValue returns it as a Character.
				fields.putUnicode(name, (new Character(value)).toString());
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7531, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7532, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7533, 1114120L);
	}

	/**
	 * Set an integer with the given name.
	 *
	 * @param name the name of the integer
	 * @param value the integer to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setInt(String name, int value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7534, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7535, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				fields.putInt(name, value);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7536, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7537, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7538, 1114120L);
	}

	/**
	 * Set a long with the given name.
	 *
	 * @param name the name of the long
	 * @param value the long value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setLong(String name, long value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7539, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7540, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				fields.putLong(name, value);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7541, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7542, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7543, 1114120L);
	}

	/**
	 * Set a float with the given name.
	 *
	 * @param name the name of the float
	 * @param value the float value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setFloat(String name, float value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7544, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7545, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				// The float is stored as its raw IEEE 754 bits and rebuilt with intBitsToFloat in
				// getValue. For example, 1.0f is stored as 0x3F800000.
				fields.putFloatAsInt(name, Float.floatToIntBits(value));
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7546, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7547, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7548, 1114120L);
	}

	/**
	 * Set a double with the given name.
	 *
	 * @param name the name of the double
	 * @param value the double value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setDouble(String name, double value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7549, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7550, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				// The double is stored as raw IEEE 754 bits and rebuilt with longBitsToDouble. For
				// example, 1.0 is stored as 0x3FF0000000000000.
				fields.putDoubleAsLong(name, Double.doubleToLongBits(value));
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7551, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7552, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7553, 1114120L);
	}

	/**
	 * Set a String with the given name.
	 *
	 * @param name the name of the String
	 * @param value the String value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setString(String name, String value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7554, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7555, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				// A null String is stored through setObject, the same path as setObject(name,
				// null), so no "iStr" marker is written.
				if (value == null) {
					setObject(name, null);
				} else {
					// putUnicode alone cannot tell a short String from a char. A String of length
					// 0 or 1 therefore also gets a boolean marker named name + "iStr". For
					// example, setString("a", "x") writes "a" = "x" and "aiStr" = true. Without
					// the marker, "x" would read back as a Character and "" as null.
					fields.putUnicode(name, value);
					
					/* unicodes of length 0 and 1 are special cased in fields */
					/* a marker field is set so they are read back as a String */
					/* rather than as a single char or null */
					
					if ( (value.length() == 0) || (value.length() == 1)) {
						// The marker is an ordinary entry in fields, so it shows up in
						// getMapNames, in toString and in the exported body.
						fields.putBoolean(name + "iStr", true);
					}
					
				}
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7556, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7557, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7558, 1114120L);
	}

	/**
	 * Set a Java byte array with the given name.
	 *
	 * @param name the name of the Java byte array
	 * @param value the Java byte array value to set in the Map.
	 * @exception JMSException if there is an internal error.
	 */
	public void setBytes(String name, byte[] value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7559, 1114116L);
		
		// Neither branch skips the read-only check, because both setObject and the four-argument
		// setBytes perform it.
		if (value == null) {
			setObject(name, null);
		} else {
			setBytes(name, value, 0, value.length);
		}
			
		MQeTrace.trace(this, (short) -7560, 1114120L);
	}


	/**
	 * Set a portion of the Java byte array with the given name.
	 *
	 * @param name the name of the Java byte array
	 * @param value the source Java byte array to set in the Map.
	 * @param offset the initial offset within the source Java byte array.
	 * @param length the length of the source Java byte array to use.
	 *
	 * @exception JMSException if there is an internal error.
	 */
	public void setBytes(String name, byte[] value, int offset, int length) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7561, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7562, 98304L, e);
			throw e;
		}
		
		if (isValidName(name)) {
			try {
				if (value == null) {
					setObject(name, null);
				} else {
					// The slice is copied into a new array first. A negative length or an
					// offset/length range outside value makes the allocation or arraycopy throw,
					// and that is rethrown below as a "write failed" JMSException.
					byte[] out = new byte[length];
					System.arraycopy(value, offset, out, 0, length);
					fields.putArrayOfByte(name, out);
					// Same rule as for Strings: an array of 0 or 1 bytes gets an "iBA" marker
					// entry so getValue returns a byte[] rather than a Byte.
					if ( (out.length == 0) || (out.length == 1)) {
						fields.putBoolean(name + "iBA", true);
					}
				}
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7563, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7564, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7565, 1114120L);
	}



	/** 
	* Set a Java object with the given name.
	*
	* @param name the name of the Java object
	* @param value the Java object value to set in the Map.
	*      valid values of Objects are Strings, Booleans, Bytes
	*      byte arrays, Shorts, Integers, Longs, Floats, 
	*      Double and Characters.
	* @exception MessageFormatException if the value is 
	* not a valid type.
	* @exception JMSException if there is an internal error.
	*/
	public void setObject(String name, Object value) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7566, 1114116L);
		
		if (_isReadOnly()) {
			javax.jms.MessageNotWriteableException e = new javax.jms.MessageNotWriteableException("message is read only");
			MQeTrace.trace(this, (short) -7567, 98304L, e);
			throw e;
		}
		
		// The checks run in a fixed order: read-only first, then the value type, then the name. A
		// read-only message therefore reports not-writeable even when the type or name is also
		// bad.
		boolean isValid = (value == null) || 
							(value instanceof String) ||
							(value instanceof Number) ||
							(value instanceof Boolean) ||
							(value instanceof byte[]) ||
							(value instanceof Character);
							
		if (!isValid) {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid object");
			MQeTrace.trace(this, (short) -7568, 98304L, e);
			throw e;							
		}
							
		if (isValidName(name)) {
			try {
				putValue(value, name, fields);
			} catch (Exception e) {
				javax.jms.JMSException e2 = new javax.jms.JMSException("write failed");
				MQeTrace.trace(this, (short) -7569, 98304L, e2, e);
				e2.setLinkedException(e);
				throw e2;
			}			
		} else {
			javax.jms.MessageFormatException e = new javax.jms.MessageFormatException("invalid name");
			MQeTrace.trace(this, (short) -7570, 98304L, e);
			throw e;
		}
			
		MQeTrace.trace(this, (short) -7571, 1114120L);
	}

	/**
	* Indicates whether an item exists in this MapMessage.
	*
	* @param name the name of the item to test
	* @returns true if the item does exist
	* @exception JMSException if there is an internal error.
	*/
	public boolean itemExists(String name) throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7572, 1114116L);
		
		boolean exists = false;
		
		// A null name yields false instead of throwing, unlike the getters.
		if (name != null) {
			exists = fields.contains(name);
		}
		
		MQeTrace.trace(this, (short) -7573, 1114120L);
		return exists;
	}

	/**
	* Clear out the message body. Clearing a message's body does not clear 
	* its header values or property entries.
	*
	* If this message is in read-only mode, it is
	* made writeable and empty.
	*
	* @exception JMSException if there is an internal error.
	*
	* @see MQeMessage#_setReadWrite
	**/
	public void clearBody() throws javax.jms.JMSException {
		MQeTrace.trace(this, (short) -7574, 1114116L);
			
		// Making the message writeable comes first so the setters work on the new, empty body.
		// Only the body is replaced; header values and properties are left untouched.
		_setReadWrite();
		fields = new MQeFields();
		
		MQeTrace.trace(this, (short) -7575, 1114120L);
	}
	 
	/**
	 * return the String representation of this message
	 */
	public String toString() {
				
		MQeTrace.trace(this, (short) -7576, 1114116L);
		
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(MQeMessage.NEWLINE);
		
		// Any exception while walking the fields is appended to the text instead of being thrown,
		// so toString still returns what was built so far.
		try {
		
			Object value;
			String name;
			Enumeration e = fields.fields();
	
			while (e.hasMoreElements()) {
				name = (String)  e.nextElement();
				value = getValue(name, fields);
				if (value == null) {
					sb.append("{" + name + " , " + "null}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Boolean) {
					sb.append("{" + name + " , " + ( (Boolean) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Byte) {
					sb.append("{" + name + " , " + ( (Byte) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof byte[]) {
					byte[] byteArrayVal = (byte[]) value;
					StringBuffer sb2 = new StringBuffer();
					// Byte arrays are shown as hex of at most the first 25 bytes, with "..." added
					// when longer.
					if (byteArrayVal.length < 25) {
						MQeJMSUtilityMethods.binToHex(byteArrayVal, 0, byteArrayVal.length, sb2);
					} else {
						MQeJMSUtilityMethods.binToHex(byteArrayVal, 0, 25, sb2);
						sb2.append("...");
					}
					sb.append("{" + name + " , " + sb2.toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Character) {
					sb.append("{" + name + " , " + ( (Character) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Double) {
					sb.append("{" + name + " , " + ( (Double) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Float) {
					sb.append("{" + name + " , " + ( (Float) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Integer) {
					sb.append("{" + name + " , " + ( (Integer) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Long) {
					sb.append("{" + name + " , " + ( (Long) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof Short) {
					sb.append("{" + name + " , " + ( (Short) value).toString() + "}");
					sb.append(MQeMessage.NEWLINE);
				} else if (value instanceof String) {
					String s = (String) value;
					// Strings over 50 characters are cut to their first 45 plus "...". For
					// example, a 60-character value shows 45 characters.
					if (s.length() > 50) {
						sb.append("{" + name + " , " + s.substring(0,45) + "...}");
						sb.append(MQeMessage.NEWLINE);
					} else {
						sb.append("{" + name + " , " + s + "}");
						sb.append(MQeMessage.NEWLINE);
					}
				}	
			}		
		} catch (Exception e) {
			sb.append("MQeMapMessage.toString(): caught Exception ");
			sb.append(e);
		}
		
		MQeTrace.trace(this, (short) -7577, 1114120L);
		
		return sb.toString();
	}
	
	
	/**
	 * set up the body of the message class from the specified byte stream
	 *
	 * @param body the message body
	 */
	public void _importBody(byte[] body) throws Exception {
		MQeTrace.trace(this, (short) -7578, 65540L);

		// The exit trace sits in finally so it is written even when restore throws. The exception
		// itself propagates unwrapped to the caller.
		try {
			fields.restore(body);
		} finally {
			MQeTrace.trace(this, (short) -7580, 65544L);
		}
	}
	
	/**
	 * export the body of the message class as a byte stream
	 *
	 * @return the byte stream to be inserted into the message body
	 */
	public byte[] _exportBody() throws Exception {
		MQeTrace.trace(this, (short) -7581, 65540L);

		byte[] body = null;

		// The trace is written in finally so it appears even when dump throws. A failure
		// propagates and nothing is returned.
		try {
			body = fields.dump();
		} finally {
			MQeTrace.trace(this, (short) -7583, 65544L);
		}

		return body;
	}
	
	private boolean isValidName(String name) {
		
		MQeTrace.trace(this, (short) -7584, 65540L);
		boolean isValid = true;
		
		// Blank or all-whitespace names are rejected. The trim is used only for this emptiness
		// test; the characters are checked untrimmed below.
		if ((name == null) || (name.trim().length() == 0)) {
			isValid = false;
		} else {
			if (!MQeJMSUtilityMethods.isJavaIdentifierStart(name.charAt(0))) {
				isValid = false;
			}
			
			// The loop stops at the first character that fails isJavaIdentifierPart.
			for (int i = 1; (i < name.length()) && isValid; i += 1) {
				if (!MQeJMSUtilityMethods.isJavaIdentifierPart(name.charAt(i))) {
					isValid = false;
				}
			}
				
		}
		
		MQeTrace.trace(this, (short) -7585, 65544L);
		return isValid;
	}
	
	
	/**
	 * @param value value to be added to the MQeField object
	 * @param name the name of the field (eg. name,value pair)
	 * @param fields the MQeFields object to add the (name,value) pair too
	 */
	private static void putValue(Object value, String name, MQeFields fields) throws Exception {
		
		MQeTrace.trace(null, (short) -7586, 65540L);
		
		try {
			// A null value is written with putAscii. Callers reach this for setObject(name, null)
			// and for null Strings or byte arrays passed to the typed setters.
			if (value == null) {
				fields.putAscii(name, null);
			} else if (value instanceof Boolean) {	
				fields.putBoolean(name, ((Boolean) value).booleanValue());
			} else if (value instanceof Byte) {
				fields.putByte(name, ((Byte) value).byteValue());
			} else if (value instanceof Short) {
				fields.putShort(name, ((Short) value).shortValue());
			} else if (value instanceof Integer) {
				fields.putInt(name, ((Integer) value).intValue());
			} else if (value instanceof Long) {
				fields.putLong(name, ((Long) value).longValue());
			} else if (value instanceof Float) {
				fields.putFloatAsInt(name, Float.floatToIntBits(((Float) value).floatValue()));
			} else if (value instanceof Double) {
				fields.putDoubleAsLong(name, Double.doubleToLongBits(((Double) value).doubleValue()));
			} else if (value instanceof Character) {
				fields.putUnicode(name, ((Character) value).toString());
			} else if (value instanceof String) {
				// This mirrors setString: a String of length 0 or 1 gets the "iStr" marker so it
				// is not read back as a char or null.
				String s = (String) value;
				fields.putUnicode(name, s);
				if ( (s.length() == 0) || (s.length() == 1)) {
					fields.putBoolean(name + "iStr", true);
				}
			} else if (value instanceof byte[]) {
				// This mirrors setBytes: arrays of 0 or 1 bytes get the "iBA" marker so they are
				// not read back as a Byte.
				byte[] b = (byte[]) value;
				fields.putArrayOfByte(name, b);
				if ( (b.length == 0) || (b.length == 1)) {
					fields.putBoolean(name + "iBA", true);
				}
			} else {
				javax.jms.JMSException e2 = new javax.jms.JMSException("invalid object property");
				MQeTrace.trace(null, (short) -7587, 98304L, e2);
				throw e2;
			}
		} finally {
			MQeTrace.trace(null, (short) -7588, 65544L);
		}
	}
	
	/**
	 * @param name the name of the field (eg. name,value pair)
	 * @param fields the MQeFields object to retrieve the (name,value) pair from
	 * @return the value of the field
	 */
	private static Object getValue(String name, MQeFields fields) throws Exception {
		MQeTrace.trace(null, (short) -7589, 65540L);
		Object value = null;
		
		try {
			// Callers already check contains; this repeat keeps the method returning null for an
			// absent name when called on its own.
			if (fields.contains(name)) {
							
				MQeTrace.trace(null, (short) -7590, 2162688L, new Integer(fields.dataType(name)));
				
				/* branch on the MQeFields data type code of the field */
				if (fields.dataType(name) == '\u00c3') {
					value = new Boolean(fields.getBoolean(name));
				} else if (fields.dataType(name) == '\u00c4') {
					byte[] bArray = fields.getArrayOfByte(name);
					// A single byte from setByte and a byte array share this type code. An array
					// of at most one byte with no "iBA" marker is read back as a Byte; with the
					// marker it stays a byte[]. For example, setBytes("k", {7}) returns byte[]{7},
					// while setByte("k", 7) returns Byte 7. A marked empty array comes back as null
					// from the fields and is given back empty.
					if (fields.contains(name + "iBA")) {
						value = (bArray == null) ? new byte[0] : bArray;
					} else if ( (bArray == null) || (bArray.length <= 1) ) {
					 	value = new Byte(fields.getByte(name));
					} else {
						value = bArray;
					}
				} else if (fields.dataType(name) == '\u00c5') {
					value = new Short(fields.getShort(name));
				} else if (fields.dataType(name) == '\u00c6') {
					value = new Integer(fields.getInt(name));
				} else if (fields.dataType(name) == '\u00c7') {
					value = new Long(fields.getLong(name));
				} else if (fields.dataType(name) == '\u00c8') {
					value = new Float(Float.intBitsToFloat(fields.getFloatAsInt(name)));
				} else if (fields.dataType(name) == '\u00c9') {
					value = new Double(Double.longBitsToDouble(fields.getDoubleAsLong(name)));
				} else if (fields.dataType(name) == '\u00c2') {
					String s = fields.getUnicode(name);
					
					/* unicodes of length 0 and 1 are special cased in fields */
					/* if the marker field exists this is a String, otherwise */
					/* length 1 is a single char and length 0 is null */
					
					if ( (s.length() == 1) && (!fields.contains(name + "iStr"))) {
						char [] c = s.toCharArray();
						value = new Character( c[0] );
					} else if ( (s.length() <= 1) && (!fields.contains(name + "iStr"))) {
						MQeTrace.trace(null, (short) -7591, 2162688L, name);
						value = null;
					} else {
						value = s;
					}
				} else if (fields.dataType(name) == '\u00c1') {
					value = null;
				} else {
					javax.jms.JMSException e = new javax.jms.JMSException("unknown data type");
					MQeTrace.trace(null, (short) -7592, 98304L, e);
					throw e;
				}
	
			} else {
				/* case of where (name,value) pair is not in field */
				MQeTrace.trace(null, (short) -7593, 2162688L);
			}	
		} finally {
			MQeTrace.trace(null, (short) -7594, 65544L);
		}	
		
		return value;
	}
}
