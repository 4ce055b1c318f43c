package com.ibm.mqe;

import com.ibm.mqe.attributes.MQeXorCryptor;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeRegistry;

/**
 Set of attributes (rule, authenticator, cryptor and compressor) used to
 secure and convert data exchanged over an MQe channel.
*/
public class MQeAttribute extends MQe
{
   public static short version[] = {2,0,0,6};        // version 2.0.0.6

   /**
    * The field name for Compressor.
    */
   public final static String MQe_Attr_Compressor   = "\u0090";

   /**
    * The field name for Compressor Data.
    */
   public final static String MQe_Attr_CompressData  = "\u0091";

   /**
    * The field name for Crypter.
    */
   public final static String MQe_Attr_Cryptor   = "\u0092";

   /**
    * The field name for Crypter Data.
    */
   public final static String MQe_Attr_CryptorData  = "\u0093";

   /**
    * The field name for Authenticator.
    */
   public final static String MQe_Attr_Authenticator  = "\u0094";

   /**
    * The field name for Authenticator Data.
    */
   public final static String MQe_Attr_AuthenticData  = "\u0095";

   /**
    * The field name for Function.
    */
   public final static String MQe_Attr_Function = "\u0096";

   /**
    * The field name for the change ID.
    */
   public final static String MQe_Attr_ChangeId  = "\u0097";

   /**
    * The field name for authentication type.
    */
   public final static String MQe_Attr_AuthType  = "\u0098";

   /**
    * The field name for compression type.
    */
   public final static String MQe_Attr_CompType  = "\u0099";

   /**
    * The field name for cryptor type.
    */
   public final static String MQe_Attr_CryptType  = "\u009a";

   /**
    * The field name for sequence number.
    */
   public final static String MQe_Attr_SeqNo  = "\u009c";

   /**
    * The field name for digest.
    */
   public final static String MQe_Attr_Digest  = "\u009d";

   /**
    * The field name for data.
    */
   public final static String MQe_Attr_Data = "\u009e";

   /**
    * The field name for key type.
    */
   public final static String MQe_Attr_KeyType  = "\u009f";

   /**
    * The field name for target queue manager registry name.
    */
   public final static String MQe_Attr_RegistryName = "\u00a0";

   /** The field name for attribute type. */
   public final static String MQe_Attr_Type  = "\u00a1";

   /** The field name for rule type. */
   public final static String MQe_Attr_RuleType  = "\u00a2";

   
   // Abstraction Tables
   // Do not assume array entry zero is valid in this case
   
   protected final static byte MQe_Attr_NullCryptor = 0;
   protected final static byte MQe_Attr_DESCryptor  = 1;
   protected final static byte MQe_Attr_3DESCryptor = 2;
   protected final static byte MQe_Attr_RC4Cryptor  = 3;
   protected final static byte MQe_Attr_RC6Cryptor  = 4;
   protected final static byte MQe_Attr_MARSCryptor = 5;
   protected final static byte MQe_Attr_XorCryptor  = 6;
   /**
    * Indexed by the MQe_Attr_*Cryptor values above, so the order must match them; for example,
    * index 3 holds the RC4 class. isSymCryptor accepts the Xor entry, while
    * isValidCryptorForMsgAttr does not.
    */
   protected static final String Cryptor_Names[] = {"", "com.ibm.mqe.attributes.MQeDESCryptor", 
                    "com.ibm.mqe.attributes.MQe3DESCryptor", "com.ibm.mqe.attributes.MQeRC4Cryptor",
                    "com.ibm.mqe.attributes.MQeRC6Cryptor", "com.ibm.mqe.attributes.MQeMARSCryptor",
                    "com.ibm.mqe.attributes.MQeXorCryptor" };

   protected final static byte MQe_Attr_NullCompressor = 0;
   protected final static byte MQe_Attr_RleCompressor  = 1;
   protected final static byte MQe_Attr_LZWCompressor  = 2;
   protected final static byte MQe_Attr_GZIPCompressor = 3;
   /**
    * Indexed by the MQe_Attr_*Compressor values above, so the order must match them.
    */
   protected static final String Compressor_Names[] = {"", "com.ibm.mqe.attributes.MQeRleCompressor", 
                    "com.ibm.mqe.attributes.MQeLZWCompressor", "com.ibm.mqe.attributes.MQeGZIPCompressor" };


   /**
    * The function value for an attribute change request.
    */
   protected final static byte Attr_Change_Request = -1;

   /**
    * The function value for an attribute change commit.
    */
   protected final static byte Attr_Change_Commit = 0;

   /**
     This is used to select the key creation step of the key creation class dynamically.
     The key creation step is defined to be the key creation after the authentication 
     process has completed. This is done dynamically at the key creation class side. 
   */
   public static final byte Attr_SharedKey_Creation = 2;

   /**
    * The status of the communication channel.
    */
   public final int
       Channel_disabled = 0x00000000,
       Channel_pending = 0x00000001,
       Channel_lastpending = 0x00000002,
       Channel_enabled = 0x00000003;

   /**
    * Legal moves are disabled to pending, pending to lastpending, and pending or lastpending to
    * enabled. Any state may drop to disabled, and setChannelState throws 12 for every other move.
    */
   private int channelState = Channel_disabled;

   // private data
   private String targetName = null;
   private int    txSequenceNumber = -1; // first send is zero
   private int    rxSequenceNumber = 0; // allow for exchange restart without the other not noticing
   private MQeKey keyObject = null;
   private MQeRegistry registryObject = null;
   private MQeCryptor cryptor = null;
   private MQeCompressor compressor = null;
   private MQeAuthenticator authenticator = null;
   private MQeAttributeRule rule = null;
   /**
    * new String() makes an object of its own, so this monitor is never shared with an interned
    * literal.
    */
   private String lock = new String();
   
