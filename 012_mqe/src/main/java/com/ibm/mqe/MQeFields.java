package com.ibm.mqe;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a collection of (field names or tags) and the associated data items.
 * MQeField objects are used to provide the naming, typing and convenience
 * operations. For example, a field can hold a set of numeric values (integer,
 * float, double, long, short) and have operations such as updating that value
 * directly.
 * <p>
 *
 * The data associated with a field can be an 'Object' and in doing so provide
 * for future extension.
 * <p>
 *
 * To identify objects coming in across the network the first field of a dump
 * holds the type of the object.
 *
 */
public class MQeFields extends MQe
{
  // -----------------------------------------------------------------------------
  // Subclass fields
  // -----------------------------------------------------------------------------

  // Version Information

  public static short[] version = {2, 0, 0, 6
  };

  // -----------------------------------------------------------------------------
  // Arrays of fields are managed by following a naming convention
  // FieldName:Element[0]
  // FieldName:Element[n]
  //
  // Followed by Length or Size of array field
  //
  // -----------------------------------------------------------------------------

  /**
   * Field name array suffix separator
   */
  public static final char ArraySeparator = ':';

  // Field name and type definitions

  /** TypedData type ascii */
  public static final String Tascii = "ascii";

  /** TypedData type unicode */
  public static final String Tunicode = "unicode";

  /** TypedData type boolean */
  public static final String Tboolean = "boolean";

  /** TypedData type byte */
  public static final String Tbyte = "byte";

  /** TypedData type double */
  public static final String Tdouble = "double";

  /** TypedData type float */
  public static final String Tfloat = "float";

  /** TypedData type long */
  public static final String Tlong = "long";

  /** TypedData type int */
  public static final String Tint = "int";

  /** TypedData type arrayElements */
  public static final String TArrayElements = "Array Elements";

  /** TypedData type short */
  public static final String Tshort = "short";

  /** TypedData type Fields */
  public static final String TFields = "Fields";

  /** TypedData type anyType */
  public static final String TUnTyped = "UnTyped";

  /** Literal &quot;true&quot; */
  public static final String Ttrue = "true";

  /** Literal &quot;false&quot; */
  public static final String Tfalse = "false";

  /** Literal &quot;null&quot; */
  public static final String Tnull = "null";

  // Type information in the 6 bits

  /** Mask to produce the Fence */
  public static final char TypeFenceMask = '\u00C0';

  /** Lower Case = Hidden field */
  public static final char TypeHidden = ' ';

  /** Modifier for boolean true */
  public static final char TypeModifier = '\u0010';

  /** Mask to produce the Type */
  public static final char TypeMask = '\u00CF';

  /** Upper Case = Not hidden */
  public static final char TypeNotHidden = '\u00DF';

  /** Holds any type */
  public static final char TypeUnTyped = '\u00C0';

  /** ASCII data */
  public static final char TypeAscii = '\u00C1';

  /** Unicode Data */
  public static final char TypeUnicode = '\u00C2';

  /** Boolean value true or false */
  public static final char TypeBoolean = '\u00C3';

  /** Byte array */
  public static final char TypeByte = '\u00C4';

  /** Short integer array */
  public static final char TypeShort = '\u00C5';

  /** Integer array */
  public static final char TypeInt = '\u00C6';

  /** Long integer */
  public static final char TypeLong = '\u00C7';

  /** Float converted to integer */
  public static final char TypeFloat = '\u00C8';

  /** Double converted to long */
  public static final char TypeDouble = '\u00C9';

  /** Array Elements */
  public static final char TypeArrayElements = '\u00CA';

  /** SafeFields or Fields object */
  public static final char TypeFields = '\u00CB';

  /** Reserved to provide above 64 data types */
  public static final char TypeRsvd_1 = '\u00CC';

  /** Reserved to provide above 64 data types */
  public static final char TypeRsvd_2 = '\u00CD';

  /** Reserved to provide above 64 data types */
  public static final char TypeRsvd_3 = '\u00CE';

  /** Reserved to provide above 64 data types */
  public static final char TypeRsvd_4 = '\u00CF';

  /**
   * Contains all the available fields which have a name and an associated value
   */
  protected Hashtable fieldTable;

  /**
   * The table used is used with 'old fields' during delta encoding of
   * MQeFields correlating MQeFields content from &quot;previous&quot; with
   * content in a compatible MQeFields of &quot;current&quot; data.
   */
  protected Hashtable oldTable;

  /**
   * This field holds the security attributes for this MQeFields but is not a
   * member of the MQeFields object.
   */
  protected MQeAttribute attribute;

  /**
   * Construct a blank Fields object suitable to receive the content of an
   * object that has been dumped.
   */
  public MQeFields()
  {
    // A new object starts empty, with delta encoding off (no old table) and no attribute, so dump
    // and restore work on plain bytes until setXor or setAttribute is called.
    fieldTable = new Hashtable();
    oldTable = null;
    attribute = null;
  }

  /**
   * Construct and initialize from a byte array that contains a dump of another
   * MQeFields object.
   *
   * @param _data
   *            The dumped MQeFields object
   * @exception Exception
   *                Thrown if corrupted or invalid data is found.
   */
  public MQeFields(byte[] _data) throws Exception
  {
    // The dump must carry a header whose type matches type() of this class. Restore checks it and
    // throws MQeException 4 if it differs.
    this();
    restore(_data, false);
  }

  // -----------------------------------------------------------------------------
  // Methods
  // -----------------------------------------------------------------------------

  /**
   * Returns &quot;true&quot; if the field name exists within the MQeFields
   * object.
   *
   * @param fieldName
   *            The field we are looking for
   * @return Returns true if the field name is found.
   */
  public boolean contains(String fieldName)
  {
    return (fieldTable.containsKey(fieldName));
  }

  /**
   * Copy all of a MQeFields object into this object.
   *
   * @param from
   *            MQeFields to add.
   * @param allowDups
   *            The option to detect duplicate fields
   * @exception Exception
   *                Thrown if duplicate field objects are detected.
   */
  public void copy(MQeFields from, boolean allowDups) throws Exception
  {
    // Fields are copied in Hashtable enumeration order. With allowDups false the first duplicate
    // throws MQeException 11, and the fields copied before it stay in this object.
    Enumeration fromFieldNames = from.fieldTable.keys();

    while (fromFieldNames.hasMoreElements())
    {
      copy(from, allowDups, (String) fromFieldNames.nextElement());
    }

    // End copy
  }

  /**
   * Copy a named MQeField from the provided MQeFields object. Optionally check
   * for duplicate field names.
   *
   * @param from
   *            The source MQeFields object for the copy.
   * @param allowDups
   *            Set to &quot;false&quot; to check for duplicates.
   * @param copyField
   *            The MQeField name to copy.
   * @exception Exception
   *                Thrown if fields(s) already exist in the target MQeFields.
   */
  public void copy(MQeFields from, boolean allowDups, String copyField) throws Exception
  {
    // Check for duplicates

    if ( ! allowDups)
    {
      // Only checked when duplicates are not allowed; otherwise an existing field of the same name
      // is replaced.
      if (fieldTable.containsKey(copyField))
      {
        throw new MQeException(11, "Duplicate:" + copyField);
      }
    }

    // The MQeField instance from the source table is stored here as it is. If copyField is not in
    // the source, get returns null and Hashtable.put throws NullPointerException.
    put(copyField, from.fieldTable.get(copyField));
  }

