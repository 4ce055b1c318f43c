/*
 * Carries byte arrays between two endpoints over UDP using numbered datagrams, group
 * acknowledgements and retries. An initiating side opens a session with a datagram holding its
 * group size, timeouts, retry count, packet size and data length. It then sends its data in groups
 * of packets and reads the reply in the same session. A listening side receives every datagram on
 * one port and hands each to a per-sender responder adapter keyed by address and port; responders
 * queue their replies on one shared Writer thread. Activate must run before open, and open before
 * read, write or waitForContact.
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeExceptionCodes;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeRunnable;
import com.ibm.mqe.MQeRunnableInstance;
import com.ibm.mqe.MQeThread;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeCommunicationsException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class MQeUdpipBasicAdapter extends MQeCommunicationsAdapter implements MQeExceptionCodes,MQeRunnable {
    public static short version[] = {2,0,0,6};


    /**
     * Sizes in bytes of the fields packed into each datagram header and body.
     */
    private static int BYTE_SIZE         = 1;
    private static int SHORT_SIZE        = 2;
    private static int INT_SIZE          = 4;
    private static int LONG_SIZE         = 8;
    /**
     * Every datagram begins with a 13-byte header: the version byte at offset 0, the session ID at
     * offset 1 and the packet number at offset 9. Data and acknowledgement fields start at offset
     * 13.
     */
    private static int STANDARD_HEADER_LENGTH  = BYTE_SIZE+LONG_SIZE+INT_SIZE;
    /**
     * The open-session body is 17 bytes: group size (2), socket timeout (4), variance (4), retries
     * (1), packet size (2) and data length (4). createOpenSessionHeader writes it and
     * openSessionCheck reads it back in the same order. With the header it also sets the smallest
     * packet size activate accepts, 13 + 17 = 30 bytes.
     */
    private static int OPEN_SESSION_LENGTH     = SHORT_SIZE+INT_SIZE+INT_SIZE+BYTE_SIZE+SHORT_SIZE+INT_SIZE;

    /**
     * Values used when activate finds no property; timeout and variance are milliseconds, spent by
     * the receive loops in nonBlockingTimeout steps.
     */
    private static short DefaultGroupSize = 5;
    private static short DefaultPacketSize = 500;
    private static int   DefaultPort = 8082;
    private static int   DefaultRetry = 3;
    private static int   DefaultTimeout = 10000;
    private static int   DefaultVariance = 1000;

    /**
     * States held in state and changed only through setState. An Initiator moves INITIALIZE,
     * OPEN_SESSION, WRITE, READ, CLOSE_SESSION and back to INITIALIZE; a Responder moves
     * INITIALIZE, READ, WRITE and back to INITIALIZE; a listener stays in LISTENING.
     */
    private static int ERROR         = 5;
    private static int INITIALIZE    = 0;
    private static int CLOSE_SESSION = 4;
    private static int OPEN_SESSION  = 1;
    private static int READ          = 3;
    private static int WRITE         = 2;
    private static int LISTENING     = 6;

    /**
     * Packet numbers 0 to 3 mark control datagrams, so a session's numbering starts at
     * OPEN_SESSION_PKT and the first data-carrying packet is number 4. An ACK_PKT datagram
     * carries, after the header, the number of the last packet received in order.
     */
    private static int REQUEST_ACK_PKT = 0;
    private static int ACK_PKT         = 1;
    private static int CLOSE_SESSION_PKT = 2;
    private static int OPEN_SESSION_PKT  = 3;

    /**
     * Last session ID handed out by uniqueValue, shared by every instance so IDs keep rising
     * across sessions.
     */
    private static long oldSessionID = 0;

    /**
     * Per-session counters. packetNumber is the next number this side sends or expects;
     * lastAcknowledgedPacket and lastPacketReceived let a side rewind to the first unconfirmed
     * packet; loopCount counts packets in the current group.
     */
    private long sessionID = 0;
    private int packetNumber = 1;
    private int lastAcknowledgedPacket = 0;
    private int totalDataPackets = 0;
    private int totalDataPacketsReceived = 0;
    private int totalDataPacketsWritten = 0;
    private int lastPacketReceived = 0;
    /**
     * dataLength is the byte count of the message moved in the current session; bytesLeftToRead
     * counts down as its packets arrive.
     */
    private int dataLength = 0;
    private int bytesLeftToRead = 0;
    private int loopCount = 0;

    /**
     * udpGroupSize is the group size for the current message and never exceeds adapterGroupSize.
     * udpPacketSize is the datagram size chosen for the current message, and udpTimeout is the
     * current wait budget in milliseconds.
     */
    private short udpGroupSize;
    private short adapterGroupSize;
    private int udpTimeout;
    private short udpPacketSize;
    private int adapterNetworkVariance;

    private static byte udpVersion = 1;
    /**
     * Receive timeout set on every socket. Each wait loop spends udpTimeout in steps of this size
     * and checks for stop requests between steps.
     */
    private int nonBlockingTimeout = 1000;
    private int port;
    private InetAddress host;

    /**
     * Static lock that serializes uniqueValue across instances. It is created in activate, so an
     * adapter must be activated before any session ID is drawn.
     */
    private static Object sessionLock;
    /**
     * How far, in milliseconds, the clock may lag the last session ID before uniqueValue pauses.
     */
    private final static int Max_Millisecs_Away_From_Real_Time = 100;
    /**
     * Initiator or Responder that does the protocol work for a non-listening adapter; read and the
     * write methods delegate to it.
     */
    private InternalAdapter myAdapter;
    private DatagramSocket mySocket;
    /**
     * Listener only: responder adapters keyed by the sender's address text followed directly by
     * its port digits.
     */
    private Hashtable responders;
    private int state = 0;
    private Writer myWriter = null;
    /**
     * Monitor the Writer thread waits on; putDataPacket and the runnable stop methods notify it.
     */
    private Object writerNotify;
    private MQePropertyProvider myPropertyProvider;
    /**
     * Guards a Responder's queue of received datagrams, shared between the listener thread in
     * setData and the responder's reading thread.
     */
    private Object packetLock;

/**
 * Reads the group size, timeout, variance, packet size and retry properties, range-checks each and
 * falls back to defaults. A range failure sets ERROR and saves an exception that is thrown after
 * all parsing. A parse failure, such as a non-numeric value, is wrapped and thrown at once from
 * the catch. Only allowed in INITIALIZE state.
 */
