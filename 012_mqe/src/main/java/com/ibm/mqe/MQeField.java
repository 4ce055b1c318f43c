package com.ibm.mqe;

import java.util.Hashtable;

/**
 * The MQeField Class
 * <p>
 * The MQeField Object provides a class to hold self describing data.
 *
 * @see MQeFields
 */
public class MQeField
{
	protected byte[] fieldArray = null;
	protected int fieldLength = 0;
	protected String fieldName = null;

	protected char fieldType = 0;
	protected long fieldValue = 0;
	protected Object fieldObject = null;

	/**
	 * The first prefix byte keeps 6 bits of the length (dataBits) and, in lengthBits, the count of
	 * extra prefix bytes.
	 */
	protected static final int shiftBits = 6;
	protected static final char lengthBits = 0xc0;
	protected static final int dataBits = 077;

	/**
	 * Data is XORed only when its length is strictly between these, that is 6 to 8191 bytes.
	 */
	protected static final int minXorSize = 5;
	protected static final int maxXorSize = 8 * 1024;

	/**
	 * Every type value has both fence bits (0xC0) set, which is how restore finds the type byte
	 * after the name. TypeMask clears the hidden (0x20) and modifier (0x10) bits.
	 */
	public final static char TypeFenceMask = 0xc0;
	public final static char TypeHidden = 0x20;
	public final static char TypeModifier = 0x10;
	public final static char TypeMask = 0xcf;
	public final static char TypeNotHidden = 0xdf;

	public final static char TypeUnTyped = 0xc0;
	public final static char TypeAscii = 0xc1;
	public final static char TypeUnicode = 0xc2;
	public final static char TypeBoolean = 0xc3;
	public final static char TypeByte = 0xc4;
	public final static char TypeShort = 0xc5;
	public final static char TypeInt = 0xc6;
	public final static char TypeLong = 0xc7;
	public final static char TypeFloat = 0xc8;
	public final static char TypeDouble = 0xc9;
	public final static char TypeArrayElements = 0xca;
	public final static char TypeFields = 0xcb;
	public final static char TypeRsvd_1 = 0xcc;
	public final static char TypeRsvd_2 = 0xcd;
	public final static char TypeRsvd_3 = 0xce;
	public final static char TypeRsvd_4 = 0xcf;
	public static short[] version = {0x02, 0x00, 0x00, 0x06};

	/**
	 * Default constructor.
	 */
	public MQeField()
	{
		super();
	}

	/**
	 * Create a boolean MQeField Object.
	 *
	 * @param fieldName
	 * 		the name of the MQeField Object.
	 * @param allOnes
	 * 		whether the field is to be set to all ones (or all zeroes).
	 */
	public MQeField(String fieldName,
                boolean allOnes)
	{
		this.fieldName = fieldName;
		this.fieldType = TypeBoolean;
		this.fieldLength = 0;
		this.fieldValue = 0;
		// True is kept as -1 so setModifier sets the modifier bit, which is all booleanValue reads
		// and all that is written for a boolean.
		if (allOnes == true)
		{
			this.fieldValue = -1;
		}
		setModifier();
	}

	/**
	 * Create an MQeField Object holding a single numeric value.
	 *
	 * @param fieldName
	 * 		the name of the MQeField Object.
	 * @param fieldType
	 *		the data type for the MQeField Object.
	 * @param fieldValue
	 *		the data item.
	 */
	public MQeField(String fieldName,
                char fieldType,
                long fieldValue)
	{
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		// Element size comes from the type with hidden and modifier bits masked off; other types
		// keep size 0.
		switch (this.fieldType & TypeMask)
		{
		default:
			break;
		case TypeByte:
			this.fieldLength = 1;
			break;
		case TypeShort:
			this.fieldLength = 2;
			break;
		case TypeInt:
		case TypeFloat:
		case TypeArrayElements:
			this.fieldLength = 4;
			break;
		case TypeLong:
		case TypeDouble:
			this.fieldLength = 8;
			break;
		}
		this.fieldValue = fieldValue;
		setModifier();
	}