   /**
    * Indexed by the key type that components return from getKeyType. Entry 0 means no key, so
    * valid types are 0 to 2.
    */
   private static final String keyClasses[] = new String[] {
                     "", "com.ibm.mqe.MQeKey", "com.ibm.mqe.attributes.MQeSharedKey"};

   /**
    * Factory Constructor.
    */
   public MQeAttribute()
   {
      super();
   } // MQeAttribute

   /**
    * Factory Constructor.
    */
   public MQeAttribute( MQeAuthenticator _authenticator, 
                        MQeCryptor _cryptor,
                        MQeCompressor _compressor )
   {
      super();
      // The rule is null here, so activate skips rule activation.
      activate( null, _authenticator, _cryptor, _compressor );
   } // MQeAttribute

   /**
    * Factory constructor.
    */
   public MQeAttribute( MQeAttributeRule _rule,
                        MQeAuthenticator _authenticator, 
                        MQeCryptor _cryptor,
                        MQeCompressor _compressor )
   {
      super();
      activate( _rule, _authenticator, _cryptor, _compressor );
   } // MQeAttribute

   // Methods

   /**
    * Activate this attribute object. 
    * 
    * @param _rule
    *            The MQeAttributeRule associated with these attributes - a null
    *            allows everything.
    * 
    * @param _authenticator
    *            The MQeAuthenticator associated with these attributes - a null
    *            gives unconditional authentication.
    * 
    * @param _cryptor
    *            The MQeCryptor associated with these attributes - a null gives
    *            unconditional encryption.
    * 
    * @param _compressor
    *            The MQeCompressor associated with these attributes - a null
    *            gives no compression.
    */
   public void activate( MQeAttributeRule _rule,
                        MQeAuthenticator _authenticator, 
                        MQeCryptor _cryptor,
                        MQeCompressor _compressor )
   {
      rule = _rule;
      authenticator = _authenticator;
      cryptor = _cryptor;
      compressor = _compressor;
      if ( rule != null ) {
         // The rule is activated after the components are assigned, so it sees the full set.
         rule.activate(this);
      }
   } // activate

   /**
    * Invoke the activation processing for an attributes exchange.
    * 
    * @param channel
    *            The communications channel object.
    *  
    * @param fields
    *            The data to be sent.
    * 
    * @exception   java.lang.Exception
    * 
    */
   public void activateMaster( MQeChannel channel, 
                            MQeFields fields )
                            throws Exception
   {
      // Fields are added in the order compressor, cryptor, authenticator, and the registry name
      // follows. Each component's activateMaster sees this attribute object as it stands at that
      // point.
      MQeTrace.trace( this, (short)0xbd98, 0x200000L, null );
      if ( compressor != null ) {
         fields.putAscii( MQe_Attr_Compressor, compressor.type() );
         fields.putArrayOfByte( MQe_Attr_CompressData, compressor.activateMaster( channel, this ) );
         MQeTrace.trace( this, (short)0xbd97, 0x200000L, compressor.type() );
      }

      if ( cryptor != null ) {
         fields.putAscii( MQe_Attr_Cryptor, cryptor.type() );
         fields.putArrayOfByte( MQe_Attr_CryptorData, cryptor.activateMaster( channel, this ) );
         MQeTrace.trace( this, (short)0xbd96, 0x200000L, cryptor.type() );
      }

      if ( authenticator != null ) {
         fields.putAscii( MQe_Attr_Authenticator, authenticator.type() );
         fields.putArrayOfByte( MQe_Attr_AuthenticData, authenticator.activateMaster( channel, this ) );
         MQeTrace.trace( this, (short)0xbd95, 0x200000L, authenticator.type() );
      }

      // The target name is sent even for local access, so activateSlave can log it.
      if ( targetName != null ) {
         //	always send this, also for local access
         fields.putAscii( MQe_Attr_RegistryName, targetName );
         MQeTrace.trace( this, (short)0xbd94, 0x200000L, targetName );
      }

      // With no channel, this object plays both sides: activateSlave reuses its own components,
      // and slaveResponse consumes the reply at once.
      if ( channel == null ) {
         // local access - do own activation
         MQeFields serverFields = new MQeFields();
         activateSlave( null, fields, serverFields );
         slaveResponse( null, serverFields );
      }
   } // activateMaster

