package com.ibm.osg.service.deviceagent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * One enrollment session with the device management server, spoken as raw HTTP/1.1 over a
 * DeviceAgentSocket. Each sendRequest opens its own connection. Fields such as contentLength,
 * location and agent_msg hold the state of the latest response. server_addr, server_port,
 * servlet_name and req_method describe the next request.
 */
public class DeviceEnroll {

    private final static String copyrightString = 
        "(C) Copyright Example Corp. 2000";

	static final String	REQ_POST								= "POST";
    static final String REQ_GET                                 = "GET";
    static final String VERSION                                 = "HTTP/1.1";
    static final String CRLF                                    = "\r\n";

	static final String	P_DEVICE_NAME						= "DEVICE_NAME";
	static final String	P_BYTE								= "byte";
	static final String	P_DEVICE_CLASS						= "DeviceClassShortName";
	static final String	AGENT_NAME							= "Agent";

	static final String	H_HOST								= "Host:";
	static final String	H_CONTENT_TYPE						= "Content-Type:";
	static final String	H_CONTENT_LENGTH					= "Content-Length:";
	static final String	H_CONTENT_RANGE						= "Content-Range:";
	static final String	H_LOCATION							= "Location:";
	static final String	H_AGENT_MESSAGE						= "X-PvCClientStackSysMgmtAgent-message:";
	static final String	H_TRANSFER_ENCODING					= "Transfer-Encoding:";
	static final String	H_USER_AGENT						= "User-Agent:";
	static final String	H_AUTHORIZATION						= "Authorization:";

	static final String	MIME_FORM_CONTENT					= "application/x-www-form-urlencoded";

    static final int    RC_NORMAL							= 0;
    static final int    RC_REDIRECT							= 1;
    static final int    RC_SPECIALMSG						= 2;
    static final int    RC_CHALLENGE						= 3;
    static final int    RC_RECOVERY							= 4;

    static final int    STATE_NONE							= 0;
    static final int    STATE_REDIRECT						= 1;
    static final int    STATE_FORM							= 2;

    String              deviceID;
    BundleService       bs;
    String              server_addr;
    int                 server_port;
    String              servlet_name;
    DeviceAgentSocket   pvcsock                             = null;
    
    DataInputStream     dis;
    DataOutputStream    dos;
    DeviceAgentLog      log;

    int                 contentLength;
    String              contentType;
    String              location;
    boolean             sslFlag;
    String              agent_msg;
    String				req_method;
    String              transferEncoding;
    String              originalDmdURL;

    boolean				authRequired						= false;
	boolean				realmRequired						= false;
	String				authorization;
	Password			pw									= null;
	String				WESserver							= "";
	boolean				recovery							= false;

    /**
     * Constructor of DeviceEnroll Class.
     * Create the log instance  which store all communication log for this session.
     * 
     * @param servlet Name of the servlet which is used for the device 
     *		enrollment servlet.
     * @param device_id ID of the device which will be enrolled.
     * @param bs Instance of the BundleService class.
     * @param recovery true if this conatructor is called from the recovery process.
     */
    DeviceEnroll(String servlet, String device_id, BundleService bs, boolean recovery) 
		throws PvCException {
        this(servlet, device_id, "pvcenrol.log", bs, recovery);
    }	

    /**
     * Constructor of the DeviceEnroll class.
     * Create the log instance which store all communication log for this session.
     * 
     * @param servlet Name of the servlet which is used for the device
     * 		enrollment servlet.
     * @param device_id ID of the device which will be enrolled.
     * @param logfile Name of the log file for this session.
     * @param bs Instance of the BundleService class.
     * @param recovery true if the constructor is called from the enrollment recover 
     * 		process.
     */
    DeviceEnroll(String servlet, String device_id, String logfile, BundleService bs, 
		boolean recovery) throws PvCException {
        this.deviceID = device_id;
        this.bs = bs;
		this.recovery = recovery;

        // Keep this original URL to use it later
        originalDmdURL = servlet;
        
        // If the URL starts with "https:", this routine set the flag and replaces it with "http:".
        int index = 0;
        // The scheme is matched case-insensitively and rewritten to "http:" so java.net.URL only
        // has to split out host, port and file. sslFlag alone carries the secure choice to the
        // socket.
        if(servlet.regionMatches(true, index, "https:", 0, 6)) {
            sslFlag = true;
            servlet = "http:" + servlet.substring(6);
        } else {
            sslFlag = false;
        }
        
        try {
            URL url = new URL(servlet);
            setServer(url);
        } catch(MalformedURLException e) {
            throw new PvCException("Invalid URL specified for server address: " + servlet);
        } catch(NullPointerException e) {
            throw new PvCException("Incomplete URL specified for server address: " + servlet);
        }

		// The log only exists from here on, so setServer(String, int, String), which logs, must
		// not be called earlier in the constructor.
		log = new DeviceAgentLog(device_id, logfile, bs);
		pw = new Password(DefaultData.getUserID());

    }

