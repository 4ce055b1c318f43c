package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;
import java.util.Properties;

/**
 * An MQe TCP/IP communications adapter which uses HTTP authentication to protect Web based transport.
 *
 * This class is an MQe internal implementation class. Applications should not reference,
 * create or use instances of this class directly or by any other means.
 */
public class MQeWESAuthenticationAdapter extends MQeTcpipAdapter
{
	/**
	 * The version identifier for this component.
	 * The numbers represent version, major, minor and beta revision numbers.
	 */
	public static short[] version = {2, 0,  0,  6};			// MQE_VERSION

	protected Hashtable headerRecords = null;		// user visible header records in http message header
	protected String servelet = "?Channel";			// default servlet path

	// authentication setting and helper methods
	private static String deviceName = "UnknownDevice";
	private static String auth = null;
	private static String challengeInfo = null;

	// last data written
	private byte[] data = null;

	// base64 encoding code
	private final static byte[] b64a =
		("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"abcdefghijklmnopqrstuvwxyz" +
		"0123456789+/=").getBytes();

	private static final String AP_AUTH_NEEDED = "www-authenticate:";
	private static final String AP_AUTH_SUPPLIED = "\r\nAuthorization: Basic ";
	private static final String TP_AUTH_NEEDED = "proxy-authenticate:";
	private static final String TP_AUTH_SUPPLIED = "\r\nProxy-Authorization: Basic ";
	private static String authNeededString = AP_AUTH_NEEDED;
	private static String authSuppliedString = AP_AUTH_SUPPLIED;


	/**
	 * Sets the Basic Authorization string appropriate to the target server. Subsequent requests will
	 * use this string in order that the target server may confirm the authenticity of the request.
	 *
	 * For Basic Authentication this comprises the Username and Password separated by the
	 * colon character. The string is Base64 encoded when it is sent.
	 *
	 * @param	autherization	A string representing the username and password separated by
	 *							the colon character.
	 */
	public static void setBasicAuthorization (String autherization)
	{
		auth = autherization;
	}

	/**
	 * Sets the Basic Authorization string appropriate to the target server. Subsequent requests will
	 * use this string in order that the target server may confirm the authenticity of the request.
	 *
	 * For Basic Authentication this comprises the Username and Password
	 * separated by the colon character.
	 *
	 * @param	username	A string representing the adapter username.
	 * @param	password	A string representing the adapter password.
	 */
	public static void setBasicAuthorization (String username, String password)
	{
		if (null == username) username = new String();
		if (null == password) password = new String();

		if (username.equals("") && password.equals(""))
		{
			setBasicAuthorization(null);
		}
		else
		{
			setBasicAuthorization(username+":"+password);
		}
	}
	
	/**
	 * Returns the last presented authorization challenge string from the target server in
	 * response to a previous authentication request.
	 *
	 * In this instance the challenge string contains information about the
	 * level of authentication the target server supports (such as 'Basic') and
	 * the local realm (the machine or domain upon which the target server executes).
	 *
	 * @return String containing the challenge received as a result of the most recent request.
	 */
	public static String getChallenge()
	{
		return challengeInfo;
	}

	/**
	 * Sets the device name which will be embedded as part of the User Agent string
	 * and identify the MQe device in all outgoing communications.
	 *
	 * @param	device	A string containing the device name the adapter is servicing.
	 */
	public static void setDeviceName (String device)
	{
		deviceName = device;
	}

	/**
	 * Returns the device name which will be embedded as part of the User Agent string
	 * and identify the MQe device in all outgoing communications.
	 *
	 * @return	A string containing the device name the adapter is servicing.
	 */
	public static String getDeviceName()
	{
		return deviceName;
	}
	
	/**
	 * Extracts the realm from the last presented challenge string received from the
	 * target server. The realm is the text between the first and the last quote.
	 *
	 * @return	The realm or an empty string if no challenge exists.
	 */
	public static String getRealm()
	{
		String realm = "";
		String challenge = getChallenge();
		if (null != challenge)
		{
			int startQuote = challenge.indexOf("\"");
			int endQuote = challenge.lastIndexOf("\"");
			if (startQuote != endQuote)
			{
				realm = challenge.substring(startQuote+1, endQuote);
			}
		}
		return realm;
	}