   /**
    * Invoke the activation processing for a server's side of a conversation by calling into this
    * attribute's component.
    *  
    * @param channel  The communications channel object.
    * @param _fields  The data received.
    * @param reply    The response to be returned.
    *    
    * @exception    java.lang.Exception
    *    
    */
   public void activateSlave( MQeChannel channel, 
                           MQeFields  _fields,
                           MQeFields  reply )
                           throws Exception
   {
      MQeTrace.trace( this, (short)0xbd93, 0x200000L, null );
      if ( _fields.contains( MQe_Attr_RegistryName ) ) {
         String registryName = _fields.getAscii( MQe_Attr_RegistryName );
         // Only a remote call resolves the registry. The result is stored on the channel's own
         // attribute object, not on this one, and an unknown name fails with 506.
         if ( channel != null ) {
            // We are NOT just a local call
            MQeRegistry registryEntry = MQeQueueManager.getDefaultQueueManager().getRegistry( registryName );
            if ( registryEntry == null ) {
               MQeTrace.trace( this, (short)0xbd92, 0x200000L, registryName );
               throw new MQeException( 506, "target registry "+registryName+" not available" );
            }
            channel.getAttribute().registryObject = registryEntry;
         }
         MQeTrace.trace( this, (short)0xbd91, 0x200000L, registryName );
      }

      if ( _fields.contains( MQe_Attr_Compressor ) ) {
         // On a remote call the component is built from the class name sent by the master. On a
         // local call the component already held by this object is reused, so it must not be null.
         if ( channel != null ) {
            // We are NOT just a local call
            compressor = (MQeCompressor)MQe.loadObject( _fields.getAscii( MQe_Attr_Compressor ) );
         }
         reply.putArrayOfByte( MQe_Attr_CompressData, compressor.activateSlave( channel, this, _fields.getArrayOfByte( MQe_Attr_CompressData ) ) );
         MQeTrace.trace( this, (short)0xbd90, 0x200000L, compressor.type() );
      }

      if ( _fields.contains( MQe_Attr_Cryptor ) ) {
         if ( channel != null ) {
            // We are NOT just a local call
            cryptor = (MQeCryptor)MQe.loadObject( _fields.getAscii( MQe_Attr_Cryptor ) );
         }
         reply.putArrayOfByte( MQe_Attr_CryptorData, cryptor.activateSlave( channel, this, _fields.getArrayOfByte( MQe_Attr_CryptorData ) ) );
         MQeTrace.trace( this, (short)0xbd8f, 0x200000L, cryptor.type() );
      }

      if ( _fields.contains( MQe_Attr_Authenticator ) ) {
         if ( channel != null ) {
            // We are NOT just a local call
            authenticator = (MQeAuthenticator)MQe.loadObject( _fields.getAscii( MQe_Attr_Authenticator ) );
         }
         reply.putArrayOfByte( MQe_Attr_AuthenticData, authenticator.activateSlave( channel, this, _fields.getArrayOfByte( MQe_Attr_AuthenticData ) ) );
         MQeTrace.trace( this, (short)0xbd8e, 0x200000L, authenticator.type() );
      }

      if ( channel != null) {
         //	not just a local call
         setChannelState( Channel_pending );
         // When authentication or encryption was negotiated, the channel stays pending until the
         // key exchange enables it. Compression alone enables it at once.
         if ( _fields.contains( MQe_Attr_Authenticator ) == true || _fields.contains( MQe_Attr_Cryptor ) == true ) {
            // We are expecting to use an exchanged key
            MQeTrace.trace( this, (short)0xbd8d, 0x20000L, String.valueOf(getKey( false )) );
         } else {
            // Just compression so enable the channel
            setChannelState( Channel_enabled );
         }
      }
   } // activateSlave
                
   private void authenticate( ) throws Exception
   {
      // An authenticator without an identity is driven through activateMaster with a null channel.
      // That runs the slave side and the response locally on this same object.
      if ( authenticator != null &&
           authenticator.authenticatedID() == null )
      {
         // we have not got an authenticated identity
         activateMaster( null, new MQeFields() );
         if ( authenticator.authenticatedID() == null )
           throw new MQeException( 500, "Not authenticated" );
      }
   } // authenticate
   
   /**
    * Return the authenticated identity of this Attribute object,
    * i.e. the identity that was authenticated between the
    * two channel endpoints.
    * @return the authenticated identity.
    */
   public String authenticatedID()
   {
      String identity = null;
      
      if ( authenticator != null )
      {      
         identity = authenticator.authenticatedID();
      }
      return identity;

   } // authenticatedID
   
