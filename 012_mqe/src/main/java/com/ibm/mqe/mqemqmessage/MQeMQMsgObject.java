package com.ibm.mqe.mqemqmessage;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeMsgObject;

import java.util.Calendar;
import java.util.Date;

//---------------------------------------------------------------------------
/**
 * All user data is placed into one byte array field with the definition label
 * <code>MQ_Data</code>. If the field is empty, a zero length data array is
 * returned.
 **/
//
//---------------------------------------------------------------------------
public class MQeMQMsgObject extends MQeMsgObject
{
    public static short[] version = { 2, 0, 0, 6 }; //$NON-NLS-1$

    /**
     * Blank strings used as the defaults of the MQMD character fields.
     **/
    static final String space4 = "    "; //$NON-NLS-1$
    static final String space8 = "        "; //$NON-NLS-1$
    static final String space12 = "            "; //$NON-NLS-1$
    static final String space28 = "                            "; //$NON-NLS-1$
    static final String space32 = "                                "; //$NON-NLS-1$
    static final String space48 = "                                                "; //$NON-NLS-1$

    /**
     * Default original length, meaning that no original length is specified.
     */
    public static final int DEF_ORIGINAL_LENGTH = -1;

    /**
     * Default message flags, none set.
     */
    public static final int DEF_MESSAGE_FLAGS = 0;

    /**
     * Default sequence number of the first message.
     */
    public static final int DEF_SEQUENCE_NUMBER = 1;

    /**
     * 0 for the first message.
     */
    public static final int DEF_OFFSET = 0;

    /**
     * MQMD defines the report value as the following:
     * 0x00 (MQRO_NONE) - 0 <br>
     * 0x01 (MQRO_EXCEPTION) - 1 <br>
     * 0x02 (MQRO_EXCEPTION_WITH_DATA) - 2 <br>
     * 0x10 (MQRO_EXPIRATION) - 16 <br>
     * 0x20 (MQRO_EXPIRATION_WITH_DATA) - 32 <br>
     * 0x100 (MQRO_COA) 256 <br>
     * 0x200 (MQRO_COA_WITH_DATA) 512 <br>
     * 0x1000 (MQRO_COD) 4096 <br>
     * 0x2000 (MQRO_COD_WITH_DATA) 8192 <br>
     * MQe just store its real value.
     */
    public static final int DEF_REPORT = 0;

    /**
     * MQMT type in MQMD. MQMT_DATAGRAM(8) is the default.
     */
    public static final int DEF_MESSAGE_TYPE = 8;

    /**
     * MQMD defines its zero (MQEI_UNLIMITED) as the default, which is -1 in the MQeMQM.
     **/
    public static final int DEF_EXPIRY = -1;

    /**
     * MQFB_NONE
     */
    public static final int DEF_FEEDBACK = 0;

    /**
     * Default little endian (MQENC_NATIVE).
     */
    public static final int DEF_ENCODING = 273;

    /**
     * Default format.
     */
    public static final String DEF_FORMAT = space8;

    /**
     * MQMD defines its zero (MQPRI_PRIORITY_AS_Q_DEF) as the default, which is -1 in the MQeMQM.
     */
    public static final int DEF_PRIORITY = -1;

    /**
     * Default same (MQPER_PERSISTENCE_AS_Q_DEF).
     */
    public static final int DEF_PERSISTENCE = 2;

    /**
     * MQMI_NONE.
     */
    public final static byte[] DEF_MESSAGE_ID =
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * MQCI_NONE.
     */
    public final static byte[] DEF_CORRELATION_ID =
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * By default, the MQMD has zero backoutcount.
     */
    public final static int DEF_BACKOUT_COUNT = 0;

    /**
     * MQMD had 48 blanks as default.
     */
    public final static String DEF_REPLY_TO_QUEUE_NAME = space48;

    /**
     * MQMD had 48 blanks as default.
     */
    public final static String DEF_REPLY_TO_QUEUE_MANAGER_NAME = space48;

    /**
     * MQMD had 12 blanks as default.
     */
    public final static String DEF_USER_ID = space12;

    /**
     * MQMD had 32 binary zeros as default.
     */
    public final static byte[] DEF_ACCOUNTING_TOKEN =
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * MQMD had 32 blanks as default.
     */
    public final static String DEF_APPLICATION_ID_DATA = space32;

    /**
     * Default put application type.
     */
    public static final int DEF_PUT_APPLICATION_TYPE = 0;

    /**
     * By default, the put application name is the "WebSphere MQ Everyplace" string.
     */
    public static final String DEF_PUT_APPLICATION_NAME = "WebSphere MQ Everyplace"; //$NON-NLS-1$