	/**
	 * Activates the http enabled WES Authentication adapter and readies it for communications purposes.
	 * The adapter is activated by reading the relevant properties, initialising all
	 * components necessary to run and identifying the adapter contact
	 *
	 * @param	props	An MQePropertyProvider which contains the properties necessary to activate
	 *					and configure the adapter.
	 *
	 * @exception	Exception	An error occured while activating the adapter.
	 *
	 * @see	com.ibm.mqe.MQe
	 * @see	com.ibm.mqe.MQePropertyProvider
	 */
	public void activate(MQePropertyProvider props) throws Exception
	{
		// the target's host and port are read first, so a proxy can take their place
		super.activate(props);

		String wespath = props.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.servlet");
		if (null != wespath)
		{
			servelet = wespath;
		}

		// Proxy settings are not used for a listening or responder adapter
		if ((false == this.listeningAdapter) && (false == this.responderAdapter))
		{
			Properties sysProp = System.getProperties();

			// get proxy information from java system properties
			String proxyHost = (String)sysProp.getProperty("http.proxyHost");
			String proxyPort = (String)sysProp.getProperty("http.proxyPort");
			String proxySet = (String)sysProp.getProperty("http.proxySet");
			MQeTrace.trace(this, (short) -1400, 2097152L, proxyHost, proxyPort, proxySet);

			// it is a proxy if a proxy host is specified
			// missing (null) proxy set is treated as true
			if ((null != proxyHost) && (null == proxySet))
			{
				proxySet = "true";
			}

			// if the adapter is proxy capable and there is a proxy host specified
			if ((null != proxyHost) && (proxySet.toLowerCase().equals("true")))
			{
				// reformat the servlet to full url
				if (! servelet.toLowerCase().startsWith("http://"))
				{
					servelet = "http://"+ this.host + ":" + this.port + "/" + servelet;
				}

				// connect to the proxy
				if (proxyPort == null)
				{
					proxyPort = "80";
				}
				host = proxyHost;
				port = new Integer(proxyPort);

				authNeededString = TP_AUTH_NEEDED;
				authSuppliedString = TP_AUTH_SUPPLIED;
				MQeTrace.trace(this, (short) -1401, 2097152L);
			}
			else
			{
				// no proxy in use
				MQeTrace.trace(this, (short) -1402, 2097152L);
			}
		}
	}