    /**
	 * Sends HTTP request to the server.
     * @param method Request method. Currently REQ_GET(String) and REQ_POST(String) 
     * 		methods can be specified.
     * @param data Hashtable which contains data for querying device info. If the 
     * 		method is GET, then data is translated to query of the GET method.
     *		.If it is POST method, then data is translated to Content body of 
     *		the POST method.
     * @return RC_NORMAL, RC_REDIRECT, RC_SPECIALMSG, RC_CHALLENGE and RC_RECOVERY. If RC_NORMAL
     * 		is returnd, then it returns rc (response code of HTTP response). 
     * @see #readStatusLines
     * @see #readHeaderLines
     * @see #readBody
     */
    int sendRequest(String method, Hashtable data) throws PvCException {
        log.print(4, "sendRequest()");

        int rc = RC_NORMAL, statusCode = 0;
        boolean msgflag = false;
        String query = "";
		String param = "";
		byte[] content = null;

        connect();

		// The GET query is joined with '&' when servlet_name already has a query string, and with
		// '?' otherwise. For example, "/dmd?a=1" plus data gives "/dmd?a=1&DEVICE_NAME=...".
		param = ( (servlet_name.indexOf('?') == -1) ? "?" : "&" );

        // Generate request content.
        if(data != null) {
            content = WWWFormURLEncoded.encode(data);
			query = param + new String(content);
		}

        try {
            if(method.equals(REQ_POST)) {
				
				// A proxied plain-HTTP request carries the absolute URI. With sslFlag set, only
				// the path form is sent.
				if((DefaultData.getProxyEnable() == true) && (sslFlag == false)) {
                    dos.writeBytes(method + " " + "http://" + server_addr + ":" + 
						server_port + servlet_name + " " + VERSION + CRLF);
                    log.printhttp("HTTP [Request]:  " + method + " " + "http://" + 
						server_addr + ":" + server_port + servlet_name + " " + VERSION);
                } else {
                    dos.writeBytes(method + " " + servlet_name + " " + VERSION + CRLF);
                    log.printhttp("HTTP [Request]:  " + method + " " + servlet_name + 
						" " + VERSION);
                }
                dos.writeBytes(H_HOST + " " + server_addr + ":" + server_port + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_HOST + " " + server_addr + ":" + 
					server_port);
                dos.writeBytes(H_CONTENT_TYPE + " " + MIME_FORM_CONTENT + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_CONTENT_TYPE + " " + 
					MIME_FORM_CONTENT);
                // POST expects non-null data, since content is only built from it. The length is
                // the byte count of the encoded form.
                dos.writeBytes(H_CONTENT_LENGTH + " " + content.length + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_CONTENT_LENGTH + " " + 
					content.length);
                dos.writeBytes(H_USER_AGENT + " " + AGENT_NAME + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_USER_AGENT + " " + AGENT_NAME);
				// The Authorization header is only sent once setAuthorization has run for the
				// current server.
				if (authRequired){
					dos.writeBytes(H_AUTHORIZATION + " " + authorization + CRLF);
					// The credentials are not written to the log.
					log.printhttph("HTTP [Req] Head: " + H_AUTHORIZATION + " " + 
						"********");
				}
                // The blank line ends the headers, and the body follows it directly with no
                // trailing CRLF.
                dos.writeBytes(CRLF);
                dos.write(content);
                log.printhttpb("HTTP [Req] Body: " + (new String(content)));
            } else {
				if((DefaultData.getProxyEnable() == true) && (sslFlag == false)) {
                    dos.writeBytes(method + " " + "http://" + server_addr + ":" + 
						server_port + servlet_name + query + " " + VERSION + CRLF);
                    log.printhttp("HTTP [Request]:  " + method + " " + "http://" + 
						server_addr + ":" + server_port + servlet_name + query + " " + 
						VERSION);
                } else {
                    dos.writeBytes(method + " " + servlet_name + query + " " + VERSION + 
						CRLF);
                    log.printhttp("HTTP [Request]:  " + method + " " + servlet_name + 
						query + " " + VERSION);
                }
                dos.writeBytes(H_HOST + " " + server_addr + ":" + server_port + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_HOST + " " + server_addr + ":" + 
					server_port);
                dos.writeBytes(H_USER_AGENT + " " + AGENT_NAME + CRLF);
                log.printhttph("HTTP [Req] Head: " + H_USER_AGENT + " " + AGENT_NAME);
				if (authRequired){
					dos.writeBytes(H_AUTHORIZATION + " " + authorization + CRLF);
					// The credentials are not written to the log.
					log.printhttph("HTTP [Req] Head: " + H_AUTHORIZATION + " " + 
						"********");
				}
                dos.writeBytes(CRLF);
            }

            dos.flush();
        } catch(Exception e) {
            // Write errors are only logged, and the response is still read below.
            log.print(e);
        }
    
        try {
            statusCode = readStatusLines(dis);
            msgflag = readHeaderLines(dis);
            /*
             * From the HTTP status code, response headers and its values,
             * we now know what response should be.
             * From the result of the communication to the server,
             * we set the return value.
             */
            if((statusCode == 200) && (recovery == true)) {
                // In recovery mode any 200 ends the exchange here, before the body is read and
                // before the status mapping below.
                rc = RC_RECOVERY;

				return rc;
			}

            // The body of a 302, or of a response carrying the agent message header, is left
            // unread.
            if((statusCode != 302) && (msgflag != true)) {
                readBody(dis);
            }
        } catch(IOException e) {
            log.print(e);
            disconnect();
            throw new PvCException("Exception reading response: " + e.getMessage());
        }

        // Precedence is 302, then 401, then the agent message, then the raw status. HTTP codes are
        // at least 100, so they never collide with the RC_ values 0 to 4. A malformed Location
        // leaves rc at RC_NORMAL.
        if(statusCode == 302) {
            try {
                // location has already been rewritten to "http:" and sslFlag updated in
                // readHeaderLines, so the new default port follows the redirect's scheme.
                setServer(new URL(location));

                rc = RC_REDIRECT;
            } catch(MalformedURLException e) {
                log.print(e);
            }
        } else if(statusCode == 401) {
			rc = RC_CHALLENGE;
		} else if(msgflag) {
            rc = RC_SPECIALMSG;
        } else {
            rc = statusCode;
        }

        disconnect();

        return rc;
    }

