/*
 * Carries MQe traffic over TCP sockets in one of three roles: a listening server, a responder
 * bound to one accepted connection, or a client that connects to a configured host and port.
 * activate must run first, because it reads the port, address, timeout, packet size and retry
 * properties and creates the lock objects that the I/O methods synchronize on. open then creates
 * the server or client socket, and waitForContact turns each accepted connection into a new
 * responder adapter. All reads and writes go through retry loops that poll the socket every
 * nonBlockingTimeout milliseconds and spend a timeout budget. Failures go to Error, which decides
 * whether to retry or give up.
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeThread;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeCommunicationsException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public abstract class MQeTcpipAdapter extends MQeCommunicationsAdapter {

    public static short[] version = {2, 0, 0, 6};

    protected String host =                     "";
    protected int port =                        0;

    /**
     * Socket read and accept timeout in milliseconds. Blocking calls wake once per second to
     * charge the timeout budget and check stop requests, and activate accepts no configured
     * timeout smaller than this.
     */
    protected static int nonBlockingTimeout =   1000; 
    protected static int DefaultBacklog =       128;
    protected static int DefaultTimeOut =       5000;
    protected static int DefaultPortNumber =    8082;
    protected static int DefaultPacketSize =    4096; 
    protected static int DefaultRetry =         3;

    protected MQeThread running =               null; 
    protected ServerSocket serversocket =       null; 
    protected Socket socket =                   null; 
    protected InputStream stream_in =           null;
    protected OutputStream stream_out =         null;

    /**
     * Fresh objects used as monitors: reads serialize on readLock and writes on writeLock, so one
     * reader and one writer can run at the same time.
     */
    protected String readLock =                 null;
    protected String writeLock =                null;
    /**
     * Set true after each completed read or write; nothing in this class sets it back to false.
     */
    protected boolean ioActive =                false;

    public void activate(MQePropertyProvider pif) throws Exception {

        MQeTrace.trace(this, (short) -700, 4L, String.valueOf(pif));

        // The locks are created here, so a synchronized read or write before activate would fail
        // with a NullPointerException on a null monitor.
        readLock  = new String();
        writeLock = new String();

        // A missing port property falls back to 8082, and a non-numeric value throws
        // NumberFormatException out of activate.
        String s = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port");
        if (null == s) 
            port = DefaultPortNumber;
        else 
            port = new Integer(s).intValue();

        // Only a client-side adapter needs a remote address; a listening adapter binds to the port
        // alone.
        if (false == listeningAdapter) {

            host = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address");
            if (null == host) 
                throw new MQeException(2, 

                        " adapter information does not contain the address");

            // strip a leading "//" and anything after the host part
            if (host.startsWith("//")) 
                host = host.substring(2);

            // Cuts at the first '/', so "//myhost/path" becomes "myhost"; a ":port" suffix inside
            // the host part is kept.
            int x = host.indexOf('/');
            if (x > -1) 
                host = host.substring(0, x);
        }

        s = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.timeout");
        if (null != s) {
            adapterSocketTimeout = new Integer(s).intValue();
            // Raises the timeout to at least one poll interval, so "200" becomes 1000; with the
            // default 5000 a non-persistent adapter tolerates five silent polls before a retry is
            // charged.
            if (adapterSocketTimeout < nonBlockingTimeout) 
                adapterSocketTimeout = nonBlockingTimeout;
        }
        if (null == s) 
            adapterSocketTimeout = DefaultTimeOut; 

        s = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.packetSize");
        if (null != s) 
            adapterPacketSize = new Integer(s).intValue();
        // A missing or non-positive size falls back to 4096 bytes, the chunk size used by
        // readLength and write.
        if (null == s || adapterPacketSize <= 0) 
            adapterPacketSize = DefaultPacketSize;

        s = pif.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.retries");
        if (null != s) 
            adapterMaxRetries = new Integer(s).intValue();
        // Zero is allowed and gives a single attempt per operation, since the loops start at
        // adapterMaxRetries + 1; negative values fall back to 3.
        if (null == s || adapterMaxRetries < 0) 
            adapterMaxRetries = DefaultRetry;

        MQeTrace.trace(this, (short) -701, 8L,
            String.valueOf(port), host);

        return;
    }

    public void close() throws Exception {

        MQeTrace.trace(this, (short) -702, 4L);

        // Output is flushed before closing so buffered bytes reach the peer, and each field is
        // nulled so a second close does nothing.
        if (stream_out != null) {            
            stream_out.flush();
            stream_out.close(); 
            stream_out = null;}

        if (stream_in != null){
            stream_in.close(); 
            stream_in = null;}

        if (socket != null){
            socket.close(); 
            socket = null;}

        // Closing the server socket stops a listening adapter from accepting further contacts.
        if (serversocket != null){
            serversocket.close(); 
            serversocket = null;}

        MQeTrace.trace(this, (short) -703, 8L);

        return;
    }

    public void open() throws Exception {

        MQeTrace.trace(this, (short) -704, 4L);

        if (true == listeningAdapter) { 
            try {

                // The backlog lets up to 128 pending connection requests queue while
                // waitForContact is busy building a responder.
                serversocket = new ServerSocket(port, DefaultBacklog); 
                
                // Makes accept give up every second with an InterruptedIOException, so
                // waitForContact can check for stop requests.
                serversocket.setSoTimeout(nonBlockingTimeout);
            }
            catch (Exception e) {
                // A bind failure, such as the port already being in use, is traced and rethrown
                // wrapped as MQeCommunicationsException.
                MQeCommunicationsException e2 = new MQeCommunicationsException(e);
                MQeTrace.trace(this, (short) -723,
                    32769L, e2);
                throw e2;
            }
       
        } else if (responderAdapter) {

            // A responder already received its socket from waitForContact, so opening it only
            // resets the byte counter.
            adapterBytesRead = 0; 
       
        } else if ((null == socket) || (false == persistentAdapter)) {

            // A persistent client keeps its existing connection across opens; any other client
            // connects afresh on every open.
            try {
                socket = new Socket(host, port);
            }
            catch (Exception e) {
                MQeCommunicationsException e2 = new MQeCommunicationsException(e);
                MQeTrace.trace(this, (short) -724,
                    32769L, String.valueOf(host), String.valueOf(port), e2);
                throw e2;
            }
            // Installs the poll timeout and the stream pair that every read and write method uses.
            setSocket(socket); 
        }
        MQeTrace.trace(this, (short) -705, 8L);

        return;
    }

    /**
     * Reads exactly l bytes when l is positive, or one packet's worth when l is zero or negative.
     * The result is trimmed if fewer bytes are counted than the buffer holds.
     */
    public byte[] readLength(int l) throws Exception {

        MQeTrace.trace(this, (short) -706, 4L, 
            String.valueOf(l));

        byte[] buff;
        int total = 0;
        int offset = 0;
        int length = adapterPacketSize;

        if (l > 0) 
            length = l;

        synchronized (readLock) {
            // A request of up to one packet is read straight into a buffer of the requested size,
            // and readBytes keeps reading until that buffer is full.
            if (length <= adapterPacketSize) {
                buff = new byte[length]; 
                total = readBytes(buff,offset,length);
            } else {
                // grow the result as data arrives rather than reserving the whole length up front
                ByteArrayOutputStream out = new ByteArrayOutputStream(adapterPacketSize);
                // Larger requests are read in packet-sized chunks: l = 10000 with 4096-byte
                // packets reads 4096, then 4096, then 1808.
                byte[] chunk = new byte[adapterPacketSize];
                int remaining = l;
                while (remaining > 0) {
                    int n = readBytes(chunk, 0, Math.min(remaining, chunk.length));
                    // Stops early on a non-positive count instead of looping forever.
                    if (n <= 0) 
                        break;
                    out.write(chunk, 0, n);
                    remaining -= n;
                }
                buff = out.toByteArray();
                total = buff.length;
            }
        }
        
        // When fewer bytes arrived than the buffer holds, only the counted bytes are copied out.
        if (total < buff.length) 
            buff = MQe.sliceByteArray(buff, 0, total);

        MQeTrace.trace(this, (short) -707, 8L);

        return buff;
    }

    /**
     * Returns one text line without its terminator, mapping each byte to the char with the same
     * code, so "OK\r\n" yields "OK". The whole line is read under readLock, so concurrent readers
     * cannot interleave bytes.
     */
    public String readln() throws Exception {

        MQeTrace.trace(this, (short) -708, 4L);

        int c = -1;
        StringBuffer s = new StringBuffer(256);

        synchronized (readLock) {
            do {
                c = readByte(); 

                // a line ends at LF; CR characters are dropped
                switch (c) {
                case -1:
                    throw new EOFException();

                // Carriage returns are dropped wherever they occur in the line, not only just
                // before LF.
                case (byte) '\r':
                    break;

                case (byte) '\n':
                    String ss = s.toString();

                    MQeTrace.trace(this, (short) -709, 8L,
                        ss);

                    return ss;

                default:
                    s.append((char) c);
                    break;
                }
            } while (1 > 0);
        }
    }

    /**
     * A persistent adapter keeps its socket and streams open between exchanges; any other adapter
     * closes fully and reconnects on its next open.
     */
    public void temporaryClose() throws Exception {
        if (false == persistentAdapter) 
            close();
        return;
    }

    /**
     * Blocks until a client connects, then returns a separate responder adapter that owns the
     * accepted socket. This adapter keeps listening on its server socket for the next call.
     */
    public MQeCommunicationsAdapter waitForContact(MQePropertyProvider pif) throws Exception {

        MQeTrace.trace(this, (short) -710, 4L, pif);

        if (true == listeningAdapter) { 

            Socket s = null;
            MQeCommunicationsAdapter a = null;
            do {
                try {
                    s = serversocket.accept();
                } catch (InterruptedIOException e) {

                    // A demanded stop ends the wait by propagating the timeout exception;
                    // otherwise the timeout is only the periodic wake-up.
                    if (MQeThread.getDemandStop()) throw e;

                    // if the server socket is no longer usable, try to recreate it
                    try {
                        // Reading the timeout setting throws SocketException when the server
                        // socket has been closed, and that triggers rebuilding it on the same
                        // port.
                        serversocket.getSoTimeout();
                    } catch (SocketException se) {
                        int t = adapterMaxRetries;
                        SocketException h = null;
                        do { 
                            try {
                                serversocket = new ServerSocket(port);
                                serversocket.setSoTimeout(nonBlockingTimeout);
                            } catch (SocketException ss) {
                                h = ss;
                                t--;
                            }
                        } while ((t >= 0) && (null == serversocket));
                        // The last bind failure is rethrown only when no server socket could be
                        // obtained.
                        if ((null == serversocket) && (null != h)) 
                            throw h;
                    }
                }
            } while (null == s);

            // The responder is built from the same properties. listeningAdapter must be cleared
            // before use, or a later open would bind a server socket instead of just resetting the
            // counter.
            a = createNewAdapter(pif); 

            MQeTcpipAdapter r = (MQeTcpipAdapter) a;

            r.responderAdapter = true; 
            r.listeningAdapter = false;

            r.setSocket(s); 

            MQeTrace.trace(this, (short) -711, 8L);

            return a;

        } else {
            // Only a listening adapter can accept contacts; any other adapter fails with code 700.
            MQeCommunicationsException e = new MQeCommunicationsException(700,

                    "adapter not a listening adapter");
            MQeTrace.trace(this, (short) -712,
                32769L, e);

            throw e;
        }
    }

    /**
     * Charges one failure against the retry count t and returns what remains. A non-persistent
     * adapter throws a wrapped exception when t reaches zero, so with 3 retries (t starting at 4)
     * the fourth failure ends the operation. A persistent adapter gets t back unchanged and keeps
     * retrying until the operation succeeds or a stop is requested.
     */
    protected int Error(int t, Exception e) throws Exception {

        // A requested stop rethrows the original exception without wrapping it or counting it.
        if (MQeThread.getRequestStop()) throw e;

        if (false == persistentAdapter) 
            if (--t <= 0) {
                MQeTrace.trace(this, (short) -713,
                    32769L, e);
                throw new MQeCommunicationsException(e);
            }

        return t;
    }

    /**
     * Reads one byte, retrying through Error, and returns a value from 0 to 255; it throws
     * EOFException at end of stream.
     */
    protected int readByte() throws Exception {

        int c = -1;
        boolean exceptionToThrow = false;

        // The count allows one first attempt plus adapterMaxRetries retries; a successful read
        // sets it to 0, which ends the loop.
        int retries = adapterMaxRetries + 1;
        int timeout = adapterSocketTimeout;

        do { 
            try { 
                try { 
                    c = stream_in.read();
                    retries = 0;
                } catch (InterruptedIOException e) {
                    // Each one-second poll timeout spends nonBlockingTimeout of the budget. With
                    // 5000 the fifth silent poll throws to the outer handler, which charges one
                    // retry and refills the budget. A persistent adapter never spends its budget,
                    // so only a demanded stop ends its wait.
                    if (false == persistentAdapter) 
                        timeout -= nonBlockingTimeout;
                    if (MQeThread.getDemandStop() || (timeout <= 0)) 
                        throw e;
                } catch (SocketException s) {   
                    // A SocketException means the connection itself is broken, so this flag makes
                    // the outer handler rethrow it without retrying.
                    exceptionToThrow = true;
                    throw s;
                }
            } catch (Exception e1) {        
                if (exceptionToThrow) 
                    throw e1;
                retries = Error(retries, e1); 
                timeout = adapterSocketTimeout;
                // The input stream is fetched again from the socket before the next attempt.
                stream_in = socket.getInputStream(); 
            }
        } while (0 != retries);

        // The byte counter is increased even when the read hit end of stream.
        ioActive = true;
        adapterBytesRead++;

        if (c == -1) 
            throw new EOFException();

        return c;
    }

    /**
     * Reads into buff from offset until len bytes have arrived and returns the total. A single
     * read may return fewer bytes, so the outer loop repeats, giving each read call a fresh retry
     * count and timeout budget.
     */
    protected int readBytes(byte[] buff, int offset, int len) throws Exception {

        int bytesRead;
        int total = 0;
        boolean exceptionToThrow = false;

        // A zero or negative length reads nothing and returns 0.
        if (0 >= len) {
            MQeTrace.trace(this, (short) -725, 2097152L);
            return 0;
        }

        MQeTrace.trace(this, (short) -716, 4L,
            new Integer(offset), new Integer(len));

        do { 
            int retries = adapterMaxRetries + 1;
            int timeout = adapterSocketTimeout;
            bytesRead = 0;

            do { 
                try { 
                    try { 
                        // Each pass continues where the last one stopped, at offset + total, and
                        // asks only for the bytes still missing.
                        bytesRead = stream_in.read(buff, offset + total, len - total);
                        adapterBytesRead += bytesRead; 
                        retries = 0;
                    } catch (InterruptedIOException e) {
                        if (false == persistentAdapter) 
                            timeout -= nonBlockingTimeout;
                        if (MQeThread.getDemandStop() || (timeout <= 0)) {

                            throw e;
                        }
                    } catch (SocketException s) { 
                        exceptionToThrow = true;
                        throw s;
                    }
                } catch (Exception e1) {
                    if (exceptionToThrow) throw e1;
                    retries = Error(retries, e1); 
                    timeout = adapterSocketTimeout;
                }
            } while (0 != retries);

            ioActive = true;

            // End of stream before any byte arrived is reported as code 700 rather than returning
            // 0.
            if ((0 > bytesRead) && (0 == total)) {

                MQeCommunicationsException e = new MQeCommunicationsException(700,

                        "no bytes read");
                MQeTrace.trace(this, (short) -718,
                    32769L, e);
                throw e;
            } else {
                total += bytesRead;
            }

        } while (total < len); 

        MQeTrace.trace(this, (short) -717, 8L,
            String.valueOf(total));

        return total; 
    }

    /**
     * Sends l bytes of buff, or the whole array when l is negative, in adapterPacketSize chunks
     * and flushes after each one; a null buff sends nothing. For example, 10000 bytes with
     * 4096-byte packets goes out as 4096, 4096 and 1808.
     */
    protected void write(int l, byte[] buff) throws Exception {

        int timeout;
        boolean exceptionToThrow = false;

        MQeTrace.trace(this, (short) -719, 4L,
            String.valueOf(l));

        synchronized (writeLock) {

            if (buff != null) { 

                int offset = 0;
                int count = 0;
                int size = adapterPacketSize;
                int retries;
                int length = l;

                if ((l < 0) && (null != buff)) 
                    length = buff.length; 

                // send the data in packet-sized chunks
                do { 
                    if (length < size) 
                        count = length;
                    else 
                           count = size;

                    // Every chunk gets its own retry count and timeout budget, and a failed chunk
                    // is retried from the same offset.
                    retries = adapterMaxRetries + 1;
                    timeout = adapterSocketTimeout;
                    do { 
                        try { 
                            try { 
                                stream_out.write(buff, offset, count);
                                stream_out.flush();
                                retries = 0;
                            } catch (InterruptedIOException e) {
                                if (false == persistentAdapter) 
                                    timeout -= nonBlockingTimeout;
                                if (MQeThread.getDemandStop() || (timeout <= 0)) 
                                    throw e;
                            } catch (SocketException s) { 
                                // As with reads, a broken connection is rethrown at once without
                                // retries.
                                exceptionToThrow = true;
                                throw s;
                            }
                        } catch (Exception e1) {
                            if (exceptionToThrow) throw e1;
                            retries = Error(retries, e1); 
                            timeout = adapterSocketTimeout;
                        }
                    } while (0 != retries);

                    offset += count; 
                    length -= count; 
                } while (length > 0); 

                ioActive = true;
            } 
        }
        MQeTrace.trace(this, (short) -720, 8L);

        return;
    }

    /**
     * Ends the line with CR LF, which readln on the peer strips off again; null is sent as an
     * empty line.
     */
    protected void writeln(String s) throws Exception {

        if (s == null) s = "";

        write(-1, MQe.asciiToByte(s + "\r\n"));

        return;
    }

    /**
     * Closes the old streams, ignoring errors, then takes the one-second poll timeout and fresh
     * streams from the new socket. A null socket only closes the old streams and leaves the fields
     * pointing at them.
     */
    private void setSocket(Socket socket) throws Exception { 

        MQeTrace.trace(this, (short) -721, 4L);

        try { 
            if (stream_out != null) 
                stream_out.close();
            if (stream_in != null) 
                stream_in.close();
        } catch (IOException e) {} 

        if (socket != null) { 
            this.socket = socket;

            this.socket.setSoTimeout(nonBlockingTimeout);
            stream_out = socket.getOutputStream(); 
            stream_in = socket.getInputStream();
        }
        MQeTrace.trace(this, (short) -722, 8L);

        return;
    }
}