	/**
	 * Read a message from another MQeAdapter. This method waits for an MQe message
	 * to arrive via the opened virtual connection. If successful then the message read
	 * is returned.
	 *
	 * One http header is read per read, line by line.
	 *
	 * @return	byte[] An MQe message sent from another MQe adapter via the connection.
	 *				or null if the header has no content length.
	 *
	 * @exception	Exception	An error occured while reading the message into the buffer or
	 *							the connection failed. Details are included in the exception
	 *							message.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public byte[] read() throws Exception
	{
		byte[] messageHOLD = null;

		synchronized (readLock)
		{
			stream_in = socket.getInputStream();

			// get the http header and acquire as hashtable
			readHeader();

			// check for an http header record called content length
			String contentLengthS = (String)headerRecords.get("content-length:");
			if (contentLengthS != null)
			{
				int contentlen = new Integer(contentLengthS).intValue();
				MQeTrace.trace(this, (short) -1405, 2097152L, String.valueOf(contentlen));

				if (contentlen < 0)
				{
					throw new MQeException(7, new StringBuffer().append("HTTP header content-length ").append(contentlen).toString());
				}

				messageHOLD = readLength(contentlen);											// Read the rest of the http message
			}
		}

		// any non-ok status is forwarded to the application
		checkForRejection();									// check for other http rejections - HTTP/1.0 401 Unauthorized
		return messageHOLD;
	}

	/**
	 * Writes serialised MQe message data to the adapter contact connection. This writes
	 * the HTTP POST header and supplied data.
	 *
	 * @param	message	A byte[] containing the data part of the MQe message.
	 *
	 * @exception	Exception	An error occured while writing the data to the
	 *							output stream of the connection.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public synchronized void writeData(byte[] message) throws Exception
	{
		if (auth != null)
		{
			checkForAuthInfo(message);
		}
		data = message;

		synchronized (writeLock)
		{
			// build the http header
			int contentlen = 0;
			if (null != message)
			{
				contentlen = message.length;
			}
			String theServlet = "" ;
			String HTTPHeader = getHttpHeader("POST " + servelet, theServlet, contentlen);

			// concatenate http header with the whole message body
			byte[] headerbytes = HTTPHeader.getBytes();
			byte[] message2 = new byte[data.length + headerbytes.length];
			System.arraycopy(headerbytes, 0, message2, 0, headerbytes.length);
			System.arraycopy(data, 0, message2, headerbytes.length, data.length);
			MQeTrace.trace(this, (short) -1410, 2097152L, message2);

			// send it out the door
			super.write(message2.length, message2);
		}
	}

	/**
	 * Writes a response to the given remote request.
	 *
	 * @param	message	A byte[] containing the data part of the MQe message.
	 *
	 * @exception	Exception	An error occured while writing the data to the
	 *							output stream of the connection.
	 *
	 * @see	com.ibm.mqe.MQe
	 */
	public void writeResponse(byte[] message) throws Exception
	{
		if (auth != null)
		{
			checkForAuthInfo(message);
		}
		data = message;

		synchronized (writeLock)
		{
			// build the http header
			int contentlen = 0;
			if (null != message)
			{
				contentlen = message.length;
			}
			String theServlet = "" ;
			String HTTPHeader = getHttpHeader(null, " 200 OK", contentlen);

			// concatenate http header with the whole message body
			byte[] headerbytes = HTTPHeader.getBytes();
			byte[] message2 = new byte[data.length + headerbytes.length];
			System.arraycopy(headerbytes, 0, message2, 0, headerbytes.length);
			System.arraycopy(data, 0, message2, headerbytes.length, data.length);
			MQeTrace.trace(this, (short) -1411, 2097152L, message2);

			// send it out the door
			super.write(message2.length, message2);
		}
	}

	/**
	 * Returns the value of the User-Agent HTTP header
	 * containing information about this MQe client type and its version.
	 *
	 * @return	The client and version information for the User-Agent header.
	 */
	private static String getUserAgent()
	{
		// formats as "MQe/<device> major.minor"
		String header = new String("MQe/" + getDeviceName() + " " + version[0] +"." + version[1]);
		return header;
	}

	/**
	 * Returns a http string header for use in the transmission of an MQe
	 * message body. The resulting header includes various information about
	 * the MQe implementation, version and device plus the post servlet.
	 *
	 * @return	String representing the header to be added as part of the http transaction.
	 */
	private String getHttpHeader(String verb, String servletid, int contentlen) throws Exception
	{

		MQeTrace.trace(this, (short) -1404, 2097152L, null);

		String theHeader = "HTTP/1.0" + servletid +
			"\r\nHost: " + host + ':' + port +
			"\r\nUser-Agent: " + getUserAgent() +
			"\r\nContent-type: application/octet-string" +
			// the authentication line starts with its own line break
			generateAuthenticateLine(auth) +
			"\r\nContent-length: " + contentlen + "\r\n\r\n";
		if (null != verb)
		{
			theHeader = verb + " " + theHeader;
		}
		return theHeader;
	}


	/**
	 * Rebuilds the message text around its last line break when it has no
	 * authentication line but a content length. The supplied array itself is
	 * left unchanged.
	 */
	private void checkForAuthInfo(byte[] objectdata)
	{
		String objectString = new String(objectdata);

		if (objectString.indexOf(authSuppliedString) == -1)
		{
			// auth string is not in the message

			int Clength = objectString.indexOf("Content-length");
			if (Clength > 0)
			{
				int CLend = objectString.lastIndexOf("\r\n");

				StringBuffer sb = new StringBuffer(objectString.substring(0, CLend));
				sb.append(objectString.substring(CLend));

				objectString = sb.toString();
				byte[] headerbytes = objectString.getBytes();

				objectdata = headerbytes;
			}
		}
		else
		{
			// auth string is in the message - either no need to update or somebody else dropped it in. Either way, do nothing.
		}
	}


