/*
 * Encodes a string or byte array in Base64 with the standard alphabet and = padding, and adds no
 * line breaks. The input is cut into 3-byte groups, and encode8bit turns each group into four
 * characters. A final group of one or two bytes is padded to four characters.
 */
package com.ibm.osg.service.deviceagent;

public class Base64Encoding
{
	/**
	 * Index 64 holds the padding character used by the short-group cases.
	 */
	private static final byte [] base64_table =
	{
		(byte) 'A',	// 0
		(byte) 'B',	// 1
		(byte) 'C',	// 2
		(byte) 'D',	// 3
		(byte) 'E',	// 4
		(byte) 'F',	// 5
		(byte) 'G',	// 6
		(byte) 'H',	// 7
		(byte) 'I',	// 8
		(byte) 'J',	// 9
		(byte) 'K',	// 10
		(byte) 'L',	// 11
		(byte) 'M',	// 12
		(byte) 'N',	// 13
		(byte) 'O',	// 14
		(byte) 'P',	// 15
		(byte) 'Q',	// 16
		(byte) 'R',	// 17
		(byte) 'S',	// 18
		(byte) 'T',	// 19
		(byte) 'U',	// 20
		(byte) 'V',	// 21
		(byte) 'W',	// 22
		(byte) 'X',	// 23
		(byte) 'Y',	// 24
		(byte) 'Z',	// 25
		(byte) 'a',	// 26
		(byte) 'b',	// 27
		(byte) 'c',	// 28
		(byte) 'd',	// 29
		(byte) 'e',	// 30
		(byte) 'f',	// 31
		(byte) 'g',	// 32
		(byte) 'h',	// 33
		(byte) 'i',	// 34
		(byte) 'j',	// 35
		(byte) 'k',	// 36
		(byte) 'l',	// 37
		(byte) 'm',	// 38
		(byte) 'n',	// 39
		(byte) 'o',	// 40
		(byte) 'p',	// 41
		(byte) 'q',	// 42
		(byte) 'r',	// 43
		(byte) 's',	// 44
		(byte) 't',	// 45
		(byte) 'u',	// 46
		(byte) 'v',	// 47
		(byte) 'w',	// 48
		(byte) 'x',	// 49
		(byte) 'y',	// 50
		(byte) 'z',	// 51
		(byte) '0',	// 52
		(byte) '1',	// 53
		(byte) '2',	// 54
		(byte) '3',	// 55
		(byte) '4',	// 56
		(byte) '5',	// 57
		(byte) '6',	// 58
		(byte) '7',	// 59
		(byte) '8',	// 60
		(byte) '9',	// 61
		(byte) '+',	// 62
		(byte) '/',	// 63
		(byte) '='	// 64
	};

	/**
	 * Convert a string to a base64 code
	 * @param string The source string
	 * @return value A base64 encoded string
	 */
	public static String encode (String string)
	{
		// getBytes uses the platform default charset, so non-ASCII text can encode differently on
		// different platforms.
		return encode (string.getBytes());
	}
	
	/**
	 * Convert bytes to a base64 code
	 * @param originalValue The source code
	 * @return value A base64 encoded string
	 */
	public static String encode (byte [] originalValue)
	{
		StringBuffer base64Code = new StringBuffer();
		byte [] partialSource = new byte [3];
		// For 7 bytes, cycle 2 gives 8 characters and remain 1 adds one padded group of 4, 12 in
		// all; an empty input gives an empty string.
		int cycle = originalValue.length / 3;
		int remain = originalValue.length % 3;
		int index;

		for (index = 0; index < cycle; index++)
		{
			System.arraycopy (originalValue, index * 3, partialSource, 0, 3);
			base64Code.append (encode8bit (partialSource));
		}
		if (remain != 0)
		{
			// An array of exactly the remainder length makes encode8bit pick the padded case.
			partialSource = new byte [remain];
			System.arraycopy (originalValue, index * 3, partialSource, 0, remain);
			base64Code.append (encode8bit (partialSource));
		}
		return base64Code.toString();
	}

	/**
	 * Convert up to 3 bytes to a 4 char base64 code
	 * @param partialCode 1 to 3 bytes code
	 * @return value 4 char base64 encoded string
	 */
	private static String encode8bit (byte [] partialCode)
	{
		byte [] returnCode;
		returnCode = new byte [4];
		switch (partialCode.length)
		{
		case 1:
			// One byte gives its top 6 bits, then its low 2 bits moved to the top of a 6-bit
			// value, then two pads. 'M' (77) gives indices 19 and 16, so TQ==.
			returnCode[0] = base64_table[ (partialCode[0] >> 2) & 0x3F ];
			returnCode[1] = base64_table[ (partialCode[0] << 4) & 0x3F ];
			returnCode[2] = base64_table[ 64 ];
			returnCode[3] = base64_table[ 64 ];
			break;
		case 2:
			returnCode[0] = base64_table[ (partialCode[0] >> 2) & 0x3F ];
			returnCode[1] = base64_table[ ((partialCode[0] << 4) | ((partialCode[1] >> 4) & 0x0F)) & 0x3F ];
			returnCode[2] = base64_table[ (partialCode[1] << 2) & 0x3F ];
			returnCode[3] = base64_table[ 64 ];
			break;
		case 3:
			// Three bytes give 24 bits split into four 6-bit values. "Man" (77, 97, 110) gives 19,
			// 22, 5 and 46, so TWFu. The masks drop the sign bits that shifting a negative byte
			// brings in.
			returnCode[0] = base64_table[ (partialCode[0] >> 2) & 0x3F ];
			returnCode[1] = base64_table[ ((partialCode[0] << 4) | ((partialCode[1] >> 4) & 0x0F)) & 0x3F ];
			returnCode[2] = base64_table[ ((partialCode[1] << 2) | ((partialCode[2] >> 6) & 0x03)) & 0x3F ];
			returnCode[3] = base64_table[ partialCode[2] & 0x3F ];
			break;
		// encode only passes lengths 1 to 3, so it never gets this null.
		default:
			return null;
		}
		return new String (returnCode);
	}
}