    /**
     * MQMD had 4 blanks as default.
     */
    public static final String DEF_APPLICATION_ORIGIN_DATA = space4;

    /**
     * Default coded character set, 1200.
     */
    public static final int DEF_CHARACTER_SET = 1200;

    /**
     * Default group id, 24 binary zeros.
     */
    public final static byte[] DEF_GROUP_ID =
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public final static String FIELD_NAME_MQ_REPORT = "MQ_Report"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_FEEDBACK = "MQ_Feedback"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_ENCODING = "MQ_Encoding"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_CHARACTER_SET = "MQ_CharacterSet"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_FORMAT = "MQ_Format"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_PERSISTENCE = "MQ_Persistence"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_BACKOUT_COUNT = "MQ_BackoutCount"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_USER_ID = "MQ_UserId"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_ACCONTING_TOKEN = "MQ_AccountingToken"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_APP_ID_DATA = "MQ_ApplicationIdData"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_PUT_APP_TYPE = "MQ_PutApplicationType"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_PUT_APP_NAME = "MQ_PutApplicationName"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_APP_ORIG_DATA = "MQ_ApplicationOriginData"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_PUT_DATE_TIME = "MQ_PutDateTime"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_DATA = "MQ_Data"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_GROUP_ID = "MQ_GroupId"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_MSG_SEQUENCE_NUM = "MQ_MessageSequenceNumber"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_OFFSET = "MQ_Offset"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_MSG_FLAGS = "MQ_MessageFlags"; //$NON-NLS-1$

    public final static String FIELD_NAME_MQ_ORIGINAL_LENGTH = "MQ_OriginalLength"; //$NON-NLS-1$

    /**
     * No MQMD defaults are written here. Each getter returns its DEF_ value while its field is
     * absent.
     */
    public MQeMQMsgObject() throws Exception {
    }

    /**
     * Create a <code>MQeMQMsgObject</code> object from the given message
     * object and fill the MQMD fields with their defaults.
     **/
    public MQeMQMsgObject(MQeMsgObject primeWith) throws Exception {
        // The fields of primeWith are copied in first. The puts below then write the MQMD defaults
        // over any fields with the same names.
        super(primeWith);

        // The MQMD fields get their defaults.
        putInt(FIELD_NAME_MQ_REPORT, DEF_REPORT);
        // The default type is written under its own field name, which getMessageType and
        // setMessageType also use.
        putInt("\u00b7", DEF_MESSAGE_TYPE);
        // -1 stands for unlimited. getExpiry turns it back into -1 through the relative
        // conversion.
        putInt("\u00ba", DEF_EXPIRY);
        putInt(FIELD_NAME_MQ_FEEDBACK, DEF_FEEDBACK);

        putUnicode(FIELD_NAME_MQ_FORMAT, DEF_FORMAT);

        putInt(FIELD_NAME_MQ_ENCODING, DEF_ENCODING);
        putInt(FIELD_NAME_MQ_CHARACTER_SET, DEF_CHARACTER_SET);

        // The -1 default is narrowed to a byte, and getPriority widens it back to -1 through the
        // int cast.
        putByte("\u00b3", (byte)DEF_PRIORITY);
        putInt(FIELD_NAME_MQ_PERSISTENCE, DEF_PERSISTENCE);

        // The message id and correlation id start as 24 zero bytes, which the setters treat as
        // "not set".
        putArrayOfByte("\u00b1", DEF_MESSAGE_ID);
        putArrayOfByte("\u00b0", DEF_CORRELATION_ID);

        putInt(FIELD_NAME_MQ_BACKOUT_COUNT, DEF_BACKOUT_COUNT);

        // Leave default blank, changeable.
        putUnicode("\u00b5", DEF_REPLY_TO_QUEUE_NAME);
        putUnicode("\u00b6", DEF_REPLY_TO_QUEUE_MANAGER_NAME);

        putUnicode(FIELD_NAME_MQ_USER_ID, DEF_USER_ID);

        // Leave default binary zero, changeable.
        putArrayOfByte(FIELD_NAME_MQ_ACCONTING_TOKEN, DEF_ACCOUNTING_TOKEN);

        // Leave default blank, changeable.
        putUnicode(FIELD_NAME_MQ_APP_ID_DATA, DEF_APPLICATION_ID_DATA);

        putInt(FIELD_NAME_MQ_PUT_APP_TYPE, DEF_PUT_APPLICATION_TYPE);

        putUnicode(FIELD_NAME_MQ_PUT_APP_NAME, DEF_PUT_APPLICATION_NAME);
        putUnicode(FIELD_NAME_MQ_APP_ORIG_DATA, DEF_APPLICATION_ORIGIN_DATA);

        putArrayOfByte(FIELD_NAME_MQ_GROUP_ID, DEF_GROUP_ID);
    }