public void activate(MQePropertyProvider properties) throws MQeException {
    MQeTrace.trace(this, (short) -1139, 4L, String.valueOf(properties));
    MQeException ourEx = null;

    if( INITIALIZE == state )
        try {
            // The shared session lock is created here, before any open can draw a session ID.
            sessionLock = new Object();
            myPropertyProvider = properties;

            String s = properties.getProperty(
                    "com.ibm.mqe.adapter.MQeCommunicationsAdapter.groupSize"
                );

            // Values above 65535 are rejected; for example "70000" sets ERROR.
            if (null != s)
                if( (new Long(s)).longValue() > 0xffff ){
                        ourEx = new MQeCommunicationsException(
                                12,
                                "MQeUdpipBasicAdapter group size maximum size 65535 exceeded"
                            );
                        setState(ERROR);
                } else
                        adapterGroupSize = (new Short(s)).shortValue();
            else adapterGroupSize = DefaultGroupSize;

            if(ERROR != state) {
                s = properties.getProperty(
                   "com.ibm.mqe.adapters.MQeCommunicationsAdapter.timeout"
               );

                if (null != s) { // if the property has been specified...
                    Long input = new Long(s);
                    if (input.longValue() > 0xffffffffL){
                            ourEx = new MQeCommunicationsException(
                                    12,
                                    "MQeUdpipBasicAdapter socket timeout maximum size 4294967295 exceeded"
                                );
                            setState(ERROR);
                    } else {
                            // A timeout below nonBlockingTimeout is raised to it, so "200" becomes
                            // 1000 and every wait loop gets at least one receive step.
                            adapterSocketTimeout = input.intValue();
                            if(adapterSocketTimeout < nonBlockingTimeout) adapterSocketTimeout = nonBlockingTimeout;
                     }
                 } else
                 adapterSocketTimeout = DefaultTimeout;
             }

            if(ERROR != state) {
                s = properties.getProperty(
                   "com.ibm.mqe.adapters.MQeCommunicationsAdapter.variance"
             );

                if (null != s) // if the property has been specified...
                 if( (new Long(s)).longValue() > 0xffffffffL ){
                      ourEx = new MQeCommunicationsException(
                              12,
                              "MQeUdpipBasicAdapter variance maximum size 4294967295 exceeded"
                          );
                      setState(ERROR);
                } else
                  adapterNetworkVariance = (new Integer(s)).intValue();
                else adapterNetworkVariance = DefaultVariance;
             }

             s = properties.getProperty(
                    "com.ibm.mqe.adapters.MQeCommunicationsAdapter.packetSize"
             );

            if (null != s) // if the property has been specified...
                 if( (new Long(s)).longValue() > 0xffff ){
                        ourEx = new MQeCommunicationsException(
                                12,
                                "MQeUdpipBasicAdapter packet size maximum size 65535 exceeded"
                            );
                        setState(ERROR);
                } else adapterPacketSize = ((new Short(s)).shortValue());

          // A missing value, or one too small to hold the header plus the open-session body (under
          // 30 bytes), falls back to 500.
          if(   null==s
              ||adapterPacketSize < (STANDARD_HEADER_LENGTH + OPEN_SESSION_LENGTH)
            ) adapterPacketSize = DefaultPacketSize;

            s = properties.getProperty(
                    "com.ibm.mqe.adapters.MQeCommunicationsAdapter.retries"
            );

            if (null != s) // if the property has been specified...
                 if( (new Long(s)).longValue() > 0xff ){
                        ourEx = new MQeCommunicationsException(
                                12,
                                "MQeUdpipBasicAdapter group size maximum size 255 exceeded"
                            );
                        setState(ERROR);
                 } else adapterMaxRetries = (new Long(s)).intValue();

            // A missing or negative retry count falls back to 3. The count travels as a single
            // byte in the open-session packet, which is why 255 is the limit.
            if( null==s || adapterMaxRetries < 0)
              adapterMaxRetries = DefaultRetry;

        } catch (Exception e){
            MQeTrace.trace(this, (short) -1140, 32769L, e);
            throw new MQeCommunicationsException(e);
        }
    else {
        throw new MQeCommunicationsException(701,
                "MQeUdpipBasicAdapter not in initialize state"
            );
    }

    // Range errors saved during parsing surface here, after every property has been looked at.
    if (ERROR == state){
        MQeTrace.trace(this, (short) -1115, 32769L, ourEx);
        throw new MQeCommunicationsException(ourEx);
    }
    MQeTrace.trace(this, (short) -1141, 8L);
}
/**
 * For a listener it closes the port, stops the Writer thread waiting up to udpTimeout, then closes
 * each responder adapter in the table. For an Initiator or Responder it delegates to the internal
 * adapter.
 */
public void close() throws Exception {
    MQeTrace.trace(this, (short) -1142, 4L, String.valueOf(state));
    try {
        if(true == listeningAdapter){
            // Closing the socket first makes a receive blocked in waitForContact fail at once
            // instead of waiting out its timeout.
            mySocket.close();
            runnableDemandStop(udpTimeout);
            Enumeration eResponders = responders.elements();
            while(eResponders.hasMoreElements()){
                MQeUdpipBasicAdapter r = (MQeUdpipBasicAdapter)eResponders.nextElement();
                r.close();
                responders.remove(r);
            }
       } else myAdapter.close();
     } catch (Exception e){
		MQeTrace.trace(this, (short) -1143, 32769L, e);
	 	throw e;
	 }
	MQeTrace.trace(this, (short) -1144, 8L);
}
    /**
     * Builds the control datagram for the peer. In READ or CLOSE_SESSION it is an ACK_PKT carrying
     * lastPacketReceived at offset 13, and that number is also recorded as acknowledged. In WRITE
     * it is a header-only REQUEST_ACK_PKT asking the peer to resend its acknowledgement. Example:
     * after packets 4 to 8 arrive in order, the ACK carries 8.
     */
    private DatagramPacket createAck(){
        byte[] dataBytes = null;
        if(state == READ || state == CLOSE_SESSION){
            // Resetting loopCount here means each acknowledgement opens a fresh group of
            // udpGroupSize packets on the receiving side.
            loopCount = 0;
            lastAcknowledgedPacket = lastPacketReceived;
            dataBytes = createSessionHeader(0);
            System.arraycopy(MQe.intToByte(ACK_PKT), 0, dataBytes, LONG_SIZE + BYTE_SIZE, INT_SIZE);
            System.arraycopy(MQe.intToByte(lastPacketReceived),0, dataBytes, STANDARD_HEADER_LENGTH, INT_SIZE);

        } else if(state == WRITE){
                dataBytes = createSessionHeader(0);
                System.arraycopy(MQe.intToByte(REQUEST_ACK_PKT),0, dataBytes, LONG_SIZE + BYTE_SIZE, INT_SIZE);
               }
        return new DatagramPacket(dataBytes, dataBytes.length, host, port);
    }
    /**
     * Allocates a datagram with the 13-byte header filled with the version and session ID. A
     * nonzero length reserves that many body bytes and stamps and consumes packetNumber:
     * packetNumber 4 gives a packet numbered 4 and leaves 5. A zero length leaves the number field
     * to the caller, and in READ or CLOSE_SESSION it adds four bytes for the acknowledged number.
     */
    private byte[] createSessionHeader(int lengthOfData){
        byte[] dataBytes = null;
        if( 0 == lengthOfData && (READ == state || CLOSE_SESSION == state) )
            dataBytes = new byte[STANDARD_HEADER_LENGTH+INT_SIZE]; // +4 for the acknowledgement
        else dataBytes = new byte[STANDARD_HEADER_LENGTH+lengthOfData];
        int offset = 0;
        dataBytes[offset] = udpVersion;
        offset += BYTE_SIZE;
        System.arraycopy(MQe.longToByte(sessionID), 0, dataBytes, offset, LONG_SIZE);
        offset +=  LONG_SIZE;
        if(0 != lengthOfData) {
                System.arraycopy(MQe.intToByte(packetNumber), 0, dataBytes, offset, INT_SIZE);
                packetNumber++;
        }
        return dataBytes;
    }
    /**
     * Consumes one retry after a failure and returns how many remain. When none remain it sets
     * ERROR and throws, and it also throws if the current thread has been asked to stop. Callers
     * start from retries + 1, so with 3 retries the fourth failure throws.
     */
    protected int Error(int retries, Exception e) throws MQeCommunicationsException {
        retries--;
        if(retries <= 0){
            setState(ERROR);
            throw new MQeCommunicationsException(e);
        }
        if(MQeThread.getRequestStop()) throw new MQeCommunicationsException(e);
        return retries;
    }
    /**
     * Splits the message into totalDataPackets chunks of udpPacketSize - 13 bytes, the last one
     * holding the remainder. numberOfPackets must have run for the same dataLength and
     * udpPacketSize. Example: 1200 bytes with 500-byte packets gives chunks of 487, 487 and 226.
     */
    private Vector makePackets(byte[] array){
        int index = 0;
        int number = totalDataPackets;
        Vector packets = new Vector(totalDataPackets);
        int max = udpPacketSize - STANDARD_HEADER_LENGTH;
        do {
            int chunk = dataLength - index;
            // max shrinks only once the remainder is smaller than a full chunk, which happens on
            // the last pass.
            if(chunk < max) max = chunk;
            byte[] chunkArray = new byte[max];
            System.arraycopy(array, index, chunkArray, 0, max);
            packets.addElement(chunkArray);
            index += max;
        } while(--number > 0);
        return packets;
    }
    /**
     * Rounds dataLength up to whole payloads to get the packet count, and caps the group size at
     * that count. Example: 1200 bytes with 500-byte packets is 1200 / 487 = 2 remainder 226, so 3
     * packets, and a configured group of 5 becomes 3.
     */
    private void numberOfPackets(){
        int thisPacketSize = udpPacketSize - STANDARD_HEADER_LENGTH;
        totalDataPackets = dataLength/thisPacketSize;
        if(0 != dataLength % thisPacketSize) totalDataPackets++;
        if(totalDataPackets < adapterGroupSize)
            udpGroupSize = (new Integer(totalDataPackets)).shortValue();
        else udpGroupSize = adapterGroupSize;
    }
/**
 * Puts an adapter into INITIALIZE with fresh session counters. A listener binds the configured
 * port (default 8082), trying up to adapterMaxRetries + 1 times, and starts the Writer thread
 * before entering LISTENING. An Initiator is built, which resolves the peer address, and its
 * socket is opened. A Responder only resets counters here; waitForContact gives it its internal
 * adapter through setupResponder. A listener already in LISTENING is left untouched.
 */