	/**
	 * Create an MQeField Object.
	 *
	 * @param fieldName
	 * 		the name of the MQeField Object.
	 * @param fieldType
	 *		the data type for the MQeField Object.
	 * @param fieldObject
	 *		the initial value of the MQeField Object.
	 */
	public MQeField(String fieldName,
                char fieldType,
                Object fieldObject) throws Exception
	{
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		switch (this.fieldType & TypeMask)
		{
		default:
			break;
		case TypeByte:
			this.fieldLength = 1;
			break;
		case TypeShort:
			this.fieldLength = 2;
			break;
		case TypeInt:
		case TypeFloat:
		case TypeArrayElements:
			this.fieldLength = 4;
			break;
		case TypeLong:
		case TypeDouble:
			this.fieldLength = 8;
			break;
		}
		if (fieldObject == null)
		{
			setModifier();
		} else if ((fieldObject instanceof String) && (((this.fieldType & TypeMask) == TypeAscii) || ((this.fieldType & TypeMask) == TypeUnicode)))
		{
			this.fieldObject = fieldObject;
		} else if (fieldObject instanceof byte[])
		{
			this.fieldArray = MQe.sliceByteArray((byte[]) fieldObject, 0, ((byte[]) fieldObject).length);
		} else if (fieldObject instanceof short[])
		{
			// Each value is written in fieldLength bytes, so values wider than the type are
			// truncated; an int[] under TypeShort keeps the low 2 bytes of each value.
			short[] array = (short[]) fieldObject;
			this.fieldArray = new byte[array.length * this.fieldLength];
			for (int i = 0; i < array.length; i++)
			{
				element(i, (long) array[i]);
			}
		} else if (fieldObject instanceof int[])
		{
			int[] array = (int[]) fieldObject;
			this.fieldArray = new byte[array.length * this.fieldLength];
			for (int i = 0; i < array.length; i++)
			{
				element(i, (long) array[i]);
			}
		} else if (fieldObject instanceof long[])
		{
			long[] array = (long[]) fieldObject;
			this.fieldArray = new byte[array.length * this.fieldLength];
			for (int i = 0; i < array.length; i++)
			{
				element(i, array[i]);
			}
		} else
		{
			// Any other object, including a String under a non-string type, is stored with size 0
			// and no array.
			this.fieldLength = 0;
			this.fieldObject = fieldObject;
			this.fieldArray = null;
			setModifier();
		}
	}

	/**
	 * Obtain the count of elements in this array.
	 *
	 * @return
	 *		the count of elements in this array.
	 */
	public int arrayElements() throws Exception
	{
		checkType(TypeArrayElements);
		return ((int) fieldValue);
	}

	/**
	 * Obtain the contents of this object as an array of bytes.
	 *
	 * @return
	 *		the contents of this object as an array of bytes.
	 */
	public byte[] arrayOfByte() throws Exception
	{
		checkType(TypeByte);
		if (this.fieldArray == null)
		{
			return (null);
		}
		// The held array itself is returned, so changes by the caller alter this field.
		return ((byte[]) this.fieldArray);
	}

