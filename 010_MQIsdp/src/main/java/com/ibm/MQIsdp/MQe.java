/*
 * Gathers shared static helpers and constants: conversions among bytes, hex digits, ASCII and
 * two-byte Unicode text, big-endian packing of integers, placeholder substitution and matching
 * driven by a caller-chosen marker character, a class-name alias table, prefix abbreviation of
 * class names, and a generator of strictly increasing time-based values. The static table mapClass
 * is filled when the class loads and changed through alias, and resolveAlias follows chains of
 * entries in it. abbreviate rewrites names using the fixed abbrev table, and type applies it to
 * the runtime class. uniqueValue keeps oldUniqueValue across all callers and updates it under a
 * lock.
 */
package com.ibm.MQIsdp;

import java.util.Hashtable;

public class MQe
{
	public  static final String copyright = "Licensed Materials - Property of Sample Vendor\nProduct number: 5765-E63\nCopyright Sample Vendor 1999,2002 All Rights Reserved.\nUS Government Users Restriced Rights - use, duplication or\ndisclosure restriced by GSA ADP Schedule Contract with Sample Vendor.";
	public static final String sccsid = "mqe_java/source/com/ibm/mqe/MQe.java, MQeBase, la000 1.111";
  	/**
  	 * Four version components, mutable because the array is public and not final.
  	 */
  	public static short[] version = {2,0,0,2};