    //-----------------------------------------------------------------------------
    /**
     * converts absolute expiry in millisecond to MQ resolution.
     *
     * @param absoluteTime   expiry time
     *
     * @return the converted expiry time.
     */
    public static int mqeAbsolutetExpiryToMQ(long absoluteTime) {
        int expiry = -1;
        // Zero or a negative absolute time means no expiry was set, so the result stays -1, which
        // stands for unlimited.
        if (absoluteTime > 0L) {
            long expiryInMili = absoluteTime - System.currentTimeMillis();

            // A time already reached still yields 1, the shortest lifetime, so the message expires
            // almost at once. It never yields the -1 that means unlimited.
            if (expiryInMili <= 0) {
                expiry = 1;
            }
            else {
                // Dividing by 100 turns milliseconds into tenths of a second, and Math.min caps
                // the result before the int cast. For example, 2 500 ms left gives 25, and a time
                // about 7 years ahead is clamped to Integer.MAX_VALUE instead of wrapping
                // negative.
                expiry = (int)Math.min(expiryInMili / 100, Integer.MAX_VALUE); // MQ expiry is in 0.1 seconds.
            }
        }
        // Less than 100 ms left truncates to 0, which the MQMD reads differently from MQe, so it
        // is raised to the smallest real lifetime of one tenth of a second.
        if (expiry == 0) { // will cause an instant expiry for MQMD != MQe.
            expiry = 1;
        }
        return expiry;
    }