   /**
    * Negotiate a change in the communications attributes.
    * 
    * @param channel
    *            The communications channel object.
    * @param _rule
    *            The MQeAttributeRule associated with the new attributes -
    *            a null allows everything.
    * @param new_attributes
    *            The new attribute object to be created.
    * 
    * @exception   java.lang.Exception
    *
    */
   public synchronized void change( MQeChannel channel,
                                  MQeAttributeRule _rule,
                                  MQeAttribute new_attributes )
                                  throws Exception
   {
      // first check if the change is acceptable by our
      // rule (if we have one) and then activate
      // a copy of the new rule
      if (rule != null) {
         // The current rule approves the requested rule and replaces itself with the result. With
         // no current rule, no check is made.
         rule = rule.newRule( this, _rule  );
      }

      // now check if the change is permissible by the new requested object
      if (rule != null) {
         // The rule is given both this object and the new attributes, so it can veto the change
         // before anything is built or sent.
         rule.permit( this, this, new_attributes );
      }

      MQeTrace.trace( this, (short)0xbd8c, 0x200000L, "started" );
      int createKey = 1;
      // This builds a fresh attribute from the requested components. The rule is not passed, so
      // its activate step does not run.
      MQeAttribute android = new MQeAttribute( new_attributes.getAuthenticator(),
                                             new_attributes.getCryptor(),
                                             new_attributes.getCompressor() );
      if ( registryObject != null )
      {
         android.registryObject = registryObject;
      }

      android.setTarget( new_attributes.getTarget() );

      // With no local key yet, the new attributes' key, possibly null, is adopted and later copied
      // back through setKey.
      if ( keyObject == null )
      {
         android.setKey( new_attributes.getKey( false ) );
      }
      else
      {
         // preserve the existing local key - a new key must be of the same type
         if ( new_attributes.getKey( false ) == null )
         {
            // A request without a key keeps the existing local key and gives the new set none.
            android.setKey( null );
            createKey = 0;
         }
         else
         {
            // A key of the same type is accepted but not copied; the existing key stays in use. A
            // different type throws 12.
            if ( keyObject.type().equals( new_attributes.getKey( true ).type() ) )
            {
               createKey = 0;
            }
            else
            {
               throw new MQeException( 12, "illegal Key change" );
            }
         }
      }

      // a remote channel has to exchange the new attributes with the other side
      if (channel != null)
      {
         MQeFields outfields = new MQeFields();
         MQeFields fromfields = new MQeFields();

         // The new set's fields are built first, then sent as a request. The reply must carry a
         // change id that the commit echoes back.
         android.activateMaster( channel, outfields );

         // successful completion above - try new attributes on channel
         outfields.putByte( MQe_Attr_Function, Attr_Change_Request );
         // The other side's processControl stores its new attribute set under a change id and
         // returns that id here.
         channel.command( "[Attrib]", outfields, fromfields, false );

         // The reply is fed to the new set, so its components finish their side before the commit
         // is sent.
         android.slaveResponse( channel, fromfields );

         // completed new attributes activation
         outfields.restore( null );
         outfields.putByte( MQe_Attr_Function, Attr_Change_Commit );
         outfields.putAscii( MQe_Attr_ChangeId, fromfields.getAscii( MQe_Attr_ChangeId ) );
         // The commit makes the other side switch to the stored set. This side switches only after
         // it has been sent.
         channel.command( "[Attrib]", outfields.dump() );
      }

      // createKey is still 1 only when this object had no key, so setKey cannot throw here.
      if ( createKey != 0 )
      {
         setKey( android.getKey( false ) );
      }

      // The old components are closed before being replaced. If anything above threw, the old set
      // stays active and unclosed.
      if ( authenticator != null )
         authenticator.close( channel, this );
      if ( cryptor != null )
         cryptor.close( channel, this );
      if ( compressor != null )
         compressor.close( channel, this );

      // Only the components change; the rule, target and registry of this object are kept.
      authenticator = android.getAuthenticator();
      cryptor = android.getCryptor();
      compressor = android.getCompressor();

      MQeTrace.trace( this, (short)0xbd8b, 0x200000L, "complete" );
   } // change

   /**
    * The attribute set state of the communications.
    * @return  either {@link #Channel_disabled Channel_disabled},
    *                 {@link #Channel_pending  Channel_pending},
    *                 {@link #Channel_lastpending Channel_lastpending} or
    *                 {@link #Channel_enabled  Channel_enabled }
    */
   public int channelState() {

      return channelState;
   }

   /**
    * Close the authenticator and drop the key.
    * @param channel The communications channel object.
    */
   public void deActivate( MQeChannel channel )  {
      // Only the authenticator is closed and the key dropped. The cryptor and compressor stay in
      // place.
      if (authenticator != null)
         authenticator.close( channel, this );
      keyObject = null;
   }

   /**
    * Close the Attribute object and stop.
    * @param channel   The communications channel object.
    */
   public void close( MQeChannel channel )
   {
      if (cryptor != null)
         cryptor.close( channel, this );

      if (compressor != null)
         compressor.close( channel, this );

      if (authenticator != null)
         authenticator.close( channel, this );

      // The rule, target, registry and channel state survive close.
      cryptor = null;
      compressor = null;
      authenticator = null;
      keyObject = null;
      MQeTrace.trace( this, (short)0xbd8a, 0x200000L, null );
   } // close

   /**
    * Decode and decompress a byte array to its original form.
    * 
    * @param channel 
    *            The Communications channel that of this byte array.
    * @param _data 
    *            The encoded byte array.
    * @param _offset 
    *            Offset from the start of the _buffer to the first byte to be decoded.
    * @param _length 
    *            Number of bytes to be decoded.
    * @return  The decoded byte array.
    * @exception  java.lang.Exception
    *
    */
   public  byte [] decodeData( MQeChannel channel, 
                             byte[] _data, 
                             int _offset, 
                             int _length )
                             throws Exception
   {
      int bytes=0;
      // Null input is returned at once, with no authentication attempt.
      if ( _data == null )
      {
         return _data;
      }

      authenticate();
      MQeTrace.trace( this, (short)0xbd89, 0x200000L, "Decode", String.valueOf(_length) );

      byte[] data = null;
      // The digest check applies only on a real channel with a digesting cryptor. Local calls and
      // non-digesting cryptors skip the wait and the unwrap below.
      if ( channel != null && cryptor != null && cryptor.digest() == true )
      {
         // server may not have sent us a reply yet
         if ( channelState == Channel_pending ) {
            // exchange still pending, let it complete in the clear
            return MQe.sliceByteArray( _data, _offset, _length );
         }
         // waitEnable throws 14 if the channel does not reach enabled within the retry limit.
         waitEnable();

         data = MQe.sliceByteArray( _data, _offset, _length );
      }
      else
      {
         data = MQe.sliceByteArray( _data, _offset, _length );
      }

      if (cryptor != null)
      {
         // This mirrors encodeData: only the Xor cryptor may decrypt without a key object.
         if ( cryptor instanceof MQeXorCryptor ||
               keyObject != null )
         {
            data = cryptor.decrypt( channel, this, data );
         }
         else
         {
            MQeTrace.trace( this, (short)0xbd88, 0x20000L, null );
            throw new MQeException( 508, null );
         }
      }

      // Decompression runs after decryption because encodeData compressed before it encrypted.
      if (compressor != null)
      {
         data = compressor.decompress( channel, this, data );
      }

      // Data must restore as the fields written by encodeData: a sequence number, a data array and
      // a 20-byte digest.
      if ( channel != null && cryptor != null && cryptor.digest() == true )
      {
         MQeFields fields = new MQeFields();
         byte digest[] = new byte[20];	//	20=sha
         fields.restore( data );  // is a set of fields

         // The next expected receive number is one past the number just received. For example, a
         // message carrying 4 leaves sequenceNumber(false) at 5.
         rxSequenceNumber = fields.getInt( MQe_Attr_SeqNo ) + 1;
         data = fields.getArrayOfByte( MQe_Attr_Data );
         MQeKey.sha( null, data, 0, data.length, digest, 0 );

         // The recomputed SHA digest of the unwrapped data must match the sent one byte for byte;
         // any difference throws 7.
         byte stored_digest[] = fields.getArrayOfByte( MQe_Attr_Digest );
         for ( int hi = 0; hi < digest.length; hi++ )
         {
            if ( digest[hi] != stored_digest[hi] )
            {
               throw new MQeException( 7, "data tampering" );
            }
         }
      }

      if ( data != null ) {
        bytes = data.length;
      }
    
      MQeTrace.trace( this, (short)0xbd87, 0x200000L, "Decode", String.valueOf(bytes) );
      return data;
   } // decodeData