	/**
	 * Returns the authorization header line for the given credentials, with the
	 * credentials Base64 encoded.
	 *
	 * @return	String 	The authorization line, or an empty string if no credentials are given.
	 */
	private static final String generateAuthenticateLine(String correctAuthenticationDetails)
	{
		String AuthandString = new String("");
		if (null != correctAuthenticationDetails)
		{
			if (! correctAuthenticationDetails.equals(""))
			{
				AuthandString = authSuppliedString + base64encode(correctAuthenticationDetails);
			}
		}
		return AuthandString;
	}


	/**
	 * Encoding algorithm based on Base64 machinery.
	 *
	 * @return	String The new encoded string representation of the incoming data
	 */
	private static final String base64encode(String enData)
	{
		byte[] inString = enData.getBytes();
		byte[] outputString = new byte[(inString.length + 2) / 3 * 4];

		int i = 0;
		int index = 0;
		int digest = 0;
		int digestLength = 0;
		int end = i + inString.length;

		for (; i < end;)
		{
			digest = (digest << 8) + (inString[i++] & 0xff);

			for (digestLength += 8; digestLength >= 6; )
			{
				digestLength -= 6;
				outputString[index++] = b64a[digest >>> digestLength  & 0x3f];
			}
		}

		if (digestLength == 2)
		{
			outputString[index++] = b64a[(digest  & 0x03) << 4];
			outputString[index++] = 61;
			outputString[index++] = 61;
		}
		else if (digestLength == 4)
		{
			outputString[index++] = b64a[(digest  & 0x0f) << 2];
			outputString[index++] = 61;
		}

		return new String(outputString);
	}


	// handle authentication rejections
	// check http header record [0] for non-ok status codes
	// getChallenge returns the challenge received with the rejection
	private final void checkForRejection() throws MQeException
	{
		int errorstate = 0;
		String tmpval = (String)headerRecords.get("[0]");

		// look for returned error text
		if (tmpval.indexOf("404") > 0)
		{
			errorstate = 6;
		}
		else if ((tmpval.indexOf("401") > 0)
		||       (tmpval.indexOf("403") > 0)
		||       (tmpval.indexOf("407") > 0))
		{
			errorstate = 500;
		}
		else if ((tmpval.indexOf("40") > 0)
		||       (tmpval.indexOf("50") > 0))
		{
			errorstate = 2;
		}

		MQeTrace.trace(this, (short) -1413, 2097152L, String.valueOf(errorstate));

		if (errorstate != 0)
		{
			// keep any challenge sent with the rejection
			String challenge = (String)headerRecords.get(authNeededString);
			if (null != challenge)
			{
				challengeInfo = challenge;
			}

			throw new MQeException(errorstate, tmpval);
		}
	}

	private void readHeader() throws Exception
	{
		MQeTrace.trace(this, (short) -1407, 2097152L, null);

		// create a new hashtable for each read
		Hashtable headerRecords = new Hashtable();
		String headerstatus = "";

		int headerCount = 0;
		int startLoop = adapterBytesRead;
		do
		{
			headerstatus = super.readln();
			MQeTrace.trace(this, (short) -1408, 2097152L, headerstatus);

			headerRecords.put(new StringBuffer().append('[').append(headerCount).append(']').toString(), headerstatus);

			// reject too many records or a first record that is no http status line
			if ((headerCount > 100)
			|| ((headerCount == 0) && (headerstatus.indexOf("HTTP/") < 0)))
			{
				throw new MQeException(7, new StringBuffer().append("HTTP header record ").append(headerCount).toString());
			}

			// get name of http header field
			int pos = headerstatus.indexOf(':');
			if (pos > -1)
			{
				headerRecords.put(headerstatus.toLowerCase().substring(0, pos + 1), headerstatus.substring(pos + 1, headerstatus.length()).trim());
			}
			headerCount++;
		}
		while (!headerstatus.equals(""));

		this.headerRecords = headerRecords;
		MQeTrace.trace(this, (short) -1409, 2097152L, String.valueOf(adapterBytesRead));
	}
}