    //-----------------------------------------------------------------------------
    /**
     * converts relative expiry in millisecond to MQ resolution.
     *
     * @param expiryInMili   expiry time
     *
     * @return the converted expiry time.
     */
    public static int mqeRelativetExpiryToMQ(int expiryInMili) {
        int expiry = -1;
        // Zero or negative milliseconds leave -1 for unlimited. Positive values truncate, so 250
        // ms gives 2 and 99 ms gives 0 before the check below.
        if (expiryInMili > 0) {
            expiry = expiryInMili / 100; // MQ expiry is in 0.1 seconds.
        }
        // A positive value under 100 ms truncates to 0, and 0 is raised to 1 so it keeps a finite
        // lifetime.
        if (expiry == 0) { // will cause an instant expiry for MQMD != MQe.
            expiry = 1;
        }
        else if (expiry < 0) {
            expiry = -1;
        }
        return expiry;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Report</code> parameter.
     **/
    public int getReport() throws Exception {
        if (contains(FIELD_NAME_MQ_REPORT)) {
            return getInt(FIELD_NAME_MQ_REPORT);
        }
        else {
            return (MQeMQMsgObject.DEF_REPORT);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>MessageType</code> parameter.
     **/
    public int getMessageType() throws Exception {
        if (contains("\u00b7")) {
            return getInt("\u00b7");
        }
        else {
            return (MQeMQMsgObject.DEF_MESSAGE_TYPE);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Expiry</code> parameter, the lifetime of
     * the message in tenths of a second.
     **/
    public int getExpiry() throws Exception {
        // An absent field, or one of an unexpected type, is reported as -1, the unlimited value.
        int result = -1; // MQMD default meaning its zero (MQEI_UNLIMITED)
        if (contains("\u00ba")) {
            // The field can hold either an int or a long. The type code decides which getter and
            // which conversion are used. Any other type code leaves the result at -1, the
            // unlimited value.
            if (dataType("\u00ba") == '\u00c6') {
                // relative time in milisecond.
                //(MQ resolution semantics - 0.1s resolution)
                result = mqeRelativetExpiryToMQ(getInt("\u00ba"));
            }
            else if (dataType("\u00ba") == '\u00c7') {
                //absolute time in milisecond.
                //(MQ resolution semantics - 0.1s resolution)
                result = mqeAbsolutetExpiryToMQ(getLong("\u00ba"));
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Feedback</code> parameter.
     **/
    public int getFeedback() throws Exception {
        if (contains(FIELD_NAME_MQ_FEEDBACK)) {
            return getInt(FIELD_NAME_MQ_FEEDBACK);
        }
        else {
            return (MQeMQMsgObject.DEF_FEEDBACK);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the host <code>Encoding</code> of the numeric data.
     **/
    public int getEncoding() throws Exception {
        if (contains(FIELD_NAME_MQ_ENCODING)) {
            return getInt(FIELD_NAME_MQ_ENCODING);
        }
        else {
            return (MQeMQMsgObject.DEF_ENCODING);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the host <code>CharacterSet</code> of character data.
     **/
    public int getCharacterSet() throws Exception {
        if (contains(FIELD_NAME_MQ_CHARACTER_SET)) {
            return getInt(FIELD_NAME_MQ_CHARACTER_SET);
        }
        else {
            return (MQeMQMsgObject.DEF_CHARACTER_SET);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Format</code> parameter.
     */
    public String getFormat() throws Exception {
        if (contains(FIELD_NAME_MQ_FORMAT)) {
            return getUnicode(FIELD_NAME_MQ_FORMAT);
        }
        else {
            return (MQeMQMsgObject.DEF_FORMAT);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Priority</code> parameter, or -1 if no priority is stored.
     */
    public int getPriority() throws Exception {
        if (contains("\u00b3")) {
            // The stored byte is widened with its sign kept, so a stored -1 reads back as -1.
            return (int)getByte("\u00b3");
        }
        else {
            // An absent field reads as -1 rather than a value in 0..9.
            return (-1);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>Persistence</code> parameter.
     **/
    public int getPersistence() throws Exception {
        if (contains(FIELD_NAME_MQ_PERSISTENCE)) {
            return getInt(FIELD_NAME_MQ_PERSISTENCE);
        }
        else {
            return (MQeMQMsgObject.DEF_PERSISTENCE);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>messageId</code> parameter.
     **/
    public byte[] getMessageId() throws Exception {
        if (contains("\u00b1")) {
            return getArrayOfByte("\u00b1");
        }
        else {
            return (MQeMQMsgObject.DEF_MESSAGE_ID);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>correlationId</code> parameter.
     **/
    public byte[] getCorrelationId() throws Exception {
        if (contains("\u00b0")) {
            return (getArrayOfByte("\u00b0"));
        }
        else {
            return (MQeMQMsgObject.DEF_CORRELATION_ID);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>BackoutCount</code> parameter.
     **/
    public int getBackoutCount() throws Exception {
        if (contains(FIELD_NAME_MQ_BACKOUT_COUNT)) {
            return getInt(FIELD_NAME_MQ_BACKOUT_COUNT);
        }
        else {
            return (MQeMQMsgObject.DEF_BACKOUT_COUNT);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>ReplyToQueueName</code> parameter.
     **/
    public String getReplyToQueueName() throws Exception {
        // This default is returned only when the field is absent.
        String result = DEF_REPLY_TO_QUEUE_NAME;
        if (contains("\u00b5")) {
            char type = dataType("\u00b5");
            // The constructor stores unicode and setReplyToQueueName stores ascii, so both types
            // must be readable. Any other type is an error and is not mapped to the default.
            switch(type) {
                case '\u00c1':
                    result = getAscii("\u00b5");
                    break;
                case '\u00c2':
                    result = getUnicode("\u00b5");
                    break;
                default:
                    throw new MQeException(4,
                                           "ReplyToQ is neither unicode nor ascii type.");
            } // end switch.
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>ReplyToQueueManagerName</code> parameter.
     **/
    public String getReplyToQueueManagerName() throws Exception {
        String result = DEF_REPLY_TO_QUEUE_MANAGER_NAME;
        if (contains("\u00b6")) {
            // Stored either as an ascii or as a unicode string.
            char type = dataType("\u00b6");
            // Same two accepted types as the reply-to queue name. Any other type throws instead of
            // returning the default.
            switch(type) {
                case '\u00c1':
                    result = getAscii("\u00b6");
                    break;
                case '\u00c2':
                    result = getUnicode("\u00b6");
                    break;
                default:
                    throw new MQeException(4,
                                           "ReplyToQMgr is neither unicode nor ascii type.");
            } // end switch.
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>UserId</code> parameter.
     **/
    public String getUserId() throws Exception {
        if (contains(FIELD_NAME_MQ_USER_ID)) {
            return (getUnicode(FIELD_NAME_MQ_USER_ID));
        }
        else {
            return (MQeMQMsgObject.DEF_USER_ID);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>AccountingToken</code> parameter.
     **/
    public byte[] getAccountingToken() throws Exception {
        if (contains(FIELD_NAME_MQ_ACCONTING_TOKEN)) {
            return (getArrayOfByte(FIELD_NAME_MQ_ACCONTING_TOKEN));
        }
        else {
            return (MQeMQMsgObject.DEF_ACCOUNTING_TOKEN);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>ApplicationIdData</code> parameter.
     **/
    public String getApplicationIdData() throws Exception {
        if (contains(FIELD_NAME_MQ_APP_ID_DATA)) {
            return (getUnicode(FIELD_NAME_MQ_APP_ID_DATA));
        }
        else {
            return (MQeMQMsgObject.DEF_APPLICATION_ID_DATA);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets th <code>PutApplicationType</code> parameter.
     **/
    public int getPutApplicationType() throws Exception {
        if (contains(FIELD_NAME_MQ_PUT_APP_TYPE)) {
            return (getInt(FIELD_NAME_MQ_PUT_APP_TYPE));
        }
        else {
            return (MQeMQMsgObject.DEF_PUT_APPLICATION_TYPE);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>PutApplicationName</code> parameter.
     **/
    public String getPutApplicationName() throws Exception {
        if (contains(FIELD_NAME_MQ_PUT_APP_NAME)) {
            return (getUnicode(FIELD_NAME_MQ_PUT_APP_NAME));
        }
        else {
            return (MQeMQMsgObject.DEF_PUT_APPLICATION_NAME);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>ApplicationOriginData</code> parameter.
     **/
    public String getApplicationOriginData() throws Exception {
        if (contains(FIELD_NAME_MQ_APP_ORIG_DATA)) {
            return (getUnicode(FIELD_NAME_MQ_APP_ORIG_DATA));
        }
        else {
            return (MQeMQMsgObject.DEF_APPLICATION_ORIGIN_DATA);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>GroupId</code> parameter; a MQMD field.
     **/
    public byte[] getGroupId() throws Exception {
        if (contains(FIELD_NAME_MQ_GROUP_ID)) {
            return (getArrayOfByte(FIELD_NAME_MQ_GROUP_ID));
        }
        else {
            return (MQeMQMsgObject.DEF_GROUP_ID);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the <code>PutDateTime</code> parameter.
     **/
    // Calendar impl.
    public Calendar getPutDateTime() throws Exception {
        // A new Calendar is returned on each call, so changing it does not change the message.
        Calendar cal = Calendar.getInstance();
        if (contains(FIELD_NAME_MQ_PUT_DATE_TIME)) {
            // The stored value is milliseconds since the epoch. Without it, the message timestamp
            // is used instead, so the result is never empty.
            cal.setTime(new java.util.Date(getLong(FIELD_NAME_MQ_PUT_DATE_TIME)));
        }
        else {
            // Fall back to the message timestamp.
            cal.setTime(new java.util.Date(getTimeStamp()));
        }
        return (cal);
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the MessageSequenceNumber, used for segmented messaging.
     */
    public int getMessageSequenceNumber() throws Exception {
        // A missing field reads as 1, the number of the first message, the same as
        // DEF_SEQUENCE_NUMBER.
        int msn = 1;
        if (contains(FIELD_NAME_MQ_MSG_SEQUENCE_NUM)) {
            msn = getInt(FIELD_NAME_MQ_MSG_SEQUENCE_NUM);
        }
        return msn;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the offset (0 for the first), used for segmented messaging.
     */
    public int getOffset() throws Exception {
        // A missing field reads as 0, the offset of the first segment.
        int offset = 0;
        if (contains(FIELD_NAME_MQ_OFFSET)) {
            offset = getInt(FIELD_NAME_MQ_OFFSET);
        }
        return offset;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the MessageFlags.
     */
    public int getMessageFlags() throws Exception {
        int msgFlags = 0; // no flags set
        if (contains(FIELD_NAME_MQ_MSG_FLAGS)) {
            msgFlags = getInt(FIELD_NAME_MQ_MSG_FLAGS);
        }
        return msgFlags;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets the OriginalLength, used for unknown segmented messaging length.
     */
    public int getOriginalLength() throws Exception {
        // -1 means no original length was given.
        int length = DEF_ORIGINAL_LENGTH;
        if (contains(FIELD_NAME_MQ_ORIGINAL_LENGTH)) {
            length = getInt(FIELD_NAME_MQ_ORIGINAL_LENGTH);
        }
        return length;
    }

    //-----------------------------------------------------------------------------
    /**
     * Gets <code>MQ_Data</code> parameter.
     **/
    public byte[] getData() throws Exception {
        byte[] result;
        if (contains(FIELD_NAME_MQ_DATA)) {
            result = getArrayOfByte(FIELD_NAME_MQ_DATA);
        }
        else {
            // A missing data field yields an empty array, never null.
            result = new byte[0];
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Report</code> parameter to the given value.
     **/
    public void setReport(int value) throws Exception {
       // Setting the default writes nothing, so it cannot overwrite a value already stored. Once a
       // non-default report is stored, this setter cannot put the default back.
       if (value != MQeMQMsgObject.DEF_REPORT){
            putInt(FIELD_NAME_MQ_REPORT, value);
       }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>MessageType</code> parameter.
     **/
    public void setMessageType(int value) throws Exception {
        // Same rule as setReport: setting the default is a no-op, so an earlier non-default value
        // stays stored.
        if (value != MQeMQMsgObject.DEF_MESSAGE_TYPE){
            putInt("\u00b7", value);
       }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Expiry</code> parameter, the lifetime of
     * the message in tenths of a second. It is stored in
     * milliseconds.
     **/
    public void setExpiry(int value) throws Exception {
        // Tenths of a second are stored as milliseconds, so 25 is stored as 2500. Values of zero
        // or less store nothing, which keeps any value already present. A value above about 21
        // million is capped at Integer.MAX_VALUE milliseconds instead of wrapping negative.
        if (value > 0){
            // (MQ resolution semantics - 0.1s resolution)
            putInt("\u00ba", (int)Math.min((long)value * 100, Integer.MAX_VALUE));
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Feedback</code> parameter.
     **/
    public void setFeedback(int value) throws Exception {
        if (value != MQeMQMsgObject.DEF_FEEDBACK){
            putInt(FIELD_NAME_MQ_FEEDBACK, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the host <code>Encoding</code> of the numeric data.
     **/
    public void setEncoding(int value) throws Exception {
        if (value != MQeMQMsgObject.DEF_ENCODING){
            putInt(FIELD_NAME_MQ_ENCODING, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>CharacterSet</code> parameter.
     **/
    public void setCharacterSet(int value) throws Exception {
        if (value != MQeMQMsgObject.DEF_CHARACTER_SET){
            putInt(FIELD_NAME_MQ_CHARACTER_SET, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Format</code> parameter.
     */
    public void setFormat(String value) throws Exception {
        // A null value or the 8-blank default is ignored, so the stored format is left unchanged
        // in both cases.
        if (value!=null && !value.equals(DEF_FORMAT)){
            putUnicode(FIELD_NAME_MQ_FORMAT, value);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Priority</code> parameter, limited to the range 0 to 9.
     */
    public void setPriority(int priority) throws Exception {
        // Out-of-range values are clamped to the 0..9 range, so -5 stores 0 and 42 stores 9.
        if (priority < 0) {
            priority = 0;
        }
        else if (priority > 9) {
            priority = 9;
        }

        // After clamping the value is always between 0 and 9, so this test always passes and a
        // byte is always stored.
        if (priority != -1){
            putByte("\u00b3", (byte)priority);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>Persistence</code> parameter.
     **/
    public void setPersistence(int value) throws Exception {
        if (value != MQeMQMsgObject.DEF_PERSISTENCE){
            putInt(FIELD_NAME_MQ_PERSISTENCE, value);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>MessageId</code> parameter.
     **/
    public void setMessageId(byte[] value) throws Exception {
        // The default all-zero id and null are both ignored. equals throws NullPointerException on
        // null, so the null test must stay first.
        if (value!=null && !equals(value, MQeMQMsgObject.DEF_MESSAGE_ID)){
            putArrayOfByte("\u00b1", value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>CorrelationId</code> parameter.
     **/
    public void setCorrelationId(byte[] value) throws Exception {
        if (value!=null && !equals(value,MQeMQMsgObject.DEF_CORRELATION_ID)){
            putArrayOfByte("\u00b0", value);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>BackoutCount</code> parameter.
     **/
    public void setBackoutCount(int value) throws Exception {
        if (value != MQeMQMsgObject.DEF_BACKOUT_COUNT){
            putInt(FIELD_NAME_MQ_BACKOUT_COUNT, value);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>ReplyToQueueName</code> parameter.
     */
    public void setReplyToQueueName(String value) throws Exception {
        // Written as ascii, while the constructor stores the default as unicode. This is why the
        // getter accepts both types.
        if (value!=null && !value.equals(DEF_REPLY_TO_QUEUE_NAME)){
            // Stored as an ascii string.
            putAscii("\u00b5", value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>ReplyToQueueManagerName</code> parameter.
     */
    public void setReplyToQueueManagerName(String value) throws Exception {
        // Written as ascii, like the reply-to queue name. The getter accepts both ascii and
        // unicode.
        if (value!=null && !value.equals(DEF_REPLY_TO_QUEUE_MANAGER_NAME)){
            // Stored as an ascii string.
            putAscii("\u00b6", value);
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>UserId</code> parameter.
     */
    public void setUserId(String value) throws Exception {
        if (value!=null && !value.equals(DEF_USER_ID)){
                putUnicode(FIELD_NAME_MQ_USER_ID, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>AccountingToken</code> parameter.
     */
    public void setAccountingToken(byte[] value) throws Exception {
        if (value!=null && !equals(value,MQeMQMsgObject.DEF_ACCOUNTING_TOKEN)){
            putArrayOfByte(FIELD_NAME_MQ_ACCONTING_TOKEN, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>ApplicationIdData</code> parameter.
     */
    public void setApplicationIdData(String value) throws Exception {
        if (value!=null && !value.equals(DEF_APPLICATION_ID_DATA)){
            putUnicode(FIELD_NAME_MQ_APP_ID_DATA, value);
        }
    }

	//-----------------------------------------------------------------------------
    /**
     * Sets the <code>PutApplicationType</code> parameter.
     */
    public void setPutApplicationType(int value) throws Exception {
        if (value!=MQeMQMsgObject.DEF_PUT_APPLICATION_TYPE){
            putInt(FIELD_NAME_MQ_PUT_APP_TYPE, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>PutApplicationName</code> parameter.
     */
    public void setPutApplicationName(String value) throws Exception {
        if (value!=null && !value.equals(DEF_PUT_APPLICATION_NAME)){
            putUnicode(FIELD_NAME_MQ_PUT_APP_NAME, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>ApplicationOriginData</code> parameter.
     */
    public void setApplicationOriginData(String value) throws Exception {
        if (value!=null && !value.equals(DEF_APPLICATION_ORIGIN_DATA)){
            putUnicode(FIELD_NAME_MQ_APP_ORIG_DATA, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets th <code>GroupId</code> parameter, MQMD field.
     */
    public void setGroupId(byte[] value) throws Exception {
        if (value != null && !equals(value, MQeMQMsgObject.DEF_GROUP_ID)){
            putArrayOfByte(MQeMQMsgObject.FIELD_NAME_MQ_GROUP_ID, value);
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets th <code>PutDateTime</code> parameter.
     */
    public void setPutDateTime(Calendar value) throws Exception {
        if (value != null){
            // Stored as epoch milliseconds so getLong can read it back into a Date. A null
            // calendar stores nothing.
            putLong(FIELD_NAME_MQ_PUT_DATE_TIME, value.getTime().getTime());
        }
    }


    //-----------------------------------------------------------------------------
    /**
     * Sets th <code>PutDateTime</code> parameter as time in millisecods.
     */
    private void setPutDateTimeLong(long value) throws Exception {
            putLong(FIELD_NAME_MQ_PUT_DATE_TIME, value);
    }


    //-----------------------------------------------------------------------------
    /**
     * To get the <code>PutDateTime</code> parameter as
     * milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    private long getPutDateTimeLong() throws Exception {
        // Fall back to the message timestamp.
        return(contains(FIELD_NAME_MQ_PUT_DATE_TIME) ? getLong(FIELD_NAME_MQ_PUT_DATE_TIME) : getTimeStamp());
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the <code>putMQMessageSequenceNumber</code> parameter.
     */
    public void setMessageSequenceNumber(int value) throws Exception {
        // Unlike the MQMD setters, these segment setters always write, even a default value.
        putInt(MQeMQMsgObject.FIELD_NAME_MQ_MSG_SEQUENCE_NUM, value);
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the MQM put <code>offset</code> parameter.
     */
    public void setOffset(int value) throws Exception {
        putInt(MQeMQMsgObject.FIELD_NAME_MQ_OFFSET, value);
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the MQM put <code>MessageFlags</code> parameter.
     */
    public void setMessageFlags(int value) throws Exception {
        putInt(MQeMQMsgObject.FIELD_NAME_MQ_MSG_FLAGS, value);
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the MQM put <code>OriginalLength</code> parameter.
     */
    public void setOriginalLength(int value) throws Exception {
        putInt(MQeMQMsgObject.FIELD_NAME_MQ_ORIGINAL_LENGTH, value);
    }

    //-----------------------------------------------------------------------------
    /**
     * Sets the user data (or be part of) to the given value.
     **/
    public void setData(byte[] value) throws Exception {
        // The array is stored as given. A null value is passed on to putArrayOfByte unchecked.
        putArrayOfByte(FIELD_NAME_MQ_DATA, value);
    }

    //-----------------------------------------------------------------------------
    /**
     * Tests to see if two byte arrays are equal
     *
     * @param	b1
     *			byte array 1
     * @param	b2
     *			byte array 2
     */
    public boolean equals(byte[] b1, byte[] b2) {
        // Arrays of different length are never equal. The elements are compared only once the
        // lengths match.
        if (b1.length != b2.length) {
            return false;
        }
        // Each byte is compared in order, and the first difference returns false.
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    //-----------------------------------------------------------------------------
    /**
     * Create a <code>String</code> object that contains the string
     * values of all defined fields.
     **/
    public String dumpToString() {
        try {
            // On any failure a fixed message is returned instead of an exception.
            return dumpToString("\t #1\t #2\n"); //$NON-NLS-1$
        }
        catch (Exception e) {
            return("*** Exception caught dumping fields to a string"); //$NON-NLS-1$
        }
    }

    /**
     * Dump to string the MQMD fields and the user data.
     *
     * @return dump string.
     */
    public String dumpAllToString() {
        StringBuffer sb = new StringBuffer();
        String cr = "\r\n";
        String endAll = ">\r\n";
        final String left = "\t\t\t= ";
        final String leftError = "*** Error reading the message object: ";
        // The first getter that throws stops the dump. The fields already appended are kept,
        // followed by the error line.
        try{
            sb.append ("AccountingToken\t\t= " + byteToString(getAccountingToken()) + cr);
            sb.append ("ApplicationIdData\t= <" + getApplicationIdData() + endAll);
            sb.append ("ApplicationOriginData\t= <" + getApplicationOriginData() + endAll);
            sb.append ("BackoutCount\t\t= " + getBackoutCount() + cr);
            sb.append ("CorrelationId\t\t= " + byteToString( getCorrelationId()) + cr);
            sb.append ("Encoding\t\t= " + getEncoding() + cr);
            sb.append ("Expiry" + left + getExpiry() + cr);
            sb.append ("Feedback\t\t= " + getFeedback() + cr);
            sb.append ("Format" + left + "<" + getFormat() + endAll);
            sb.append ("GroupId" + left + byteToString(getGroupId()) + cr);
            sb.append ("MessageFlags\t\t= " + getMessageFlags() + cr);
            sb.append ("MessageId\t\t= " + byteToString(getMessageId()) + cr);
            sb.append ("MessageSequenceNumber\t= " + getMessageSequenceNumber() + cr);
            sb.append ("MessageType\t\t= " + getMessageType() + cr);
            sb.append ("Offset" + left + getOffset() + cr);
            sb.append ("OriginalLength\t\t= " + getOriginalLength() + cr);
            sb.append ("Persistence\t\t= " + getPersistence() + cr);
            sb.append ("Priority\t\t= " + getPriority() + cr);
            sb.append ("PutApplicationName\t= <" + getPutApplicationName() + endAll);
            sb.append ("PutApplicationType\t= " + getPutApplicationType() + cr);
            // This prints the Calendar's own toString, not a formatted date.
            sb.append ("PutDateTime\t\t= " + getPutDateTime() + cr);
            sb.append ("ReplyToQueueManagerName\t= <" + getReplyToQueueManagerName() + endAll);
            sb.append ("ReplyToQueueName\t= <" + getReplyToQueueName() + endAll);
            sb.append ("Report" + left + getReport() + cr);
            sb.append ("UserId" + left + "<" + getUserId() + endAll);
            sb.append (cr);
            sb.append ("Data" + left + byteToString(getData()) + cr);
        }catch(Exception e) {
            sb.append (leftError + e.getMessage() + cr);
        }
        return (sb.toString());
    }

    /**
     * Helper method to dump the byte array data in nice format.
     *
     * @param b input byte array.
     * @return formatted string.
     */
    private String byteToString(byte b[]){
        StringBuffer sb = new StringBuffer();
        // The full length is printed in brackets first, even when trailing zeros are trimmed
        // below.
        sb.append("["). append(b.length).append("]");
        int len;
        // Walks back past trailing zero bytes. For [5 0 0], len ends at 1.
        for(len=b.length; (len>0) && (b[len-1]==0); len-- );

        // keep one of the trailing zeros, if any
        if (len<b.length) {
            // One trailing zero is kept so a trimmed array still shows a zero. [5 0 0] prints as
            // 05 00, and an all-zero array of 24 bytes prints a single 00.
            len++;
        }

        for (int i=0; i<len; i++) {
            // Each byte is printed as hex on its own, separated by spaces.
            sb.append(" ").append(MQe.byteToHex(b, i, 1));
        }
        return (sb.toString());
    }

}