  /**
   * Returns the type of the field as a single character.
   *
   * @param fieldName
   *            The Field to make a decision about
   * @exception Exception
   *                Thrown if field is not found
   */
  public char dataType(String fieldName) throws Exception
  {
    MQeField thisField;

    // getField throws MQeException 6 if the name is not present. TypeMask (0xCF) keeps the fence
    // bits and the low nibble but clears 0x10 (TypeModifier) and 0x20 (TypeHidden). A true or
    // hidden boolean therefore still reports TypeBoolean.
    thisField = getField(fieldName);

    // Take the type and set the fence off

    return (char) (thisField.dataType() & TypeMask);
  }

  /**
   * Converts a MQeField into its associated printable value. The value of the
   * object held has all but one of its parameters fixed. There is no access to
   * the stream being worked on ...
   *
   * @param thisField
   *            MQeField to print.
   * @return The value of the field as a string.
   * @exception Exception
   *                Thrown if the MQeField cannot be read.
   */
  protected static String debugValue(MQeField thisField) throws Exception
  {
    StringBuffer result = new StringBuffer();

    // An array field prints as its element count, then each element in hex. For example, a 12 byte
    // fieldArray with fieldLength 4 prints as "[3] { x, y, z }". fieldLength must be non-zero
    // whenever fieldArray is set.
    if (thisField.fieldArray != null)
    {
      // Print the array as a series of [x..y] { v1, y1, ...vn}

      result.append("[");
      result.append(String.valueOf(thisField.fieldArray.length / thisField.fieldLength));
      result.append("] { ");

      for (int i = 0; i < thisField.fieldArray.length; i = i + thisField.fieldLength)
      {
        if (i != 0)
        {
          result.append(", ");
        }

        // Elements are read from fieldArray as raw bytes, fieldLength bytes at a time, whatever
        // the declared type.
        result.append(byteToHex((byte[]) thisField.fieldArray, i, thisField.fieldLength));
      }

      result.append(" }");
    }
    else
    {
      // A scalar field prints fieldValue as a signed decimal long.
      result.append(Long.toString(thisField.fieldValue));
    }

    return result.toString();

    // End debugValue()
  }

  /**
   * Utility to attempt a deep copy of a MQeFields object.
   *
   * @return The deeply copied MQeFields object
   * @exception Exception
   *                Thrown if it fails to make a copy.
   */
  public MQeFields deepCopy() throws Exception
  {
    // The copy is made by dumping and remaking, so it is an instance of the class named in the
    // dump header. It goes through the attribute encode and decode, and it ends up holding the
    // same attribute object.
    return MQeFields.reMake(dump(), attribute);
  }

  /**
   * Deletes the field from the MQeFields object.
   *
   * @param deleteField
   *            Field to delete.
   */
  public void delete(String deleteField)
  {
    // Removing the name from the old table too keeps the delta encoding state in step with the
    // field table.
    fieldTable.remove(deleteField);

    if (oldTable != null)
    {
      oldTable.remove(deleteField);
    }
  }

  /**
   * Return the byte array containing a dump of this MQeFields object. A
   * typeTag = ANY containing the type and then the entire set of names/values.
   * Method to force it to always use xor = false.
   *
   * @return The byte array containing the dumped MQeFields
   * @exception Exception
   *                Thrown if will not dump.
   */
  public byte[] dump() throws Exception
  {
    return dump(false);
  }

  /**
   * Return the byte array containing a dump of this MQeFields object. A
   * typeTag = ANY containing the type and then the entire set of names/values.
   * The method has the option to use the deltaEncoding with an earlier version
   * of this object.
   *
   * @param xor
   *            Flag to say whether to xor with previous or not
   * @return The byte array containing the dumped MQeFields
   * @exception Exception
   *                Thrown if will not dump.
   */
  public byte[] dump(boolean xor) throws Exception
  {

    // Layout of the dump: one header field, then every field in Hashtable enumeration order, all
    // concatenated. If an attribute is set, the whole result is then encoded.
    byte[] tmpDump = new byte[0];
    byte[][] dump;
    int dumpSize;
    int index;

    // -----------------------------------------------------------------------------
    // Dump the names and values
    // -----------------------------------------------------------------------------
    dump = new byte[fieldTable.size() + 1][]; // Make an array for each
                                              // entry
    dump[0] = new MQeField("", TypeAscii, type()).dump(xor, oldTable);
    // dump[0] is the header: an ascii field with an empty name holding type(). dumpedType and
    // restore read the first field as the type, so it must stay first.
    dumpSize = dump[0].length; // Start with the size of the type header

    index = 1;

    Enumeration fieldNames = fields();
    while (fieldNames.hasMoreElements())
    {
      // Every value in fieldTable must be an MQeField, or this cast throws ClassCastException.
      dump[index] = ((MQeField) fieldTable.get((String) fieldNames.nextElement())).dump(xor, oldTable);

      dumpSize = dumpSize + dump[index].length;
      index++; // Count the fields
    }

    // -----------------------------------------------------------------------------
    // Collect the correct size of dump for the output
    // -----------------------------------------------------------------------------

    tmpDump = new byte[dumpSize];

    // dumpSize is reused here as the write offset into tmpDump. After the loop it equals the total
    // computed above.
    dumpSize = 0;

    for (index = 0; index < dump.length; index++)
    {
      System.arraycopy(dump[index], 0, tmpDump, dumpSize, dump[index].length);
      dumpSize = dumpSize + dump[index].length;
    }

    // Encoding is applied once to the complete buffer, header included. The receiver must
    // therefore decode before it can read the type (see reMake).
    if (attribute != null)
    {
      // Encode the dump using the attribute
      tmpDump = attribute.encodeData(null, tmpDump, 0, tmpDump.length);
    }

    return tmpDump;
  }

  /**
   * Utility to extract just the type from a dumped object.
   *
   * @return A String containing the type
   * @param objectDump
   *            Byte array containing a dump of an object
   * @exception Exception
   *                Thrown is cannot read the object type.
   */
  public static String dumpedType(byte[] objectDump) throws Exception
  {
    // The type of the object is always the first field in the dump
    MQeField type = new MQeField();
    // Reads only the first field, with no delta table. objectDump must already be decoded; reMake
    // decodes with the attribute before calling this.
    type.restore(objectDump, 0, objectDump.length, false, null);
    return type.asciiValue();
  }

  /**
   * Dumps the Fields object as well formatted ASCII for debug using the
   * default line end and nested fields header.
   *
   * @param headFormat
   *            Symbols to format a single field
   * @return A String containing a printable representation of the Fields
   * @exception Exception
   *                Thrown if MQeFields cannot be read.
   */
  public String dumpToString(String headFormat) throws Exception
  {
    // The single argument is used as the per-field format. Nested fields get the CRLF line end and
    // the default nested header.
    return dumpToString("\r\n", "... nested fields [#0]", headFormat);
  }