public void open() throws Exception {
    MQeTrace.trace(this, (short) -1145, 4L);
    if(LISTENING != state){
        try {
            setState(INITIALIZE);
            if(listeningAdapter){ // then listen for contact from an Initiator
                String s = myPropertyProvider.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port");
                if (null != s) port = (new Integer(s)).intValue();
                else port = DefaultPort;
                int retryCount = adapterMaxRetries;
                SocketException save = null;
                responders = new Hashtable();
                while(true) {
                    try {
                        mySocket = new DatagramSocket(port);
                        // A 1000 ms receive timeout turns each receive into a short wait, so the
                        // loops can check stop requests and their own time budgets.
                        mySocket.setSoTimeout(nonBlockingTimeout);//set the non blocking wait time.
                    } catch (SocketException se) {
                        retryCount--;
                        save = se;
                    }
                    // Stops once the socket exists or the retry count goes negative, so the saved
                    // error is rethrown only when no socket was obtained.
                    if( (0 > retryCount) || (null != mySocket) ) break;
                }
                if( (null == mySocket) && (null != save) ) throw save;
                myWriter = new Writer();
                myWriter.runnableStart();
                setState(LISTENING);
            } else if(false == responderAdapter){  // otherwise this adapter is an Initiator
                       myAdapter = new Initiator();
                       myAdapter.open();
            }
            // packetNumber starts at OPEN_SESSION_PKT, so the open-session datagram carries 3 and
            // data starts at 4.
            sessionID = 0;
            lastAcknowledgedPacket = 0;
            packetNumber = OPEN_SESSION_PKT;
            totalDataPacketsWritten = 0;
            totalDataPackets = 0;
            totalDataPacketsReceived = 0;
            lastPacketReceived = 0;
        } catch (Exception e){
		MQeTrace.trace(this, (short) -1146, 32769L, e);
            throw e;
        }
    }
    MQeTrace.trace(this, (short) -1147, 8L);
}
    /**
     * Receives a whole message through the internal adapter; any failure leaves the adapter in
     * ERROR.
     */
    public synchronized byte[] read() throws Exception {
        try {
            return myAdapter.read();
        } catch (Exception e){
            setState(ERROR);
            MQeTrace.trace(this, (short) -1148, 32769L, e);
            throw e;
        }
    }
    /**
     * Stops the shared Writer thread, then wakes it. With an empty queue the thread is blocked on
     * writerNotify and would not otherwise see the stop request.
     */
    public boolean runnableDemandStop(long timeout) {
        boolean stopped = myWriter.runnableDemandStop(timeout);
        synchronized(writerNotify){
            writerNotify.notify();
        }
        return stopped;
    }
    public boolean runnableIsRunning() {
        return (myWriter.runnableIsRunning());
    }
    /**
     * Same wake-up as runnableDemandStop, but without waiting for the thread to end.
     */
    public void runnableRequestStop() {
        myWriter.runnableRequestStop();
        synchronized(writerNotify){
            writerNotify.notify();
        }
    }
    public void runnableStart() {
        myWriter.runnableStart();
    }
    private void setState(int value){
	MQeTrace.trace(this, (short) -1155, 2097152L, String.valueOf(state), String.valueOf(value));
        state = value;
    }
    /**
     * Returns buffer itself when it already holds needed bytes. Otherwise it copies it into an
     * array of at least needed bytes, doubling where possible but never past limit. The long
     * arithmetic keeps the doubling of a large buffer from overflowing int. Example with 487-byte
     * payloads and a 1000-byte message: 487 grows to 974, then to min(max(1000, 1948), 1000) =
     * 1000.
     */
    private static byte[] growBuffer(byte[] buffer, int needed, int limit){
        if(needed <= buffer.length) return buffer;
        long grown = Math.max((long)needed, 2L * buffer.length);
        byte[] larger = new byte[(int)Math.min(grown, (long)limit)];
        System.arraycopy(buffer, 0, larger, 0, buffer.length);
        return larger;
    }
    /**
     * Gives a responder adapter its Responder and allocates its packet queue; this must happen
     * before setData is called on it.
     */
    protected void setupResponder(){
        myAdapter = new Responder();
        try {
                myAdapter.open();
            } catch (Exception e){}
    }
    /**
     * Sends one datagram, retrying a failed send up to adapterMaxRetries more times. A demand stop
     * during a failure sets ERROR and rethrows. Once the attempts are used up, the loop ends
     * without raising an error.
     */
    private void socketWrite(DatagramPacket datagram) throws Exception {
        int doit = adapterMaxRetries+1;
        do{
            try {
                mySocket.send(datagram);
                doit = 0;
            } catch (IOException e){
                if(MQeThread.getDemandStop()) {
                    setState(ERROR);
                    throw e;
                }
                doit--;
            }
        } while (0 != doit);
    }
/**
 * A persistent adapter keeps its socket across temporaryClose, and Initiator.open then reuses it.
 */
public void temporaryClose() throws Exception{
    if(false == persistentAdapter) close();
}
    /**
     * Draws a session ID from the clock that is strictly greater than every earlier one in this
     * process. Example: if the last ID was 5000 and the clock reads 5000 or less, the ID is 5001.
     * If the clock lags the last ID by 100 ms or more, the thread first sleeps 100 ms.
     */
    private static long uniqueValue() throws MQeCommunicationsException {
        synchronized(sessionLock){
            long currentTime = System.currentTimeMillis();
            if (currentTime <= (oldSessionID - Max_Millisecs_Away_From_Real_Time) )
                try {
                    MQeThread.mqeSleep(Max_Millisecs_Away_From_Real_Time);
                } catch (InterruptedException e){
                    throw new MQeCommunicationsException(e);
                }

              if (currentTime <= oldSessionID)
                currentTime = oldSessionID + 1;
              oldSessionID = currentTime;
              return currentTime;
        }
    }
/**
 * Blocks a listening adapter until an open-session datagram arrives from a new sender, then
 * returns a new responder adapter for it. Datagrams from senders already in the responders table
 * are handed to their Responder, and the loop keeps going. A stop request makes it stop the
 * Writer, close the listener and return null. Outside LISTENING state it throws 701.
 */
