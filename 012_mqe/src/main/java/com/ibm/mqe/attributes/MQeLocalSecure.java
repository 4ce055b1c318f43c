package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeTrace;

/**
 * Saves and restores one byte array through a fields adapter, protected by the symmetric cryptor
 * of the given attribute. The name and location come from open.
 */
public class MQeLocalSecure extends MQe
{
    public static short[] version = {2,0,0,6};
    
	// registryName and location are set by the open call
	
	protected MQeAdapter adapter = null;
	protected String registryName = "";
	protected String location = "";
	
	protected static String adapterClassName = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";
	
	static {

	  // The choice is made once, at class load. setAdapterClass can still override it later.
	  if( MQe.isCLDC() )
		adapterClassName = "com.ibm.mqe.adapters.MQeMidpFieldsAdapter";
    }
    
    /**
     * The adapter class is static, so it applies to every instance. A null alias, or one that does
     * not resolve, leaves the current class unchanged.
     */
    public static void setAdapterClass(String adapterClassAlias)
    {
    	String resolved_adapterClass = null;
    	if( adapterClassAlias != null )
    		resolved_adapterClass = MQe.resolveAlias(adapterClassAlias);
    			
    	if( resolved_adapterClass != null )
    	{
    		adapterClassName = resolved_adapterClass;
    	}
    }
    
	
	private static final String XOR_CRYPTOR = "com.ibm.mqe.attributes.MQeXorCryptor";
	private static final String DES_CRYPTOR = "com.ibm.mqe.attributes.MQeDESCryptor";
	private static final String TRIPLE_DES_CRYPTOR = "com.ibm.mqe.attributes.MQe3DESCryptor";
	private static final String RC4_CRYPTOR = "com.ibm.mqe.attributes.MQeRC4Cryptor";
	private static final String RC6_CRYPTOR = "com.ibm.mqe.attributes.MQeRC6Cryptor";
	private static final String MARS_CRYPTOR = "com.ibm.mqe.attributes.MQeMARSCryptor";

    /**
     * Open a new locally saved object.
     * @param registryName Identifier for this locally secured object.
     * @param location Either a directory or a name of a database
     */
	public void open(String registryName, Object location)
	{
		this.registryName = registryName;
		// A location that is not a String throws ClassCastException. Without open, write and read
		// use empty strings.
		this.location = (String)location;

        return;
	}
	
	
    /**
     * Write data to a locally saved object.
     * The attribute is activated with a local key and the data is written
     * through the adapter.
     *
     * @param data An array of bytes containing the data to save.
     * @param attribute The attribute whose symmetric cryptor protects the data.
     * @param key Either "" or a string of hex digits describing the symmetric key 
     * to be applied to the data..
     */
	public void write(byte[] data, MQeAttribute attribute, String key) throws Exception
	{
		// Both checks run before the key is set, so a rejected attribute is left unchanged.
		if (attribute.getCryptor() == null) {
            MQeTrace.trace(this, (short) -3100, 131072L, "no cryptor");
			throw new MQeException(504, "no cryptor"); 
		}

		if (!attribute.isSymCryptor(attribute.getCryptor().type())) {
            MQeTrace.trace(this, (short) -3102, 131072L, "illegal cryptor");
			throw new MQeException(504, "illegal cryptor"); 
		}
		           
        MQeTrace.trace(this, (short) -3101, 131072L, null);
           
        // Use a local key built from the given key string
	    MQeKey a_key = new MQeKey();
	    // The attribute's key is replaced by this local key for this call and later ones.
	    a_key.setLocalKey(key);
        attribute.setKey(a_key);
	                   
	    // Build a transport buffer
        MQeFields tb = new MQeFields();

        // Activate the attribute and put the data in the buffer
        attribute.activateMaster(null, tb);
        // This field name must match the one read back at the end of read.
        tb.putArrayOfByte("MQe_local_secure_data", data);
        
      // Activate the adapter and write the data to the location
      adapter = (MQeAdapter)MQe.loadObject(adapterClassName);
      // Each call loads a fresh adapter. The mode string must be "<WRITE>" here and "<READ>" in
      // read.
      adapter.activate(registryName, attribute, "<WRITE>", 0, 0);
      adapter.open(location);
      adapter.writeObject(null,tb);
      adapter.close(null);
	}
	
    /**
     * Read data from a locally saved object.
     * The attribute is activated with a local key and the data is read
     * through the adapter.
     *
     * @param attribute The attribute whose symmetric cryptor protects the data.
     * @param key Either "" or a string of hex digits describing the symmetric key 
     * to be applied to the data..
     * @return the saved data.
     */
	public byte[] read(MQeAttribute attribute, String key)
	throws Exception
	{
		try {
	    	if (attribute.getCryptor() == null) {
	            MQeTrace.trace(this, (short) -3104, 131072L, "no cryptor");
				throw new MQeException(504, "no cryptor"); 
			}
		    	
			if (!attribute.isSymCryptor(attribute.getCryptor().type())) {
	            MQeTrace.trace(this, (short) -3106, 131072L, "illegal cryptor");
				throw new MQeException(504, "illegal cryptor"); 
			}
		    	
	           
	        MQeTrace.trace(this, (short) -3105, 131072L, null);
           
	        // Use a local key built from the given key string
		    MQeKey a_key = new MQeKey();
		    a_key.setLocalKey(key);
	        attribute.setKey(a_key);
	                   
	        // Start from a clean transport buffer
	        attribute.activateMaster(null, new MQeFields());
	           
			// Try to read an object of type encrypted data from the adapter
	        adapter = (MQeAdapter)MQe.loadObject(adapterClassName);
	        adapter.activate(registryName, attribute, "<READ>", 0, 0);
	        adapter.open(location);
	        MQeFields fields = (MQeFields) adapter.readObject(null);
	        adapter.close(null);

	      return fields.getArrayOfByte("MQe_local_secure_data");
		} catch (Exception e) {
            MQeTrace.trace(this, (short) -3107, 131072L, "read exception = "+e);
			if (e instanceof MQeException) {
				MQeException exception = (MQeException)e;
				// Only code 7 is reworded, and it keeps its code. Everything else, including the
				// 504 checks above, is traced and rethrown unchanged.
				if (exception.code() == 7)
				   throw new MQeException(7, "wrong cipher or key");
			}
			throw e;
		}
		 
	}
}