   /**
    * Compress and encode a byte array.
    * 
    * @param _data
    *            Byte array to be encoded.
    * @param _offset
    *            Offset from the start of the byte array to the first byte to be
    *            encoded.
    * @param _length
    *            Number of bytes to be encoded.
    * @param channel
    *            The Communications channel that of this byte array.
    * @return byte[] The encoded byte array.
    * 
    * @exception java.lang.Exception
    *  
    */
   public byte[] encodeData( MQeChannel channel, byte[] _data,
         int _offset, int _length) throws Exception {

      // Null input is returned as null before authentication or tracing takes place.
      if (_data == null) {
         return _data;
      }

      // This can run a full local activation first when the authenticator has no identity yet, and
      // it throws 500 if that still yields none.
      authenticate();
      MQeTrace.trace(this, (short)0xbd86, 0x200000L, "Encode", String
            .valueOf(_length));
      byte[] data = MQe.sliceByteArray(_data, _offset, _length);

      // From this point on messages will be encoded using the attribute
      // information we have exchanged.
      if (channel != null && cryptor != null) {
         if (cryptor.digest() == true) {
            // In lastpending, this one message goes out with no digest, compression or encryption.
            // The state becomes enabled, so the next message is the first one wrapped, with
            // sequence 0.
            if (channelState == Channel_lastpending) {
               setChannelState( Channel_enabled );

               //	send this message in the clear
               return data;
            } else if (channelState == Channel_pending) { // exchange still pending
               // While the exchange is still pending, the raw slice is returned and skips
               // compression and encryption as well as the digest.
               return data;
            } else {
               waitEnable(); // wait for enablement of channel
            }

            // The wrapped form is a fields object holding the sequence number, a 20-byte SHA
            // digest of the plain data, and the data itself. decodeData unwraps the same three
            // fields.
            MQeFields fields = new MQeFields();
            byte digest[] = new byte[20]; // 20=sha

            MQeKey.sha(null, data, 0, data.length, digest, 0);
            // Pre-increment: starting from -1, the first wrapped message carries 0, the second 1,
            // and so on.
            fields.putInt(MQe_Attr_SeqNo, ++txSequenceNumber);
            fields.putArrayOfByte(MQe_Attr_Digest, digest);
            fields.putArrayOfByte(MQe_Attr_Data, data);
            data = fields.dump();
         } else if (channelState == Channel_lastpending) {
            setChannelState( Channel_enabled ); 
         }
      }

      // Encode order is digest wrap, then compress, then encrypt. decodeData undoes it in reverse,
      // so any change here must be mirrored there.
      if (compressor != null) {
         data = compressor.compress( channel, this, data );
      }

      // The Xor cryptor works without a key object; every other cryptor needs keyObject set, or
      // error 508 is raised.
      if (cryptor != null) {
         if (cryptor instanceof MQeXorCryptor ||
             keyObject != null) {
            data = cryptor.encrypt( channel, this, data);  
         } else {
            MQeTrace.trace( this, (short)0xbd85, 0x20000L, null );
            throw new MQeException( 508, null );
         }
      }

      MQeTrace.trace(this, (short)0xbd84, 0x200000L, "Encode", String
            .valueOf(data.length));
      return data;

   }

   /**
    * Is the incoming Attributes set acceptable to the rule 
    * held by this Attribute object. 
    * @param new_attributes  The new incoming attribute.
    * @return boolean        <code>true</code> if the incoming attribute 
    *                        is acceptable, <code>false</code> if it isn't.
    */
   public boolean isAcceptable( MQeAttribute new_attributes ) {

      // Without a rule, a fresh default rule is activated for this single check and is not kept.
      MQeAttributeRule lrule = rule;
      
      if (lrule == null) {
          lrule = new MQeAttributeDefaultRule();
          lrule.activate(this);
      }

      boolean acceptable = lrule.isAcceptable( new_attributes );
      MQeTrace.trace( this, (short)0xbd83, 0x200000L, String.valueOf(acceptable) );
      return acceptable;
   }

   /**
    * Return the authenticator being used by this Attribute object.
    * @return the authenticator being used by this Attribute object.
    */
   public MQeAuthenticator getAuthenticator() {
      return authenticator;
   }

   /**
    * Return the compressor being used by this Attribute object.
    * @return the compressor being used by this Attribute object.
    */
   public MQeCompressor getCompressor() {
      return compressor;
   }