public MQeCommunicationsAdapter waitForContact(MQePropertyProvider properties) throws Exception  {
    MQeTrace.trace(this, (short) -1149, 4L);
    if(LISTENING == state)
        try {
             boolean continueIt = false;
             MQeUdpipBasicAdapter connection = null;
             byte[] data = new byte[adapterPacketSize];
             DatagramPacket datagram = new DatagramPacket(data, data.length);
             boolean readyForPrimetime = false;
             while(true){
                    try {
                        mySocket.receive(datagram); // read for more data from any Initiator
                        continueIt=true;
                    } catch (IOException io){
                        if(MQeThread.getRequestStop()){
                            runnableRequestStop();
                            continueIt = true;
                       } else try {
                              // getSoTimeout fails on a closed socket, which tells a plain receive
                              // timeout apart from a dead socket; a dead socket is rebound on the
                              // same port.
                              mySocket.getSoTimeout();
                          } catch (SocketException se){  // the socket is no longer usable, so recreate it
                              int retryCount = adapterMaxRetries;
                              SocketException save = null;
                              while(true) {
                                  try {
                                      mySocket = new DatagramSocket(port);
                                      mySocket.setSoTimeout(nonBlockingTimeout);//set the non blocking wait time.
                                  } catch (SocketException saveEx) {
                                      retryCount--;
                                      save = saveEx;
                                  }
                                  if( (0 > retryCount) || (null != mySocket) ) break;
                              }
                              if( (null == mySocket) && (null != save) ) throw save;
                          }
                    }
                    if(false != continueIt){
                        continueIt = false;
                        if(   (false == MQeThread.getRequestStop())
                        ){ // then the sender's address and port identify its Responder
                            data = datagram.getData();
                            InetAddress client = datagram.getAddress();
                            String clientAddress = client.getHostAddress();
                            int clientPort = datagram.getPort();
                            // The key is the address text followed directly by the port digits;
                            // Responder.close builds the same string to remove itself.
                            String responderKey = (new StringBuffer()).append(clientAddress).append(String.valueOf(clientPort)).toString();
                            connection = (MQeUdpipBasicAdapter)responders.get(responderKey);
                            if (null != connection) { // then a Responder is already in existence
                                connection.myAdapter.setData(data);
                                // The Responder keeps the given array in its queue, so a fresh
                                // receive buffer is needed for the next datagram.
                                data = new byte[adapterPacketSize];
                                datagram = new DatagramPacket(data, data.length);
                            } else {
                                connection = (MQeUdpipBasicAdapter)createNewAdapter(properties);
                                connection.listeningAdapter = false;
                                connection.responderAdapter = true;
                                connection.port = clientPort;
                                connection.host = client;
                                // All responders send through the listener's Writer, so their
                                // replies leave from the listening socket.
                                connection.myWriter = myWriter;
                                connection.setupResponder();
                                // setData accepts a datagram from an unknown sender only if it is
                                // an open-session packet; otherwise the new adapter is closed and
                                // the datagram dropped.
                                readyForPrimetime = connection.myAdapter.setData(data);
                                if(false == readyForPrimetime){
                                    data = new byte[adapterPacketSize];
                                    datagram = new DatagramPacket(data, data.length);
                                    connection.close(); // it wasn't an open session pkt
                                } else{ // then put the connection in the responders table.
                                    responders.put(responderKey, connection);
                                    // now collect the packet size requested in the open session header.
                                    Long dummy = new Long(MQe.byteToShort(data, STANDARD_HEADER_LENGTH + OPEN_SESSION_LENGTH-6));
                                    long responderPortSize = 0x0000FFFF & dummy.longValue();
                                    if(responderPortSize > adapterPacketSize) adapterPacketSize = (int)responderPortSize;
                               }
                            }
                        } else {
                            setState(CLOSE_SESSION);
                            close();
                            connection=null;
                            readyForPrimetime=true;
                        }
                        if(false != readyForPrimetime){
                             MQeTrace.trace(this, (short) -1150, 8L);
                             return connection;
                        }
                    }
                }
        } catch (Exception excb ){
            MQeTrace.trace(this, (short) -1151, 32769L, excb);
            throw new MQeCommunicationsException(excb);
        }
    MQeException ourEx = new MQeCommunicationsException(
            701,
            "Adapter must be in LISTENING state in order to run the waitForContact method"
        );
    MQeTrace.trace(this, (short) -1152, 32769L, ourEx, String.valueOf(state));
    throw ourEx;
}
    /**
     * Sends a message through the internal adapter; an Initiator in INITIALIZE opens a new session
     * first.
     */
    public synchronized void writeData(byte[] dataToWrite) throws Exception {
        try {
            myAdapter.write(dataToWrite);
        } catch (Exception e){
            MQeTrace.trace(this, (short) -1153, 32769L, e);
            throw new MQeCommunicationsException(e);
        }
    }
    /**
     * Same path as writeData, used for the reply. A Responder sends only in WRITE state, which its
     * read leaves it in.
     */
    public synchronized void writeResponse(byte[] dataToWrite) throws Exception{
        try {
            myAdapter.write(dataToWrite);
        } catch (Exception e){
            MQeTrace.trace(this, (short) -1154, 32769L, e);
            throw new MQeCommunicationsException(e);
        }
    }

    /**
     * Protocol half used by a non-listening adapter; setData is how the listener pushes a received
     * datagram into a Responder.
     */
    private interface InternalAdapter {
        public boolean setData(byte[]value);
        public void close();
        public void open() throws Exception;
        public byte[] read() throws Exception;
        public void write(byte[]value) throws Exception;
    }

    /**
     * Client side of a session: it owns its own socket, writes a message after opening a session,
     * then reads the reply in the same session before the session closes.
     */
    private class Initiator implements InternalAdapter {
        /**
         * Resolves the peer from the address property, which is required, and takes the port
         * property or 8082. A missing address gives error 703 and an unresolvable one rethrows
         * UnknownHostException; both leave the adapter in ERROR.
         */
        public Initiator() throws Exception {
            MQeTrace.trace(this, (short) -1100, 4L);
			String s = myPropertyProvider.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address");
			MQeException ourEx;
			if(null == s){
				setState(ERROR);
				ourEx = new MQeCommunicationsException(
						703,
						"Responder address required for Initiator"
					);
                MQeTrace.trace(this, (short) -1114, 32769L, ourEx);
				throw ourEx;
			}
			try {
					host = InetAddress.getByName(s);
			} catch (UnknownHostException uk){
				setState(ERROR);
				MQeTrace.trace(this, (short) -1101, 32769L, uk);
				throw uk;
			}

			if(ERROR !=state){
				s = myPropertyProvider.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port");
				if (null != s)
					 port = (new Integer(s)).intValue();
				else port = DefaultPort;

				MQeTrace.trace(this, (short) -1102, 8L, String.valueOf(host.getAddress()), String.valueOf(port));
			}
		}

        public boolean setData(byte[]value){return true;}

		public void close(){
            MQeTrace.trace(this, (short) -1103, 2097152L);
			mySocket.close();
		}

		/**
		 * Creates a socket on a system-chosen local port, retrying as the listener does. A
		 * persistent adapter that already has a socket keeps it.
		 */
		public void open() throws Exception {
            MQeTrace.trace(this, (short) -1104, 4L, String.valueOf(persistentAdapter));
            if(   (false == persistentAdapter)
                ||(null == mySocket)
            ){
                int retryCount = adapterMaxRetries;
                SocketException save = null;
                while(true) {
                    try {
                        mySocket = new DatagramSocket();
                        mySocket.setSoTimeout(nonBlockingTimeout);//set the non blocking wait time.
                    } catch (SocketException se) {
                        retryCount--;
                        save = se;
                    }
                    if( (0 > retryCount) || (null != mySocket) ) break;
                }
                if( (null != save) && (null == mySocket) ){
                    MQeTrace.trace(this, (short) -1105, 32769L, save);
                    throw save;
                }
            }
            MQeTrace.trace(this, (short) -1106, 8L);
		}
		/**
		 * Reads the reply once write has left the state at READ. It waits for the responder's
		 * length datagram, sizes packets and groups as the sender did, then collects packets in
		 * order and acknowledges each group. A lost packet is covered by an ACK telling the sender
		 * where to resume. It ends by waiting for the close-session datagram, resetting
		 * packetNumber to 3 and returning to INITIALIZE.
		 */
		public byte[] read() throws Exception {
			int doit = 0;
            doit = adapterMaxRetries;
            MQeTrace.trace(this, (short) -1107, 4L, String.valueOf(packetNumber));
            if (state == READ){
				// The length datagram carries the session's next packet number and the reply
				// length at offset 13.
				byte[]leadingSessionData = socketReadOpenSession();
				Long dummy = new Long(MQe.byteToInt(leadingSessionData, STANDARD_HEADER_LENGTH));
				dataLength =(int)(0xffffffff & dummy.longValue());
				if(dataLength < 0){
					setState(ERROR);
					throw new MQeCommunicationsException(12,
							"MQeUdpipBasicAdapter invalid data length " + dataLength
						);
				}

				int thisPacketSize = adapterPacketSize-STANDARD_HEADER_LENGTH;
				// A message that fits in one payload but is longer than 17 bytes travels in a
				// packet trimmed to its size; 100 bytes with 500-byte packets gives a 113-byte
				// datagram. openSession, Responder.write and openSessionCheck apply the same rule,
				// so both ends count the same packets.
				if( (dataLength < thisPacketSize)
					&&(dataLength > OPEN_SESSION_LENGTH)
					) udpPacketSize = (new Integer(dataLength + STANDARD_HEADER_LENGTH)).shortValue();
				else udpPacketSize = (new Integer(adapterPacketSize)).shortValue();
				numberOfPackets();
				// Twice timeout plus variance: 10000 and 1000 give 22000 ms, that is 22 receive
				// timeouts of 1000 ms before a retry is used.
				udpTimeout = 2*(adapterSocketTimeout + adapterNetworkVariance);
				// This ACK confirms the length datagram, which releases the responder to send
				// data.
				DatagramPacket ack = createAck();
                socketWrite(ack);
				bytesLeftToRead = dataLength;
				int byteFromArraySlice = 0;
				// The output starts at one payload and grows as packets arrive, capped at
				// dataLength.
				byte[]arrayWhereDestinedToGo = new byte[Math.min(dataLength, Math.max(0, udpPacketSize - STANDARD_HEADER_LENGTH))];
				byte[]data = new byte[udpPacketSize];
				DatagramPacket datagram = new DatagramPacket(data, data.length);
				do {
                    int timeRemaining = udpTimeout;
					do {
						try {
							try {
								mySocket.receive(datagram);
								data = datagram.getData();
								int thisPacketNumber = MQe.byteToInt(data, LONG_SIZE+1);
								long sessionValue = MQe.byteToLong(data, 1);
								// Datagrams of other sessions are ignored without touching the
								// retry count.
								if(sessionID == sessionValue){ // a good datagram has arrived
									// Any datagram of this session restores the full retry
									// allowance.
									doit = adapterMaxRetries;
									if(thisPacketNumber == packetNumber){ // then data intended for this Initiator
										lastPacketReceived = thisPacketNumber;
										thisPacketSize = udpPacketSize - STANDARD_HEADER_LENGTH;
										if( thisPacketSize > bytesLeftToRead)
											thisPacketSize = bytesLeftToRead;
										arrayWhereDestinedToGo = growBuffer(arrayWhereDestinedToGo, byteFromArraySlice + thisPacketSize, dataLength);
										System.arraycopy(data, STANDARD_HEADER_LENGTH, arrayWhereDestinedToGo, byteFromArraySlice, thisPacketSize);
										byteFromArraySlice += thisPacketSize;
										packetNumber++;
										totalDataPacketsReceived++;
										bytesLeftToRead -= thisPacketSize;
										loopCount++;
									} else if (REQUEST_ACK_PKT == thisPacketNumber){
												packetNumber = lastAcknowledgedPacket+1;
												ack = createAck();
	                                            socketWrite(ack);
									}
								}
							} catch(InterruptedIOException e) {
	                            // Each 1000 ms receive timeout spends part of the budget; once the
	                            // budget is gone, the timeout is passed on and uses a retry.
	                            timeRemaining -= nonBlockingTimeout;
	                            if (MQeThread.getDemandStop()||timeRemaining <= 0 ) throw e;
							}
						} catch (Exception e) {
							// A retry re-sends the ACK so that the sender restarts from the packet
							// after lastPacketReceived.
							doit = Error(doit,e);
                            timeRemaining = udpTimeout;
                            ack = createAck();
                            socketWrite(ack);
						}
					} while ((loopCount < udpGroupSize)&&(totalDataPacketsReceived < totalDataPackets));
					// End of a group or of the message: acknowledge the last in-order packet.
					ack = createAck();
					socketWrite(ack);
				} while(totalDataPacketsReceived < totalDataPackets);
                setState(CLOSE_SESSION);
				// In CLOSE_SESSION state socketRead waits for CLOSE_SESSION_PKT and re-sends this
				// side's final ACK on each timeout, since the responder re-sends the close packet
				// whenever that ACK reaches it.
				byte[] session = socketRead(); // wait for the close session packet
				if(null != session){
 					packetNumber = OPEN_SESSION_PKT;
					setState(INITIALIZE);
                    MQeTrace.trace(this, (short) -1108, 8L, String.valueOf(packetNumber));
                    return arrayWhereDestinedToGo;
                } else {setState(ERROR);
                        throw new MQeCommunicationsException(704,"initiator.read");
                }
			} else {
                    setState(ERROR);
					throw new MQeCommunicationsException(701,"not in Read state for read() method");
			}
		}
		/**
		 * Sends a message. From INITIALIZE it first opens a session; then, in WRITE, it sends
		 * numbered packets in groups of udpGroupSize and waits for the peer's ACK after each
		 * group. When the ACK is behind the last packet sent, it rewinds to resend from the first
		 * unacknowledged packet. It finishes in READ so that read can take the reply.
		 */
		public void write(byte[] sendTheDisk) throws Exception {
            MQeTrace.trace(this, (short) -1109, 4L, String.valueOf(state), String.valueOf(packetNumber));
			if(INITIALIZE == state){
				dataLength = sendTheDisk.length;
				openSession();
			}

			if(WRITE == state){
				totalDataPacketsWritten = 0;
				// The wait for a group ACK grows with group size: a group of 5 with 10000 and 1000
				// gives 66000 ms.
				udpTimeout = (adapterSocketTimeout + adapterNetworkVariance)*(udpGroupSize + 1);
				Vector packets = makePackets(sendTheDisk);
				do{
					loopCount = 0;
					do {
						byte[] dataBytes = null;
						try {
							dataBytes = (byte[])packets.elementAt(totalDataPacketsWritten);
							dataBytes = createSessionHeader(dataBytes.length);
							System.arraycopy(((byte[])packets.elementAt(totalDataPacketsWritten)), 0, dataBytes, STANDARD_HEADER_LENGTH, dataBytes.length-STANDARD_HEADER_LENGTH);
						} catch(Exception e) {
							throw new MQeCommunicationsException(e);
						}
						DatagramPacket dataPacket = new DatagramPacket(dataBytes, dataBytes.length, host, port);
                        socketWrite(dataPacket);
                        loopCount++;
                        totalDataPacketsWritten++;
					} while((loopCount < udpGroupSize) && (totalDataPacketsWritten < totalDataPackets));
					// Number of the last packet just sent, which is the value a complete ACK
					// carries.
					int currentAcknowledgement = packetNumber - 1;
					byte data[] = socketRead();
					int thisPacketNumber = MQe.byteToInt(data, STANDARD_HEADER_LENGTH);
					lastAcknowledgedPacket = thisPacketNumber;
					MQeTrace.trace(this, (short) -1110, 2097152L,
                               String.valueOf(currentAcknowledgement), String.valueOf(lastAcknowledgedPacket)
                    );
					// Example: packets 4 to 8 were sent and the ACK says 6, so two packets come
					// off the written count and packetNumber becomes 7; packets 7 and 8 go again.
					// An ACK of 3 means the responder saw only the open-session packet, so the
					// whole message restarts at packet 4.
					if(thisPacketNumber != currentAcknowledgement){
						//test for a packet number indicating ready for a new open session
						if(OPEN_SESSION_PKT == lastAcknowledgedPacket){
							totalDataPacketsWritten = 0;
							packetNumber = OPEN_SESSION_PKT + 1;
						} else {
								totalDataPacketsWritten -= (currentAcknowledgement - lastAcknowledgedPacket);
								packetNumber = lastAcknowledgedPacket + 1;
							}
					}
                } while(totalDataPacketsWritten < totalDataPackets);
                setState(READ);
                MQeTrace.trace(this, (short) -1111, 8L);
            } else {
                throw new MQeCommunicationsException(701,
                        (new StringBuffer()).append("incorrect state for write ")
                                            .append(state)
                                            .toString()
                    );
            }
        }
		/**
		 * Draws a fresh session ID and picks the packet size and count for the message. It then
		 * sends the open-session datagram, numbered 3, and waits for its ACK before entering
		 * WRITE.
		 */
		private void openSession() throws Exception {
			MQeTrace.trace(this, (short) -1112, 4L);
			sessionID = uniqueValue();
			int thisPacketSize = adapterPacketSize - STANDARD_HEADER_LENGTH;
			if((dataLength < thisPacketSize)
				&&(dataLength > OPEN_SESSION_LENGTH)
				) {udpPacketSize = (new Integer(dataLength+STANDARD_HEADER_LENGTH)).shortValue();
					thisPacketSize = dataLength;
			} else udpPacketSize = (new Integer(adapterPacketSize)).shortValue();
			numberOfPackets();
			// createSessionHeader stamps packet 3 and moves packetNumber to 4, the first data
			// packet.
			byte[] dataBytes = createSessionHeader(OPEN_SESSION_LENGTH);
			createOpenSessionHeader(dataBytes);
			DatagramPacket openSession = new DatagramPacket(dataBytes, dataBytes.length, host, port);
            socketWrite(openSession);
			setState(OPEN_SESSION);
			udpTimeout = 2*(adapterSocketTimeout + adapterNetworkVariance);
			checkOpenSessionAck(openSession);
			setState(WRITE);
			MQeTrace.trace(this, (short) -1113, 8L);
		}
		/**
		 * Waits for the reply the state expects: an ACK_PKT in WRITE or a CLOSE_SESSION_PKT in
		 * CLOSE_SESSION, in this session. Other datagrams are dropped and the buffer replaced.
		 * Each time the budget runs out it uses a retry and sends a control datagram built once by
		 * createAck: a request for acknowledgement in WRITE, this side's ACK in CLOSE_SESSION.
		 * Returns the matching datagram's bytes.
		 */
		private byte[] socketRead() throws Exception {
            MQeTrace.trace(this, (short) -1116, 4L, String.valueOf(packetNumber));
			byte[] data = new byte[udpPacketSize];
			DatagramPacket datagram = new DatagramPacket(data, data.length);
			DatagramPacket ack = null;
			boolean flip = true;
			int doit = adapterMaxRetries + 1;
			int timeRemaining = udpTimeout;
			do {
				try {
					try {
						mySocket.receive(datagram);
						data = datagram.getData();
						long incomingSession = MQe.byteToLong(data, BYTE_SIZE);
						int thisPacketNumber = MQe.byteToInt(data, BYTE_SIZE+LONG_SIZE);
						if(sessionID == incomingSession)
							if(WRITE==state && ACK_PKT==thisPacketNumber) doit = 0;
							else if(CLOSE_SESSION == state && CLOSE_SESSION_PKT == thisPacketNumber) doit = 0;
						if(0 != doit){ // then that datagram received was not as expected.
							data = new byte[adapterPacketSize];
							datagram = new DatagramPacket(data, data.length);
						}
					} catch(InterruptedIOException e) {
	                            timeRemaining -= nonBlockingTimeout;
	                            if(MQeThread.getDemandStop()|| timeRemaining <= 0 ) throw e;
					}
				} catch (Exception e) {
					doit = Error(doit,e);
					if(true == flip){
						ack = createAck();
						flip = false;
					}
					// Later waits use twice timeout plus variance, whatever udpTimeout the caller
					// started with.
					timeRemaining = 2*(adapterSocketTimeout + adapterNetworkVariance);
					if(state != READ) socketWrite(ack);
				}
			} while(0 != doit);
			MQeTrace.trace(this, (short) -1117, 8L, String.valueOf(packetNumber));
            return datagram.getData();
		}
		/**
		 * Waits for the responder's first reply datagram, recognised by this session's ID and the
		 * next expected packet number, and consumes that number. Nothing is sent on timeout; the
		 * responder repeats the datagram until it is acknowledged.
		 */
		private byte[] socketReadOpenSession() throws Exception {
            MQeTrace.trace(this, (short) -1118, 4L);
            byte[] data = new byte[adapterPacketSize];
			DatagramPacket datagram = new DatagramPacket(data, data.length);
			int doit = adapterMaxRetries + 1;
			int timeRemaining = udpTimeout;
			do {
				try {
					try {
						mySocket.receive(datagram);
						data = datagram.getData();
						long incomingSession = MQe.byteToLong(data, BYTE_SIZE);
						int thisPacketNumber = MQe.byteToInt(data, BYTE_SIZE+LONG_SIZE);
						if(sessionID == incomingSession){ // a good datagram has arrived
							if(packetNumber == thisPacketNumber){ // right time for this data
								doit = 0; // then exit the loop
								packetNumber++; // this session pkt counter expected next
								lastPacketReceived = thisPacketNumber;
							}
						}
					} catch(InterruptedIOException e) {
	                            timeRemaining -= nonBlockingTimeout;
	                            if(MQeThread.getDemandStop()|| timeRemaining <= 0 ) throw e;
					}
				} catch (Exception e) {
					doit = Error(doit,e);
                            timeRemaining = udpTimeout;
				}
			} while(0 != doit);
			MQeTrace.trace(this, (short) -1119, 8L);
            return datagram.getData();
		}
		/**
		 * Waits for the ACK of the open-session datagram, re-sending that datagram each time the
		 * wait budget runs out, until the retries are used up.
		 */
		private void checkOpenSessionAck(DatagramPacket openSession) throws Exception {
			MQeTrace.trace(this, (short) -1156, 4L);
            byte[] data = new byte[udpPacketSize];
			DatagramPacket datagram = new DatagramPacket(data, data.length);
			int doit = adapterMaxRetries + 1;
			int timeRemaining = udpTimeout;
			do {
				try {
					try {
						mySocket.receive(datagram);
						data = datagram.getData();
						long incomingSession = MQe.byteToLong(data, BYTE_SIZE);
						int thisPacketNumber = MQe.byteToInt(data, BYTE_SIZE+LONG_SIZE);
						if(sessionID == incomingSession)
							if(ACK_PKT == thisPacketNumber)doit = 0;
					} catch(InterruptedIOException e) {
	                            timeRemaining -= nonBlockingTimeout;
	                            if(MQeThread.getDemandStop()|| timeRemaining <= 0 ) throw e;
					}
				} catch (Exception e) {
					doit = Error(doit,e);
					mySocket.send(openSession);
					timeRemaining = udpTimeout;
				}
			} while(0 != doit);
			MQeTrace.trace(this, (short) -1157, 8L);
			}
		/**
		 * Writes this side's parameters into the 17 bytes after the header so that the responder
		 * adopts the same group size, timeouts, retries and packet size. Only the low byte of the
		 * retry count is sent; the 0 to 255 range enforced by activate fits in it.
		 */
		private void createOpenSessionHeader(byte[] dataBytes){
			int counter = STANDARD_HEADER_LENGTH;
			System.arraycopy(MQe.shortToByte(adapterGroupSize),0, dataBytes, counter, SHORT_SIZE);
			counter+=SHORT_SIZE;
			System.arraycopy(MQe.intToByte(adapterSocketTimeout),0, dataBytes, counter, INT_SIZE);
			counter+=INT_SIZE;
			System.arraycopy(MQe.intToByte(adapterNetworkVariance),0, dataBytes, counter, INT_SIZE);
			counter+=INT_SIZE;
			byte[] b = new byte[1];
			b[0] = (new Integer(adapterMaxRetries)).byteValue();
			System.arraycopy(b, 0, dataBytes, counter, BYTE_SIZE);
			counter+=BYTE_SIZE;
			System.arraycopy(MQe.shortToByte((new Integer(adapterPacketSize)).shortValue()), 0, dataBytes, counter, SHORT_SIZE);
			counter+=SHORT_SIZE;
			System.arraycopy(MQe.intToByte(dataLength), 0, dataBytes, counter,INT_SIZE);
			counter+=INT_SIZE;
		}
	}

	/**
	 * Server side of one session. It receives datagrams that the listener thread pushes in through
	 * setData, reads the message, then writes the reply through the shared Writer and waits for
	 * the session to close.
	 */
	private class Responder implements InternalAdapter {
		/**
		 * Queue of accepted datagrams, oldest first; setData fills it and the receive helpers
		 * drain it under packetLock.
		 */
		private Vector packetVector;
		/**
		 * Creates the lock the queue uses, and starts with the configured packet size until
		 * openSessionCheck adopts the initiator's.
		 */
		public Responder() {
			MQeTrace.trace(this, (short) -1120, 4L);
			packetLock = new Object();
			udpPacketSize = ((new Integer(adapterPacketSize)).shortValue());
            MQeTrace.trace(this, (short) -1121, 8L);
		}
		/**
		 * Called on the listener thread for each datagram from this responder's sender. It accepts
		 * datagrams of the current session and, in INITIALIZE, an open-session packet of a new
		 * session, whose ID it adopts before expecting packet 4. Accepted datagrams are queued and
		 * a waiting reader is woken. The result tells the listener whether the sender was
		 * recognised.
		 */
		public boolean setData(byte[]value) {
			
			boolean ok = false;
																							
			int offset = 0;
			offset += 1;								// the version value
			Long dummyLong = new Long(MQe.byteToLong(value, offset));
			long sessionValue = dummyLong.longValue();
			offset += LONG_SIZE;
			int sessionPacketValue = MQe.byteToInt(value, offset);
			MQeTrace.trace(this, (short) -1122, 4L, String.valueOf(sessionPacketValue));
			if(sessionID == sessionValue)
				ok = true;
			else if((INITIALIZE == state) && (OPEN_SESSION_PKT == sessionPacketValue)){
				ok = true;
				sessionID = sessionValue;
				lastPacketReceived = sessionPacketValue;
				packetNumber = OPEN_SESSION_PKT;
				packetNumber += 1;
			}	
			if(true == ok){
				synchronized(packetLock){
					packetVector.addElement(value);
					packetLock.notify();
				}
			}
			MQeTrace.trace(this, (short) -1123, 8L, String.valueOf(ok));
			return ok;
		}
		/**
		 * Removes this responder from the listener's table through the shared Writer, using the
		 * same address-and-port key as waitForContact.
		 */
		public void close(){
			MQeTrace.trace(this, (short) -1124, 4L);
			String iAddress = host.getHostAddress();
			String iPort = Integer.toString(port);
			String responderKey = (new StringBuffer()).append(iAddress).append(iPort).toString();
			myWriter.removeResponder(responderKey);
			myWriter = null;
			MQeTrace.trace(this, (short) -1125, 8L);
		}
		public void open() throws Exception {
			MQeTrace.trace(this, (short) -1126, 4L);
			packetVector = new Vector(adapterGroupSize,1);

		}
		
		/**
		 * Reads a message from the queue. In INITIALIZE the queued open-session packet supplies
		 * the initiator's parameters and the message length. It sends an ACK, then takes packets
		 * in order and copies each. A repeated open-session packet is re-acknowledged, and a
		 * request for acknowledgement is answered by rewinding. Another ACK follows each group,
		 * and the method ends in WRITE so that the reply can be sent.
		 */
		public byte[] read() throws Exception {
			byte[] endProduct = null;
			totalDataPackets = 0;
			totalDataPacketsReceived = 0;
			totalDataPacketsWritten = 0;
			bytesLeftToRead = 0;
			int endProductIndex = 0;
			int thisPacketNumber = 0;
			int thisPacketSize = 0;
			DatagramPacket ack = null;
			byte[] data = null;
			MQeTrace.trace(this, (short) -1127, 4L);
			if(INITIALIZE == state){
				openSessionCheck();
				if(dataLength < 0){
					setState(ERROR);
					throw new MQeCommunicationsException(12,
							"MQeUdpipBasicAdapter invalid data length " + dataLength
						);
				}
				bytesLeftToRead = dataLength;
			}
			setState(READ);
			endProduct = new byte[Math.min(dataLength, Math.max(0, udpPacketSize - STANDARD_HEADER_LENGTH))];
			thisPacketSize = udpPacketSize - STANDARD_HEADER_LENGTH;
			do { // outer loop
				// On the first pass the ACK carries packet 3, telling the initiator that its
				// open-session datagram arrived.
				ack = createAck();
				myWriter.putDataPacket(ack);
				// The first packet of a group may take twice as long; later ones get timeout plus
				// variance.
				udpTimeout = 2*(adapterSocketTimeout + adapterNetworkVariance);
				do {
					data = getNextPacket();
					udpTimeout = adapterSocketTimeout + adapterNetworkVariance;
					thisPacketNumber = MQe.byteToInt(data, LONG_SIZE+1);
					// A repeated open-session packet means the initiator missed the ACK, so the
					// ACK is sent again.
					if(OPEN_SESSION_PKT == thisPacketNumber){
						ack = createAck();
						myWriter.putDataPacket(ack);
					}else if(thisPacketNumber == packetNumber){
							lastPacketReceived = thisPacketNumber;
							packetNumber++;
							totalDataPacketsReceived++;
							loopCount++;
							if( thisPacketSize > bytesLeftToRead )
								thisPacketSize = bytesLeftToRead;
							endProduct = growBuffer(endProduct, endProductIndex + thisPacketSize, dataLength);
							System.arraycopy(data, STANDARD_HEADER_LENGTH, endProduct, endProductIndex, thisPacketSize);
							endProductIndex += thisPacketSize;
							bytesLeftToRead -= thisPacketSize;
					}else /* drop the packet */{
							if(REQUEST_ACK_PKT == thisPacketNumber){
								packetNumber =  lastPacketReceived + 1;
								ack = createAck();
								myWriter.putDataPacket(ack);
							}
					}
				} while((loopCount < udpGroupSize)
						 &&(totalDataPacketsReceived < totalDataPackets)
					);
				ack = createAck();
				myWriter.putDataPacket(ack);
			} while(totalDataPacketsReceived < totalDataPackets);
			setState(WRITE);
			MQeTrace.trace(this, (short) -1128, 8L, String.valueOf(endProduct.length));
			return endProduct;
		}
		/**
		 * Sends the reply in WRITE state. First comes a datagram with the next packet number
		 * holding the reply length, repeated until the initiator acknowledges that number. The
		 * data follows in acknowledged groups with the same rewind as the Initiator, and a
		 * CLOSE_SESSION_PKT comes last. It returns to INITIALIZE once endOfSession reports the
		 * session closed. In other states it does nothing.
		 */
		public void write(byte[] sendTheDisk) throws Exception {
			DatagramPacket dataPacket = null;
			byte[] dataBytes = null;
			if(WRITE == state){
				int currentAcknowledgement = 0;
				totalDataPacketsWritten = 0;
				dataLength = sendTheDisk.length;
				MQeTrace.trace(this, (short) -1129, 4L, String.valueOf(dataLength), String.valueOf(packetNumber));
				int payloadSize = adapterPacketSize - STANDARD_HEADER_LENGTH;
				if((dataLength < payloadSize)
					&&(dataLength > OPEN_SESSION_LENGTH)
					) {
					udpPacketSize = (new Integer(dataLength+STANDARD_HEADER_LENGTH)).shortValue();
				} else
					udpPacketSize = (new Integer(adapterPacketSize)).shortValue();
				numberOfPackets();
				dataBytes = createSessionHeader(INT_SIZE);
				System.arraycopy(MQe.intToByte(dataLength), 0, dataBytes, STANDARD_HEADER_LENGTH, INT_SIZE);  // load in the 4 bytes
				dataPacket = new DatagramPacket(dataBytes, dataBytes.length, host, port);
				// The length datagram just took packetNumber, so packetNumber - 1 is the number
				// its ACK carries.
				currentAcknowledgement = packetNumber - 1;
				int doit = adapterMaxRetries + 1;
				do {
					myWriter.putDataPacket(dataPacket);
					dataBytes = getNextPacket(dataPacket);
					lastAcknowledgedPacket = MQe.byteToInt(dataBytes, STANDARD_HEADER_LENGTH);
					doit--;
				}  while((lastAcknowledgedPacket != currentAcknowledgement) && (0 < doit));
				// Group waits scale with group size, as in Initiator.write.
				udpTimeout = (adapterSocketTimeout + adapterNetworkVariance)*(udpGroupSize + 1);
				if(lastAcknowledgedPacket != currentAcknowledgement){
					setState(ERROR);
					MQeCommunicationsException ourEx = new MQeCommunicationsException(
							702,
							(new StringBuffer()).append("responder.write timed out, expected acknowledgement: ")
												.append(currentAcknowledgement)
												.append("received acknowledgement: ")
												.append(lastAcknowledgedPacket)
												.toString()
							);

					throw ourEx;
				}
				Vector packets = makePackets(sendTheDisk);
				do{
					loopCount = 0;
					do {
						dataBytes = (byte[])packets.elementAt(totalDataPacketsWritten);
						dataBytes = createSessionHeader(dataBytes.length);
						System.arraycopy(((byte[])packets.elementAt(totalDataPacketsWritten)), 0, dataBytes, STANDARD_HEADER_LENGTH, dataBytes.length-STANDARD_HEADER_LENGTH);
						dataPacket = new  DatagramPacket(dataBytes, dataBytes.length, host, port);
						myWriter.putDataPacket(dataPacket);
						loopCount++;
						totalDataPacketsWritten++;
					} while((loopCount < udpGroupSize)&&(totalDataPacketsWritten < totalDataPackets));
					dataBytes = getNextPacket();
					currentAcknowledgement = packetNumber - 1;
					lastAcknowledgedPacket = MQe.byteToInt(dataBytes, STANDARD_HEADER_LENGTH);
					if(lastAcknowledgedPacket != currentAcknowledgement){
						// Resend from the first packet the initiator did not confirm.
						totalDataPacketsWritten -= (currentAcknowledgement - lastAcknowledgedPacket);
						packetNumber = lastAcknowledgedPacket + 1;
					}
				}  while(totalDataPacketsWritten < totalDataPackets);
				// In WRITE state a zero-length header is 13 bytes; its number field is then set to
				// CLOSE_SESSION_PKT.
				dataBytes = createSessionHeader(0);
				System.arraycopy(MQe.intToByte(CLOSE_SESSION_PKT),0, dataBytes, LONG_SIZE + BYTE_SIZE, INT_SIZE);
				dataPacket = new  DatagramPacket(dataBytes, dataBytes.length, host, port);
				myWriter.putDataPacket(dataPacket);

				if(false == endOfSession(dataPacket)){
					setState(ERROR);
					throw new MQeCommunicationsException(704,"responder.read");
				}
				setState(INITIALIZE);
			}
			MQeTrace.trace(this, (short) -1130, 8L);
		}
		/**
		 * Takes the oldest queued datagram, waiting in 1000 ms steps. When udpTimeout is spent it
		 * uses a retry and sends a control datagram built once by createAck: an ACK while reading,
		 * a request for acknowledgement while writing. If any retry happened, the group count
		 * restarts at zero.
		 */
		private byte[] getNextPacket() throws MQeCommunicationsException{
			byte[] data = null;
			int doit = adapterMaxRetries + 1;
			int timeRemaining = udpTimeout;
			boolean notsent = true;
			DatagramPacket dataPacket = null;
			MQeTrace.trace(this, (short) -1131, 4L);
			do {
				try {
					try {
						synchronized(packetLock){
							if(packetVector.isEmpty())
								packetLock.wait(nonBlockingTimeout);
							// firstElement throws on an empty queue, which is how a wait that
							// ended without a datagram is noticed.
							data = (byte[])packetVector.firstElement();
							packetVector.removeElement(data);
						}
					} catch (Exception ex) {
						timeRemaining -= nonBlockingTimeout;
						if((MQeThread.getRequestStop())||(timeRemaining <= 0))
							throw ex;
					}
				} catch (Exception e) {
					MQeCommunicationsException ourEx = new MQeCommunicationsException(702,
							"Responder.getNextPacket() timed out"
						);
					doit = Error(doit, ourEx);
					if(true == notsent) {
						dataPacket = createAck();
						notsent = false;
					}
					myWriter.putDataPacket(dataPacket);
					timeRemaining = udpTimeout;
				}
			} while ( null == data );
			if(false == notsent) loopCount = 0;
			MQeTrace.trace(this, (short) -1132, 8L);
			return data;
		}
		/**
		 * Same wait as getNextPacket, but each exhausted wait re-sends the given datagram, so
		 * write can repeat its length datagram until it is acknowledged.
		 */
		private byte[] getNextPacket(DatagramPacket ack) throws MQeCommunicationsException{
			byte[] data = null;
			int doit = adapterMaxRetries + 1;
			int timeRemaining = udpTimeout;
			MQeTrace.trace(this, (short) -1158, 4L);
			do {
				try {
					try {
						synchronized(packetLock){
							if(packetVector.isEmpty())
								packetLock.wait(nonBlockingTimeout);

							data = (byte[])packetVector.firstElement();
							packetVector.removeElement(data);
						}
					} catch (Exception ex) {
						timeRemaining -= nonBlockingTimeout;
						if((MQeThread.getRequestStop())||(timeRemaining <= 0))
							throw ex;
					}
				} catch (Exception e) {
					MQeCommunicationsException ourEx = new MQeCommunicationsException(702,
							"Responder.getNextPacket(DatagramPacket) timed out"
						);
					doit = Error(doit, ourEx);
					myWriter.putDataPacket(ack);
					timeRemaining = udpTimeout;
				}
			} while ( null == data );
			MQeTrace.trace(this, (short) -1159, 8L);
                  return data;
		}
		/**
		 * Takes the open-session packet that setData queued and adopts the initiator's group size,
		 * timeout, variance, retries, packet size and message length. It then sizes packets and
		 * groups by the rule the initiator used. It does not wait, so the packet must already be
		 * queued, as it is when waitForContact returns this adapter.
		 */
		private void openSessionCheck(){
			byte[] data = null;
			MQeTrace.trace(this, (short) -1135, 4L);
				synchronized(packetLock){
					data = (byte[])packetVector.firstElement();
					packetVector.removeElement(data);
				}
				int counter = STANDARD_HEADER_LENGTH;
				if(null != data){
					Long dummy = new Long(MQe.byteToShort(data, counter));
					adapterGroupSize = (short)(0x0000FFFF & dummy.longValue());
					counter+=SHORT_SIZE;
					adapterSocketTimeout = MQe.byteToInt(data, counter);
					counter+=INT_SIZE;
					adapterNetworkVariance = MQe.byteToInt(data, counter);
					counter+=INT_SIZE;
					adapterMaxRetries = (int)data[counter];
					// The retry byte is read unsigned, so 0xC8 gives 200.
					adapterMaxRetries = 0x000000ff & adapterMaxRetries;
					counter+=BYTE_SIZE;
					adapterPacketSize = MQe.byteToShort(data, counter);
					counter+=SHORT_SIZE;
					dummy = new Long(MQe.byteToInt(data, counter));
					dataLength = (int)(0xffffffff&dummy.longValue());
					int answerPacketSize = adapterPacketSize - STANDARD_HEADER_LENGTH;
					if((dataLength < answerPacketSize)
						&&(dataLength > OPEN_SESSION_LENGTH)
						) udpPacketSize = (new Integer(dataLength+STANDARD_HEADER_LENGTH)).shortValue();
					else udpPacketSize = (new Integer(adapterPacketSize)).shortValue();
					numberOfPackets();
				}
			MQeTrace.trace(this, (short) -1136, 8L,
                       String.valueOf(udpGroupSize), String.valueOf(adapterMaxRetries),
					   String.valueOf(udpPacketSize), String.valueOf(totalDataPackets)
            );
            return;
		}
		/**
		 * Runs after the close-session datagram is queued and watches whether the initiator keeps
		 * acknowledging. Each ACK carrying the last packet number means the close was not seen, so
		 * the close datagram is sent again and a retry is used. Once udpTimeout of quiet has
		 * passed, each further 1000 ms wait also uses a retry. Returns true when the count reaches
		 * zero with no datagram pending.
		 */
		private boolean endOfSession(DatagramPacket ack) throws MQeCommunicationsException {
			byte[] data = null;
			int doit = 0;
			udpTimeout = 2*(adapterSocketTimeout + adapterNetworkVariance);
			doit = adapterMaxRetries + 1;
			int currentAcknowledgement = packetNumber - 1;
			int timeRemaining = udpTimeout;
			do {
				try {
					try {
						synchronized(packetLock){
							if(packetVector.isEmpty())
								packetLock.wait(nonBlockingTimeout);
							data = (byte[])packetVector.firstElement();
							packetVector.removeElement(data);
						}
						lastAcknowledgedPacket = MQe.byteToInt(data, STANDARD_HEADER_LENGTH);
						if(lastAcknowledgedPacket == currentAcknowledgement) {
							timeRemaining = udpTimeout;
							myWriter.putDataPacket(ack);
							doit--;
						}
						data = null;
					} catch (Exception ex) {
						timeRemaining -= nonBlockingTimeout;
						if((MQeThread.getDemandStop())||(timeRemaining<0))
							throw ex;
					}
				} catch (Exception me){
					if(MQeThread.getDemandStop())
						throw new MQeCommunicationsException(700,
								"responder thread closed before final checking could be completed"
						);
					doit--;
				}
			} while((null == data)&&(0 < doit));
			boolean sessionIsClosed = false;
			if((0 == doit) && (null == data)) sessionIsClosed = true;
			return sessionIsClosed;
		}
	}

