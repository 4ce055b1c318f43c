package com.ibm.mqe;

/**
*   A message object looks like the following.<p>
*
*   <code>MsgObject(s)</code>: A private header for internal handling of the message,
*   required for putByteMessage().<br><code>
*
*           ┌─────────────────────────┐
*           ¦                         ¦
*           ¦ TimeStamp:              ¦
*           ¦                         ¦
*           ├─────────────────────────┤
*           ¦                         ¦
*           ¦ Origin Queue Manager:   ¦
*           ¦                         ¦
*           └─────────────────────────┘
*
*   .. plus other system and user specific optional fields which are
*           specifically excluded from these 'general' documentation .</code><p> 
*
*/
public class MQeMsgObject extends MQeFields {
   
    /**
     * The current version of the class.
     */	
    public static short[] version = {2,0,0, 6};
   
    /**
     * The origin queue manager name of the message.
     */
    private String originQManager = null;
    
    /**
     * The time stamp of the message.
     */
    private long timeStamp = 0;
    
    /**
     * The most recently used uniqueMsgObject time stamp value.
     */
    private static long msgOldUniqueValue  = 0;
   
    /**
     * A new message object is created.
     *
     * @exception Exception the exception thrown when creating a new message object.
     */
    public MQeMsgObject() throws Exception {
        /*
        * provide defaults
        */
        timeStamp = msgUniqueValue();
        // The time stamp is drawn once per new message and doubles as its identifier; put() below
        // refuses to overwrite this tag once it is present.
        putLong("\u00b4", timeStamp);    // Timestamp is stored
    }
    
    /**
     * Restore a message object from a raw byte array.
     *
     * @param    aByteArray    The array will be restored.
     * @exception Exception the exception thrown when creating an MQeMsgObject from a byte array.
     */
    public MQeMsgObject( byte[] aByteArray ) throws Exception {
        // No fresh time stamp is drawn here. The time stamp and origin come from the restored
        // bytes, and the message is restored as not solitary.
        restore( aByteArray , false );
    }
    
    /**
     * Creates a copy of a message object.
     * 
     * @param mo the MQeMsgObject to be duplicated.
     * @exception Exception the exception thrown when creating an MQeMsgObject from an existing MQeMsgObject.
     */
    public MQeMsgObject( MQeMsgObject mo ) throws Exception {
        /*
        * copy the time stamp, origin Q manager and user data into new message object
        */
        timeStamp         = mo.timeStamp;
        originQManager    = mo.originQManager;
        // Only the no-argument MQeFields constructor runs before this, so the copy keeps the
        // source's identity: same time stamp and origin, written under the same tags.
        putLong("\u00b4",timeStamp);
        putAscii("\u00b2",originQManager);
        // The whole source message is kept as bytes under this tag, and unwrapMsgObject rebuilds a
        // message object from it.
        putArrayOfByte("\u00bb",mo.dump());
        /* 
        * ensure we carry along internal system info
        */
        if (mo.contains("\u00ba")) {
            copy(mo,true,"\u00ba");
        }
    }
    
    /**
     * Dump a message object to byte array suitable for putting to a queue.
     *
     * @param anEncrypt true if data is encrypted; otherwise not encrypted.
     * @return The byte array will be returned.
     * @exception Exception the exception thrown when dumping.
     */
    public byte[] dump(boolean anEncrypt) throws Exception {
        return super.dump(anEncrypt);
    }
    
    /**
     * Returns the message UID fields of a message object.
     *
     * @return MQeFields The fields object will be returned.
     * @exception Exception the exception thrown when getting msgUID fields.
     */
    public MQeFields getMsgUIDFields() throws Exception {
        // A UID is the time stamp plus the origin queue manager, so it cannot be built until
        // putOriginQMgr or a restore has supplied the origin.
        if (originQManager == null) {
            throw new MQeException(12,"Queue Manager not set");
        } else {
            MQeFields uidFields = new MQeFields();
            uidFields.putLong("\u00b4",timeStamp);
            uidFields.putAscii("\u00b2",originQManager);
            return uidFields;
        }
    }
    
    /**
     * Returns the name of the originating queue manager
     *
     * @return String the name of the originating queue manager.
     */
    public String getOriginQMgr() {
        return originQManager;
    }
    
    /**
     * Returns the time stamp of a message object.
     *
     * @return long the timestamp of the message object.
     */
    public long getTimeStamp() {
        return timeStamp;
    }
    
