package com.ibm.mqe;

/**
*
*<h1>Adapter Class</h1>This is the basic MQSeries Everyplace adapter object from which
*all other adapters are derived.
*
*@see MQe
*/


public class MQeAdapter extends MQe
{
	/**	Version Array
	*/
	public static short[] version = {2,0,0,6};
/**
*<BR>Adapter option naming the file, directory, or resource to perform I/O with.
*/
	public static final String MQe_Adapter_FILENAME = "<FILENAME>";
/**
*<BR>Adapter option for a filter expression used to limit a directory listing.
*/
	public static final String MQe_Adapter_FILTER = "<FILTER>";
/**
*<BR>Adapter option requesting a directory list.
*/
	public static final String MQe_Adapter_LIST = "<LIST>";
/**
*<BR>Adapter option requesting an existence test.
*/
	public static final String MQe_Adapter_EXISTS = "<EXISTS>";
/**
*<BR>Adapter option requesting a rename.
*/
	public static final String MQe_Adapter_RENAME = "<RENAME>";
/**
*<BR>Adapter option requesting the byte counts from status().
*/
	public static final String MQe_Adapter_BYTECOUNTS = "<BYTECOUNTS>";
/**
*<BR>Adapter option requesting read access.
*/
	public static final String MQe_Adapter_READ = "<READ>";
/**
*<BR>Adapter option requesting update access.
*/
	public static final String MQe_Adapter_UPDATE = "<UPDATE>";
/**
*<BR>Adapter option requesting write access.
*/
	public static final String MQe_Adapter_WRITE = "<WRITE>";

  	// Activation state, cleared by deActivate()
  	protected String fileId = null;
  	protected Object options = null;
  	protected Object parameter = null;
  	protected MQeFields qos = null;

/**Activate adapter after construction using passed in object parameters
*@param fileId String the data resource identifier
*@param parameter Object adapter parameter, an MQeAttribute enables encoding/decoding
*@param options Object options used to affect behavior of the adapter
*@param permissions int
*@param byteCountSpec int
*@exception com.ibm.mqe.MQeException Activation failed
*/

   public void activate(
   		String fileId,
		Object parameter,
		Object options,
		int permissions,
		int byteCountSpec
   		)
   	throws Exception
	{

    // The superclass activation runs before the fields below are recorded.
    super.activate();

	// Record parameters supplied
	//

  	this.fileId = fileId;
  	this.parameter = parameter;
  	this.options = options;

	//
	// Initialize the QoS information
	//

  	qos = new MQeFields();

  	// The counters start at zero on every activation, so status byte counts cover only the current
  	// activation.
  	qos.putInt("BytesRead", 0);
  	qos.putInt("BytesWritten", 0);
  	qos.putInt("Errors", 0);
  	qos.putInt("Retry", 0);

  }

  protected byte[] attributeDecode(byte[] rData)
 	throws Exception
  {
  	if (parameter instanceof MQeAttribute){
  		// Decoding applies only when the activation parameter is an MQeAttribute; any other
  		// parameter returns the data unchanged.
  		rData = attributeDecode(rData, (MQeAttribute) parameter);
  		}
  	return rData;
  }

  protected byte[] attributeDecode(byte[] data, MQeAttribute attributes)
  	throws Exception
  {
  	MQeCryptor cryptor;
  	MQeCompressor compressor;

	// Decrypt data first then decompress
	//

    cryptor = attributes.getCryptor();
	compressor = attributes.getCompressor();

	// Decryption precedes decompression, exactly reversing attributeEncode; changing one order
	// without the other breaks round trips.
	if (cryptor != null) {
      	data = cryptor.decrypt(null, attributes, data);
    }

	if (compressor != null) {
		data = compressor.decompress(null, attributes, data);
	}

	return data;
  }

  protected byte[] attributeEncode(byte[] data)
 	throws Exception
  {
  	if(parameter instanceof MQeAttribute){
  		data = attributeEncode(data, (MQeAttribute) parameter);
  	}
  	return data;
  }

  protected byte[] attributeEncode(byte[] data,  MQeAttribute attributes)
  	throws Exception
  {
  	MQeCryptor cryptor;
  	MQeCompressor compressor;

	// Compress data first then encrypt
	//

    cryptor = attributes.getCryptor();
	compressor = attributes.getCompressor();

	// Compression runs before encryption, the mirror of attributeDecode.
	if (compressor != null) {
		data = compressor.compress(null, attributes, data);
	}

    if (cryptor != null) {
		data = cryptor.encrypt(null, attributes, data);
    }

	return data;
  }