   /**
    * Return the encryptor being used by this Attribute object.
    * @return the encryptor being used by this Attribute object.
    */
   public MQeCryptor getCryptor() {
      return cryptor;
   }

   /**
    * Return the current value of the key.
    * @param mandatory	true if the key must exist
    * @return    the current value of the key.
    * @exception  com.ibm.mqe.MQeException
    */
   public MQeKey getKey( boolean mandatory ) throws MQeException {
      // Non-mandatory callers get null when no key is set; mandatory callers get error 6.
      if (mandatory) {
         if ( keyObject == null ) 
            throw new MQeException( 6, "No attribute key object" );
      }
      return keyObject;
   }

   /**
    * Return the registry of the target queue manager.
    * @return the registry of the target queue manager.
    */
   public MQeRegistry getRegistry() {
       return registryObject;
   }

   /**
    * Return the name of the target queue manager .
    * @return the name of the target queue manager.
    */
   public String getTarget() {
      return targetName;
   }

   /**
    * Return the attribute's rule.
    * This is the rule used by this current attribute
    * object.
    * @return the attribute's rule.
    */
   public  MQeAttributeRule getRule() 
   {	
       return rule;
   }

   /**
    * Return the key type that is used or collected by the current selected attribute.
    * Note: This method does not create a key based upon the key type,
    *       e.g. Public key. Instead, it returns an instantiated key
    *       component to be used to collected in the key generation process.
    * @return an instance of the key object.
    */
   public MQeKey keyType() throws Exception {
      MQeKey  akey = null;
      int  atype = 0;
      int  ctype = 0;
      
      if ( authenticator != null ) {
         atype = authenticator.getKeyType();
      }
      if ( cryptor != null ) {
         ctype = cryptor.getKeyType();
      }
      // The larger of the authenticator's and cryptor's key types wins. For example, 1 and 2 load
      // keyClasses[2].
      if ( atype > ctype ) {
         ctype = atype;
      }

      // is there any key to load?
      if ( ctype > 0 && keyObject == null ) {
         // A key class is loaded only when no key object exists yet, otherwise null is returned. A
         // type above 2 would index past the table.
         akey = (MQeKey)MQe.loadObject( keyClasses[ctype] );
      }

      return akey;
   }

   /**
    * Process a channel control.
    * @param  channel   The channel that received this edit request.
    * @param _fields   The fields containing the description of the control to apply.
    * @return          The fields containing the reply data.
    * @exception       java.lang.Exception
    */
   public MQeFields processControl( MQeChannel channel,
                           MQeFields _fields )
                           throws Exception
   {
      MQeFields RequestReply = new MQeFields();
      MQeAttribute newAtt = null;

      // The function byte selects the step: -1 stores a proposed set, 0 switches to a stored set,
      // 2 is a key creation step.
      switch( _fields.getByte( MQe_Attr_Function ) )
      {
         case Attr_Change_Request:
            //	save new attributes
            MQeTrace.trace( this, (short)0xbd82, 0x200000L, "request 1" );
            newAtt = new MQeAttribute();
            newAtt.activateSlave( channel, _fields, RequestReply );
            // The new set is kept by the channel until commit, and its id goes back to the
            // requester.
            RequestReply.putAscii( MQe_Attr_ChangeId, channel.persistentPut( newAtt ) );
            break;

         case Attr_Change_Commit:
            // Commits are serialized on a private lock object, not on this, so they do not wait on
            // a change() running on the same object.
            synchronized( lock ) {
               //	switch over from old attributes to new
               MQeTrace.trace( this, (short)0xbd81, 0x200000L, "request 2" );
               String changeID = _fields.getAscii( MQe_Attr_ChangeId );
               // The stored set is removed once it has been fetched, so each change id can be
               // committed only once.
               newAtt = (MQeAttribute)channel.persistentGet( changeID );
               channel.persistentRemove( changeID );

               if (authenticator != null)
                  authenticator.close( channel, this );
               if (cryptor != null)
                  cryptor.close( channel, this );
               if (compressor != null)
                  compressor.close( channel, this );

               authenticator = newAtt.getAuthenticator();
               cryptor = newAtt.getCryptor();
               compressor = newAtt.getCompressor();
               if (newAtt.getRegistry() != null) {
                  setRegistry( newAtt.getRegistry() );
               }
               setTarget( newAtt.getTarget() );

               // A commit sends no reply fields.
               RequestReply =null;
            }
            break;

         case Attr_SharedKey_Creation:
            MQeTrace.trace( this, (short)0xbd7f, 0x200000L, "key" );
            // The key class named by the sender is loaded only on the first key step. Later steps
            // reuse the same key object.
            if (keyObject == null)
               keyObject = (MQeKey)MQe.loadObject( _fields.getAscii( MQe_Attr_KeyType ) );
            RequestReply = keyObject.processControl( channel, this, _fields );
            break;

         default:
            throw new MQeException( 2, "Bad request" );
      }

      return RequestReply;
   } // processControl

   /**
    * Query the attribute characteristics
    * @return fields containing the command information
    */
   public MQeFields query() throws Exception {
       MQeFields _fields = new MQeFields();
       
       _fields.putAscii( MQe_Attr_Type, type() );
       if (authenticator != null) {
          _fields.putAscii( MQe_Attr_AuthType, authenticator.type() );
       }
       if (compressor != null) {
           _fields.putAscii( MQe_Attr_CompType, compressor.type() );
       }
       if (cryptor != null) {
           _fields.putAscii( MQe_Attr_CryptType, cryptor.type() );
       }
       if (rule != null) {
           _fields.putAscii( MQe_Attr_RuleType, rule.type() );
       }
       if ( targetName != null ) {
           _fields.putAscii( MQe_Attr_RegistryName, targetName );
       }
       return _fields;
   } // query