	/**
	 * Obtain the contents of this object as an array of doubles.
	 *
	 * @return
	 *		the contents of this object as an array of doubles.
	 */
	public long[] arrayOfDouble() throws Exception
	{
		checkType(TypeDouble);
		if (this.fieldArray == null)
		{
			return (null);
		}
		// Element count is the byte length divided by the element size; for example, 24 bytes of
		// longs give 3.
		long[] array = new long[this.fieldArray.length / this.fieldLength];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = element(i);
		}
		return (array);
	}

	/**
	 * Obtain the contents of this object as an array of floats.
	 *
	 * @return
	 *		the contents of this object as an array of floats.
	 */
	public int[] arrayOfFloat() throws Exception
	{
		checkType(TypeFloat);
		if (this.fieldArray == null)
		{
			return (null);
		}
		int[] array = new int[this.fieldArray.length / this.fieldLength];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (int) element(i);
		}
		return (array);
	}

	/**
	 * Obtain the contents of this object as an array of ints.
	 *
	 * @return
	 *		the contents of this object as an array of ints.
	 */
	public int[] arrayOfInt() throws Exception
	{
		checkType(TypeInt);
		if (this.fieldArray == null)
		{
			return (null);
		}
		int[] array = new int[this.fieldArray.length / this.fieldLength];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (int) element(i);
		}
		return (array);
	}

	/**
	 * Obtain the contents of this object as an array of longs.
	 *
	 * @return
	 *		the contents of this object as an array of longs.
	 */
	public long[] arrayOfLong() throws Exception
	{
		checkType(TypeLong);
		if (this.fieldArray == null)
		{
			return (null);
		}
		long[] array = new long[this.fieldArray.length / this.fieldLength];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = element(i);
		}
		return (array);
	}

	/**
	 * Obtain the contents of this object as an array of shorts.
	 *
	 * @return
	 *		the contents of this object as an array of shorts.
	 */
	public short[] arrayOfShort() throws Exception
	{
		checkType(TypeShort);
		if (this.fieldArray == null)
		{
			return (null);
		}
		short[] array = new short[this.fieldArray.length / this.fieldLength];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (short) element(i);
		}
		return (array);
	}

	/**
	 * Obtain the contents of this object as a String.
	 *
	 * @return
	 *		the contents of this object as a String.
	 */
	public String asciiValue() throws Exception
	{
		checkType(TypeAscii);
		return ((String) this.fieldObject);
	}

	/**
	 * Obtain the contents of this object as a Boolean.
	 *
	 * @return true if this object has a true value.
	 */
	public boolean booleanValue() throws Exception
	{
		checkType(TypeBoolean);
		return ((this.fieldType & TypeModifier) == TypeModifier);
	}

	/**
	 * Obtain the contents of this object as a byte.
	 *
	 * @return
	 *		the contents of this object as a byte.
	 */
	public byte byteValue() throws Exception
	{
		checkType(TypeByte);
		return ((byte) this.fieldValue);
	}

	protected void checkType(char checkType) throws Exception
	{
		// Only the masked type is compared, so the hidden and modifier bits never cause a
		// mismatch.
		if ((this.fieldType & TypeMask) == (checkType & TypeMask))
		{
			return;
		}
		String name = this.fieldName;
		// A single-char name outside 32..127 is shown as an escape in the message.
		if ((name != null) && (name.length() == 1) && ((name.charAt(0) < 32) || (name.charAt(0) > 127)))
		{
			name = "{\\u00" + MQe.asciiToHex(name) + "}";
		}
		throw new MQeException(4, "wrong data type for field : " + name);
	}

	/**
	 * Obtain the Data Type of this MQeField Object.
	 *
	 * @return
	 *		the Data Type of this MQeField Object.
	 */
	public char dataType()
	{
		return (this.fieldType);
	}

	/**
	 * Obtain a byte array containing <term>this</term> MQeField.
	 *
	 * @return
	 *		a byte array containing this MQeField.
	 */
	public byte[] dump(boolean useXor,
                   Hashtable xorKeys) throws Exception
	{
		// The XOR covers only the data bytes, before the name, type and length are added.
		byte[] data = toByteArray();
		if ((data != null) && useXor && (xorKeys != null))
		{
			if (data == this.fieldArray)
			{
				data = MQe.sliceByteArray(data, 0, data.length);
			}
			xorField(data, 0, data.length, true, xorKeys);
		}
		return (encode(data));
	}

	/**
	 * Reads element i high byte first and zero-extended; callers cast to narrow it. For example,
	 * bytes FF FE read as 0xFFFE, which casts to the short -2.
	 */
	protected long element(int i) throws Exception
	{
		if ((this.fieldArray == null) || (0 > i) || (i > (this.fieldArray.length / this.fieldLength)))
		{
			throw new MQeException(6, "Array index");
		}
		long element = 0;
		for (int ii = 0; ii < this.fieldLength; ii++)
		{
			element = (element << 8) + (this.fieldArray[i * this.fieldLength + ii] & 0377);
		}
		return (element);
	}

	protected void element(int i,
                   long element) throws Exception
	{
		if ((this.fieldArray == null) || (0 > i) || (i > (this.fieldArray.length / this.fieldLength)))
		{
			throw new MQeException(6, "Array index");
		}
		for (int ii = 0; ii < this.fieldLength; ii++)
		{
			this.fieldArray[i * this.fieldLength + ii] = (byte) ((element >> (8 * (this.fieldLength - 1 - ii)) & 0377));
		}
	}

	/**
	 * Example: a 3-char name with 96 data bytes gives length 100. The first byte is 100 & 63 = 36
	 * with an extra-byte count of 1 in the top bits (0x64), and the second byte is 100 >> 6 = 1.
	 */
	protected byte[] encode(byte[] data) throws Exception
	{
		// layout: length prefix (1 to 4 bytes, count in the top two bits), name, type byte, data
		int length = this.fieldName.length() + 1 + ((data != null) ? data.length : 0);
		byte[] array = new byte[4];
		int i = 0;
		array[i] = (byte) (length & dataBits);
		int remaining = length >> shiftBits;
		// Lengths up to 2^30 - 1 fit in the four-byte buffer; a longer one throws
		// ArrayIndexOutOfBoundsException here.
		while (remaining > 0)
		{
			array[++i] = (byte) (remaining & 0377);
			remaining = remaining >> 8;
		}
		array[0] |= i << shiftBits;
		byte[] mqemsg = new byte[++i + length];
		for (int ii = 0; ii < i; ii++)
		{
			mqemsg[ii] = array[ii];
		}
		int pos = i;
		for (int ii = 0; ii < this.fieldName.length(); ii++)
		{
			// Name chars are cut to their low byte, and restore ends the name at the first byte
			// with both top bits set. Every name char must therefore have a low byte below 0xC0,
			// or the field cannot be read back.
			mqemsg[pos + ii] = (byte) this.fieldName.charAt(ii);
		}
		pos += this.fieldName.length();
		mqemsg[pos] = (byte) this.fieldType;
		pos++;
		if (data != null)
		{
			System.arraycopy(data, 0, mqemsg, pos, data.length);
		}
		return (mqemsg);
	}

	/**
	 * Looser than equals: a null string or fields object on either side matches. When exact is
	 * false, embedded fields are tested with includes rather than isEqualTo.
	 */
	protected boolean compare(MQeField mqefield,
                      boolean exact)
	{
		boolean match = false;
		if ((this.fieldLength != mqefield.fieldLength) || (this.fieldType != mqefield.fieldType))
		{
			// When not exact, a non-null fields entry matches a null one in mqefield, whose type
			// differs only by the modifier bit.
			if ((!exact) && (this.fieldType == TypeFields) && (mqefield.fieldType == (TypeFields | TypeModifier)))
			{
				match = true;
			}
		} else
		{
			switch ((char) (this.fieldType & TypeMask))
			{
			default:
				break;
			case TypeUnTyped:
				match = (this.fieldObject == mqefield.fieldObject);
				break;
			case TypeAscii:
			case TypeUnicode:
				if ((this.fieldObject == null) || (mqefield.fieldObject == null))
				{
					match = true;
				} else
				{
					match = ((String) this.fieldObject).equals((String) mqefield.fieldObject);
				}
				break;
			case TypeBoolean:
			case TypeByte:
			case TypeShort:
			case TypeInt:
			case TypeLong:
			case TypeFloat:
			case TypeDouble:
			case TypeArrayElements:
				// A scalar on either side is compared by fieldValue alone.
				if ((this.fieldArray == null) || (mqefield.fieldArray == null))
				{
					try
					{
						match = (this.fieldValue == mqefield.fieldValue);
					} catch (Exception e)
					{
					}
				} else if (this.fieldArray.length == mqefield.fieldArray.length)
				{
					match = true;
					for (int i = 0; i < this.fieldArray.length; i++)
					{
						if (this.fieldArray[i] != mqefield.fieldArray[i])
						{
							match = false;
							break;
						}
					}
				}
				break;
			case TypeFields:
				if ((this.fieldObject == null) || (mqefield.fieldObject == null))
				{
					match = true;
				} else if (exact)
				{
					match = ((MQeFields) this.fieldObject).isEqualTo((MQeFields) mqefield.fieldObject);
				} else
				{
					match = ((MQeFields) this.fieldObject).includes((MQeFields) mqefield.fieldObject);
				}
				break;
			}
		}
		return (match);
	}

	/**
	 * Obtain the MQeFields Object contained by this MQeField Object.
	 *
	 * @return
	 *		the MQeFields Object contained by this MQeField Object.
	 */
	public MQeFields fieldsObject() throws Exception
	{
		checkType(TypeFields);
		return ((MQeFields) this.fieldObject);
	}

	/**
	 * Expects fieldType to be set already, since the type decides how the bytes are read; any
	 * previous value is cleared first.
	 */
	public void fromByteArray(byte[] data,
                         int pos,
                         int length) throws Exception
	{
		this.fieldLength = 0;
		this.fieldValue = 0;
		this.fieldObject = null;
		this.fieldArray = null;
		switch (this.fieldType & TypeMask)
		{
		case TypeAscii:
			// On string and fields types the modifier bit marks a null value, which has no data
			// bytes.
			if ((this.fieldType & TypeModifier) == TypeModifier)
			{
				return;
			}
			// Each byte becomes one char from 0 to 255.
			char[] array = new char[length];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = (char) (data[pos + i] & 0377);
			}
			this.fieldObject = new String(array);
			break;

		case TypeUnicode:
			if ((this.fieldType & TypeModifier) == TypeModifier)
			{
				return;
			}
			// Two bytes per char, high byte first; an odd last byte is ignored.
			array = new char[length / 2];
			for (int i = 0; i < array.length; i++)
			{
				array[i] = (char) (((data[pos + i * 2] & 0377) << 8) | (data[pos + i * 2 + 1] & 0377));
			}
			this.fieldObject = new String(array);
			break;

		// the numeric cases fall through, accumulating the element size
		case TypeLong:
		case TypeDouble:
			this.fieldLength++;
			this.fieldLength++;
			this.fieldLength++;
			this.fieldLength++;
		case TypeInt:
		case TypeFloat:
		case TypeArrayElements:
			this.fieldLength++;
			this.fieldLength++;
		case TypeShort:
			this.fieldLength++;
		case TypeByte:
			this.fieldLength++;
		case TypeBoolean:
			// A run no longer than one element is a scalar. Starting from -1 when the modifier bit
			// is set sign-extends it, so {7F} with the bit set gives (-1 << 8) + 0x7F = -129. A
			// boolean has size 0, so only length 0 passes, leaving -1 (true) or 0.
			if (this.fieldLength >= length)
			{
				if ((this.fieldType & TypeModifier) == TypeModifier)
				{
					this.fieldValue = (long) -1;
				}
				for (int i = 0; i < length; i++)
				{
					this.fieldValue = (this.fieldValue << 8) + (data[pos + i] & 0377);
				}
			}
			// A run of whole elements is also kept as an array, so a run of exactly one element
			// sets both fieldValue and fieldArray. A length that is not a multiple of the element
			// size throws MQeException 7.
			if ((this.fieldLength != 0) && (this.fieldLength <= length))
			{
				if ((length % this.fieldLength) != 0)
				{
					throw new MQeException(7, "Length error:" + (this.fieldLength % length));
				}
				this.fieldArray = MQe.sliceByteArray(data, pos, length);
			}
			break;
		case TypeFields:
			if ((this.fieldType & TypeModifier) == TypeModifier)
			{
				return;
			}
			this.fieldObject = MQeFields.reMake(MQe.sliceByteArray(data, pos, length), null);
			break;
		default:
			if ((this.fieldType & TypeModifier) != TypeModifier)
			{
				throw new MQeException(7, "unsupported data type in MQeFields");
			}
			break;
		}
	}

	/**
	 * Obtain an indication of whether this object is hidden.
	 *
	 * @return
	 *		true if this MQeField Object is hidden, otherwise false.
	 */
	public boolean hidden()
	{
		return ((this.fieldType & TypeHidden) == TypeHidden);
	}

	/**
	 * Obtain the contents of this object as an long representation of a double.
	 *
	 * @return
	 *		the contents of this object as an long representation of a double.
	 */
	public long doubleValue() throws Exception
	{
		checkType(TypeDouble);
		return (this.fieldValue);
	}

	/**
	 * Obtain the contents of this object as an int representation of a float.
	 *
	 * @return
	 *		the contents of this object as an int representation of a float.
	 */
	public int floatValue() throws Exception
	{
		checkType(TypeFloat);
		return ((int) this.fieldValue);
	}

	/**
	 * Obtain the contents of this object as a integer.
	 *
	 * @return
	 *		the contents of this object as an integer.
	 */
	public int intValue() throws Exception
	{
		checkType(TypeInt);
		return ((int) this.fieldValue);
	}

	/**
	 * Obtain the contents of this object as a long.
	 *
	 * @return
	 *		the contents of this object as a long.
	 */
	public long longValue() throws Exception
	{
		checkType(TypeLong);
		return (this.fieldValue);
	}

	/**
	 * Modify the value of this MQeField value using the addition operator.
	 *
	 * @param operand
	 *		the value to be added to the value of this MQeField.
	 *
	 * @return
	 *		the new MQeField value.
	 */
	public synchronized long modifyValue(long operand) throws Exception
	{
		// Only integer types qualify; float, double and array-count fields throw MQeException 4.
		if (((this.fieldType & TypeMask) != TypeByte) && ((this.fieldType & TypeMask) != TypeShort) && ((this.fieldType & TypeMask) != TypeInt) && ((this.fieldType & TypeMask) != TypeLong))
		{
			throw new MQeException(4, "type mismatch");
		}
		if (this.fieldArray == null)
		{
			this.fieldValue += operand;
			setModifier();
		} else
		{
			// For an array only element 0 changes, written back truncated to the element size, and
			// the modifier bit is left as it was.
			this.fieldValue = element(0) + operand;
			element(0, this.fieldValue);
		}
		return (this.fieldValue);
	}

	/**
	 * Obtain the name associated with an MQeField object.
	 *
	 * @return
	 *		the name associated with this MQeField object.
	 */
	public String name()
	{
		return (this.fieldName);
	}

	/**
	 * Rename an MQeField Object.
	 *
	 * @param newName
	 *		the new name for the MQeField Object.
	 */
	public void rename(String newName) throws Exception
	{
		this.fieldName = newName;
	}

	/**
	 * Reads one field as written by encode, starting at pos, and sets its name, type and value.
	 * Malformed lengths throw MQeException 7.
	 */
	public int restore(byte[] data,
                  int pos,
                  int maxLength,
                  boolean useXor,
                  Hashtable xorKeys) throws Exception
	{
		int start = pos;
		int length = 1 + ((data[pos] & 0xc0) >> shiftBits);
		if ((length > maxLength) || (length > (data.length - pos)))
		{
			throw new MQeException(7, "Length error:" + length);
		}
		int messageLength = 0;
		// Cases fall through to rebuild the length from 6 low bits plus 8 bits per extra byte. For
		// example, prefix 0x64 0x01 gives 36 + (1 << 6) = 100.
		switch (length)
		{
		case 4:
			messageLength += ((data[pos + 3] & 0377) << 22);
		case 3:
			messageLength += ((data[pos + 2] & 0377) << 14);
		case 2:
			messageLength += ((data[pos + 1] & 0377) << shiftBits);
		case 1:
			messageLength += (data[pos] & dataBits);
		}
		pos += length;
		int posName = pos;
		// At least one byte is needed for the type byte, and the length must fit both maxLength
		// and the bytes left.
		if ((messageLength < 1) || (messageLength > maxLength) || (messageLength > (data.length - pos)))
		{
			throw new MQeException(7, "Data:" + MQe.byteToAscii(MQe.sliceByteArray(data, start, Math.min(maxLength, data.length - start))));
		}
		int end = posName + messageLength;
		// the name runs until the type byte, which has both fence bits set
		while ((pos < (start + maxLength)) && (pos < end) && ((data[pos] & lengthBits) != lengthBits))
		{
			pos++;
		}
		if ((pos >= end) || (pos >= (start + maxLength)))
		{
			throw new MQeException(7, "Length error:" + messageLength);
		}
		this.fieldName = MQe.byteToAscii(MQe.sliceByteArray(data, posName, pos - posName));
		this.fieldType = (char) (data[pos] & 0377);
		pos++;
		// Leaves only the data length, e.g. 100 - (3 name bytes + 1 type byte) = 96.
		messageLength -= (pos - posName);
		// Must run before fromByteArray, which needs the plain bytes.
		if (useXor && (xorKeys != null))
		{
			xorField(data, pos, messageLength, false, xorKeys);
		}
		fromByteArray(data, pos, messageLength);
		// Index just after this field, where the caller can read the next one.
		return (pos + messageLength);
	}

	/**
	 * The modifier bit means null for untyped, string and fields types, and negative for numeric
	 * types. toByteArray and fromByteArray rely on it, so call this after changing fieldObject or
	 * fieldValue.
	 */
	protected void setModifier()
	{
		switch (this.fieldType & TypeMask)
		{
		default:
			break;
		case TypeUnTyped:
		case TypeAscii:
		case TypeUnicode:
		case TypeFields:
			if (this.fieldObject == null)
			{
				this.fieldType |= TypeModifier;
			} else
			{
				this.fieldType &= ~TypeModifier;
			}
			break;
		case TypeBoolean:
		case TypeByte:
		case TypeShort:
		case TypeInt:
		case TypeLong:
		case TypeFloat:
		case TypeDouble:
		case TypeArrayElements:
			if (this.fieldValue < 0)
			{
				this.fieldType |= TypeModifier;
			} else
			{
				this.fieldType &= ~TypeModifier;
			}
			break;
		}
	}

	/**
	 * Obtain the contents of this object as an short.
	 *
	 * @return
	 *		the contents of this object as an short.
	 */
	public short shortValue() throws Exception
	{
		checkType(TypeShort);
		return ((short) this.fieldValue);
	}

	/**
	 * Gives the data bytes without name or type. The result is null for booleans, null strings and
	 * null embedded fields, whose value lives in the type byte alone. For numeric arrays it is the
	 * held array itself.
	 */
	public byte[] toByteArray() throws Exception
	{
		byte[] data = null;
		switch (this.fieldType & TypeMask)
		{
		case TypeUnTyped:
			if (this.fieldObject != null)
			{
				throw new MQeException(7, "unsupported data type in MQeFields");
			}
			break;
		case TypeAscii:
			data = MQe.asciiToByte((String) this.fieldObject);
			break;
		case TypeUnicode:
			data = MQe.unicodeToByte((String) this.fieldObject);
			break;
		case TypeFields:
			if (this.fieldObject != null)
			{
				if (((MQeFields) this.fieldObject).attribute != null)
				{
					throw new MQeException(12, "Cannot attach an attribute to an embedded MQeFields Object");
				}
				data = ((MQeFields) this.fieldObject).dump();
			}
			break;
		case TypeBoolean:
			break;
		case TypeByte:
		case TypeShort:
		case TypeInt:
		case TypeLong:
		case TypeFloat:
		case TypeDouble:
		case TypeArrayElements:
			if (this.fieldArray == null)
			{
				byte[] longData = new byte[this.fieldLength];
				for (int i = 0; i < this.fieldLength; i++)
				{
					longData[i] = (byte) ((this.fieldValue >> (8 * (this.fieldLength - 1 - i)) & 0377));
				}
				// leading sign-fill bytes are dropped
				int fill = 0;
				// The sign is kept in the modifier bit by setModifier, so fromByteArray can
				// rebuild the dropped bytes. For an int, 5 becomes {05}, -129 becomes {7F} and 0
				// becomes no bytes at all.
				if (this.fieldValue < 0)
				{
					fill = -1;
				}
				int pos = 0;
				for (pos = 0; ((pos < longData.length) && (longData[pos] == fill)); pos++)
				{
				}
				data = MQe.sliceByteArray(longData, pos, longData.length - pos);
			} else
			{
				data = this.fieldArray;
			}
			break;
		default:
			if (this.fieldObject != null)
			{
				throw new MQeException(7, "unsupported data type in MQeFields");
			}
			break;
		}
		return (data);
	}

	/**
	 * Obtain the contents of this object as a Unicode String.
	 *
	 * @return
	 *		the contents of this object as a Unicode String.
	 */
	public String unicodeValue() throws Exception
	{
		checkType(TypeUnicode);
		return ((String) this.fieldObject);
	}

	/**
	 * Obtain the contents of this object as an Object.
	 *
	 * @return
	 *		the contents of this object as an Object.
	 */
	public Object unTypedObject() throws Exception
	{
		checkType(TypeUnTyped);
		return (this.fieldObject);
	}

	/**
	 * Create an MQeField from a string representation.
	 *
	 * @param type
	 * 		The type of the field.
	 * @param name
	 *		The name.
	 * @param value
	 *		The data to be turned into a field.
	 *
	 * @return
	 *		the MQeField.
	 */
	static public MQeField restoreFromString(String type, String name, String value) throws Exception
	{

		if (type.equals("ascii"))
		{

			return (new MQeField(name, TypeAscii, value));

		} else if (type.equals("unicode"))
		{

			return (new MQeField(name, TypeUnicode, value));

		} else if (type.equals("boolean"))
		{

			// Only exactly "true" gives true.
			return (new MQeField(name, value.equals("true")));

		} else if (type.equals("double"))
		{

			// An array value has the form "[n]{x,y,...}", where n is the element count and each
			// item goes through MQe.hexToByte. "null" gives a null array.
			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeDouble, array(value, 'd')));
			} else
			{
				// Double and float scalars are parsed as integers, the same long and int forms
				// that doubleValue and floatValue return.
				return (new MQeField(name, TypeDouble, Long.parseLong(value.trim())));
			}

		} else if (type.equals("float"))
		{

			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeFloat, array(value, 'f')));
			} else
			{
				return (new MQeField(name, TypeFloat, Integer.parseInt(value.trim())));
			}

		} else if (type.equals("long"))
		{

			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeLong, (long[]) array(value, 'l')));
			} else
			{
				return (new MQeField(name, TypeLong, Long.parseLong(value.trim())));
			}

		} else if (type.equals("int"))
		{

			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeInt, (int[]) array(value, 'i')));
			} else
			{
				return (new MQeField(name, TypeInt, Integer.parseInt(value.trim())));
			}

		} else if (type.equals("Array Elements"))
		{

			// Unlike the other numeric cases, this value is not trimmed.
			return (new MQeField(name, TypeArrayElements, Integer.parseInt(value)));

		} else if (type.equals("short"))
		{

			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeShort, (short[]) array(value, 's')));
			} else
			{
				return (new MQeField(name, TypeShort, Short.parseShort(value.trim())));
			}

		} else if (type.equals("byte"))
		{

			if (value.indexOf('{') > -1)
			{
				return (new MQeField(name, TypeByte, (byte[]) array(value, 'b')));
			} else
			{
				return (new MQeField(name, TypeByte, Byte.parseByte(value.trim())));
			}

		} else if (type.equals("Fields"))
		{

			throw (new MQeException(2, "Fields not supported"));

		} else
		{
			throw (new MQeException(2, "Untyped not supported"));
		}
	}

	/**
	 * Scrambles or unscrambles data in place against the last plain value stored under this
	 * field's name, then stores the new plain value as that name's next key. On dump (toSave true)
	 * the plain bytes are saved before the XOR; on restore they are saved after it. Both sides end
	 * with the same keys only if they process the same named fields in the same order. With no key
	 * yet, the data is left as is but a key is still stored.
	 */
	protected void xorField(byte[] data,
                    int pos,
                    int length,
                    boolean toSave,
                    Hashtable xorKeys)
	{
		if ((minXorSize < length) && (length < maxXorSize))
		{
			// the key for a field name is its previous plain value
			byte[] saveKey = null;
			if (toSave == true)
			{
				saveKey = MQe.sliceByteArray(data, pos, length);
			}
			byte[] keyData = (byte[]) xorKeys.get(this.fieldName);
			if (keyData != null)
			{
				// A key shorter than the data leaves the remaining bytes unchanged.
				int xorSize = length;
				if (xorSize > keyData.length)
				{
					xorSize = keyData.length;
				}
				for (int i = 0; i < xorSize; i++)
				{
					data[pos + i] ^= keyData[i];
				}
			}
			if (toSave == false)
			{
				saveKey = MQe.sliceByteArray(data, pos, length);
			}
			xorKeys.put(this.fieldName, saveKey);
		}
	}

	/**
	 * Stricter than compare: null matches only null, and a scalar never equals an array holding
	 * the same value. Taking an MQeField, this overloads Object.equals rather than overriding it;
	 * any exception gives false.
	 */
	protected boolean equals(MQeField mqefield)
	{
		boolean match = false;
		try
		{
			if ((this.fieldLength != mqefield.fieldLength) || (this.fieldType != mqefield.fieldType))
			{
				match = false;
			} else
			{
				switch (this.fieldType & TypeMask)
				{
				default:
					break;
				case TypeUnTyped:
					match = ((this.fieldObject == mqefield.fieldObject) || ((this.fieldObject == null) && (mqefield.fieldObject == null)));
					break;
				case TypeAscii:
				case TypeUnicode:
					if ((this.fieldObject == null) && (mqefield.fieldObject == null))
					{
						match = true;
					} else
					{
						match = (this.fieldObject != null) && (mqefield.fieldObject != null) && ((String) this.fieldObject).equals((String) mqefield.fieldObject);
					}
					break;
				case TypeBoolean:
				case TypeByte:
				case TypeShort:
				case TypeInt:
				case TypeLong:
				case TypeFloat:
				case TypeDouble:
				case TypeArrayElements:
					if ((this.fieldArray == null) ^ (mqefield.fieldArray == null))
					{
						match = false;
					} else if ((this.fieldArray == null) || (mqefield.fieldArray == null))
					{
						switch (this.fieldType & TypeMask)
						{
						case TypeFloat:
							match = (this.fieldValue == mqefield.fieldValue);
							break;
						case TypeDouble:
							match = (this.fieldValue == mqefield.fieldValue);
							break;
						default:
							match = (this.fieldValue == mqefield.fieldValue);
							break;
						}
					} else
					{
						if (this.fieldArray.length != mqefield.fieldArray.length)
						{
							match = false;
						} else
						{
							match = true;
							for (int x = 0; x < this.fieldArray.length; x++)
							{
								if (this.fieldArray[x] != mqefield.fieldArray[x])
								{
									match = false;
									break;
								}
							}
						}
					}
					break;
				case TypeFields:
					if ((this.fieldObject == null) && (mqefield.fieldObject == null))
					{
						match = true;
					} else
					{
						match = (this.fieldObject != null) && (mqefield.fieldObject != null) && ((MQeFields) this.fieldObject).isEqualTo((MQeFields) mqefield.fieldObject);
					}
					break;
				}
			}
		} catch (Exception e)
		{
		}
		return (match);
	}

	static protected Object array(String string,
                           char type) throws Exception
	{
		if (string.equals("null"))
		{
			return (null);
		} else if (string.charAt(0) == '[')
		{
			int pos = string.indexOf(']');
			if (pos > -1)
			{
				int number = Integer.parseInt(string.substring(1, pos));
				// n must lie between 0 and the string's length.
				if ((number < 0) || (number > string.length()))
				{
					throw new MQeException(3, "Array format");
				}
				Object array = null;
				switch (type)
				{
				default:
					break;
				case 'b':
					array = new byte[number];
					break;
				case 's':
					array = new short[number];
					break;
				case 'i':
				case 'f':
					array = new int[number];
					break;
				case 'l':
				case 'd':
					array = new long[number];
					break;
				}
				String value = string.substring(string.indexOf('{') + 1);
				// Turning the closing brace into a comma lets the last item end like the others.
				value = value.replace('}', ',');
				int nextValue = 0;
				while ((pos = value.indexOf(',')) > -1)
				{
					byte[] byteValue = MQe.hexToByte(value.substring(0, pos).trim());
					switch (type)
					{
					default:
						break;
					case 'b':
						((byte[]) array)[nextValue] = byteValue[0];
						break;
					case 's':
						((short[]) array)[nextValue] = MQe.byteToShort(byteValue, 0);
						break;
					case 'i':
					case 'f':
						((int[]) array)[nextValue] = MQe.byteToInt(byteValue, 0);
						break;
					case 'l':
					case 'd':
						((long[]) array)[nextValue] = MQe.byteToLong(byteValue, 0);
						break;
					}
					value = value.substring(pos + 1);
					nextValue++;
				}
				return (array);
			}
		}
		throw new MQeException(3, "Array format");
	}
}
