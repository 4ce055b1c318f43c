/*
 * Frames byte exchanges over a TCP socket as HTTP/1.0 messages, using the parent adapter's socket,
 * line reading and raw writes. activate sets the request path and, for an adapter that neither
 * listens nor responds, redirects the connection through a proxy taken from system properties. A
 * sender calls writeData to send a POST, a receiver calls writeResponse to send a 200 OK reply,
 * and read parses the incoming header into headerRecords before returning the body.
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeCommunicationsException;

import java.util.Hashtable;
import java.util.Properties;

public class MQeTcpipHttpAdapter extends MQeTcpipAdapter {

    public static short[] version = {2, 0, 0, 6};

    /**
     * Keys are "[n]" for the n-th header line and lower-case "name:" for named fields; readHeader
     * replaces it on each read, and checkResponse and read rely on it.
     */
    protected Hashtable headerRecords = null;
    protected String servelet = "?Channel";

    public void activate(MQePropertyProvider pif) throws Exception {
        MQeTrace.trace(this, (short) -900, 4L, pif);

        String s = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.servlet");
        if (null != s) {
            servelet = s;
        }

        super.activate(pif); 

        if ((false == listeningAdapter) && (false == responderAdapter)) {


            String http_proxyHost = null;
            String http_proxyPort = null;
            String http_proxySet = null;

            Properties properties_f = System.getProperties();

            http_proxyHost = properties_f.getProperty("http.proxyHost");

            http_proxyPort = properties_f.getProperty("http.proxyPort");

            http_proxySet = properties_f.getProperty("http.proxySet");

            // A proxy host with no http.proxySet property counts as enabled.
            if (http_proxyHost != null) {
                if(http_proxySet == null)
                    http_proxySet = "true";
            }

            MQeTrace.trace(this, (short) -901, 2097152L, http_proxySet, http_proxyHost, http_proxyPort);

            // when a proxy is used, connect to the proxy and address the target in the request
            if ((http_proxyHost != null) && (http_proxySet.toLowerCase().equals("true"))) {

                if (!servelet.toLowerCase().startsWith("http://")) {
                    servelet ="http://"+host+":"+port+"/"+servelet;
                }
                if(http_proxyPort == null) 
                    http_proxyPort = "80";
                host=http_proxyHost;
                port = new Integer(http_proxyPort).intValue();
            }
        }

        MQeTrace.trace(this, (short) -902, 8L, 
            String.valueOf(adapterSocketTimeout), String.valueOf(adapterMaxRetries),
            String.valueOf(adapterPacketSize), servelet);

        return;
    }

    public byte[] read() throws Exception {

        byte[] buff = null;
        String length;

        MQeTrace.trace(this, (short) -903, 4L);

        // The body length comes from the parsed header, so the header is read first; without a
        // Content-length record no body is read and null is returned.
        synchronized (readLock) {
            stream_in = socket.getInputStream();
            readHeader();
            checkResponse(); 

            length = (String) headerRecords.get("content-length:");
            if (length != null) {
                int inLength = new Integer(length).intValue();
                if (inLength < 0) 
                    throw new MQeException(7, "HTTP header record content-length");
                buff = readLength(inLength);
            }
        }

        MQeTrace.trace(this, (short) -904, 8L);
        return buff;
    }

    public void writeData(byte[] b) throws Exception {

        MQeTrace.trace(this, (short) -905, 4L);

        synchronized (writeLock) {

            int bytesLength = 0;

            if (b != null) bytesLength = b.length;

            // For a 3-byte payload the message is "POST ?Channel HTTP/1.0", the Host, version and
            // type lines, "Content-length: 3", a blank line, then the payload, sent in one write.
            byte[] header = httpHeader("POST " + servelet, "", bytesLength);

            byte[] result = new byte[header.length + bytesLength];

            System.arraycopy(header, 0, result, 0, header.length);

            if (b != null) System.arraycopy(b, 0, result, header.length, bytesLength);

            super.write(header.length + bytesLength, result);
        }

        MQeTrace.trace(this, (short) -906, 8L);

        return;
    }

    public void writeResponse(byte[] b) throws Exception {

        MQeTrace.trace(this, (short) -907, 4L);

        synchronized (writeLock) {

            int bytesLength = 0;

            if (b != null) bytesLength = b.length;

            httpHeader(null, " 200 OK", bytesLength);

            // With no prefix the status text directly follows HTTP/1.0, giving the status line
            // "HTTP/1.0 200 OK".
            byte[] header = httpHeader(null, " 200 OK", bytesLength);

            byte[] result = new byte[header.length + bytesLength];

            System.arraycopy(header, 0, result, 0, header.length);

            if (b != null) System.arraycopy(b, 0, result, header.length, bytesLength);

            super.write(header.length + bytesLength, result);
        }

        MQeTrace.trace(this, (short) -908, 8L);

        return;
    }

    private final void checkResponse() throws MQeException {

        MQeTrace.trace(this, (short) -909, 4L);

        String response = (String) headerRecords.get("[0]");

        // A request line such as "POST ... HTTP/1.0" does not start with HTTP and is skipped. For
        // a status line, the code is the three characters after the first space, so "HTTP/1.0 404
        // Not Found" yields 404.
        if (response.startsWith("HTTP")) {

            int offset = response.indexOf(' ') + 1;
            String status = response.substring(offset, offset + 3);
            int statusCode = new Integer(status).intValue();

            // error statuses are only traced, not thrown
            if (statusCode >= 400) { 

                MQeTrace.trace(this, (short) -910, 32776L, new MQeCommunicationsException(212,

                    response));
            }
        }

        MQeTrace.trace(this, (short) -911, 8L);

        return;
    }

    private byte[] httpHeader(String prefix, String statusCode, int length) throws Exception {

        MQeTrace.trace(this, (short) -912, 4L);

        String head = "HTTP/1.0" + statusCode + "\r\n";
        head += "Host: " + host + ":" + port + "\r\n";
        head += "MQe-Version: " + version[0] + "." + version[1] + "\r\n";
        head += "Content-type: application/octet-string\r\n";
        head += "Content-length: " + length + "\r\n";

        // The prefix goes before the whole block, so it lands at the start of the first line.
        if (prefix != null) 
            head = prefix + " " + head;

        head += "\r\n";

        MQeTrace.trace(this, (short) -913, 8L, head);

        return head.getBytes();
    }

    private void readHeader() throws Exception {

        MQeTrace.trace(this, (short) -914, 2097152L, null);

        String header = null;
        String key = "";
        Hashtable h = new Hashtable();
        int recNo = 0;
        int headerStart = adapterBytesRead;

        // each record is stored by position and, if it has a name, by its lower-case "name:"
        do { 

            header = super.readln(); 
            MQeTrace.trace(this, (short) -915, 2097152L, header);

            key = "[" + recNo + "]"; 
            h.put(key, header); 

            // Fails if the first line lacks "HTTP/", and once the record index passes 100.
            if ((recNo > 100) || ((recNo == 0) && (header.indexOf("HTTP/") < 0))) 
                throw new MQeException(7, "HTTP header record " +

                        recNo);

            // The key is the text up to the first colon, lower-cased with the colon kept, so
            // "Content-Length: 12" is stored as "content-length:" with value "12"; a repeated name
            // overwrites the earlier value.
            int cp = header.indexOf(':');
            if (cp > -1) {
                key = header.toLowerCase().substring(0, cp + 1); 
                h.put(key, header.substring(cp + 1, header.length()).trim());
            }

            // The blank line that ends the header is also stored by position before the loop
            // stops.
            recNo++; 
        } while (!header.equals("")); 

        headerRecords = h;
        MQeTrace.trace(this, (short) -916, 2097152L,
            String.valueOf(adapterBytesRead));
        return;
    }
}