  /**
   * Dumps the Fields object as well formatted ASCII for debug.
   *
   * @param lineEnd
   *            Separator appended after each line
   * @param headFormat
   *            Symbols to format the header of nested fields
   * @param arrayHeadFormat
   *            Symbols to format a single field
   * @return A String containing a printable representation of the Fields
   * @exception Exception
   *                Thrown if MQeFields cannot be read.
   */
  public String dumpToString(String lineEnd, String headFormat, String arrayHeadFormat) throws Exception
  {

    StringBuffer result = new StringBuffer(512);
    Enumeration fieldNames;
    String fieldName;

    // Find all fields which are not MQe.TFields and print them ...
    // These are the simple fields which we produce in this loop.
    // The fields collected are printed on a second pass through the fields

    Vector deferredSafeFields;
    deferredSafeFields = null; // Vector for the deferred printing
    fieldNames = null;
    fieldName = null;

    // Two passes: simple fields are printed first and nested MQeFields are collected, so all
    // nested blocks of a level come after its simple fields.
    fieldNames = fields();

    while (fieldNames.hasMoreElements())
    {
      fieldName = (String) fieldNames.nextElement();

      // The type is masked so the hidden and modifier bits do not stop a nested Fields field from
      // being recognised.
      if ((((MQeField) fieldTable.get(fieldName)).dataType() & MQeFields.TypeMask) == TypeFields)
      {
        // Fields nested deeper
        if (deferredSafeFields == null)
        {
          deferredSafeFields = new Vector();
        }

        deferredSafeFields.addElement(fieldName);
      }
      else
      {
        // The line end is appended to the field format itself, so each simple field yields one
        // line.
        result.append(this.dumpToString(arrayHeadFormat.concat(lineEnd), fieldName));
      }
    }

    // Now produce the deferred section

    fieldNames = null;
    fieldName = null;
    String originalFieldName;

    if (deferredSafeFields != null)
    {
      fieldNames = deferredSafeFields.elements();
      fieldName = null;
      originalFieldName = null;

      while (fieldNames.hasMoreElements())
      {
        fieldName = (String) fieldNames.nextElement();
        // The unaltered name is kept for the lookup, because fieldName may be replaced by its hex
        // form below.
        originalFieldName = fieldName;

        // Saftey to deal with non-printable characters in the field name

        if ((fieldName.charAt(0) < '\u0080') && (fieldName.charAt(0) > ' '))
        {
          // does not need adjustment
        }
        else
        {
          // Display it using the ASCII code instead
          fieldName = "{" + asciiToHex(fieldName) + "}";
        }

        // The nested header pattern receives the possibly hex-encoded name. restoreFromString
        // turns a "{...}" name back into the original characters.
        result.append(pattern(headFormat, '#', fieldName));
        result.append(lineEnd);

        MQeFields debugFields;
        debugFields = getFields(originalFieldName);

        if (debugFields != null)
        {
          // Deeper levels always use CRLF and the default nested header, whatever lineEnd and
          // headFormat the caller passed. Only arrayHeadFormat is passed down.
          result.append(debugFields.dumpToString("\r\n", "... nested fields [#0]", arrayHeadFormat));
        }
      }
    }

    // End deferred fields processing

    return result.toString();

    // End dumpToString(3)
  }

  /**
   * Dumps a single field from the Fields object as well formatted ASCII for
   * debug on a single line. This only handles a single field because of the
   * complexity of recursion.
   *
   * @param headFormat
   *            Symbols to format a single field
   * @param aFieldName
   *            The name of the field to print
   * @return A String containing a printable representation of the field.
   * @exception Exception
   *                Thrown if the field is damaged.
   */
  public String dumpToString(String headFormat, String aFieldName) throws Exception
  {

    MQeField thisField;
    String type = "";
    String value = "";
    String fieldName;
    fieldName = aFieldName;

    // aFieldName must name an existing, non-empty field. A missing name leaves thisField null and
    // fails at dataType(), and an empty name fails at charAt(0).
    thisField = (MQeField) fieldTable.get(fieldName);

    // Saftey to deal with non-printable characters in the field name

    if ((fieldName.charAt(0) < '\u0080') && (fieldName.charAt(0) > ' '))
    {
      // does not need adjustment
    }
    else
    {
      // Display it using the ASCII code instead
      fieldName = "{" + byteToHex(asciiToByte(fieldName)) + "}";
    }

    // A name whose first character is not printable ASCII (0x21 to 0x7F) is shown as hex in
    // braces, the form restoreFromString decodes.
    switch (thisField.dataType() & TypeMask)
    {
      case TypeBoolean:
        type = Tboolean;

        // The unmasked type is tested here because the boolean value lives in the TypeModifier
        // bit, which TypeMask clears.
        if ((thisField.dataType() & MQeFields.TypeModifier) == MQeFields.TypeModifier)
        {
          value = Ttrue;
        }
        else
        {
          value = Tfalse;
        }
        break;
      case TypeByte:
        type = Tbyte;
        value = debugValue(thisField);
        break;
      case TypeDouble:
        type = Tdouble;
        value = debugValue(thisField);
        break;
      case TypeFloat:
        type = Tfloat;
        value = debugValue(thisField);
        break;
      case TypeLong:
        type = Tlong;
        value = debugValue(thisField);
        break;
      case TypeInt:
        type = Tint;
        value = debugValue(thisField);
        break;
      case TypeArrayElements:
        type = TArrayElements;
        value = debugValue(thisField);
        break;
      case TypeUnTyped:
        type = TUnTyped;

        // Extract the saved Object in this field

        if (thisField.fieldObject == null)
        {
          // user had built the field without initializing it
          value = Tnull;
        }
        else
        {
          // Ask the Object to provide a printable representation
          value = thisField.fieldObject.toString();
        }
        break;
      case TypeShort:
        type = Tshort;
        value = debugValue(thisField);
        break;
      case TypeAscii:
        type = Tascii;
        // Extract the saved Object in this field
        value = (String) thisField.fieldObject;
        break;
      case TypeUnicode:
        type = Tunicode;
        // Extract the saved Object in this field
        value = (String) thisField.fieldObject;
        break;
      case TypeFields:
        type = TFields;

        if (thisField.fieldObject == null)
        {
          value = Tnull;
        }
        else
        {
          // Nested Fields fields print recursively, with this single-field format used for their
          // simple fields.
          value = ((MQeFields) thisField.fieldObject).dumpToString("\r\n", "... nested fields [#0]", headFormat);
        }
        break;
      // Reserved or unknown type codes still print, using the raw numeric or array value.
      default:
        type = "Unknown";
        value = debugValue(thisField);
        break;
    }

    // return this field using the format provided using the # sign to delimit
    // the fields
    return pattern(headFormat, '#', new String[] { type, fieldName, value
    });

    // end dumpToString(2)
  }

  /**
   * Compare object with this object for equality.
   *
   * @param obj
   *            Object to compare to this
   * @return True if the two objects are equal
   */
  public boolean equals(Object obj)
  {
    // This is a one-way check: every non-hidden field of obj must match here, but extra fields in
    // this object are ignored. a.equals(b) and b.equals(a) can therefore differ; isEqualTo checks
    // both ways.
    if (obj instanceof MQeFields)
    {
      // use the method override

      return includes((MQeFields) obj);
    }
    else
    {
      return super.equals(obj);
    }
  }

  /**
   * Returns an Enumeration containing the field names.
   *
   * @return An Enumeration containing the complete list of field names.
   */
  public Enumeration fields()
  {
    // The order is Hashtable enumeration order, not insertion order. dump and dumpToString follow
    // it.
    return fieldTable.keys();
  }

  // -----------------------------------------------------------------------------
  // Convenience methods for getting values
  // -----------------------------------------------------------------------------

  /**
   * Results in a count of the elements found in or associated with the provided
   * array name.
   *
   * @param arrayName
   *            The base name of the array
   * @return The number of elements found or associated with the array.
   * @exception Exception
   *                Thrown if cannot read the length or its size cannot be
   *                determined.
   */
  public int getArrayLength(String arrayName) throws Exception
  {
    MQeField thisField;

    thisField = getField(arrayName);
    // The array put methods store the length under the base name itself and record -1 for a null
    // array.
    return thisField.arrayElements();
  }