  // Check options for required string
  //

  protected boolean checkOption(Object options, String type)
	throws Exception
  {
  	if (options instanceof String) {
		// Options are matched by substring, so an options string such as "<READ><WRITE>" satisfies
		// both MQe_Adapter_READ and MQe_Adapter_WRITE; non-String options never match.
		return (((String) options).indexOf(type) > -1);
	}

	return false;
  }

  protected boolean checkOption(String type)
	throws Exception
  {
  	return checkOption(options, type);
  }

/**
*Close adapter
*@param handle Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void close(Object handle)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

/**
*Perform a control operation on the adapter
*@param option Object
*@param data Object
*@return Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public Object control(Object option, Object data)
  	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

/**
*Return the file identifier supplied on activation
*@return String
*/
  public String descriptor()
	throws Exception
  {
	return fileId;
  }

/**
*Test equality
*@param handle Object
*@return boolean
*/
  public boolean equals(Object handle) {

  	boolean retVal;

   	if ((retVal = handle instanceof String) == true) {
   		// A String handle is compared to the file identifier, so an adapter equals its own file
   		// name; a null fileId never matches.
   		retVal = fileId != null && fileId.equals((String) handle);
   	}
   	else {
   		retVal = super.equals(handle);
   	}

	return retVal;
  }

/**Implement file deletion
*@param handle Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void erase(Object handle)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

/**Open adapter
*@param handle Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void open(Object handle)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

  protected long qosIncrement(String field, long amount)
	throws Exception
  {
	// The qos fields exist only between activate and deActivate; calling this outside that window
	// throws NullPointerException.
	return qos.updateValue(field, amount);
  }

  public MQeFields qualityOfService(Object handle)
  {
	// The live qos fields are returned, so callers see and can alter the counters; null before
	// activation or after deActivate.
	return qos;
  }

/**
*Read data from adapter
*@param handle
*@param blockSize
*@return byte[]
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  	public byte[] read(Object handle, int blockSize)
		throws Exception
	{
		throw new MQeException(2,"Not supported");
	}
/**
*Read data from adapter up to EOF
*@param handle Object
*@return byte[]
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  	public byte[] readEOF(Object handle)
		throws Exception
	{
		throw new MQeException(2,"Not supported");
	}
/**
*Implement read a line of String from Adapter
*@param handle Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
   public	String readln(Object handle)
     	throws Exception
	{
		throw new MQeException(2,"Not supported");
	}

/**
*Implement generic deserialization of an object
*@param handle Object
*@return Object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public Object readObject(Object handle)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

/**
*Return the byte counts if the handle contains MQe_Adapter_BYTECOUNTS
*@param handle Object
*@return String
*@exception com.ibm.mqe.MQeException for any other status request (not supported)
*/

  public String status(Object handle)
	throws Exception
  {
	String	mqeString;

  	StringBuffer buffer;

	// Do a bytes transferred
	//

  	if (checkOption(handle, MQe_Adapter_BYTECOUNTS)){

		buffer = new StringBuffer();

		// The result reads like "Bytes=(Read=10,Written=4,Errors=0)"; the Retry counter is not
		// included.
		buffer.append("Bytes=(");

		buffer.append("Read=");

		buffer.append(qos.getInt("BytesRead"));

		buffer.append(",");

		buffer.append("Written=");

		buffer.append(qos.getInt("BytesWritten"));

		buffer.append(",");

		buffer.append("Errors=");

		buffer.append(qos.getInt("Errors"));

		buffer.append(")");

    }

	// Others Not Implemented
	//
	else {
		throw new MQeException(2,"Not supported");
  	}

	/* Return status buffer */
	mqeString = buffer.toString();
	return mqeString;
  }
/**
*Write data to adapter
*@param handle
*@param blockSize
*@param value byte[]
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void write(Object handle, int blockSize, byte[] value)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }
/**
*Write a line of String to Adapter
*@param handle Object
*@param line String
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void writeln(Object handle, String line)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }
/**
*Implement generic serialization of an object
*@param handle
*@param object
*@exception com.ibm.mqe.MQeException Always (not supported)
*/
  public void writeObject(Object handle, Object object)
	throws Exception
  {
	throw new MQeException(2,"Not supported");
  }

/**
 * Deactivate Adapter
 */
public void deActivate() {
	// Clearing qos means status and qosIncrement fail until activate is called again.
	fileId = null;
	options = null;
	parameter = null;
	qos = null;

}
}