   /**
    * Query the attribute characteristics
    * @param _fields the fields to process
    * @return new Attribute activated as required
    */
   public static MQeAttribute queryReply( MQeFields _fields ) throws Exception {
       MQeAttribute att = null;
       
       // Null input gives a null result. Otherwise the type field is required, and each optional
       // field adds its component.
       if ( _fields != null ) {
          MQeAuthenticator  newAuthenticator = null;
          MQeCryptor        newCryptor = null;
          MQeCompressor     newCompressor = null;
          MQeAttributeRule  newRule = null;
       
            if (_fields.contains( MQe_Attr_AuthType )) {
                newAuthenticator = (MQeAuthenticator)MQe.loadObject( _fields.getAscii( MQe_Attr_AuthType ) );
            }
            if (_fields.contains( MQe_Attr_CryptType )) {
                newCryptor = (MQeCryptor)MQe.loadObject( _fields.getAscii( MQe_Attr_CryptType ) );
            }
            if (_fields.contains( MQe_Attr_CompType )) {
                newCompressor = (MQeCompressor)MQe.loadObject( _fields.getAscii( MQe_Attr_CompType ) );
            }
            if (_fields.contains( MQe_Attr_RuleType )) {
                newRule = (MQeAttributeRule)MQe.loadObject( _fields.getAscii( MQe_Attr_RuleType ) );
            }
            // The attribute class itself is loaded from the type name, so subclasses are rebuilt
            // as their own class before activation.
            att = (MQeAttribute)MQe.loadObject( _fields.getAscii( MQe_Attr_Type ) );
            
            att.activate( newRule, newAuthenticator, newCryptor, newCompressor );
            
            if ( _fields.contains( MQe_Attr_RegistryName ) ) {
                att.setTarget( _fields.getAscii( MQe_Attr_RegistryName ) );
            }
       }
       return att;
   } // queryReply
   
   /**
    * The sequence number of the required side of the link.
    * @param tx
    * @return the sequence number.
    */
   public int sequenceNumber( boolean tx ) {
        int  seqNo = 0;
        
        if ( tx ) {
        	// we should be busy queueing messages to remote
        	seqNo = txSequenceNumber;
        } else {
        	// we should be busy sucking messages from remote
        	seqNo = rxSequenceNumber;
        }
        return seqNo;
    }
   
   /**
    * Set the attribute set state of the communications.
    * @param _channelState new state to be set 
    * @exception  com.ibm.mqe.MQeException
    */
   public void setChannelState(int  _channelState)
                               throws Exception
   {
      // Channel_* are final int fields with constant initializers, so the language allows them as
      // case labels even though they are instance fields.
      switch (_channelState) {
         case Channel_disabled:
             _channelState = Channel_disabled;
             break;

         case Channel_pending:
            // So activateSlave and slaveResponse on a real channel succeed only while the state is
            // still disabled; a second exchange on the same object throws 12.
            if ( channelState == Channel_disabled ) {
               _channelState = Channel_pending;
            } else {
               throw new MQeException( 12, "invalid state change" );
            }
            break;

         case Channel_lastpending:
            if ( channelState == Channel_pending ) {
               _channelState = Channel_lastpending;
            } else {
               throw new MQeException( 12, "invalid state change" );
            }
            break;

         case Channel_enabled:
            // Resetting to -1 means the first digested message sent after each enable carries
            // sequence number 0.
            if ( channelState == Channel_pending || channelState == Channel_lastpending ) {
               txSequenceNumber = -1; // next send is zero
               _channelState = Channel_enabled;
            } else {
               throw new MQeException( 12, "invalid state change" );
            }
            break;

         // Values outside the four channel states disable the channel instead of throwing.
         default:
            // other than channel states treat as disable
            _channelState = Channel_disabled;
            break;
      }

      // The field changes only here, after the switch has accepted the move, so a rejected move
      // leaves the old state in place.
      channelState = _channelState;
   } // setChannelState

   /**
    * Set the authenticator for this Attribute object.
    * @param   _authenticator     The authenticator to be used.
    */
   protected void setAuthenticator( MQeAuthenticator _authenticator ) {
      authenticator = _authenticator;
   } // setAuthenticator

   /**
    * Set the encryptor for this Attribute object.
    * @param _cryptor       New encryptor for this Attribute object.
    */
   protected void setCryptor( MQeCryptor _cryptor ) {
      cryptor = _cryptor;
   }

   /**
    * Set the compressor for this Attribute object.
    * @param _compressor compressor for this Attribute object. 
    */
   protected void setCompressor( MQeCompressor _compressor ) {
      compressor = _compressor;
   }

   /**
    * Set the key value.
    * @param key    The new key to be used.
    * @exception  com.ibm.mqe.MQeException
    */
   public void setKey(  com.ibm.mqe.MQeKey key ) throws MQeException {
      // can only record one key
      if ( keyObject == null ) {
         // Write once: a second call throws 12 even with the same key. Setting null leaves the
         // slot open.
         keyObject = key;
      } else {
         throw new MQeException( 12, "illegal SetKey" );
      }
   }