  /**
   * Returns a byte array of the field or an array of bytes. The named field
   * contains the byte array or if the fieldName is an array the element in the
   * array is returned.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public byte[] getArrayOfByte(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfByte();
  }

  /**
   * Returns a double array of the fields or array of doubles converted to
   * longs. The named field must be an array or contain a double.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public long[] getArrayOfDoubleAsLong(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfDouble();
  }

  /**
   * Returns a float as integer. The named field must contain a float converted
   * into an integer.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public int[] getArrayOfFloatAsInt(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfFloat();
  }

  /**
   * Returns an integer array The named field must contain a integer.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public int[] getArrayOfInt(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfInt();
  }

  /**
   * Returns a long integer. The named field must contain a long.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public long[] getArrayOfLong(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfLong();
  }

  /**
   * Returns a short array. The named field must contain a short array.
   *
   * @param fieldName
   *            The name of the field.
   * @return The short array value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public short[] getArrayOfShort(String fieldName) throws Exception
  {
    return getField(fieldName).arrayOfShort();
  }

  /**
   * Returns the value held in an ASCII field. The named field must contain an
   * ascii string or be an array of ascii strings and the fieldName must contain
   * a valid name.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public String getAscii(String fieldName) throws Exception
  {
    return getField(fieldName).asciiValue();
  }

  /**
   * Returns a String array The named field must contain either a String or an
   * array of Strings
   *
   * @param fieldName
   *            The name of the field.
   * @return The List String value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public String[] getAsciiArray(String fieldName) throws Exception
  {
    int len;
    String[] result;

    len = getArrayLength(fieldName);

    result = null;

    // -1 is the marker written for a null array, so null is returned instead of an empty array.
    if (len == -1)
    {
      return result;
    }

    result = new String[len];

    for (int loop = 0; loop < len; loop++)
    {
      // Element names are base name, separator and index. For example, "x" of length 2 reads "x:0"
      // and "x:1". A missing element throws MQeException 6.
      result[loop] = getAscii(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Return the Attribute object currently associated with this Fields object.
   *
   * @return the MQeAttribute associated to the MQeFields.
   */
  public MQeAttribute getAttribute()
  {
    return attribute;
  }

  /**
   * Returns a boolean The named field needs to contain a boolean.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public boolean getBoolean(String fieldName) throws Exception
  {
    return getField(fieldName).booleanValue();
  }

  /**
   * Returns a byte The named field must contain a byte.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public byte getByte(String fieldName) throws Exception
  {
    return getField(fieldName).byteValue();
  }

  /**
   * Returns an array of byte arrays The named field must contain either a byte
   * array or an array of byte arrays.
   *
   * @param fieldName
   *            The name of the field.
   * @return The byte array array value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public byte[][] getByteArray(String fieldName) throws Exception
  {
    int len;
    byte[][] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new byte[len][];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getArrayOfByte(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Returns a long where the object inside contains a double converted to a
   * long.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public long getDoubleAsLong(String fieldName) throws Exception
  {
    // Read field and return.

    return getField(fieldName).doubleValue();
  }

  /**
   * Returns an instance of an MQeField object associated with the named field.
   * This is a supporting method in the MQeField objects for internal use.
   *
   * @param fieldName
   *            The name of the field.
   * @return The MQeField held in the MQeFields
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  protected MQeField getField(String fieldName) throws Exception
  {
    // Isolate this to the MQeField stage

    MQeField field;

    field = (MQeField) fieldTable.get(fieldName);

    if (field == null)
    {
      // The name appears in the message only if it is longer than one character and starts in the
      // range 0x20 to 0x7F. Otherwise it is shown as hex in braces.
      if ((fieldName != null) && (fieldName.length() > 1) && (fieldName.charAt(0) >= ' ') && (fieldName.charAt(0) <= 127))
      {
        throw new MQeException(6, fieldName + " not found");
      }
      else
      {
        throw new MQeException(6, "{" + asciiToHex(fieldName) + "} not found");
      }
    }

    return field;
  }

  /**
   * Returns a Fields object. The named field must contain a Fields object.
   *
   * @param fieldName
   *            The name of the field.
   * @return The Fields value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public MQeFields getFields(String fieldName) throws Exception
  {
    return getField(fieldName).fieldsObject();
  }

  /**
   * Returns a MQeFields Array object. The named field must contain either an
   * MQeFields object or an array of MQeFields objects.
   *
   * @param fieldName
   *            The name of the field.
   * @return The MQeFields Array value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public MQeFields[] getFieldsArray(String fieldName) throws Exception
  {
    int len;
    MQeFields[] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new MQeFields[len];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getFields(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Returns a Float where the Object contains a float converted to an integer.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public int getFloatAsInt(String fieldName) throws Exception
  {
    return getField(fieldName).floatValue();
  }

  /**
   * Returns an integer The named field must contain an integer.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public int getInt(String fieldName) throws Exception
  {
    return getField(fieldName).intValue();
  }

  /**
   * Returns an Integer array The named field must contain an integer array.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public int[] getIntArray(String fieldName) throws Exception
  {
    int len;
    int[] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new int[len];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getInt(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Returns a Long integer The named field must contain a long.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public long getLong(String fieldName) throws Exception
  {
    return getField(fieldName).longValue();
  }

  /**
   * Returns a Long integer array The named field must contain a long array.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public long[] getLongArray(String fieldName) throws Exception
  {
    int len;
    long[] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new long[len];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getLong(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Returns the Object object held in the field.
   * <p>
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the field.
   * @return The Object held in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public Object getObject(String fieldName) throws Exception
  {
    return getField(fieldName).unTypedObject();
  }

  /**
   * Returns a short The named field must contain a short.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public short getShort(String fieldName) throws Exception
  {
    return getField(fieldName).shortValue();
  }

  // -----------------------------------------------------------------------------
  // Array Handlers (put and get) for all types. These hide the array logic
  // inside this class.
  // -----------------------------------------------------------------------------

  /**
   * Returns a Short array The named field must contain a short array.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public short[] getShortArray(String fieldName) throws Exception
  {
    int len;
    short[] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new short[len];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getShort(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Returns the value held in an unicode field. The named field must contain an
   * unicode string or be an array of unicode strings.
   *
   * @param fieldName
   *            The name of the field.
   * @return The value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public String getUnicode(String fieldName) throws Exception
  {
    return getField(fieldName).unicodeValue();
  }

  /**
   * Returns a Unicode String array The named field must contain a String array.
   *
   * @param fieldName
   *            The name of the field.
   * @return The Unicode String array value contained in the field name
   * @exception Exception
   *                Thrown if cannot find the field in the MQeFields.
   */
  public String[] getUnicodeArray(String fieldName) throws Exception
  {
    int len;
    String[] result;

    len = getArrayLength(fieldName);

    result = null;

    if (len == -1)
    {
      return result;
    }

    result = new String[len];

    for (int loop = 0; loop < len; loop++)
    {
      result[loop] = getUnicode(fieldName + ArraySeparator + loop);
    }

    return result;
  }