    /**
	 * HTTP status codes:
     * 	100 : Continue
     * 	200 : OK
     * 	302 : Moved Temporarily
     * This routine returns the first line from HTTP Response.
     * 
     * @param dis Data input stream which has HTTP Response.
     * @return HTTP Status codes. <code>int</code>
     * @see #readLine
     */
    int readStatusLines(DataInputStream dis) throws IOException {
        log.print(4, "readStatusLines()");

        String s, s1;

        /*
         *	Read the status line of the HTTP response.
         */
        if((s = readLine(dis)) == null) {
            // null means the stream ended before any byte of a status line.
            throw new IOException();
        }

        log.printhttp("HTTP [Response]: " + s);

        /*
         *	Extract 2nd arg of the string (status code).
         */
        StringTokenizer st = new StringTokenizer(s);
        s1 = st.nextToken();

        // The status code is the second whitespace token, so "HTTP/1.1 302 Found" gives 302. A
        // missing or non-numeric token raises an unchecked exception.
        return Integer.parseInt(st.nextToken());
    }

    /**
	 * Parse the response headers from the server, save necessary data
     * into the fields for later use.
     * 
     * @param dis Data input stream which has HTTP Response.
     * @return true if the response contains the special agent message header.
     * @see #readLine
     */
    boolean readHeaderLines(DataInputStream dis) throws IOException {
        log.print(4, "readHeaderLines()");

        String s, s1, s2;

        // Initialize fields
        contentLength = 0;
        // contentLength, agent_msg and transferEncoding are reset for each response. location and
        // contentType keep the value from an earlier response when the header is absent.
        boolean msgflag = false;
        agent_msg = null;
        transferEncoding = null;

        while(true) {
            // Read a line from the stream.
            if((s = readLine(dis)) == null) {
                // A stream that ends before the blank line is treated as a broken response.
                throw new IOException();
            }

            // If this line is a blank line, then it indicates end of headers.
            if(s.equals("")) {
                return msgflag;
            }

            log.printhttph("HTTP [Res] Head: " + s);

            // Extract the name of this header field.
            StringTokenizer st = new StringTokenizer(s);
            // Header names are compared with the colon attached, so a header only matches when
            // whitespace follows its colon.
            s1 = st.nextToken();

            // If the header field is Content-Length, save the value for later use.
            if (s1.equalsIgnoreCase(H_CONTENT_LENGTH)){
                s2 = st.nextToken();
                // If the value is a number, set it into the contentLength field.
                if(s2 != null) {
                    try {
                        // An unparsable length is logged and leaves contentLength at 0, so a body
                        // is then read only if the response is chunked.
                        contentLength = Integer.parseInt(s2);
                    } catch(NumberFormatException e) {
                        log.print(e);
                    }
                }
            } else if (s1.equalsIgnoreCase(H_LOCATION)){
                /* If this is the location of the next server, 
                 * then save and check if the url is secure or not.
                 */
                location = st.nextToken(); 
                // sslFlag follows the last Location header seen, even before the redirect is
                // followed.
                if (location.regionMatches(true, 0, "https:", 0, 6)) {
                    sslFlag = true;
                    location = "http:" + location.substring(6);
                } else {
                    sslFlag = false;
                }
            } else if (s1.equalsIgnoreCase(H_AGENT_MESSAGE)){
                // If the special agent message is contained, set the flag.
                msgflag = true;
                // If it contains message, then save them.
                if(st.hasMoreTokens()) {
                    // Only the first token of the message value is kept, and it is then
                    // form-decoded.
                    agent_msg = st.nextToken();
                    byte[] b = agent_msg.getBytes();
                    agent_msg = WWWFormURLEncoded.decode(b, 0, b.length);
                }
            } else if (s1.equalsIgnoreCase(H_CONTENT_TYPE)){
                // If the Content type is fond, save it.
                contentType = st.nextToken();
            } else if(s1.equalsIgnoreCase(H_TRANSFER_ENCODING)) {
                // This value is later compared case-sensitively with "chunked".
                transferEncoding = st.nextToken();
            }
        }
    }