/**
 * Single sending thread for a listener and all its responders; datagrams queued by putDataPacket
 * go out in order over the listener's socket through socketWrite.
 */
private class Writer extends MQeRunnableInstance {
        private Vector packets = new Vector();
        private Object writeLock = new Object();
        public Writer() {
            writerNotify = new Object();
        }
        public void runnableRun()
        {
            MQeTrace.trace(this, (short) -1137, 4L);
            while(true){
                 synchronized(writerNotify){
                        // The check and the wait happen under writerNotify, and putDataPacket
                        // notifies under the same monitor, so a packet added before the wait is
                        // not missed.
                        if(packets.isEmpty()) // only block if the vector is empty
                            try {
                                writerNotify.wait();
                            } catch (Exception dontcare){}
                }
                DatagramPacket datagram = getDataPacket();
                if (null != datagram)
                    try {
                            // A send that still fails after socketWrite's attempts is dropped, and
                            // the loop goes on.
                            socketWrite(datagram);
                        } catch (Exception e){}
                // The stop request is checked after each packet; runnableRequestStop notifies
                // writerNotify so that a waiting thread reaches this check.
                if(runnableStopRequested()){
                    MQeTrace.trace(this, (short) -1138, 8L);
                    return;
                }
            }
        }


        protected void putDataPacket(DatagramPacket datagram){
            synchronized(writeLock){
                packets.addElement(datagram);
            }
            synchronized(writerNotify){
                    writerNotify.notify(); // wake up the Writer thread
            }
        }

        /**
         * Acts on the listener's table, since the Writer belongs to the listening adapter.
         */
        protected void removeResponder(String responder){
            responders.remove(responder);
        }
        /**
         * Returns null when the queue is empty, for example after a wake-up that only delivers a
         * stop request.
         */
        private DatagramPacket getDataPacket(){
            DatagramPacket datagram = null;
            synchronized(writeLock){
                try {
                    datagram = (DatagramPacket)packets.firstElement();
                    packets.removeElement(datagram);
                } catch (NoSuchElementException ex){}
             }
            return datagram;
        }
    }
}