	private  MQeTrace traceService = new MQeTrace();

public static final String Msg_CorrelID			= "\u00B0";
public static final String Msg_MsgID			= "\u00B1";
public static final String Msg_OriginQMgr		= "\u00B2";
public static final String Msg_Priority			= "\u00B3";
public static final String Msg_Time				= "\u00B4";
public static final String Msg_ReplyToQ			= "\u00B5";
public static final String Msg_ReplyToQMgr		= "\u00B6";
public static final String Msg_Style			= "\u00B7";
public static final String Msg_LockID			= "\u00B8";
public static final String Msg_Resend			= "\u00B9";
public static final String Msg_ExpireTime		= "\u00BA";
public static final String Msg_WrapMsg			= "\u00BB";
public static final String MQe_JMS_VERSION 		= "\u00BC";

public static final int Msg_Style_Datagram = 8;
public static final int Msg_Style_Request = 1;
public static final int Msg_Style_Reply = 2;

public static final String Admin_Queue_Name = "AdminQ";
public static final String Admin_Reply_Queue_Name ="AdminReplyQ";
public static final String DeadLetter_Queue_Name ="DeadLetterQ";
public static final String System_Default_Queue_Name = "SYSTEM.DEFAULT.LOCAL.QUEUE";

public static final String QoS_BytesRead = "BytesRead";
public static final String QoS_BytesWritten = "BytesWritten";
public static final String QoS_Errors = "Errors";
public static final String QoS_Retry = "Retry";
public static final String QoS_Size = "Size";
public static final String QoS_TimeOut = "TimeOut";

public static final int Key_null = 0;
public static final int Key_base = 1;
public static final int Key_shared = 2;

/**
 * Success is zero and each other level is a distinct bit (1, 2, 4, 8, 16).
 */
public static final byte MQe_Log_Success = 0;
public static final byte MQe_Log_Error = 1;
public static final byte MQe_Log_Warning = 2;
public static final byte MQe_Log_Information = 4;
public static final byte MQe_Log_Audit_Success = 8;
public static final byte MQe_Log_Audit_Failure = 16;

public static final int Event_Activate = 0;
public static final int Event_Close = 1;
public static final int Event_Logon = 50;
public static final int Event_Logoff = 51;

public static final int Event_QueueManager = 200;
public static final int Event_Queue = 300;
public static final int Event_Attribute = 400;
public static final int Event_Authenticate = 500;
public static final int Event_MiniCert_Validate = 510;

public static final int Event_UserBase = 5000;

public static final String MQ_Headers      = "\u00BD";

/**
 * Lookup for nibble values 0-15, used by the to-hex conversions below.
 */
public final static char[] Hex = {'0', '1', '2', '3', '4', '5', '6', '7',
									'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

/**
 * Tolerance used by uniqueValue: a clock reading at least this many milliseconds behind the last
 * issued value triggers a pause.
 */
public final static int Max_Millisecs_Away_From_Real_Time = 100;
/**
 * Last value handed out by uniqueValue; read and written only inside its synchronized block.
 */
private static long oldUniqueValue = 0;

/**
 * Maps an alias to a class name; an entry's value may itself be a key, forming a chain that
 * resolveAlias follows.
 */
private static Hashtable mapClass;

/**
 * Column 0 holds a full prefix and column 1 its short form; abbreviate takes the first row whose
 * prefix matches, so row order decides which prefix wins.
 */
private static String[][]abbrev = {{"com.ibm.mqe.MQeFields",        "0:"},
                                   {"com.ibm.mqe.MQeMsgObject",     "1:"},
                                   {"com.ibm.mqe.MQeAttribute",     "2:"},
                                   {"com.ibm.mqe.MQeChannel",       "3:"},
                                   {"com.ibm.mqe.MQeTransporter",   "6:"},
                                   {"com.ibm.mqe.MQeQueue",         "7:"},
                                   {"com.ibm.mqe.MQe",              "4:"},
                                   {"com.ibm.mqe.attributes.MQe",   "5:"}};
	
protected static final String CLASS_TYPE_FIELD_NAME = "MQe_Class";
	protected static final String CLASS_TYPE_FIELD_NAME_OLD = "MQe Class";


static
{
	// Default aliases; several short keys such as DefaultChannel map to the same target as a full
	// name does.
	mapClass = new Hashtable();
	mapClass.put("com.ibm.mqe.MQeChannel", "com.ibm.mqe.communications.MQeChannel");
	mapClass.put("com.ibm.mqe.MQeConnectionDefinition", "com.ibm.mqe.communications.MQeConnectionDefinition");
	mapClass.put("DefaultChannel", "com.ibm.mqe.communications.MQeChannel");
	mapClass.put("Network", "com.ibm.mqe.adapters.MQeTcpipHttpAdapter");
	mapClass.put("FastNetwork", "com.ibm.mqe.adapters.MQeTcpipHistoryAdapter");
	mapClass.put("DefaultTransporter", "com.ibm.mqe.MQeTransporter");
	mapClass.put("ChannelAttrRules", "com.ibm.mqe.MQeAttributeRule");
	mapClass.put("MsgLog", "com.ibm.mqe.adapters.MQeDiskFieldsAdapter");
	mapClass.put("QueueManager", "com.ibm.mqe.MQeQueueManager");
	mapClass.put("PrivateRegistry", "com.ibm.mqe.registry.MQePrivateSession");
	mapClass.put("FileRegistry", "com.ibm.mqe.registry.MQeFileSession");
	mapClass.put("RegistryAdapter", "com.ibm.mqe.adapters.MQeDiskFieldsAdapter");
}


public static final boolean isCLDC()
{
    // Reports true only when the property exists and contains "CLDC-"; on a platform without the
    // property it is null and the result is false.
    final String microedition_configuration = System.getProperty("microedition.configuration");
    return (microedition_configuration!=null && microedition_configuration.indexOf("CLDC-")!=-1);
}

// Falls back to a backslash when the property is not available.
public static final String fileSeparator()
{
	String r = System.getProperty("file.separator");
    return (r==null) ? "\\" : r;
}



public static String abbreviate(String name, int form){

    // force value of form to be 0 or 1
    if(form < 0)form = 0;
    else if(form > 1)form = 1;

    // column of the abbrev[] table matched against the name
    int fromIndex = 1 - form;


    // try to find the name in the abbrev[] table
    int i = 0;
    while(i < abbrev.length){
	if(name.startsWith(abbrev[i][fromIndex])){
	    int prefixLen = abbrev[i][fromIndex].length();
	    name = abbrev[i][form] + name.substring(prefixLen, name.length());
	    break;
	}
	i++;
    }

    return name;

}

/**
 * Empty here; a subclass may override it to do work on activation.
 */
protected void activate() throws Exception {}

public static void alias(String Name, String Class) throws Exception
{
	MQeTrace.trace(null, (short) -16200, 1048588L, Name, Class);
        // A null class removes the alias instead of storing a null, which a Hashtable would
        // reject.
        if (Class == null)
		mapClass.remove(Name);
	else
		mapClass.put (Name, Class);
}

public static byte[] asciiToByte(String data)
{
	if (data == null)
		return null;
	byte buf [] = new byte[data.length()];
	char cbuf [] = new char[data.length()];
	data.getChars(0, data.length(), cbuf, 0);
	// Keeps only the low 8 bits of each char, so characters above 255 lose their high byte.
	for (int i=0;i<cbuf.length;i++)
		buf[i] = (byte)cbuf[i];
	return buf;
}

public static String asciiToHex(String s)
{
	if (s==null) return null;
	if (s.length() < 1) return "";
    StringBuffer hex = new StringBuffer(s.length()*2);
    int i;
    for (i=0; i<s.length(); i++)
	{
    	// Only the low byte of each char is encoded, giving two digits per char; 'A' (0x41) yields
    	// "41".
    	hex.append(Hex[(int) (s.charAt(i) >> 4) & 0x000F]);
    	hex.append(Hex[(int) s.charAt(i) & 0x000F]);
	}
    return hex.toString();
}

public static String byteToAscii(byte buf[])
{
	if (buf==null) return null;
	char cbuf[] = new char[buf.length];
	for (int i=0;i<buf.length;i++)
		cbuf[i] = (char)(buf[i] & 0xff);
	return new String(cbuf);
}

public static String byteToHex(byte[] buffer)
{
    return byteToHex(buffer, 0, buffer.length);
}

/**
 * Translate this byte stream into a hex digit string
 * representation
 */
public static String byteToHex(byte[] buffer, int offset, int length)
{
    StringBuffer b = new StringBuffer(128);
    if (buffer==null)
    	return b.toString();
    for (int i=offset; i<(offset+length); i++) {
        // The mask undoes sign extension: byte -1 shifted right stays -1, and masking gives 15, so
        // -1 becomes "FF".
        b.append(Hex[(int) (buffer[i] >> 4) & 0x000F]);
        b.append(Hex[(int) buffer[i] & 0x000F]);
    }
    return b.toString();
}

public static int byteToInt(byte[] buffer, int offset)
{
	int r = 0;
	for (int i=0; i<4; i++)
		r = (r << 8) + (buffer[offset + i] & 255);
	return r;
}

public static long byteToLong(byte[] buffer, int offset)
{
	long r = 0;
	for (int i=0; i<8; i++)
		r = (r << 8) + (buffer[offset + i] & 255);
	return r;
}

public static short byteToShort(byte[] buf, int offset)
{
	return (short)(((((short)buf[offset+0]) & 0xff) << 8) + (((short)buf[offset+1]) & 0xff));
}

public static String byteToUnicode(byte buf[])
{
	if (buf==null) return null;
	// Each char comes from a high/low byte pair; an odd trailing byte is dropped.
	char cbuf[] = new char[buf.length/2];
	for (int i=0;i<cbuf.length;i++)
	{
		int b1 = buf[i*2] & 0xFF;
		int b2 = buf[i*2+1] & 0xFF;
		cbuf[i] = (char)((b1<<8)|b2);
	}
	return new String(cbuf, 0, cbuf.length);
}

public static String hexToAscii(String s) throws Exception {
    if (s==null) return null;
    if (s.length() < 1) return "";
    String valid = "0123456789ABCDEF";
    // Odd-length input is rejected since every char needs exactly two digits.
    if ((s.length() % 2) != 0)
    	throw new Exception("bad Hex data");
    // Upper-casing lets lowercase digits match the upper-case table.
    s = s.toUpperCase();
    StringBuffer data = new StringBuffer(s.length()/2);
    int j;
    for (int i=0;i<s.length();i+=2)
	{
    	j = valid.indexOf(s.charAt(i));
		if (j < 0)
	    	throw new Exception("bad Hex data");
	    else
	    	j <<= 4;
		int j2 = valid.indexOf(s.charAt(i+1));
		if (j2 < 0)
	    	throw new Exception("bad Hex data");
   	    // j already holds the high nibble shifted left, so "4F" gives 0x40|0x0F = 0x4F.
   	    data.append((char)(j|j2));
	}
    return data.toString();
}

/**
 * Translate this String of hex digits into an array of bytes.
 */
public static byte[] hexToByte(String hexStr) throws Exception {

    if (hexStr==null) return null;
    String valid = "0123456789ABCDEFabcdef";
    boolean first = true;
    byte[] res = new byte[hexStr.length()/2];

    for(int i=0; i<hexStr.length(); i++){ // check each char - must be valid hex
	    int v = valid.indexOf(hexStr.charAt(i));
	    if(v < 0) throw new Exception("Illegal hex=" + hexStr.charAt(i));
	    // Lowercase digits sit six places after their uppercase forms in the table, so 'a' (index
	    // 16) becomes 10.
	    if(v > 15) v = v - 6;
	    if(first)res[i/2] = (byte)v;
	    else res[i/2] = (byte)((res[i/2]*(byte)16) + (byte)v);
	    first = !first;
    }
    return res;
}

public static byte[] intToByte(int data)
{
	byte res[] = new byte[4];
	int i;
	for (i=0; i<4; i++)
	{
		// Fills from the last index backward so the most significant byte ends up first, the
		// inverse of byteToInt.
		res[3-i] = (byte)(data & 255);
		data >>= 8;
	}
	return res;
}

public static byte[] longToByte(long data)
{
	byte res[] = new byte[8];
	int i;
	for (i=0; i<8; i++)
	{
		res[7-i] = (byte)(data & 255);
		data >>= 8;
	}
	return res;
}

public static boolean pattern(String pattern, char sub, String insert[], String work)
{
    boolean matched = false;
    int index;

    // Each marker followed by a digit is a capture slot; the literal text before it must prefix
    // work, and the capture runs to the next literal segment. With pattern "%0.%1", marker '%' and
    // work "abc.def", slot 0 gets "abc" and slot 1 gets "def".
    while ((index = pattern.indexOf(sub)) > -1) {
		String text = pattern.substring(0, index);
        int num = "0123456789".indexOf(pattern.charAt(index+1));
        // A marker not followed by a digit is kept as literal text, and nothing is captured for
        // it.
        if (num < 0) {
            text = text + pattern.charAt(index++);
            pattern = pattern.substring(index);
        } else {
            pattern = pattern.substring(index+2);
        }
		if (work.startsWith(text))
		{
			String rest = work.substring(text.length());
			int end = pattern.indexOf(sub);
			String next;
			if (end > -1)
				next = pattern.substring(0,end);
			else
				next = pattern;
			int pos = rest.indexOf(next);
			// With no following literal, or one not found, the capture takes the rest of work.
			if ((pos < 0)||(next.equals("")))
				pos = rest.length();
			if (num > -1)	//save pattern for later
				insert[num] = rest.substring(0,pos);
			matched = true;
			work = rest.substring(pos);
		}
	}
	// True if any segment's literal prefix matched; a non-matching segment is skipped and leaves
	// work unchanged.
	return matched;
}

public static String pattern(String pattern, char sub, Object parms)
{
	if ((pattern == null) || (parms == null))
	    return pattern;

	// A single non-array argument becomes slot 0, so only "%0"-style markers can use it.
	if (!(parms instanceof String[]))
		parms = new String[] {parms.toString()};

    StringBuffer text = new StringBuffer(128);
    int index;

	while ((index = pattern.indexOf(sub)) > -1)
	{
		text.append(pattern.substring(0, index));
		int num = "0123456789".indexOf(pattern.charAt(index+1));
        if (num > -1)
		{
            // The digit picks the array element: "%0 is %1" with {"x","y"} gives "x is y".
            text.append(((String[])parms)[num]);
            pattern = pattern.substring(index+2);
        }
		else
		{
		text.append(pattern.charAt(index));
			pattern = pattern.substring(index+1);
        }
	}
    text.append(pattern);
    return text.toString();
}

public static String resolveAlias(String name) {
    String old = name;
    name = (String)mapClass.get(name);
	int size = mapClass.size();	// maximum (paranoia for loop detection)
	// Stops at an unmapped name, at a self-alias, or after as many steps as there are entries, so
	// a cycle cannot loop forever. DefaultChannel resolves to the communications MQeChannel name,
	// and a name with no entry comes back unchanged.
	while ((size>0)&&(name!=null)&&!old.equals(name))
	{
		old = name;
		name = (String)mapClass.get(name);
		size--;
	}
    return old;
}

public static long shortsToLong(short word1, short word2, short word3, short word4)
{
	// word1 lands in the top 16 bits and word4 in the lowest.
	long result = word1;
    result = (result << 16) | word2;
    result = (result << 16) | word3;
    result = (result << 16) | word4;
	return result;
}

public static byte[] shortToByte(short data)
{
	byte buf[] = new byte[2];
	buf[0] = (byte)((data >> 8) & 255);
	buf[1] = (byte)(data & 255);
	return buf;
}

public static byte[] sliceByteArray(byte[] src, int srcOffset, int length){
    byte[] res = new byte[length];
    // System.arraycopy throws IndexOutOfBoundsException when the range runs past src.
    System.arraycopy(src,srcOffset,res,0,length);
    return res;
}

public String type() {
	return abbreviate(this.getClass().getName(), 1);
    }

public static byte[] unicodeToByte(String data)
{
	if (data == null)
		return null;
	char cbuf [] = new char[data.length()];
	data.getChars(0, data.length(), cbuf, 0);
	byte buf [] = new byte[cbuf.length*2];
	for (int i=0;i<cbuf.length;i++)
	{
		// Each char becomes two bytes, high byte first, the inverse of byteToUnicode.
		buf[i*2] = (byte)((cbuf[i] >> 8)&0xFF);
		buf[i*2+1] = (byte)(cbuf[i]&0xFF);
	}
	return buf;
}

public static long uniqueValue() throws Exception {
	synchronized (MQe.copyright) {
    	long newUniqueValue = System.currentTimeMillis();

    	// If the clock reads at least 100 ms behind the last value, the thread sleeps while
    	// holding the lock. With old=5000, a reading of 4950 does not sleep, but 4800 does.
    	if(newUniqueValue <= (oldUniqueValue - Max_Millisecs_Away_From_Real_Time)){
    	    Thread.sleep(Max_Millisecs_Away_From_Real_Time);
    	}

            // Forces strict increase: with old=5000 and a reading of 4950 or 5000, the result is
            // 5001.
            if(newUniqueValue <= oldUniqueValue){
        	    newUniqueValue = oldUniqueValue + 1;
    	    }

    	oldUniqueValue = newUniqueValue;

    	return newUniqueValue;
	}
}
/**
 * Checks whether the given throwable is a java.lang.LinkageError.
 *
 * @return true  	if it is; false if it is not or the class is unavailable.
 */
public static boolean checkForLinkageError(Throwable e)
{
    try
    {
	// isAssignableFrom also accepts subclasses of LinkageError, not only that exact class.
	return ((Class.forName("java.lang.LinkageError").isAssignableFrom(e.getClass())));
    }
    catch (ClassNotFoundException cnfe)
    {
		return(false);
    }
}

}