   /**
    * Set the registry to be used by this Attribute object.
    * @param new_registry the registry to be used
    * @exception  com.ibm.mqe.MQeException
    */
   public void setRegistry( MQeRegistry new_registry )
                               throws MQeException {
       // Write once, like setKey; a later commit or activateSlave call fails with 12 if the
       // registry is already set.
       if ( registryObject == null )
       {
          registryObject = new_registry;
       }
       else
       {
          throw new MQeException( 12, "illegal SetRegistry" );
       }
   } // setRegistry

   /**
    * Set the name of the target queue manager.
    * @param _targetName  The target qmgr name as supplied.
    * @exception  com.ibm.mqe.MQeException
    */
   public void setTarget( String _targetName )
                             throws MQeException {
       // Write once: a second non-null assignment throws 12. setTarget(null) leaves the slot open.
       if ( targetName == null )
       {
          targetName = _targetName;
       }
       else
       {
          throw new MQeException( 12, "illegal SetTarget" );
       }
   } // setTarget

   /**
    * Be sure that a key is present is required.
    * @exception  com.ibm.mqe.MQeException
    */
   public void checkKey() throws MQeException {
      // enter with keyObject selected
      if (cryptor != null) {
        // A cryptor that carries its own key may run without a preset key.
        if ( keyObject == null && cryptor.carryAKey() == false ) {
          throw new MQeException( 508, "No preset key!" );
       }
     }
   } // checkKey

   /**
    * Handle the server's response, if there is one.
    * @param channel  The communications channel object.
    * @param fields   The data received.                  
    * @exception  java.lang.Exception
   */
   public void slaveResponse( MQeChannel channel, 
                            MQeFields  fields )
                            throws Exception
   {
      MQeTrace.trace( this, (short)0xbd7e, 0x200000L, null );
      // Only components that got reply data are notified; a missing reply field is skipped
      // silently.
      if ( compressor != null && fields.contains( MQe_Attr_CompressData ) == true ) {
         compressor.slaveResponse( channel, this, fields.getArrayOfByte( MQe_Attr_CompressData ) );
      }

      if ( cryptor != null && fields.contains( MQe_Attr_CryptorData ) == true ) {
         cryptor.slaveResponse( channel, this, fields.getArrayOfByte( MQe_Attr_CryptorData ) );
      }

      if ( authenticator != null && fields.contains( MQe_Attr_AuthenticData ) == true ) {
         authenticator.slaveResponse( channel, this, fields.getArrayOfByte( MQe_Attr_AuthenticData ) );
      }
      // A real channel moves to pending here, which requires the state to still be disabled.
      if ( channel != null) {
         //	not just a local call
         setChannelState( Channel_pending );
         // With a key present, key activation is left to finish the exchange. Without one, the
         // channel is enabled straight away.
         if ( ( authenticator != null || cryptor != null ) &&
            getKey( false ) != null )
         {
            //	we are expecting to use an exchanged key
            getKey( true ).activate( channel, this );
         } else {
            //	no exchanged key so enable the channel
            setChannelState( Channel_enabled );
         }
      }
   } // slaveResponse

   // local methods

   private void waitEnable() throws Exception {
      // With count starting at 10 and the pre-decrement test, the loop sleeps at most 9 times at
      // 500 ms, which is 4.5 seconds, before throwing 14.
      int count = 10;
      while ( channelState != Channel_enabled ) {
         if ( --count < 1 )
         {
            throw new MQeException( 14, "Wait timeout" );
         }

         Thread.sleep( 500 ); // wait for up to 4.5 seconds
      }
   } // waitEnable

   /**
    * Used by the administration utilities to validate
    * the queue manager field contents in the message header
    * @param selectedCryptor
    * @return boolean indicating validity
    */
   static protected boolean isValidCryptorForMsgAttr( String selectedCryptor )
   {
      // Do a comparison against the currently abstracted cryptors
      // Need to use abbreviate because we store strings with this at the QMgr level
      if (    selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_DESCryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_3DESCryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_RC4Cryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_RC6Cryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_MARSCryptor], 1 ) )
         )
         return true;
      else
         return false;
   } // isValidCryptorForMsgAttr

   /**
    * Used by the administration utilities to validate
    * the user class field contents in a prebuilt queue manager
    * @param selectedCryptor
    * @return boolean indicating validity
    */
   static public boolean isSymCryptor( String selectedCryptor )
   {
      // Do a comparison against the currently abstracted cryptors
      // Need to use abbreviate because we store strings with this at the QMgr level
      if (    selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_DESCryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_3DESCryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_RC4Cryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_RC6Cryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_MARSCryptor], 1 ) )
           || selectedCryptor.equals( MQe.abbreviate( Cryptor_Names[MQe_Attr_XorCryptor], 1 ) )
         )
         return true;
      else
         return false;
   } // isSymCryptor

   /**
    * Used by the administration utilities to validate
    * the queue manager field contents in the message header
    * @param selectedCompressor
    * @return boolean indicating validity
    */
   static protected boolean isValidCompressorForMsgAttr( String selectedCompressor )
   {
      // Do a comparison against the currently abstracted compressors
      // Need to use abbreviate because we store strings with this at the QMgr level
      if (    selectedCompressor.equals( MQe.abbreviate( Compressor_Names[MQe_Attr_RleCompressor], 1 ) )
           || selectedCompressor.equals( MQe.abbreviate( Compressor_Names[MQe_Attr_GZIPCompressor], 1 ) )
           || selectedCompressor.equals( MQe.abbreviate( Compressor_Names[MQe_Attr_LZWCompressor], 1 ) )
         )
         return true;
      else
         return false;
    } // isValidCompressorForMsgAttr
} // MQeAttribute