  /**
   * Records the size of or the number of the elements found in or to be
   * associated with the array name. If the size is set it can be used to
   * dynamically compute the stride (particularly useful for String arrays).
   * <p>
   *
   * The object being manipulated here is the length of the array ...
   *
   * @param arrayName
   *            The base name of the array
   * @param length
   *            The number of elements in the named array
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayLength(String arrayName, int length) throws Exception
  {
    // The length field shares the array's base name, so a scalar field and an array cannot both
    // use that name.
    put(arrayName, new MQeField(arrayName, TypeArrayElements, length));
  }

  /**
   * Save a byte array to field name or to a sequence of byte arrays. The byte
   * array fieldName is optionally an array of byte arrays.
   *
   * @param fieldName
   *            The name of the byte array field.
   * @param field
   *            The byte array contains the value to associate with the name
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfByte(String fieldName, byte[] field) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeByte, field));
  }

  /**
   * Save an array of longs to a single field by converting each double to a
   * long. The doubles fieldName is optionally an array of doubles.
   *
   * @param fieldName
   *            The name of the field.
   * @param doubles
   *            The array to deconstruct and save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfDoubleAsLong(String fieldName, long[] doubles) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeDouble, doubles));
  }

  /**
   * Save an array of integers to a single field name or to a sequence of fields
   * via and array. The integer array can represent multiple values.
   *
   * @param fieldName
   *            The name of the integer array
   * @param ints
   *            The array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfInt(String fieldName, int[] ints) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeInt, ints));
  }

  /**
   * Save an array of longs to a single field name or to a sequence of fields.
   * The long array fieldName is optionally an array of long value.
   *
   * @param fieldName
   *            The name of the the long array
   * @param longs
   *            The longs to add to the field
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfLong(String fieldName, long[] longs) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeLong, longs));
  }

  /**
   * Save an array of floats to a single field single field by converting each
   * float to an int. The float array fieldName is optionally an array of floats.
   *
   * @param fieldName
   *            The name of the field.
   * @param floats
   *            The array to deconstruct and save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfFloatAsInt(String fieldName, int[] floats) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeFloat, floats));
  }

  /**
   * Save a short array to field name or to a sequence of int arrays. The short
   * array fieldName is optionally an array of short arrays.
   *
   * @param fieldName
   *            The name of the short array field.
   * @param shorts
   *            The short array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putArrayOfShort(String fieldName, short[] shorts) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeShort, shorts));
  }

  /**
   * Store a String Array directly into an MQeField. Individual elements can be
   * accessed later via arrayName[n]
   * <p>
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param arrayName
   *            The name of the String array.
   * @param strings
   *            The String array.
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putAsciiArray(String arrayName, String[] strings) throws Exception
  {
    if (strings != null)
    {
      for (int loop = 0; loop < strings.length; loop++)
      {
        // do explicit method call
        putAscii(arrayName + ArraySeparator + loop, strings[loop]);
      }

      // Elements are written before the length. Elements above a smaller new length stay in the
      // table, but readers stop at the stored length.
      putArrayLength(arrayName, strings.length);
    }
    else
    {
      putArrayLength(arrayName, -1);
    }
  }

  /**
   * Saves an ASCII string as a field. Creates a typed MQeField.
   *
   * @param fieldName
   *            The name of the ascii field.
   * @param field
   *            The ascii string to save
   * @exception Exception
   *                Thrown if cannot be put into the MQeFields.
   */
  public void putAscii(String fieldName, String field) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeAscii, field));
  }

  /**
   * Saves a boolean object as a field. Creates a typed MQeField.
   * <p>
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the boolean.
   * @param booleanData
   *            The boolean to save
   * @exception Exception
   *                Thrown if cannot be put into the MQeFields.
   */
  public void putBoolean(String fieldName, boolean booleanData) throws Exception
  {
    put(fieldName, new MQeField(fieldName, booleanData));
  }

  /**
   * Saves a byte object as a field. Creates a typed MQeField.
   *
   * @param fieldName
   *            The name of the byte field.
   * @param field
   *            The byte to save
   */
  public void putByte(String fieldName, byte field)
  {
    put(fieldName, new MQeField(fieldName, TypeByte, field));
  }

  /**
   * Saves an array of byte arrays as a sequence of byte array fields followed
   * by the array length. A null array is recorded with a length of -1.
   *
   * @param fieldName
   *            The base name of the array
   * @param arrayOfByte
   *            The byte arrays to save
   * @exception Exception
   *                Thrown if cannot be put into the MQeFields.
   */
  public void putByteArray(String fieldName, byte[][] arrayOfByte) throws Exception
  {
    if (arrayOfByte != null)
    {
      for (int loop = 0; loop < arrayOfByte.length; loop++)
      {
        putArrayOfByte(fieldName + ArraySeparator + loop, arrayOfByte[loop]);
      }

      putArrayLength(fieldName, arrayOfByte.length);
    }
    else
    {
      putArrayLength(fieldName, -1);
    }
  }

  /**
   * Save a double as a long. Convert the double to a long bit pattern before
   * saving and retrieving.
   * <p>
   *
   * <li>Long.doubleToLongBits(Double.NaN) use NaN as indicate a value was not
   * found on Retrieval
   *
   * @param fieldName
   *            The name of the field.
   * @param aDouble
   *            The converted double value
   */
  public void putDoubleAsLong(String fieldName, long aDouble)
  {
    put(fieldName, new MQeField(fieldName, TypeDouble, aDouble));
  }

  /**
   * Saves a Fields object as a field. Creates a typed MQeField.
   * <p>
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the field.
   * @param field
   *            The MQeFields object to save
   * @exception Exception
   *                Thrown if cannot be put into the MQeFields or an attempt is
   *                made to put an Attribute on an borrowed MQeFields Object (in
   *                a TFields).
   */
  public void putFields(String fieldName, MQeFields field) throws Exception
  {
    // A null MQeFields may be stored; it prints as "null".
    if (null != field)
    {
      // check there is no attribute
      if (null != field.attribute)
      {
        // Attributes apply only to the outermost dump, so an embedded MQeFields must not carry
        // one. MQeException 12 is thrown otherwise.
        throw new MQeException(12, "Cannot attach an attribute to an embedded MQeFields Object");
      }
    }

    put(fieldName, new MQeField(fieldName, TypeFields, field));
  }

  /**
   * Saves an array of MQeFields objects as a sequence of Fields fields
   * followed by the array length. A null array is recorded with a length of -1.
   *
   * @param fieldName
   *            The base name of the array
   * @param theseFields
   *            The MQeFields objects to save
   * @exception Exception
   *                Thrown if cannot be put into the MQeFields.
   */
  public void putFieldsArray(String fieldName, MQeFields[] theseFields) throws Exception
  {
    if (theseFields != null)
    {
      for (int loop = 0; loop < theseFields.length; loop++)
      {
        // do explicit method call
        putFields(fieldName + ArraySeparator + loop, theseFields[loop]);
      }

      putArrayLength(fieldName, theseFields.length);
    }
    else
    {
      putArrayLength(fieldName, -1);
    }
  }

  /**
   * Saves a float as an integer. Converts the float to a bit pattern before
   * saving and retrieving.
   * <p>
   *
   * <li>Float.floatToIntBits(Float.NaN) use NaN as indicate a value was not
   * found on Retrieval
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the float.
   * @param aFloat
   *            The converted float value
   */
  public void putFloatAsInt(String fieldName, int aFloat)
  {
    put(fieldName, new MQeField(fieldName, TypeFloat, aFloat));
  }

  /**
   * Saves an integer object as a field. Creates a typed MQeField.
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the field.
   * @param intData
   *            int to save
   */
  public void putInt(String fieldName, int intData)
  {
    put(fieldName, new MQeField(fieldName, TypeInt, intData));
  }

  /**
   * Save a single integer field or an array of fixed length integer fields.
   * When using the array format do not attempt to make focus the elements
   * directly the major purpose is to save a MQeFields queue to a queue of
   * MQeFields and easily expand or contract.
   *
   * @param fieldName
   *            The name of the field.
   * @param ints
   *            The int array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putIntArray(String fieldName, int[] ints) throws Exception
  {
    if (ints != null)
    {
      for (int loop = 0; loop < ints.length; loop++)
      {
        putInt(fieldName + ArraySeparator + loop, ints[loop]);
      }

      putArrayLength(fieldName, ints.length);
    }
    else
    {
      putArrayLength(fieldName, -1);
    }
  }

  /**
   * Saves a long object as a field. Creates a typed MQeField.
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the field.
   * @param longData
   *            long to save
   */
  public void putLong(String fieldName, long longData)
  {
    put(fieldName, new MQeField(fieldName, TypeLong, longData));
  }

  /**
   * Save a single long field or an array of long fields. When using the array
   * format do not attempt to update the elements directly the major purpose is
   * to save a MQeFields queue to a queue of MQeFields and easily expand or
   * contract.
   *
   * @param fieldName
   *            The name of the field.
   * @param longs
   *            The long array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putLongArray(String fieldName, long[] longs) throws Exception
  {
    if (longs != null)
    {
      for (int loop = 0; loop < longs.length; loop++)
      {
        putLong(fieldName + ArraySeparator + loop, longs[loop]);
      }

      putArrayLength(fieldName, longs.length);
    }
    else
    {
      putArrayLength(fieldName, -1);
    }
  }

  // -----------------------------------------------------------------------------
  // Miscellaneous methods
  // -----------------------------------------------------------------------------

  /**
   * Store an Object directly into an MQeField.
   * <p>
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the object.
   * @param object
   *            The object.
   * @exception Exception
   *                Thrown if cannot be put into the MQeField.
   */
  public void putObject(String fieldName, Object object) throws Exception
  {
    // This writes to fieldTable directly rather than through put, so an override of put does not
    // see untyped fields.
    fieldTable.put(fieldName, new MQeField(fieldName, TypeUnTyped, object));
  }

  /**
   * Saves a short object as a field. Creates a typed MQeField.
   *
   * Note. This method will not synchronize and the content is live in the
   * MQeFields object while the returned value is in use.
   *
   * @param fieldName
   *            The name of the field.
   * @param shortData
   *            The short to save
   */
  public void putShort(String fieldName, short shortData)
  {
    put(fieldName, new MQeField(fieldName, TypeShort, shortData));
  }

  /**
   * Save a short field or an array of short fields. When using the array format
   * do not attempt to make focus the elements directly the major purpose is to
   * save a MQeFields queue to a queue of MQeFields and easily expand or
   * contract.
   *
   * @param fieldName
   *            The name of the field.
   * @param shorts
   *            The short array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putShortArray(String fieldName, short[] shorts) throws Exception
  {
    if (shorts != null)
    {
      for (int loop = 0; loop < shorts.length; loop++)
      {
        putShort(fieldName + ArraySeparator + loop, shorts[loop]);
      }

      putArrayLength(fieldName, shorts.length);
    }
    else
    {
      putArrayLength(fieldName, -1);
    }
  }

  /**
   * Save an unicode string to field name or to a sequence of unicodes. The
   * unicode array fieldName is optionally an array of strings.
   *
   * @param fieldName
   *            The name of the unicode field.
   * @param field
   *            The unicode string contains the value to associate with the name
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putUnicode(String fieldName, String field) throws Exception
  {
    put(fieldName, new MQeField(fieldName, TypeUnicode, field));
  }

  /**
   * Store an Unicode String Array directly into an MQeField. Individual
   * elements can be accessed later via arrayName[n]
   *
   * @param arrayName
   *            The name of the String array field.
   * @param strings
   *            The String array to save
   * @exception Exception
   *                Thrown if not all elements are found or associated or added
   *                to the MQeFields.
   */
  public void putUnicodeArray(String arrayName, String[] strings) throws Exception
  {
    if (strings != null)
    {
      for (int loop = 0; loop < strings.length; loop++)
      {
        // do explicit method call
        putUnicode(arrayName + ArraySeparator + loop, strings[loop]);
      }

      putArrayLength(arrayName, strings.length);
    }
    else
    {
      putArrayLength(arrayName, -1);
    }
  }

  /**
   * Rename a Field name. This is an internal interface and should only be used
   * with care. An existing field name is changed to the new field name and
   * replaces the MQeField in the fieldTable.
   *
   * @param oldName
   *            a name of an existing MQeField
   * @param newName
   *            the new name to replace the old name
   * @exception Exception
   *                Thrown if unable to find the old field or rename it.
   */
  public void rename(String oldName, String newName) throws Exception
  {
    MQeField target;

    target = (MQeField) fieldTable.get(oldName);

    if (target == null)
    {
      // Same message rule as getField: names of one character, or with a leading non-printable
      // character, are reported in hex.
      if ((oldName != null) && (oldName.length() > 1) && (oldName.charAt(0) >= ' ') && (oldName.charAt(0) <= 127))
      {
        throw new MQeException(6, oldName + " not found");
      }
      else
      {
        throw new MQeException(6, "{" + asciiToHex(oldName) + "} not found");
      }
    }
    else
    {
      // remove the item
      fieldTable.remove(oldName);

      // change the name within the field
      target.rename(newName);

      // add it back again with the new name
      put(newName, target);

      // end if replacing
    }

    // end rename
  }

  /**
   * Use this static method to create a new Fields object of the correct type
   * and initialise it directly from a previously dumped object.
   *
   * @param objectDump
   *            Byte array containing a dump of an object
   * @param data
   *            the attribute used to decode the dump, may be null.
   * @return The recreated MQeFields
   * @exception Exception
   *                Thrown if cannot remake the object.
   */
  public static MQeFields reMake(byte[] objectDump, MQeAttribute data) throws Exception
  {
    MQeFields result;

    if (data != null)
    {
      // First decode and then determine type
      objectDump = data.decodeData(null, objectDump, 0, objectDump.length);
    }

    // The dump is decoded before the type is read, because the header is inside the encoded data.
    // The loaded class must be an MQeFields subclass whose type() matches the header, since
    // restore checks it.
    result = (MQeFields) loadObject(dumpedType(objectDump));

    result.restore(objectDump);
    // The attribute is set only after restore. The new object has none during restore, so the
    // already decoded bytes are not decoded a second time. Later dumps are encoded with it.
    result.setAttribute(data);

    return result;
  }

  /**
   * Rebuild the object from the byte array that contains the dump.
   *
   * @param _dump
   *            byte array containing the dumped object
   * @exception Exception
   *                Thrown if will not restore from the dump.
   */
  public void restore(byte[] _dump) throws Exception
  {
    restore(_dump, false);
  }

  /**
   * Rebuild the object from the byte array that contains the dump.
   *
   * @param _dump
   *            byte array containing the dumped object
   * @param xor
   *            Flag to say whether to xor with previous or not
   * @exception Exception
   *                Thrown if will not restore from the dump or reported another
   *                object type.
   */
  public void restore(byte[] _dump, boolean xor) throws Exception
  {
    restore(_dump, xor, true);
  }

  /**
   * Rebuild the object from the byte array that contains the dump.
   *
   * @param _dump
   *            byte array containing the dumped object
   * @param xor
   *            Flag to say whether to xor with previous or not
   * @param checkType
   *            True if stream of bytes should be checked to contain a specific
   *            type
   * @exception Exception
   *                Thrown if will not restore from the dump or reported another
   *                object type.
   */
  public void restore(byte[] _dump, boolean xor, boolean checkType) throws Exception
  {
    int offset = 0;

    // Rebuild the table

    fieldTable = new Hashtable();

    // The table is cleared before the null check, so restore(null) leaves an empty object. The
    // attribute and the old table are kept.
    if (_dump == null)
    {
      return;
    }

    // Using attributes

    if (attribute != null)
    {
      _dump = attribute.decodeData(null, _dump, 0, _dump.length);
    }

    // -----------------------------------------------------------------------------
    // Process the MQeFields based header ...
    //
    // Extract the type information from the dump in the standard way
    // -----------------------------------------------------------------------------
    MQeField type;
    type = new MQeField();

    try
    {
      offset = type.restore(_dump, 0, _dump.length, xor, oldTable);
    }
    catch (Exception exp)
    {
      // Any failure reading the header is reported as MQeException 7, with the whole dump rendered
      // as ASCII in the message.
      throw new MQeException(7, "Data:" + byteToAscii(_dump));
    }

    if (checkType)
    {
      // Skipped when checkType is false, so any dumped type can then be loaded into this object.
      if ( ! type.asciiValue().equals(type()))
      {
        // ASCII string matches class name

        throw new MQeException(4, "Type:" + type.asciiValue() + " - " + type());
      }
    }

    // -----------------------------------------------------------------------------
    // Build MQeFields by adding or mapping each field
    //
    // Use the value returned from the field to work our way along and index
    // into _dump
    // -----------------------------------------------------------------------------

    MQeField fieldDump;

    // Each field restore must return an offset past the bytes it read; the loop ends when the
    // offset reaches the end of the dump.
    while (offset < _dump.length)
    {
      fieldDump = new MQeField();
      offset = fieldDump.restore(_dump, offset, _dump.length - offset, xor, oldTable);
      // If a name appears twice in the dump, the later field replaces the earlier one.
      put(fieldDump.name(), fieldDump);
    }

    // End restore
  }

  /**
   * Reconstruct a single field from a line of ascii using ## to delimit the
   * fields.
   *
   * @param pattern
   *            The pattern describing the layout of the string
   * @param input
   *            String to create MQeField
   * @exception Exception
   *                Thrown if unable to parse or build a MQeField from the input
   *                String.
   */
  public void restoreFromString(String pattern, String input) throws Exception
  {
    // Holds the collected parameters
    String[] itemArray;
    itemArray = new String[3];

    // The type slot is preset to ascii before matching, and it stays so unless the pattern fills
    // slot 0.
    itemArray[0] = Tascii;

    boolean match;
    match = pattern(pattern, '#', itemArray, input);

    if ( ! match)
    {
      throw new MQeException(6, "No match");
    }

    // restore entered ...

    if ((itemArray[1] == null) || (itemArray[1].length() == 0))
    {
      throw new MQeException(6, "No Item name");
    }

    // mono-case the "nulls"
    if ((itemArray[2] != null) && (itemArray[2].equals(Tnull)))
    {
      // The literal "null" written by dumpToString is turned back into a null value.
      itemArray[2] = null;
    }

    // possible NonAsciiName
    if ((itemArray[1].length() > 0) && (itemArray[1].charAt(0) == '{'))
    {
      // remove the HEX and revert to normal ASCII

      itemArray[1] = byteToAscii(hexToByte(itemArray[1].substring(1, itemArray[1].indexOf('}'))));

    }

    // ready to build the field

    put(itemArray[1], MQeField.restoreFromString(itemArray[0], itemArray[1], itemArray[2]));
  }

  /**
   * Restores all of the fields from a list passed in and adds them to this
   * Fields object. Lines starting with &quot;*&quot; and blank lines are
   * skipped.
   *
   * @param lineEnd
   *            This holds the separator for the line
   * @param pattern
   *            Pattern used to parse the individual entries
   * @param input
   *            The fields in ASCII format
   * @exception Exception
   *                Thrown if wrong type of String or unable to parse
   */
  public void restoreFromString(String lineEnd, String pattern, String input) throws Exception
  {
    int eol;

    // Appending a trailing separator makes the last line be processed like the others. lineEnd
    // must be non-empty, otherwise input never gets shorter.
    if ( ! input.endsWith(lineEnd))
    {
      input = input + lineEnd;
    }

    eol = input.indexOf(lineEnd);

    while (eol > -1)
    {
      String line = input.substring(0, eol);

      if (( ! line.startsWith("*")) && (line.trim().length() != 0))
      {
        restoreFromString(pattern, line);
      }

      // Move on

      input = input.substring(eol + lineEnd.length());
      eol = input.indexOf(lineEnd);
    }
  }

  /**
   * This static method will restore multiple MQeFields objects (nested within)
   * from a dump. A line matching the section pattern starts a new nested
   * MQeFields; the following lines are added to it as fields. Lines starting
   * with &quot;*&quot; and blank lines are skipped.
   *
   * @param delimiter
   *            This holds the delimiter for the end of the item
   * @param sectionPattern
   *            This holds the pattern to extract the section name
   * @param fieldPattern
   *            Pattern used to parse the individual field entries
   * @param input
   *            The fields in ASCII format
   * @return The formatted Fields object
   * @exception Exception
   *                Thrown if wrong type of String or unable to parse
   */
  public static MQeFields restoreFromString(String delimiter, String sectionPattern, String fieldPattern, String input) throws Exception
  {
    // Holds the collected parameters and buffer
    MQeFields result;
    result = new MQeFields();
    MQeFields parameter;
    parameter = null;

    int eol;
    String line;

    // Only text followed by the delimiter is processed; a final line without a delimiter is
    // ignored.
    while ((eol = input.indexOf(delimiter)) > -1)
    {
      line = input.substring(0, eol);

      // Move on

      input = input.substring(eol + delimiter.length());

      if (( ! line.startsWith("*")) && (line.trim().length() != 0))
      {
        String[] itemArray;
        itemArray = new String[1];
        // A line that fills the section pattern opens a new nested MQeFields. Any other line is
        // treated as a field of the current section.
        pattern(sectionPattern, '#', itemArray, line);

        if (itemArray[0] != null)
        {
          parameter = new MQeFields();

          // possible NonAsciiName
          if (itemArray[0].charAt(0) == '{')
          {
            // A hex name must contain a closing '}'; the text between the braces is converted back
            // to characters.
            itemArray[0] = hexToAscii(itemArray[0].substring(1, itemArray[0].indexOf('}')));
          }

          // A repeated section name replaces the earlier section of that name.
          result.putFields(itemArray[0], parameter);
        }
        else
        {
          if (parameter == null)
          {
            // Field lines before the first section line throw MQeException 3.
            throw new MQeException(3, "No section");
          }
          else
          {
            // Add the text as a field to the current Fields

            parameter.restoreFromString(fieldPattern, line);
          }
        }
      }
    }

    return result;
  }

  /**
   * Add an attribute to a Fields object This will be used by the machinery to
   * decode all data received and to encode all data sent. One attribute is
   * currently supported by each serialization and restore The object is
   * &quot;set&quot; only by the machinery to ensure that the programmer does
   * not turn it on inappropriately.
   *
   * @param att
   *            Must implement the MQeAttribute interface
   * @exception Exception
   *                Thrown if the attribute cannot be set
   */
  public void setAttribute(MQeAttribute att) throws Exception
  {
    // Replaces any previous attribute. It affects every later dump and restore of this object, but
    // nothing already held in the table.
    attribute = att;
  }

  /**
   * Method to swap on or off the automatic delta encoding of this Fields
   * object.
   *
   * @param anOldTable
   *            True to create a new table for encoding and decoding, false to
   *            turn delta encoding off
   */
  public void setXor(boolean anOldTable) throws Exception
  {
    if (anOldTable)
    {
      // Each call with true starts a fresh, empty old table, dropping any earlier correlation
      // data.
      this.oldTable = new Hashtable();
    }
    else
    {
      // Turn it off
      this.oldTable = null;
    }
  }

  /**
   * Add to the value of a simple numeric field name. This method is to provide
   * quick access to atomic updates to a numeric field value. It could be used
   * to update a counter.
   *
   * @param fieldName
   *            The field to update using the delta.
   * @param deltaValue
   *            The number to add to the current value.
   * @return The new value following the update.
   * @exception Exception
   *                Thrown if an attempt is made to update a non-existent field.
   */
  public long updateValue(String fieldName, long deltaValue) throws Exception
  {
    MQeField field;

    field = getField(fieldName);
    // The stored field is updated in place and the new value is returned. A missing name throws
    // MQeException 6.
    return field.modifyValue(deltaValue);
  }

  /**
   * This is the inclusion test for two Fields. Allow MQeFields to overlap but
   * do not throw exceptions in the process. Every non hidden field of the
   * other MQeFields must be found and match in this MQeFields.
   *
   * @param other
   *            The MQeFields to compare with
   * @return if the two fields lists match in the overlapping areas.
   */
  public boolean includes(MQeFields other)
  {
    boolean notClash;

    notClash = true; // until proved wrong

    // A null other counts as included.
    if (other != null)
    {
      notClash = compares(other, false);
    }

    // end include (of subset)
    return notClash;
  }

  /**
   * Compares this MQeFields with another object. Two MQeFields are equal when
   * each contains all non hidden fields of the other with matching content.
   *
   * @param other
   *            The object to compare with
   * @return true if the contents match both ways around
   */
  public boolean isEqualTo(Object other)
  {
    // Compare each way around to ensure contents match
    if (other instanceof MQeFields)
    {
      // Both directions with sameSize true: each side must contain every non-hidden field of the
      // other, with matching content.
      return ( (this.compares((MQeFields) other, true)) && ((MQeFields) other).compares(this, true) );
    }
    else
    {
      return super.equals(other);
    }
  }

  /**
   * Returns whether the named field exists and is hidden.
   *
   * @param fieldName
   *            The name of the field to match.
   * @return true if the field exists and is hidden else false
   */
  public boolean isHidden(String fieldName)
  {
    // A missing name returns false rather than throwing.
    return ((MQeField) fieldTable.get(fieldName) == null ? false : ((MQeField) fieldTable.get(fieldName)).hidden());
  }

  /**
   * Use this method when you are looking for specific values. Construct the
   * MQeFields object with all key/values you are looking for. Now call the
   * &quot;overlapMatches&quot; on the target you are searching against to see if
   * the queried set matches the overlapping content. You only need a positive
   * answer and do not enforce the total. This routine is to check as small a
   * value list against each possible value until you find a selection of a set
   * of field values. Inclusion in subclauses need another version of this
   * method.
   *
   * Method implemented as a search across the supplied list testing for each
   * included value in the local list. Extra values in local list are ignored.
   * Values can be defaulted but there is no enforcement of the existence of a
   * value.
   *
   * Note Null handling, Null matches anything when it should be treated as
   * &quot;NotKnown&quot; matches nothing.
   *
   * @param other
   *            The MQeFields to compare. If null then always true.
   * @return If values found match
   */
  public boolean overlapMatches(MQeFields other)
  {
    boolean notClash;

    // Presume all is Ok
    notClash = true;

    if (null != other)
    {
      Enumeration otherFieldNames;
      otherFieldNames = other.fields();
      String thisFieldName;
      MQeField thisOtherField;
      MQeField thisBaseField;

      // Stops at the first mismatch. Fields missing here, or hidden on either side, are skipped.
      // Unlike compares, a missing field does not fail the match.
      while ((notClash) && (otherFieldNames.hasMoreElements()))
      {

        // Find some common data

        thisFieldName = (String) otherFieldNames.nextElement();
        thisOtherField = (MQeField) other.fieldTable.get(thisFieldName);

        if (( ! (thisOtherField.hidden())))
        {

          thisBaseField = (MQeField) fieldTable.get(thisFieldName);
          if ((null != thisBaseField))
          {
            if ( ! thisBaseField.hidden())
            {
              notClash = (thisBaseField.equals(thisOtherField));
            }
            // else structural so ignore
          }
          // else extra field so ignore
        }
        // else do not cross match structural fields

      }
    }

    // end overlapMatches
    return notClash;
  }

  /**
   * Convert the Fields to a printable string including the hashcode. Uses the
   * default format (#0) #1 #2 i.e type, field name, value.
   *
   * @return A String containing the printable fields.
   */
  public String toString()
  {
    try
    {
      // process the value using base default

      return "(" + this.hashCode() + ")\n" + this.dumpToString("(#0) #1\t\t=\t\t#2");
    }
    catch (Exception exp)
    {
      // Any failure while formatting falls back to the inherited toString.
      return super.toString();
    }
  }

  /**
   * Compare the current MQeFields with the supplied MQeFields. Every non
   * hidden field of the supplied MQeFields must be found and match in this
   * MQeFields.
   *
   * @param other
   *            The MQeFields to compare with
   * @param sameSize
   *            Passed on to the field comparison
   * @return Return if all fields match
   */
  boolean compares(MQeFields other, boolean sameSize)
  {
    Enumeration fieldNames;
    String thisFieldName;

    fieldNames = other.fields();

    while (fieldNames.hasMoreElements())
    {
      thisFieldName = (String) fieldNames.nextElement();

      // Do the compare on the MQeField version

      MQeField otherField;
      otherField = (MQeField) other.fieldTable.get(thisFieldName);

      // bypass the structural fields

      if ( ! otherField.hidden())
      {

        // Extract the field from the base fields
        MQeField thisField;
        // Extra fields in this object are never examined, so the check runs in one direction only.
        thisField = (MQeField) fieldTable.get(thisFieldName);

        // A field that exists only as a hidden field here counts as missing.
        if ((null == thisField) || (thisField.hidden()))
        {
          // field missing or hidden in this MQeFields

          return false;
        }

        // sameSize is passed on unchanged: false from includes, true from isEqualTo.
        if ( ! thisField.compare(otherField, sameSize))
        {
          // match not found
          return false;
        }
        // else continue

      }
      // else skip hidden fields

    }

    // All and everything tested
    return true;
  }

  /**
   * Add a new Object/MQeField pair into the table. As new forms of manipulating
   * are defined they will be addressed in the MQeField class.
   *
   * @param key
   *            The name of the field to add
   * @param field
   *            The field containing the parametric data
   */
  protected void put(String key, Object field)
  {
    // Accessor method for fieldTable

    fieldTable.put(key, field);
  }
}