    /**
     * Sets up the origin queue manager name for a message object.
     *
     * @param aQMgr the origin queue manager name.
     * @exception Exception the exception thrown when putting a value of originQmgr
     */
    public void putOriginQMgr(String aQMgr) throws Exception {
        // The origin can be set only once per identity; resetMsgUIDFields clears it so it can be
        // set again.
        if (originQManager == null) {
            originQManager = aQMgr;
            putAscii("\u00b2",originQManager);
        } else {
            throw new MQeException(12,"Origin QMgr Already set");
        }
    }
    
    /**
     * Reset Queue Manager and Time stamp values for a message object.
     *
     * @exception Exception the exception thrown when resetting the msgUID fields.
     */
    public void resetMsgUIDFields() throws Exception {
        // Both tags must be deleted before writing, because put() silently ignores writes to them
        // while they exist. The origin tag stays absent afterwards, so putOriginQMgr can set it
        // again.
        originQManager = null;
        timeStamp      = msgUniqueValue();
        delete("\u00b4");
        putLong("\u00b4",timeStamp);
        delete("\u00b2");
    }
    
    /**
     * Restore a message object from a raw byte array.
     *
     * @param aByteArray	The byte array will be restored. 
     * @param aSolitary   If this message object is by itself.
     * @exception Exception the exception thrown when restoring a useMsgobj.
     */
    public void restore( byte[] aByteArray , boolean aSolitary) throws Exception {
        super.restore(aByteArray,aSolitary);
        /* It is not assured that the originQManager was already set
         * even if it was, it will be reset to the same value
         * so lets fill them here
         */
        /* fills up the private header variables */
        if( contains( "\u00b2" ) ) {
            // When the bytes carry no origin, the field keeps its previous value, which is null
            // for an object built from bytes.
            originQManager = ( String )getAscii("\u00b2");
        }
        timeStamp         =     getLong("\u00b4");
    }
    
    /**
     * Unwraps a message if necessary. If the message holds wrapped user data,
     * the user data is remade into a message object using the given attribute;
     * otherwise this message object is returned.
     *
     * @param anAttr the attributes to be used to unwrap the message.
     * @return MQeMsgObject	the unwrapped msg object.
     * @exception Exception the exception thrown when unwrapping a message object.
     */
    public MQeMsgObject unwrapMsgObject (MQeAttribute anAttr) throws Exception {
        if (contains("\u00bb")) {
            try {
                return (MQeMsgObject) reMake(getArrayOfByte("\u00bb"),anAttr);
            } catch (Exception e) {
                // With an attribute, any failure is reported as code 504, including a result that
                // is not an MQeMsgObject. Without an attribute the original exception propagates
                // unchanged.
                if (anAttr != null) { 
                    throw new MQeException(504,"Invalid Attribute Exception =" + e);
                } else {
                    throw e; 
                }
            }
        } else {
            return this;
        }
    }
    
    /**
     * Places a particular Object inside this message object.
     *
     * @param tag	The ascii tag of the field within the MQeFields object. 
     * @param anObject The generic Object which will be added in this MQeFields object.
     */
    protected void put( String tag,Object anObject ) {
        // Writes to the time stamp and origin tags are dropped without error while those tags
        // exist, so both behave as write-once until deleted.
        if ( ( tag.equals("\u00b4") && contains("\u00b4"))  ||
             ( tag.equals("\u00b2") && contains("\u00b2") ) ) {
            /* Fields already set => unable to set again */
        } else {
           super.put(tag,anObject);
        }
    }
    
    /**
    *   Generate a unique message time stamp for each message so no 2 message can be identified
    *   with same time stamp (which is the message Identifier from administration point of view)
    *
    *   @return A unique (within this queue manager) time stamp value.
    */
    private synchronized static long msgUniqueValue() throws Exception {
        // The method is synchronized on the class, so concurrent constructors never read and
        // update msgOldUniqueValue at the same time.
        long newValue =  System.currentTimeMillis(); // unique time (in ms) past 1970 
        // When the clock reads 100 ms or more behind the last value issued, the thread pauses for
        // 100 ms.
        if ( newValue <= msgOldUniqueValue - 100) {
            Thread.sleep(100);                  // allow java clock to catch up with system time 
        }
        /* just in case message gets queued and dequeued up to 100 times in same millisecond */
        if ( newValue <= msgOldUniqueValue) {
            // Values handed out are strictly increasing. If the last value was 1000 and the clock
            // reads 1000 or less, 1001 is returned.
            newValue = msgOldUniqueValue + 1;   // follow on from the previous value 
        }
        msgOldUniqueValue = newValue;           // return new unique time stamp 
        return newValue;
    }
}
