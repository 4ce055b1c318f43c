package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;

/**
 * Class containing generic utility methods required by the MQe JMS implementation
 *
 * @see com.ibm.mqe.jms.MQeSession
 * @see com.ibm.mqe.jms.MQeMessageConsumer
 *
 */

public final class MQeJMSUtilityMethods {

    /**
     * Constant specifying the version level of this class
     */
    public static short[] version = {};

    /**
     * Array of hex characters
     */
    private static final char[] BIN2HEX = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'
    };

    /**
     * Array of Characters for evaluting if a given char is a Java Identifier part/start
     */
    private static final char[] typeTags = ""
            .toCharArray();

    /**
     * Character constant indicating value for Java Identifier start character
     */
    private static final int ISJAVASTART = 1;

    /**
     * Character constant indicating value for Java Identifier part character
     */
    private static final int ISJAVAPART = 2;

    /**
     * Character class for Upper case letter
     */
    private static final byte UPPERCASE_LETTER = 1;

    /**
     * Character class for Other letter
     */
    private static final byte OTHER_LETTER = 5;

    /**
     * Character class for Non spacing mark
     */
    private static final byte NON_SPACING_MARK = 6;

    /**
     * Character class for combining spacing mark
     */
    private static final byte COMBINING_SPACING_MARK = 8;

    /**
     * Character class for decimal digit number
     */
    private static final byte DECIMAL_DIGIT_NUMBER = 9;

    /**
     * Character class for letter number
     */
    private static final byte LETTER_NUMBER = 10;

    /**
     * Character class for format
     */
    private static final byte FORMAT = 16;

    /**
     * Character class for connector punctuation
     */
    private static final byte CONNECTOR_PUNCTUATION = 23;

    /**
     * Character class for currency symbol
     */
    private static final byte CURRENCY_SYMBOL = 26;

    /**
     * Determines whether the specified char is a valid Java identifier part
     *
     * @param char - the character to evaluate
     * @return boolean - indicates if char is a valid Java identifier part
     */
    public static boolean isJavaIdentifierPart(char ch)
    {
        boolean isJIPart = false;
        {
            // the full Unicode test, for ASCII characters too: the ASCII lookup table is withheld
            int type = Character.getType(ch);
            isJIPart =
                (type >= Character.UPPERCASE_LETTER && type <= Character.OTHER_LETTER) ||
                type == Character.CURRENCY_SYMBOL ||
                type == Character.CONNECTOR_PUNCTUATION ||
                (type >= Character.DECIMAL_DIGIT_NUMBER && type <= Character.LETTER_NUMBER) ||
                type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK ||
                (ch >= 0x0080 && ch <= 0x009f) ||
                type == Character.FORMAT;
        }
        return isJIPart;

    }

    /**
     * Determines whether the specified char is a valid Java identifier start
     *
     * @param char - the character to evaluate
     * @return boolean - indicates if char is a valid Java identifier start
     */
    public static boolean isJavaIdentifierStart(char ch)
    {
        int type = Character.getType(ch);
        return (
            (type >= Character.UPPERCASE_LETTER && type <= Character.OTHER_LETTER) ||
            type == Character.CURRENCY_SYMBOL ||
            type == Character.CONNECTOR_PUNCTUATION ||
            type == Character.LETTER_NUMBER
            );
    }

    /**
     * Determines whether the specified string is valid MQe name.
     *
     * @param String - the string check
     * @return boolean - indicates if the String is valid MQe name
     */
    public static boolean isValidMQeName(String nm)
    {
        char[] c = nm.toCharArray();
        boolean valid = true;

        if (c.length == 0 || !isJavaIdentifierStart(c[0])) {
            valid = false;
        }
        else {
            int i = 1;
            while (i < c.length && valid) {
                // Check the string to see if it is a valid MQe name
                // MQe name can only contain Java Identifier part characters and
                // '.' The test on the range is required as isJavaIdentiferPart()
                // only uses the lookup table for the first 128 characters of the Char set
                if ((c[i] >= 20 && c[i] <= 0x0080) && (isJavaIdentifierPart(c[i]) || c[i] == '.')) {
                    i++;
                }
                else {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Generates a JMS Message ID to be used when the
     * message producer allows it.
     * The format of this message ID is a pseudo UUID.
     * Taking a mashup of the QM Name in the first 8 bytes
     * then the last 8 bytes are a factor of the Msg ID.
     *
     * @param String - the qm Name
     * @param idCounter - long representing message id
     * @return byte[] - byte array containing 16 byte message id
     */
    public static byte[] generateMessageID(String qmName, long idCounter)
    {
        byte[] b = new byte[16];
        System.arraycopy(encodeQMName(qmName), 0, b, 0, 8);
        System.arraycopy(MQe.longToByte(~idCounter), 0, b, 8, 8);
        return b;
    }

    /**
     * Encodes the QM Name in a JMS Unique ID string
     * this string consists of  the first 8 bytes of the msg ID
     *
     * @param String - the qm Name
     * @return byte[] - byte array containing 8 byte encoded name
     */
    private static byte[] encodeQMName(String qmname)
    {
        long encodedname = 0;

        for (int i = 0; i < qmname.length(); i++) {
            encodedname += (4937775 * (qmname.charAt(i)));
            encodedname = encodedname << 2;
        }
        return (MQe.longToByte(encodedname));
    }


    /**
     * Appends the hex form of the given bytes to the buffer
     * and returns the sum of the unsigned byte values.
     */
    public static int binToHex(byte[] bin, int offset, int length, StringBuffer buff)
    {
        int value;
        int start = offset;
        int end = offset + length;
        int i;
        int binSum = 0;

        for (i = start; i < end; i++) {
            value = bin[i];
            if (value < 0)
                value += 256;

            binSum += value;
            buff.append(BIN2HEX[(int) (value / 16)]);
            buff.append(BIN2HEX[value % 16]);
        }
        return binSum;
    }

}
