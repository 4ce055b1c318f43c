/*
 * Converts between a Hashtable of String pairs and the application/x-www-form-urlencoded byte
 * form. Encoding escapes each byte that is not an ASCII letter or digit. It writes a space as '+'
 * and any other such byte as '%' plus two uppercase hex digits, then joins the pairs as key=value
 * with '&'. Decoding splits on '=' and '&', reverses the escapes, and writes its output over the
 * input array.
 */
package com.ibm.osg.service.deviceagent;

import java.util.Enumeration;
import java.util.Hashtable;

public class WWWFormURLEncoded
{
    private static final String copyrightString = "(C) Copyright Example Corp. 2000";

    /**
     *   convert a digit or letter to its numeric value
     */
    private static byte charToHex(byte b) {
        byte d;
        
        d = b;
        if ((d >= '0') && (d <= '9')) {
            return (byte) (d - '0');
        } else if ((d >= 'a') && (d <= 'z')) {
            return (byte) (d - 'a' + 10);
        } else if ((d >= 'A') && (d <= 'Z')) {
            return (byte) (d - 'A' + 10);
        } else { // error of some sort
            return (byte) -1;
        }
    }
    
    /**
     * Maps 0..15 to '0'..'9' and 'A'..'F', so 10 gives 'A'; anything else returns -1.
     */
    private static byte hexToChar(int b) {
        if ((b >= 0) && (b <= 9)) {
            return (byte) ('0' + b);
        } else if ((b >= 10) && (b < 16)) {
            return (byte) ('A' + b - 10);
        } else { // error of some sort
            return (byte) -1;
        }
    }

    /**
     * A byte above 127 arrives here as a negative int and fails, so it gets escaped.
     */
    private static boolean isValid(int c) {
        if ((c >= '0') && (c <= '9')) {
            return true;
        } else if ((c >= 'a') && (c <= 'z')) {
            return true;
        } else if ((c >= 'A') && (c <= 'Z')) {
            return true;
        } else { // space, etc. -- invalid
            return false;
        }
    }

    /**
     * only map nonalphanumerics
     */
    private static byte[] encode(String t) {
        // getBytes uses the platform default charset, so the escaped bytes depend on it.
        byte[] tb = t.getBytes();
        boolean anyToEncode = false;
        int len = 0;
        int i, j;
        // The first pass sizes the output: each kept byte and each space add 1, and each other
        // escaped byte adds 3. For "a b/" that is 1+1+1+3 = 6, giving "a+b%2F".
        for (i = 0; i < tb.length; i++) {
            if (!isValid(tb[i])) {
                anyToEncode = true;
                if (tb[i] != 0x20 ) {
                    len = len + 2; // for the two hex digits
                }
            }
            len++;
        }
        if (!anyToEncode) {
            // With nothing to escape, the array from getBytes is returned directly.
            return tb;
        }
        byte[] result = new byte[len];
        j = 0;
        for (i = 0; i < tb.length; i++) {
            if (!isValid(tb[i])) {
                if (tb[i] != 0x20) {
                    result[j++] = '%';
                    result[j++] = hexToChar((tb[i] >> 4) & 0xf);
                    result[j++] = hexToChar(tb[i] & 0xf);
                } else {
                    result[j++] = '+';
                }
            } else {
                result[j++] = tb[i];
            }
        }
        return result;
    }

    /**
     * Returns an empty array for an empty table, and pairs come out in the Hashtable's enumeration
     * order. Keys and values are cast to String, so other types throw ClassCastException.
     */
    public static byte[] encode(Hashtable collection) {
        int count = collection.size();
        if (count == 0) {
            return(new byte[0]);
        }
        byte[][] keyb = new byte[count][];
        byte[][] valueb = new byte[count][];
        int len = 0;
        int i = 0;
        String key, value;
        for (Enumeration e = collection.keys() ; e.hasMoreElements() ;) {
            key = (String)e.nextElement();
            keyb[i] = encode(key);
            len += keyb[i].length;
            value = (String)collection.get(key);
            valueb[i++] = encode(value); 
            len += valueb[i-1].length;
        }
        // Adds one '=' per pair and one '&' between pairs. For {a=1, b=2} the encoded parts total
        // 4, plus 2*2-1 = 3, giving 7 bytes for "a=1&b=2".
        len += (2*count)-1;
        int pos = 0;
        byte[] pd = new byte[len];
        for (i = 0; i<count;i++) {
            System.arraycopy(keyb[i], 0, pd, pos, keyb[i].length);
            pos += keyb[i].length;
            pd[pos++] = '=';
            System.arraycopy(valueb[i], 0, pd, pos, valueb[i].length);
            pos += valueb[i].length;
            // Only the last pair fills the buffer up to len, so this skips the '&' after it.
            if (pos < len) {
                pd[pos++] = '&';
            }
        }
        return pd;
    }

    /**
     * Decodes in place: output is written from index 0 of s while input is read from start.
     * Because j never passes i, unread bytes are not overwritten, but the caller's array is
     * changed.
     */
    public static String decode(byte[] s, int start, int len) {
        int i, j;
        j = 0;
        for (i = start; i < start+len; i++) {
            if (s[i] == '%' && i + 2 < start + len) {
                byte b;
                i++;
                // A '%' followed by a non-hex byte drops the '%' and keeps that byte. A '%' with
                // fewer than two bytes after it in the range is kept as is.
                if ((b = charToHex(s[i])) >= 0) {
                    s[j] = b;
                    i++;
                    if ((b = charToHex(s[i])) >= 0) {
                        s[j] = (byte) ((s[j] << 4) + b);
                        j++;
                    } else {
                        j++;
                        s[j++] = s[i];
                    }
                } else {
                    s[j++] = s[i];
                }
                
            } else if (s[i] == '+') {
                s[j++] = ' ';
            } else {
                s[j++] = s[i];
            }
        }
        return new String(s, 0, j);
    }

    /**
     * Null input gives an empty table. A value runs to the next '&' and may contain '='; a later
     * key with the same text replaces the earlier one.
     */
    public static Hashtable decode(byte[] entity) {
        Hashtable results = new Hashtable();
        if (entity == null) {
            return results;
        }
        int start = 0;
        int pos = 0;
        int end = 0;
        int len = entity.length;
        boolean done = false;
        while (!done) {
            end = pos; // for equals
            while ((end < len) && (entity[end] != '=')) {
                end++;
            }
            // A segment with no '=' ends parsing, so trailing text such as "&x" after the last
            // pair is dropped.
            if (end >= len) {
                done = true;
                continue;
            }
            pos = end+1;
            end = pos; // for &
            while ((end < len) && (entity[end] != '&')) {
                end++;
            }
            // pos-start-1 leaves out the '=' at pos-1. Decoding writes over the front of entity,
            // which the scan has already passed.
            String key = decode(entity, start, pos-start-1);
            String value = decode(entity, pos, end-pos);
            results.put(key, value);
            start = pos = end+1;
            if (pos >= len) {
                done = true;
            }
        }
        return results;
    }
}
