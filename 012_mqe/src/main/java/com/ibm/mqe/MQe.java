package com.ibm.mqe;

import java.util.Hashtable;

/**
 * class MQe
 * ibm.mqe.MQe is the base class for all MQe objects.
 * When calling MQe methods from another package, be sure to
 * import the com.ibm.mqe package by entering:<br>
 * <tt>import com.ibm.mqe.*</tt>
 * <br>
 * The MQe class group provides the tools you need to quickly
 * build distributed Java applications. MQe supports
 * asynchronous communications between applications without
 * continuous network connections. An MQe-enabled application
 * stores objects in its local message or file store,
 * subsequently contacting the target application when the
 * network is available.
 *
 *  MQe objects are contained in the following packages:
 *  <ul>
 *  <li>Core MQe objects - com.ibm.mqe.*</li>
 *  <li>Communications MQe objects - com.ibm.mqe.communications.*</li>
 *  </ul>
 */
public class MQe
  implements MQeExceptionCodes
{
  /** Copyright reference
   */

  public static final String copyright = "Licensed Materials - Property of Example Vendor\nProduct number: 5765-E63\nCopyright Example Vendor 1999,2002 All Rights Reserved.\nUS Government Users Restriced Rights - use, duplication or\ndisclosure restriced by GSA ADP Schedule Contract with Example Vendor.";

  /** Source control identifier of this file
   */
  public static final String sccsid = "mqe_java/source/com/ibm/mqe/MQe.java, MQeBase, la000 1.111";

  /** The version array indicates the MQe version, release, modification
     and fix pack. For example, version[0] = 1.
  */
  public static short[] version =
  { 2, 0, 0, 6 };

  /** Trace object for this class
   */
  private MQeTrace traceService = new MQeTrace();

  // ********************************************************************** //
  //                            Message Fields                              //
  // ********************************************************************** //
  public static final String /** @stable */Msg_CorrelID = "\u00b0"; // Correlation id;
  public static final String /** @stable */Msg_MsgID = "\u00b1"; // MessageID Field;
  public static final String /** @stable */Msg_OriginQMgr = "\u00b2"; // Originating QueueManager.;
  public static final String /** @stable */Msg_Priority = "\u00b3"; // Message priority.;
  public static final String /** @stable */Msg_Time = "\u00b4"; // Transaction time.;
  public static final String /** @stable */Msg_ReplyToQ = "\u00b5";// ReplyTo Queue.
  public static final String /** @stable */Msg_ReplyToQMgr = "\u00b6";// ReplyTo QueueManager;
  public static final String /** @stable */Msg_Style = "\u00b7"; // Message transaction style.;
  public static final String /** @stable */Msg_LockID = "\u00b8"; // Current lock id;
  public static final String /** @stable */Msg_Resend = "\u00b9"; // Indicates duplicate receive;
  public static final String /** @stable */Msg_ExpireTime = "\u00ba"; // Field used internally to indicate a
                                                         // messages expiry time, i.e. the system time in milliseconds
                                                         // at which the message record will be regarded as deleteable
                                                         // (by purges etc).

  // ********************************************************************** //
  //              Message Fields used by the JMS provider                   //
  // ********************************************************************** //
  public static final String /** @stable */Msg_WrapMsg = "\u00bb"; // Wrap the whole message on reconstruct
  public static final String /** @stable */MQe_JMS_VERSION = "\u00bc";// Used to indicate which version of the JMS
                                                       // provider was used to encode a JMS message.

  // ********************************************************************** //
  //                            Message Styles                              //
  // ********************************************************************** //
  public static final int /** @stable */Msg_Style_Datagram = 8; // 0x00000008: No Acknowledgement
                                                   // required.
  public static final int /** @stable */Msg_Style_Request = 1; // 0x00000001: message is a
                                                  // request

  /**
   * Message style indicating that message is a reply.
   */
  public static final int /** @stable */Msg_Style_Reply = 2; // 0x00000002: message is a reply.

  // ********************************************************************** //
  //                              Queue Names                               //
  // ********************************************************************** //
  /** Name indicating the administration queue.
   */
  public static final String /** @stable */Admin_Queue_Name = "AdminQ";

  /** Name indication the administration reply queue.
   */
  public static final String /** @stable */Admin_Reply_Queue_Name = "AdminReplyQ";

  /** Name indication dead letter queue name. All undeliverable messages
   * from the queue manager are placed in this queue.
   */
  public static final String /** @stable */DeadLetter_Queue_Name = "DeadLetterQ";

  /** MQSeries system default queue name.
   */
  public static final String /** @stable */System_Default_Queue_Name = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  // ********************************************************************** //
  //                              QoS Names                                 //
  // ********************************************************************** //
  /** Name of statistic describing the number of bytes read.
   */
  public static final String /** @stable */QoS_BytesRead = "BytesRead";

  /** Name of statistic describing the number of bytes written.
   */
  public static final String /** @stable */QoS_BytesWritten = "BytesWritten";

  /** Name of statistic describing the number of errors.
   */
  public static final String /** @stable */QoS_Errors = "Errors";

  /** Name of statistic describing the number of retries.
   */
  public static final String /** @stable */QoS_Retry = "Retry";

  /** Name of statistic describing the number of bytes transferred.
   */
  public static final String /** @stable */QoS_Size = "Size";

  /** Name of statistic describing the number of time-outs.
   */
  public static final String /** @stable */QoS_TimeOut = "TimeOut";

  // ********************************************************************** //
  //                                Keys                                    //
  // ********************************************************************** //
  /** no key
   */
  public static final int /** @stable */Key_null = 0;

  /** base key.
   */
  public static final int /** @stable */Key_base = 1;

  /** shared key.
   */
  public static final int /** @stable */Key_shared = 2;

  // ********************************************************************** //
  //                            Log Levels                                  //
  // ********************************************************************** //

  /** Log level success - basic success log information.
   */
  public static final byte /** @stable */MQe_Log_Success = (byte) 0;

  /** Log level error - a failure has occurred.
   */
  public static final byte /** @stable */MQe_Log_Error = (byte) 1;

  /** Log level warning - a non-fatal event has occurred.
   */
  public static final byte /** @stable */MQe_Log_Warning = (byte) 2;

  /** Log level information - detailed success log information.
   */
  public static final byte /** @stable */MQe_Log_Information = (byte) 4;

  /** Log level audit success - an audited passing security event.
   */
  public static final byte /** @stable */MQe_Log_Audit_Success = (byte) 8;

  /** Log level audit failure - an audited failing security event.
   */
  public static final byte /** @stable */MQe_Log_Audit_Failure = (byte) 16;

  // ********************************************************************** //
  //                              Event Codes                               //
  // ********************************************************************** //

  /** Log event signaling an activate event.
   */
  public static final int /** @stable */Event_Activate = 0;

  /** Log event signaling an close event.
   */
  public static final int /** @stable */Event_Close = 1;

  /** Log event signaling a Logon event.
   */
  public static final int /** @stable */Event_Logon = 50;

  /** Log event signaling a Logoff event.
   */
  public static final int /** @stable */Event_Logoff = 51;

  /** Log event signaling a queue manager.
   */
  public static final int /** @stable */Event_QueueManager = 200;

  /** Log event signaling a queue.
   */
  public static final int /** @stable */Event_Queue = 300;

  /** Log event signaling an attribute.
   */
  public static final int /** @stable */Event_Attribute = 400;

  /** Log event signaling an authentication.
   */
  public static final int /** @stable */Event_Authenticate = 500;

  /** Log event signaling a mini-certificate validation.
   */
  public static final int /** @stable */Event_MiniCert_Validate = 510;

  /** The base of any user application specific events.
   */
  public static final int /** @stable */Event_UserBase = 5000;

  // ********************************************************************** //
  //                                Tags                                    //
  // ********************************************************************** //
  public static final String MQ_Headers = "\u00bd";

  /**
   * Class loader used to load classes and objects by name.
   */
  private static volatile MQeLoader loader = new MQeLoader();

  /**
   * hex characters @stable
   */
  public static final char[] Hex =
  { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
      'B', 'C', 'D', 'E', 'F' };

  // Time in millisecs representing the time 100 milliseconds before
  // the real time
  public static final int Max_Millisecs_Away_From_Real_Time = 100;

  // base of all timer sleep calls that compare against real time
  private static final long oneHundredMilliseconds = (long) Max_Millisecs_Away_From_Real_Time;

  // Timer constant that is used to hold the last return
  // value from uniqueValue
  private static long oldUniqueValue = 0;

  /**
   * Current event log handler
   */
  private static MQeEventLogInterface eventLogHandler = null;

  /**
   * Current mapClass table.
   */
  private static Hashtable mapClass = new Hashtable();

  /**
   * Current abbreviation table
   */
  private static String[][] abbrev =
  { {
      "com.ibm.mqe.MQeFields", "0:"
    }, {
      "com.ibm.mqe.MQeMsgObject", "1:"
    }, {
      "com.ibm.mqe.MQeAttribute", "2:"
    }, {
      "com.ibm.mqe.MQeChannel", "3:"
    }, {
      "com.ibm.mqe.MQeTransporter", "6:"
    }, {
      "com.ibm.mqe.MQeQueue", "7:"
    }, {
      "com.ibm.mqe.MQe", "4:"
    }, {
      "com.ibm.mqe.attributes.MQe", "5:"
    }, };

  /**
   * Initialise the aliasing tables for this class.
   */
  static
  {
    mapClass.put("com.ibm.mqe.MQeChannel", "com.ibm.mqe.communications.MQeChannel");
    mapClass
        .put("com.ibm.mqe.MQeConnectionDefinition", "com.ibm.mqe.communications.MQeConnectionDefinition");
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

  /**
   * Test whether running on a CLDC configuration.
   */
  public static final boolean isCLDC()
  {

    boolean CLDC;

    String cldcVer = System.getProperty("microedition.configuration");

    if (null != cldcVer)
    {
      // Any configuration string containing "CLDC-" counts as CLDC.
      CLDC = (cldcVer.indexOf("CLDC-") != -1);
    }
    else
    {
      CLDC = false;
    }
    return (CLDC);
  }

  /**
   * Get the currently configured file separator.
   *
   * @return The file separator.
   */
  public static final String fileSeparator()
  {

    String fs;

    if (null == (fs = System.getProperty("file.separator")))
    {
      // Falls back to a backslash when the property is absent.
      fs = "\\";
    }
    return (fs);
  }

  /**
   * Abbreviate a string to provide a shorter name as used internally. This
   * allows expansion of any old strings from previous versions if the internal
   * representation needs to change radically, while still allowing classes to
   * be found that need to be loaded.
   * 
   * @param str
   * Input string
   * 
   * @param direction
   */
  public static String abbreviate(String str, int direction)
  {
    int i;

    if (direction < 0)
    {
      direction = 0;
    }
    else
    {
      if (direction > 1)
      {
        direction = 1;
      }
    }
    // direction 1 abbreviates (full name to short prefix) and direction 0 expands; i is the column
    // to match and direction the column to write. For example, "com.ibm.mqe.MQeQueue" becomes "7:"
    // and "com.ibm.mqeMQeFoo" would not match.
    i = 1 - direction;

    // The first matching row wins, and the table order matters: "com.ibm.mqe.MQe" is a prefix of
    // most earlier entries, so those must be listed before it to keep their own codes.
    for (int cx = 0; cx < abbrev.length; cx++)
    {
      if (str.startsWith(abbrev[cx][i]))
      {
        str = abbrev[cx][direction] + str.substring(abbrev[cx][i].length(), str.length());
        break;
      }
    }
    return (str);
  }

  /**
   * activate this MQe object.
   */
  protected void activate() throws Exception
  {

  }

  /**
   * alias one class name for another.
   * 
   * @param alias
   * a class name.
   * @param actual
   * a class name.
   */
  public static void alias(String alias, String actual) throws Exception
  {

    MQeTrace.trace(null, (short) -16200, // _alias
        1048588L,
        alias,
        actual);

    // If the passed in actual classname is null then attempt to remove reference
    // to the alias whatever it references.

    if (null == actual)
    {
      // Check to see if we already have the class name aliased
      // and if we do remove it.
      mapClass.remove(alias);
    }
    else
    {
      // Replaces any earlier target for the same alias.
      mapClass.put(alias, actual);
    }
  }

  /**
   * Convert ASCII to a byte buffer
   * 
   * @param str
   * The string to convert
   * 
   * @return The byte buffer where each part of the string is in a different
   * byte.
   */
  public static byte[] asciiToByte(String str)
  {
    if (null == str)
    {
      return null;
    }

    byte buffer[] = new byte[str.length()];
    char b2[] = new char[str.length()];
    str.getChars(0, str.length(), b2, 0);
    for (int i = 0; i < b2.length; i++)
    {
      // The cast keeps only the low 8 bits of each char, so this is lossless only for chars 0 to
      // 255.
      buffer[i] = (byte) b2[i];
    }

    return buffer;
  }

  /**
   * Convert ASCII to a Hex string.
   * 
   * @param str
   * The string to convert
   * 
   * @return The Hex representation of the string
   */
  public static String asciiToHex(String str)
  {
    if (null == str)
    {
      return null;
    }

    if (str.length() < 1)
    {
      return "";
    }

    StringBuffer buff = new StringBuffer(str.length() * 2);
    for (int c = 0; c < str.length(); c++)
    {
      // Only the low 8 bits of each char are encoded, so chars above 0xFF lose their high byte;
      // "A" gives "41".
      buff.append(Hex[(((int) str.charAt(c)) >> 4) & 0x0F]);
      buff.append(Hex[(((int) str.charAt(c)) & 0x0F)]);
    }
    return buff.toString();
  }

  /**
   * Convert buffer into String of bytes.
   * 
   * @param arr
   * The byte buffer.
   * 
   * @return A string representation of the bytes.
   */
  public static String byteToAscii(byte[] arr)
  {
    if (null == arr)
      return null;

    char[] b2 = new char[arr.length];
    for (int i = 0; i < arr.length; i++)
    {
      // Masking with 0xFF keeps bytes 0x80 to 0xFF as chars 128 to 255 instead of sign-extended
      // values.
      b2[i] = (char) (arr[i] & 0x00FF);
    }
    return new String(b2);
  }

  /**
   * Convert byte buffer into a Hex string.
   * 
   * @param arr
   * The byte buffer
   * 
   * @return The string representation of the byte buffer in hex.
   */
  public static String byteToHex(byte[] arr)
  {
    // A null arr throws here, unlike the three-argument form, which returns "".
    return byteToHex(arr, 0, arr.length);
  }

  /**
   * Convert byte buffer into a Hex string.
   * 
   * @param arr
   * The byte buffer
   * @param start
   * The start position
   * @param length
   * The length of the object
   * 
   * @return The string representation of the byte buffer in hex.
   */
  public static String byteToHex(byte[] arr, int start, int length)
  {
    StringBuffer hex = new StringBuffer(128);
    if (arr != null)
    {
      for (int i = start; i < (start + length); i++)
      {
        // The mask after the shift discards the sign-extension bits of negative bytes; -1 gives
        // "FF".
        hex.append(Hex[(arr[i] >> 4) & 0x0F]);
        hex.append(Hex[arr[i] & 0x0F]);
      }
    }
    return hex.toString();
  }

  /**
   * Convert the four bytes starting from the offset position into an int.
   * 
   * @param buffer
   * @param offset
   */
  public static int byteToInt(byte[] buffer, int offset)
  {
    int result = 0;
    for (int count = 0; count < 4; count++)
    {
      // Big-endian: bytes 00 00 01 02 give 258. The mask stops negative bytes from sign-extending.
      result = (result << 8) + ((buffer[offset + count]) & 0x00FF);
    }
    return result;
  }

  /**
   * Convert the eight bytes starting from the offset position into a long.
   * 
   * @param buffer
   * @param offset
   */
  public static long byteToLong(byte[] buffer, int offset)
  {
    long result = 0;
    for (int count = 0; count < 8; count++)
    {
      // Big-endian over eight bytes; the caller must supply at least offset+8 bytes.
      result = (result << 8) + ((buffer[offset + count]) & 0x000000FF);
    }
    return result;
  }

  /**
   * Convert the two bytes starting from the offset position into a short.
   * 
   * @param buffer
   * @param offset
   */
  public static short byteToShort(byte[] buffer, int offset)
  {
    // Big-endian: bytes 01 02 give 258.
    return (short) ((((short) buffer[offset + 0] & 0x00FF) << 8) + ((short) buffer[offset + 1] & 0x00FF));
  }

  /**
   * convert a byte array to a string
   * 
   * @param b
   * is a byte array
   */
  public static String byteToUnicode(byte[] b)
  {
    String result = null;
    char[] tmp = null;
    int i = 0;

    if (b != null)
    {
      // Two bytes per char, big-endian; an odd trailing byte is ignored.
      tmp = new char[b.length / 2];
      for (i = 0; i < tmp.length; i++)
      {
        tmp[i] = (char) ((((int) b[(i * 2)]) & 0x00FF) << 8 | (((int) b[(i * 2) + 1]) & 0x00FF));
      }
      result = new String(tmp, 0, tmp.length);
    }
    return (result);
  }

  /**
   * Dump a new representation for this object into an MQeFields object. The
   * fields represent an encoded version of the MQe object suitable for storage
   * or transmission.
   * 
   * @return An MQeFields object containing a representation of this MQe object.
   */
  public byte[] dump() throws Exception
  {

    MQeFields newImage = new MQeFields();

    // Subclasses add their own fields through dumpToFields before the image is serialised.
    dumpToFields(newImage);

    // ----------------------------------------------------------
    // Dump, then return the object as a byte
    // ----------------------------------------------------------
    return newImage.dump(false);

  }

  /**
   * Dump a new representation for this object into an MQeFields object. The
   * fields represent an encoded version of the MQe object suitable for storage
   * or transmission.
   * 
   * This method is provided to allow sub-classes to add their own MQe fields to
   * the MQeFields argument
   * 
   * @param dumpFields
   * An MQeFields object.
   * 
   * @return An MQeFields object containing a representation of this MQe object.
   */
  protected MQeFields dumpToFields(MQeFields dumpFields) throws Exception
  {
    return dumpFields;
  }

  /**
   * Recreate an MQe object from a new MQeFields representation.
   * 
   * @param newImage
   * An MQeFields representation.
   * 
   * @return null or the restored MQe object.
   */
  public static final MQe fromMQeFieldsRepresentation(MQeFields newImage) throws Exception
  {
    MQe mq = null;

    if (null != newImage)
    {
      String type = null;

      // The new field name is checked first; the older spelling with a space is still read so
      // previously stored images can be restored.
      if (newImage.contains(CLASS_TYPE_FIELD_NAME))
      {
        type = newImage.getAscii(CLASS_TYPE_FIELD_NAME);
        // The type field is removed before restoreFromFields so the subclass sees only its own
        // fields; this modifies the caller's MQeFields.
        newImage.delete(CLASS_TYPE_FIELD_NAME); // ie mq.extract
      }
      else if (newImage.contains(CLASS_TYPE_FIELD_NAME_OLD))
      {
        type = newImage.getAscii(CLASS_TYPE_FIELD_NAME_OLD);
        newImage.delete(CLASS_TYPE_FIELD_NAME_OLD); // ie mq.extract
      }

      if (null != type)
      {
        // loadObject must produce an MQe subclass or the cast throws ClassCastException.
        mq = (MQe) loadObject(type);

        mq.restoreFromFields(newImage);
      }

    }
    return mq;
  }

  /**
   * Retrieve the current event log handler.
   * 
   * @return The event log handler.
   */
  public static MQeEventLogInterface getEventLogHandler()
  {
    return eventLogHandler;
  }

  /**
   * Convert a Hex string to ASCII (0x31,0x32 becomes 1,2)
   * 
   * @param str
   * The input string.
   * 
   * @return The ASCII representation of the Hex string.
   */
  public static String hexToAscii(String str) throws Exception
  {
    if (null == str)
    {
      return null;
    }

    int value1, value2;

    if (str.length() < 1)
    {
      return "";
    }

    String hex = "0123456789ABCDEF";
    // Each output char needs two digits, so an odd length is rejected before decoding.
    if ((str.length() % 2) != 0)
    {
      throw new MQeException(8, "bad Hex data");
    }

    String caseStr = str.toUpperCase();

    StringBuffer buff = new StringBuffer(caseStr.length() / 2);
    for (int c = 0; c < caseStr.length(); c += 2)
    {
      value1 = hex.indexOf(caseStr.charAt(c));
      value2 = hex.indexOf(caseStr.charAt(c + 1));

      if (((value1) < 0) || ((value2) < 0))
      {
        throw new MQeException(8, "bad Hex data");
      }

      // "3132" decodes to "12".
      buff.append((char) ((value1 << 4) | value2));
    }
    return buff.toString();
  }

  /**
   * Convert a string of hex digits to a byte buffer.
   * 
   * @param str
   * The string to convert.
   * 
   * @return The byte buffer where each part of the string is in a different
   * byte.
   */
  public static byte[] hexToByte(String str) throws Exception
  {
    if (null == str)
    {
      return null;
    }

    int x;
    boolean first = true;
    String Hex = "0123456789ABCDEFabcdef";
    byte[] buff = new byte[(str.length() / 2)];

    for (int i = 0; i < (str.length()); i++)
    {
      x = Hex.indexOf(str.charAt(i));
      if (x < 0)
      {
        throw new MQeException(3, "Illegal hex=" + str.charAt(i));
      }

      // The lowercase a to f sit at indices 16 to 21, so subtracting 6 maps them to 10 to 15.
      if (x > 15)
      {
        x -= 6;
      }

      if (first)
      {
        buff[i / 2] = (byte) x;
      }
      else
      {
        // A high nibble is stored first, then shifted by 16 and the low nibble added; "7F" gives
        // 7*16+15=127. An odd-length string makes the last index equal the array length and
        // throws.
        buff[i / 2] = (byte) (buff[i / 2] * 16 + x);
      }

      first = !first;
    }
    return buff;
  }

  /**
   * Convert the given int into a 4 byte buffer.
   * 
   * @param value
   * The integer value to convert.
   * 
   * @return The byte buffer representing the integer value.
   */
  public static byte[] intToByte(int value)
  {

    byte[] buff = new byte[4];

    for (int j = 0; j < 4; j++)
    {
      // Fills from the end so the most significant byte comes first, matching byteToInt; 258 gives
      // 00 00 01 02.
      buff[3 - j] = (byte) (value & 0x00FF);
      value >>= 8;
    }
    return buff;
  }

  /**
   * Load the MQe class with the given name.
   * 
   * @param name
   * The name of the MQe class to load.
   * 
   * @return The Class instance.
   */
  public static final Class loadClass(String name, boolean skip) throws ClassNotFoundException
  {
    return loader.loadClass(name, skip);
  }

  /**
   * Load the class with the given name and construct an object instance of type
   * loaded.
   * 
   * @param name
   * The name of the class.
   * 
   * @return The object.
   */
  public static final Object loadObject(String name) throws Exception
  {
    return loader.loadObject(name);
  }

  /**
   * log an event to the current log.
   * 
   * @param event
   * 
   * @param arg1
   * 
   * @param arg2
   */
  public static void log(byte event, int arg1, Object arg2)
  {

    // With no handler installed, events are silently dropped.
    if (eventLogHandler != null)
    {
      eventLogHandler.logOutput(event, arg1, arg2);
    }

  }

  /**
   * Convert a long integer value into an 8 byte buffer.
   * 
   * @param value
   * The long value to convert.
   * 
   * @return The byte buffer representing the long value.
   */
  public static byte[] longToByte(long value)
  {

    byte[] buff = new byte[8];

    for (int j = 0; j < 8; j++)
    {
      // Big-endian, the inverse of byteToLong.
      buff[7 - j] = (byte) (value & (long) 0x00FF);
      value >>= 8;
    }
    return buff;
  }

  /**
   * Find a pattern from the input string.
   * 
   * @param pat
   * The pattern to find.
   * 
   * @param sep
   * The separating character.
   * 
   * @param find
   * A String array of pattern values that might be found from the input string.
   * 
   * @param input
   * The input string to search for the pattern string.
   * 
   * @return True if a pattern was found, otherwise false.
   */
  public static boolean pattern(String pat, char sep, String find[], String input)
  {
    int x, y;
    String temp1, temp2;
    boolean foundPattern = false;

    while ((x = pat.indexOf(sep)) > -1)
    {
      temp1 = pat.substring(0, x);
      // A separator followed by a non-digit is literal text and stays part of the prefix; a
      // separator followed by a digit marks capture slot y, so only slots 0 to 9 exist. A
      // separator as the last character makes charAt(x + 1) throw.
      if (("0123456789".indexOf(pat.charAt(x + 1))) < 0)
      {
        temp1 += pat.charAt(x);
        pat = pat.substring(x + 1);
        y = -1;
      }
      else
      {
        y = "0123456789".indexOf(pat.charAt(x + 1));
        pat = pat.substring(x + 2);
      }

      // If the input does not start with the expected prefix, that segment is skipped and the
      // input is left unchanged.
      if (input.startsWith(temp1))
      {
        input = input.substring(temp1.length());
        x = pat.indexOf(sep);

        if (x > -1)
        {
          temp2 = pat.substring(0, x);
        }
        else
        {
          temp2 = pat;
        }
        // The captured value runs up to the next literal text, or to the end of the input when
        // there is no such text or it is empty.
        x = input.indexOf(temp2);

        if ((x < 0) || (temp2.equals("")))
        {
          x = input.length();
        }

        if (y > -1)
        {
          find[y] = input.substring(0, x);
        }

        foundPattern = true;
        input = input.substring(x);

      }
    } // end while
    return foundPattern;
  }

  /**
   * Use a pattern to extract data from a string and format into a new string.
   * 
   * @param pat
   * The format string to use.
   * 
   * @param sep
   * The separating character used to determine where to insert find elements.
   * 
   * @param find
   * A String array object or a String. The individual elements of the array
   * that need to be inserted into the format string.
   * 
   * @return The new string constructed from a combination of the format string
   * pattern and parts found in the input string.
   */
  public static String pattern(String pat, char sep, Object o_find)
  {

    if (pat == null || o_find == null)
      return (pat);

    String find[];
    // A non-array argument is wrapped so a single value can fill slot 0.
    if (!(o_find instanceof String[]))
      find = new String[]
      { o_find.toString() };
    else
      find = (String[]) o_find;

    StringBuffer output = new StringBuffer(128);
    int x, y;

    while ((x = pat.indexOf(sep)) > -1)
    {
      output.append(pat.substring(0, x));
      // "%0" inserts find[0]. A digit beyond the array length throws, and a trailing separator
      // makes charAt throw.
      y = "0123456789".indexOf(pat.charAt(x + 1));
      if (y > -1)
      {
        output.append(find[y]);
        pat = pat.substring(x + 2);
      }
      else
      {
        output.append(pat.charAt(x));
        pat = pat.substring(x + 1);
      }
    }
    output.append(pat);

    return output.toString();
  }

  /**
   * Resolve an alias string by re-using the aliasing tables previously created
   * by the alias method.
   * 
   * @param indexStr
   * The string to resolve.
   * 
   * @return The string resolved, or the input string if it has no alias.
   */
  public static String resolveAlias(String indexStr)
  {
    String classNameStr = indexStr;
    indexStr = (String) mapClass.get(indexStr);

    // Bounds the walk by the table size so an alias cycle such as A to B and B to A ends instead
    // of looping; a name that maps to itself stops at once.
    int totalMaps = mapClass.size();

    // ----------------------------------------------------------
    // Find the class that is aliased for this indexStr
    // ----------------------------------------------------------
    while ((totalMaps > 0) && (null != indexStr) && (!classNameStr.equals(indexStr)))
    {
      // Each hop follows one alias, so a chain like "DefaultChannel" ends at the communications
      // MQeChannel class name.
      totalMaps--;
      classNameStr = indexStr;
      indexStr = (String) mapClass.get(classNameStr);
    }
    return (classNameStr);
  }

  /**
   * Restore this object from the given byte buffer.
   * 
   * @param buff
   * The byte buffer that needs to be restored into this object.
   */
  public void restore(byte[] buff) throws Exception
  {

    MQeFields ft = new MQeFields();

    // ----------------------------------------------------------
    // Extract the MQeFields object from the given byte object
    // ----------------------------------------------------------

    ft.restore(buff, false, false);

    // Subclasses must override restoreFromFields; the base version ignores every field.
    restoreFromFields(ft);

  }

  /**
   * method to extract values from a fields to reestablish an object.
   * 
   * @param input
   * MQeFields
   */
  protected void restoreFromFields(MQeFields input) throws Exception
  {
    // MUST be defined by child classes !
  }

  /**
   * Set a new MQeEventLogInterface event log hander.
   * 
   * @param ns
   * The new event log handler object.
   * 
   * @return MQeEventLogInterface The old handler.
   */
  public static MQeEventLogInterface setEventLogHandler(MQeEventLogInterface ns)
  {
    MQeEventLogInterface os = eventLogHandler;

    // Passing null turns logging off; the previous handler is returned so the caller can restore
    // it.
    eventLogHandler = ns;

    return (os);
  }

  /**
   * Set the global classloader.
   * 
   * @return The existing global classloader.
   */
  public static final MQeLoader setLoader(MQeLoader loader)
  {
    final MQeLoader oloader = MQe.loader;
    // A null argument leaves the current loader in place, but the old loader is returned either
    // way.
    if (null != loader)
    {
      MQe.loader = loader;
    }
    return (oloader);
  }

  /**
   * Convert four short values into a long value.
   * 
   * @param s1
   * s2,s3,s4 The four shorts to convert.
   * 
   * @return The long value representing the shorts.
   */
  public static long shortsToLong(short s1, short s2, short s3, short s4)
  {
    long result;
    // Each short is sign-extended before the OR, so a negative s2, s3 or s4 sets every higher bit.
    // For example, s1=0 and s2=-1 gives 0xFFFFFFFF in the low 32 bits rather than 0x0000FFFF.
    result = ((long) s1 << 16) | s2;
    result = (result << 16) | s3;
    result = (result << 16) | s4;
    return result;
  }

  /**
   * Convert a short into a two byte buffer.
   * 
   * @param value
   * The short to convert to a byte buffer.
   * 
   * @return The byte buffer representing the short.
   */
  public static byte[] shortToByte(short value)
  {

    byte[] buff = new byte[2];

    // Big-endian, the inverse of byteToShort.
    buff[0] = (byte) ((value >> 8) & 0x00FF);
    buff[1] = (byte) (value & 0x00FF);

    return buff;
  }

  /**
   * Return a byte array that is a part of another byte array.
   * 
   * @param arr
   * The byte array object to create a sliced section from.
   * 
   * @param start
   * The start offset in the array to start slicing from.
   * 
   * @param length
   * The number of bytes to slice.
   * 
   * @return The new section in a byte array.
   */
  public static byte[] sliceByteArray(byte[] arr, int start, int length)
  {

    byte[] buff = new byte[length];
    // arraycopy throws if start+length runs past arr, or if length is negative when the array is
    // created.
    System.arraycopy(arr, start, buff, 0, length);
    return buff;
  }

  /**
   * Return an MQeFields object containing the fields necessary to recreate this
   * MQe object.
   * 
   * @return MQeFields representation of this object.
   */
  public MQeFields toMQeFieldsRepresentation() throws Exception
  {

    MQeFields mf = new MQeFields();

    // Copies this object's dumped fields, then adds the class type that
    // fromMQeFieldsRepresentation needs to rebuild it.
    mf.restore(dump());
    mf.putAscii(CLASS_TYPE_FIELD_NAME, this.type());

    return (mf);

  }

  protected static final String CLASS_TYPE_FIELD_NAME = "MQe_Class";
  protected static final String CLASS_TYPE_FIELD_NAME_OLD = "MQe Class";

  /**
   * Return the type of this MQe based object.
   * 
   * @return String object class name.
   */
  public String type()
  {
    // Abbreviated names are what gets written into the class-type field, so they must expand again
    // through the same table in loadObject.
    return (abbreviate(getClass().getName(), 1));
  }

  /**
   * Convert a String to the unicode UTF-16 form.
   * 
   * @param str
   * The string to convert
   * 
   * @return The byte buffer where each part of the string is in the different
   * part of a different byte buffer.
   */
  public static byte[] unicodeToByte(String str)
  {

    if (null == str)
    {
      return (null);
    }

    char b2[] = new char[str.length()];
    str.getChars(0, str.length(), b2, 0);
    byte buffer[] = new byte[b2.length * 2];
    for (int i = 0; i < b2.length; i++)
    {
      // High byte first, matching byteToUnicode, so the two round-trip.
      buffer[(i * 2)] = (byte) ((b2[i] >> 8) & 0x00FF);
      buffer[(i * 2) + 1] = (byte) (b2[i] & 0x00FF);
    }

    return buffer;
  }

  /**
   * Retrieve a long time unique value.
   * 
   * @return A unique value based on the current time in milliseconds.
   */
  public static long uniqueValue() throws Exception
  {
    // Serialises all callers on one shared lock so oldUniqueValue is read and advanced atomically;
    // each call returns a value strictly greater than the last one handed out in this process.
    synchronized (copyright)
    {
      long currTime = System.currentTimeMillis();

      // If the oldUniqueValue is more than Max_Millisecs_Away_From_Real_Time
      // millisecondsin the future then sleep for the oneHundredMilliseconds.
      // This should prevent the oldUniqueValue from exploding.
      //
      if (currTime <= (oldUniqueValue - oneHundredMilliseconds))
      {
        // Thread is sleeping hopefully it will wake up by
        // the time we are back here.
        Thread.sleep(oneHundredMilliseconds);
      }

      // If the last time is greater then or equal use it, else get a new time.
      if (currTime <= oldUniqueValue)
      {
        // Several calls within the same millisecond, or a clock that moved backwards, get the
        // previous value plus one, so values stay strictly increasing but may run ahead of the
        // real clock.
        currTime = oldUniqueValue + 1;
      }

      // Assign the return value to oldUniqueValue
      oldUniqueValue = currTime;
      return currTime;
    } // end synchronized
  }

  /**
   * Check for "java.lang.LinkageError" being the base class of the original
   * throwable.
   * 
   * @param original
   * the original throwable
   * @return a boolean indicating that the base class was was "java.lang.LinkageError"
   */
  public static boolean checkForLinkageError(Throwable original)
  {
    Class linkageClass;
    try
    {
      // When LinkageError cannot be loaded the answer is false; a null original throws.
      linkageClass = Class.forName("java.lang.LinkageError");
    }
    catch (ClassNotFoundException cX)
    {
      return false;
    }
    return (linkageClass.isAssignableFrom(original.getClass()));
  }
}
