package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeTrace;

/**
* MQeCommunicationsAdapter is the base class which is used to define an
* MQe transport mechanism.
*/
public abstract class MQeCommunicationsAdapter 
{
	public static short[] version = {2, 0, 0, 6};

	/**
	* This key defines the default class to use for the MQeCommunicationsAdapter.
	*/
	public final static String COMMS_ADAPTER_CLASS = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.class";

	/**
	* This property is used to determine the destination address that the MQe
	* adapter is running on.
	*/
	public final static String COMMS_ADAPTER_ADDRESS = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.address";

	/**
	* This property is used to determine the port number that the Adapter should
	* open when it is in listening mode.
	*/
	public final static String COMMS_ADAPTER_PORT	 = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.port";

	/**
	* This property is used to determine whether the Adapter is in listening
	* mode or not. The only allowed value is true  and the checked is 
	* case insensitive.
	*/
	public final static String COMMS_ADAPTER_LISTEN = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen";
	
	/**
	* This property is used to determine whether the adapter uses a persistent
	* connection between the MQe client and the MQe server.
	*/
	public final static String COMMS_ADAPTER_PERSIST = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.persist";

	/**
	* This property is used to determine the servlet which will process any HTTP requests
	*/
	public final static String COMMS_ADAPTER_SERVLET = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.servlet";
	
	/**
	* This property is used to determine the number of times to retry an initial connection before giving up
	*/
	public final static String COMMS_ADAPTER_RETRIES = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.retries";

	/**
	* This property is used to determine how long the adapter will wait for a response
	*/
	public final static String COMMS_ADAPTER_TIMEOUT = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.timeout";

	/**
	* This property is used to set the packet size to be used in writing data to the stream.
	*/
	public final static String COMMS_ADAPTER_PKTSIZE = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.packetSize";

	/**
	* This property is used to tell the adapter statemachine not to persist
	*/
	public final static String COMMS_ADAPTER_NOPERSIST = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.nopersist";
	
	/**
	* This property is used to tell the adapter how many messages are in a group.
	*/
	public final static String COMMS_ADAPTER_GROUP_SIZE = "com.ibm.mqe.adapter.MQeCommunicationsAdapter.groupSize";

	/**
	* This property is used to tell the adapter the current variance of the group.
	*/
	public final static String COMMS_ADAPTER_VARIANCE = "com.ibm.mqe.adapters.MQeCommunicationsAdapter.variance";
	

	
	/**
	* This property value is used for the statemachine to persist
	*/
	public final static String MQe_Adapter_PERSIST = "<PERSIST>";

	/**
	* This property value is used for the statemachine not to persist
	*/	
	public final static String MQe_Adapter_NOPERSIST = "<NOPERSIST>";
	
	
	/**
	*
	* MQeCommunicationsAdapter uses this boolean to see if the adapter should be persistent.
	*
	*/
	protected boolean persistentAdapter = false;

	/**
	* 
	* MQeCommunicationsAdapter uses this boolean to see if we are a listening adapter.
	*
	*/
	protected boolean listeningAdapter = false;

	/**
	* 
	* MQeCommunicationsAdapter uses this boolean to see if we are a responder adapter.
	*
	*/
	protected boolean responderAdapter = false;

	/**
	 * The integer settings below start at -1 to mean not yet set.
	 */
	protected int adapterBytesRead = 0;
	
	protected int adapterPulse = -1;
	
	protected int adapterSocketTimeout = -1;

	protected int adapterPacketSize = -1;
	
	protected int adapterMaxRetries = -1;

	/**
	* This method should understand what to wait for and create an object of type 
	* MQeCommunicationsAdapter to represent it.
	*/
	public abstract MQeCommunicationsAdapter waitForContact(MQePropertyProvider properties) throws Exception;

	/**
	* This method is used to open the adapter.
	*/
	public abstract void open() throws Exception;

	/**
	* This method is used to write the data to the transport mechanism.
	*/
	public abstract void writeData(byte[] myData) throws Exception;

	/**
	* This method is used to write back response specific data.
	*/
	public abstract void writeResponse(byte[] myData) throws Exception;

	/**
	* This method is used to read data from the transport mechanism.
	*/
	public abstract byte[] read() throws Exception;

	/**
	* This method is used to close the adapter.
	*/
	public abstract void close() throws Exception;

	/**
	* This method is used to close the adapter temporarily.
	* Some communication channels might wish to perform a different course of action
	* when releasing a particular adapter resource than when closing a particular adapter
	* resource.
	*/
	public abstract void temporaryClose() throws Exception;


	/**
	* This method generates a new adapter from the supplied properties.
	*/
	public final static MQeCommunicationsAdapter createNewAdapter(MQePropertyProvider adapterProps) throws Exception
	{
		// Entry and exit trace the whole property set and then the end of creation.
		MQeTrace.trace("com.ibm.mqe.adapters.MQeCommunicationsAdapter", (short)-1200, 4L, adapterProps);

		// The concrete adapter class is taken from the class property, so that property must be
		// set or loading the object fails.
		MQeCommunicationsAdapter resultObject = (MQeCommunicationsAdapter)MQe.loadObject(adapterProps.getProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_CLASS));
		String listener = adapterProps.getProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_LISTEN);
		// Only "true" in any case, such as "TRUE", sets listening mode; a missing value or any
		// other value leaves the default false.
		if ((null != listener) && (true == listener.toLowerCase().equals("true")))
			resultObject.listeningAdapter = true;
			
		// The persist property is parsed by the same rule as listen and reuses the same local
		// variable.
		listener = adapterProps.getProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_PERSIST);
		if ((null != listener) && (true == listener.toLowerCase().equals("true")))
			resultObject.persistentAdapter = true;

		// Activation runs after both flags are set, so activate can depend on listening and
		// persistent mode.
		resultObject.activate(adapterProps);

		MQeTrace.trace("com.ibm.mqe.adapters.MQeCommunicationsAdapter", (short)-1201, 8L);
		return resultObject;
	}

	/**
	* This method is used to determine if the adapter is persisting.
	*/
	public boolean adapterIsPersistent()
	{
		return persistentAdapter;
	}

	/**
	* This method is used for any activation that needs to be done.
	*/
	public abstract void activate(MQePropertyProvider props) throws Exception;
}