    /**
	 * This routine gets HTML body from the response.
     * In case the content body contains <FORM>, the action and the method 
     * of the form become the servlet name and the request method of the 
     * next request.
     * 
     * @param dis Data input stream which has HTTP Response body. 
     * @see #readLine
     * @see HtmlParser
     */
    void readBody(DataInputStream dis) throws IOException {
        // Content-Length wins over chunked encoding. With neither present, no body is read at all.
        log.print(4, "readBody()");

		byte[] body = null;

        if(contentLength != 0) {
            if(contentLength < 0) {
                throw new IOException("Invalid Content-Length: " + contentLength);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            readBytes(dis, buf, contentLength);
            body = buf.toByteArray();
        } else if((transferEncoding != null) && 
			(transferEncoding.equals("chunked") == true)) {

            // Each chunk starts with a hex size line with any ";extension" dropped, so "1a;x=y"
            // means 26 bytes. The CRLF after the data is consumed by readLine. A size of 0 ends
            // the loop, and any trailer lines after it are not read.
            int ChunkLength = 0;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

            while(true) {
                String Ch_Len_Str = readLine(dis);
                if (Ch_Len_Str == null){
                    throw new IOException();
                }
                Ch_Len_Str = Ch_Len_Str.trim();
            
                // Chunk-Length in hex format
                int ex_point = Ch_Len_Str.indexOf(';');
                if (ex_point != -1){
                    Ch_Len_Str = Ch_Len_Str.substring(0, ex_point).trim();
                }  
        
                ChunkLength = Integer.parseInt(Ch_Len_Str, 16);
                // Terminating chunk signal
                if (ChunkLength == 0) { 
                    break;
                }
                if (ChunkLength < 0) {
                    throw new IOException("Invalid chunk length: " + Ch_Len_Str);
                }
                // one chunk complete
                readBytes(dis, buf, ChunkLength);
            	// to gobble up remaining two characters
		        readLine(dis);
            }
            // An empty chunked body leaves body null, so no form parsing happens.
            if (buf.size() > 0) {
                body = buf.toByteArray();
            }
            
        }

        if(body != null) {
            log.printhttpb("HTTP [Res] Body: " + new String(body));

			try {
                HtmlParser ht = new HtmlParser(body);

                // A form retargets the next request: its action becomes servlet_name and its
                // method becomes req_method. Host, port and sslFlag are unchanged.
                if(ht.containsForm()) {
                    servlet_name = ht.getFormAction();
                    req_method = (ht.getFormMethod()).toUpperCase();
                    
                }
            } catch(PvCException e) {
                log.print(e);
            }
        }
    }

    /*
     * Read exactly length bytes from the stream into out.
     */
    private static void readBytes(DataInputStream is, ByteArrayOutputStream out, int length)
        throws IOException {
        // Reads at most 4096 bytes at a time and loops over short reads. A length of 10000 needs
        // at least three reads. EOF before length bytes raises EOFException.
        byte[] buf = new byte[Math.min(length, 4096)];
        while(length > 0) {
            int n = is.read(buf, 0, Math.min(length, buf.length));
            if(n == -1) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            length -= n;
        }
    }

    /*
     * Set server address, port and servlet name
     */
    void setServer(String saddr, int port, String servlet) {
        // This overload logs, so it needs the log created in the constructor.
        log.print(4,"setServer(" + saddr + "," + port + "," + servlet + ")");
        server_addr = saddr;
        server_port = port;
        servlet_name = servlet;
    }
    
    /*
     * Set server address, port and servlet name from the URL
     */
    void setServer(URL url) {
        server_addr = url.getHost();
        // A URL without a port gets 443 when sslFlag is set and 80 otherwise.
        server_port = ((url.getPort() == -1) ? (sslFlag ? 443 : 80) : url.getPort());
        // getFile keeps any query string, for example "/dmd?a=1".
        servlet_name = url.getFile();
    }
    
    /*
     * Set request method
     */
    void setRequestMethod(String method) {
        log.print(4, "setRequestMethod(" + method + ")");
        req_method = method;
    }
    
    /*
     * Connect to the servlet
     */
    void connect() throws PvCException {
        // One socket per request. The proxy settings are read again on every connect.
        log.print(4, "connect()");
        // Connect to the socket
	try {
					
		if (DefaultData.getProxyEnable() == true){
			// Use a proxy
			pvcsock = new DeviceAgentSocket(server_addr, server_port, 
				DefaultData.getProxyAddress(), DefaultData.getProxyPort(), sslFlag);
		} else{
			pvcsock = new DeviceAgentSocket(server_addr, server_port, sslFlag);
		}
        } catch(PvCException e) {
            // Creating the socket failed, so pvcsock still refers to any earlier socket, and that
            // one is closed before rethrowing.
            disconnect();
            throw e;
        }
        
	// Open input/output streams on the socket
        try {
            dis = new DataInputStream(pvcsock.getInputStream());
            dos = new DataOutputStream(pvcsock.getOutputStream());
        } catch(IOException e) {
            throw new PvCException(
				"Exception getting Input/Output streams: " + e.getMessage());
        }
    }

    /*
     * Disconnect 
     */
    void disconnect() {
        // Safe to call twice, since pvcsock is nulled after closing. Close errors are logged and
        // not rethrown.
        log.print(4, "disconnect()");
        try {
            if(pvcsock != null) {
                pvcsock.close();
                pvcsock = null;
            }
        } catch(Exception e) {
            log.print(e);
        }
    }

	/*
	 * Get user'input data and store these data into the Hashtable.
	 */
	Hashtable getUserData() throws PvCException{
	
		log.print(4, "getUserData()");
		// Set input data to the Hashtable

		Hashtable d = new Hashtable();
		// A new table is built on every call, so callers can add keys to it. Hashtable rejects
		// null values, so a null from any of these getters throws NullPointerException.
		d.put("UserName", DefaultData.getUserID());
		d.put("UniqueIDWithinDCM", DefaultData.getDeviceID());
		d.put("RealmName", DefaultData.getRealmName());
		return d;
	}

    /*
     * Make a connection to the DMD
     */
    String connectDMD() throws PvCException {

        log.print("[connectDMD (enrollment)]");

        // Create a new Hashtable
        Hashtable d = new Hashtable();

        // Recovery sends the user identity and device class, while a normal enrollment sends only
        // the device name. The literal keys equal P_DEVICE_CLASS and P_DEVICE_NAME.
        if (recovery == true){
			d = getUserData();
			d.put("DeviceClassShortName", DefaultData.getDeviceClass());
		} else {
			// Set input data to the Hashtable
			d.put("DEVICE_NAME", deviceID);
		}

    setRequestMethod(REQ_GET);
return connectServer(d);
    }

	/*
	 * Send the request data to the server.
	 */
	public String connectServer(Hashtable d) throws PvCException{

        // Drives the exchange until an agent message or recovery ends it, returning null for
        // recovery. The very first response must be a redirect, a message or recovery. A form or
        // plain status then throws "Invalid state". After that, other statuses resend the user
        // data to whatever target readBody set.
        int rc = 0, prevrc = STATE_NONE;
        String rcstr = null;
		Hashtable thisData = null;
		boolean notchallenge = true;

		log.print(4, "connectServer()");
		thisData = d;

		while(true) {
			// A new server forgets the authorization state of the previous one.
			String thisServer = server_addr + "" + server_port + servlet_name + (sslFlag ? "true" : "false");
			if (WESserver.equals(thisServer) == false) {
				authRequired = false;
				realmRequired = false;
				WESserver = thisServer;
			}
			notchallenge = true;
			// Resends while the server answers 401 and setAuthorization still agrees to retry.
			do {	
				rc = sendRequest(req_method, thisData);
				if (rc == RC_CHALLENGE ){
					notchallenge = setAuthorization();
				}
			} while ((rc == RC_CHALLENGE) && notchallenge);
			if(notchallenge == false){
			throw new PvCException ("New password is required, but no new one. Challenge is canceled.");
			}
            if(rc == RC_RECOVERY) {
	            log.print("[Recovery mode]");
                return rcstr;
            } else if(rc == RC_SPECIALMSG) {
                log.print("[special message]");
                rcstr = agent_msg;
	            log.print("  message: " + rcstr);
                if(prevrc == STATE_NONE) {
                    log.print("The device (" + deviceID + ") is already enrolled.");
                }

                return rcstr;
            } else if(rc == RC_REDIRECT) {
                log.print("[redirect]");
                log.print("  URL: " + location);
                log.print("  SSL: " + sslFlag);

                setRequestMethod(REQ_GET);

                // A redirect without a query string is followed with no data.
                thisData = null;

				// Drop the DMSURL parameter from the redirect URL and send the 
				// original DMD URL together with the user data instead.
                if(servlet_name.indexOf('?') != -1) {
					// For example, "/x?DMSURL=a&b=1" becomes "/x?b=1", and DMSURL is then sent as
					// the original DMD URL in the data.
					String temp = removeKey(servlet_name, "DMSURL");
					servlet_name = temp;

	                thisData = getUserData();
					thisData.put("DMSURL", originalDmdURL);
                }

                prevrc = STATE_REDIRECT;
            } else {
                if(prevrc == STATE_NONE) {
                    throw new PvCException("Invalid state rc = " + rc);
                }

                log.print("[HTML form]");

                // Set input data to the Hashtable
                thisData = getUserData();

                log.print("  UserData: " + thisData);

                prevrc = STATE_FORM;
            }
		
		} 
	}

	/**
	 * With a password, successive challenges on one server first send the user ID, then
	 * userid@realm. A third challenge cancels by setting status 1 and returning false. Both flags
	 * persist across requests to the same server.
	 */
	boolean setAuthorization() {
		log.print("[challenge]");
		String idname;
		
		pw.setUserid(DefaultData.getUserID());
		pw.setPassword(DefaultData.getPassword());
		pw.setRealmName(DefaultData.getRealmName());
        pw.setStatus(0);
                
		if ( pw.getPassword() != null  && (realmRequired == false)) {
			if (authRequired == true){
				realmRequired = true;
			}
		} else {
			if (realmRequired || authRequired){
				pw.setStatus(1);
			}
			realmRequired = false;
			if (pw.getStatus() == 0){
				DefaultData.setUserID(pw.getUserid());
				DefaultData.setPassword(pw.getPassword());
				DefaultData.setRealmName(pw.getRealmName());
			}
		}
		if (realmRequired) {
			idname = pw.getUserid() + "@" + DefaultData.getRealmName();
			log.print("  UserID@relmName: " + idname);
		} else {
			idname = pw.getUserid();
			log.print("  UserID: " + idname);
		}
		authorization = "Basic " + 
			Base64Encoding.encode(idname + ":" + pw.getPassword());
		authRequired = true;

		// true means the request should be sent again with the new Authorization header.
		return ((pw.getStatus() == 0) ? true : false);
	}

    String startEnroll() throws PvCException {
        String rcstr = null;
        
        rcstr = connectDMD();
        // An empty message, or null from recovery, falls back to the URL as originally given, with
        // "https:" intact.
        if((rcstr == null) || (rcstr.equals(""))) {
            rcstr = originalDmdURL;
        }
        return rcstr;
    }
    
    /*
     * Read a Line from the DataInputStream, it may have streamed data (CR and/or LF)
     * in it.  So this method is not equivalent to the standard readLine() method.
     */
    String readLine(DataInputStream is) throws IOException {
        // A line ends at LF or CRLF, and the terminator is not returned. null comes back only when
        // the stream ends before any character. A partial last line is still returned.
        StringBuffer line = new StringBuffer(80);
        int ch;
        boolean breaksoon = false;
        // Pushback the streams in case they contain stream data.
	    FilterInputStream fis = is;

        // Read until CR, LF, or end of data.
        while(true) {
            ch = is.read();
            switch(ch) {
                case -1:
                    // EOF
                    if((line.length() == 0) && (breaksoon == false)) {
                        return null;
                    } else {
                        return line.toString();
                    }
                    
                case '\r':
                    // CR
                    if(breaksoon == false) {
                        breaksoon = true;
                        // Wrap the stream for pushback, if it isn't already.
				if (fis.getClass() != PushbackInputStream.class){
					fis = new PushbackInputStream(fis);
				}
                    } else {
                        // The file is probably in a DOS format, so we need to pushback
                        // and leave the loop now.
                        // Push us back to the state we were in when '\r' was first read.
                        ((PushbackInputStream)fis).unread(ch);
                        return line.toString();
                    }
                    break;
                    
                case '\n':
				// LF
                    return line.toString();

                default:
                    if(breaksoon) {
                        ((PushbackInputStream)fis).unread(ch);
                        return line.toString();
                    }
                    // Each byte becomes one char, so multi-byte text is not decoded.
                    line.append((char)ch);
                    break;
            }
        }
    }

	/*
	 * Delete Key=Value pair part from the URL string.
	 */
	String removeKey(String url, String keyname){

		// Search for this key=
		int index1 = url.indexOf(keyname + "=");
		// Expects the key to follow '?' or '&'. Only the first occurrence is removed.
		if (index1 == -1){
			// Key not found
			return url;
		}

		// Get the part before key=
		String format = url.substring(0, index1-1);

		// Now search for the key=value string
		int index2;
		// "/a?b=1&DMSURL=x" gives "/a?b=1", "/a?DMSURL=x&b=1" gives "/a?b=1", and
		// "/a?b=1&DMSURL=x&c=2" gives "/a?b=1&c=2".
		if ((index2 = url.indexOf('&', index1)) == -1){
			// Found the key at the end of the string
			return format;
		}
		
		// Get the all the string before key=, and after the value; a first parameter keeps
		// the '?' for the one that follows it
		String format2 = url.charAt(index1 - 1) == '?' ? "?" + url.substring(index2 + 1) : url.substring(index2);

		// Concat the two strings
		format = format + format2;
		return format;
	}	
} // End of DeviceEnroll Class
