/*
 * Adds history compression on top of the length-framed TCP adapter. Outgoing blocks are compared
 * against up to 256 remembered blocks and, when worthwhile, sent as a compact control code instead
 * of the full data. On the receiving side, controlCode rebuilds blocks from those codes into its
 * own 256-slot read table. Both tables are created on first use and dropped by close, so after a
 * reconnection this adapter starts with empty history.
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeTrace;

public class MQeTcpipHistoryAdapter extends MQeTcpipLengthAdapter {

    public static short[] version = {2, 0, 0, 6};

    /**
     * Control codes handled here: 2 stores a new read-history entry and 3 rebuilds data from an
     * existing entry; all other codes go to the superclass.
     */
    protected final static short Code_SetIndex =    2;
    protected final static short Code_UseIndex =    3;

    private MQeTcpipHistoryAdapterElement[] hRead = null;
    private MQeTcpipHistoryAdapterElement[] hWrite =  null;


    public void close() throws Exception {
        MQeTrace.trace(this, (short) -800, 4L);
        hRead = null;
        hWrite = null;
        super.close();
        MQeTrace.trace(this, (short) -801, 8L);

        return;
    }

    /**
     * Sends a block, encoded through matchHistory when possible. On any failure it closes, reopens
     * and tries again, up to adapterMaxRetries + 1 attempts, so with 3 retries the fourth failure
     * is rethrown.
     */
    public void writeData(byte[] b) throws Exception {
        MQeTrace.trace(this, (short) -802, 4L);

        int retries = adapterMaxRetries + 1;
        byte[] h = null;

        synchronized (writeLock) {
            do {
                try { 

                    // an encoded history entry starts with a zero byte
                    h = matchHistory(b);
                    // A block returned unchanged, an empty result, or a result not starting with 0
                    // is sent as plain data.
                    if ((h == null) || (h == b) || (h.length == 0) || (h[0] != 0)) {
                        super.writeData(b);
                    } else {
                        writeControlCode(h);
                    }

                    retries = 0; 
                } catch (Exception e) {
                    if (--retries == 0) {
                        MQeTrace.trace(this, (short) -803, 1L, e);
                        throw e; 
                    }

                    try { 
                        close();
                    } catch (Exception e2) {
                        // If close fails, the socket reference is dropped so that a persistent
                        // client's open makes a new connection.
                        socket = null;
                    }

                    open();
                }
            } while (0 != retries);

            ioActive = true;
        }

        MQeTrace.trace(this, (short) -804, 8L);

        return;
    }

    /**
     * Responses take the same history-encoded path as data.
     */
    public void writeResponse(byte[] b) throws Exception {
        writeData(b);
    }

    /**
     * For codes 2 and 3, reads three single bytes (slot index, match index, total length), then
     * reads the bytes from matchIndex onward into a length-sized buffer. Code 2 stores that buffer
     * as a new read entry in the slot; code 3 passes it to the existing entry's decode along with
     * matchIndex and length.
     */
    protected byte[] controlCode(int c) throws Exception {

        byte[] d;
        MQeTrace.trace(this, (short) -805, 4L,
            String.valueOf(c));

        switch (c) {
        case Code_SetIndex:
        case Code_UseIndex:
            synchronized (readLock) {
    
                int index = readByte();
                int matchIndex = readByte();
                int length = readByte();
    
                d = new byte[length];
                // When length does not exceed matchIndex, no payload bytes follow.
                if (length > matchIndex) 
                    readBytes(d, matchIndex, (length - matchIndex));
    
                if (hRead == null) {
                    hRead = new MQeTcpipHistoryAdapterElement[256];
                }
                if (c == Code_SetIndex) {
                    hRead[index] = new MQeTcpipHistoryAdapterElement(d, index);
                } else { 
                    hRead[index].decode(d, matchIndex, length);
                }
                MQeTrace.trace(this, (short) -806, 8L);
    
                return d;
            } 
    
        default: 
            MQeTrace.trace(this, (short) -807, 8L);
            return super.controlCode(c);
        }
    }

    /**
     * Only blocks of 11 to 255 bytes are candidates, so the length fits the single byte that
     * controlCode reads. If at least 38 percent of the block matches the best entry, that entry
     * encodes it: a 100-byte block with 40 matching bytes qualifies, but one with 30 does not. A
     * block that does not qualify is stored in a free slot, or else in the least-used slot, and
     * sent as a new entry. Otherwise b itself is returned.
     */
    protected byte[] historyEncode(byte[] b, int matchSize, int matchIndex, int freeIndex, int lastUsedIndex)
        throws Exception {
        MQeTrace.trace(this, (short) -808, 4L);

        if ((b != null) && (b.length > 10) && (b.length < 256)) {
            // reuse the best match if enough of the data matches, otherwise store a new entry
            if (((matchSize * 100) / b.length) >= 38) { 
                MQeTrace.trace(this, (short) -809, 8L);
                return hWrite[matchIndex].encode(b);

            } else if (freeIndex > -1) { 
                hWrite[freeIndex] = new MQeTcpipHistoryAdapterElement(b, freeIndex);

                MQeTrace.trace(this, (short) -810, 8L);
                return hWrite[freeIndex].encode(null);

            } else if (lastUsedIndex > -1) { 
                hWrite[lastUsedIndex] = new MQeTcpipHistoryAdapterElement(b, lastUsedIndex);

                MQeTrace.trace(this, (short) -811, 8L);
                return hWrite[lastUsedIndex].encode(null);
            }
        }
        MQeTrace.trace(this, (short) -812, 8L);
        return b; 
    }

    /**
     * Scans all 256 write slots once. For best match and least use, ties go to the lower slot,
     * while the free slot chosen is the highest-numbered empty one. With an empty table the match
     * size stays -1, so historyEncode never reuses an entry.
     */
    protected byte[] matchHistory(byte[] b) throws Exception {
        MQeTrace.trace(this, (short) -813, 4L);

        int matchValue = -1;
        int matchIndex = -1;
        int size = -1;
        int freeIndex = -1;
        int lastUsedIndex = -1;
        int lastUsed = 0x7fffffff; 

        if (hWrite == null) {
            hWrite = new MQeTcpipHistoryAdapterElement[256];
        }

        for (int i = 0; i < hWrite.length; i++) {
            if (hWrite[i] == null) {
                freeIndex = i;
            } else {
                if (hWrite[i].useCount() < lastUsed) {
                    lastUsed = hWrite[i].useCount();
                    lastUsedIndex = i;
                }
                size = hWrite[i].match(b);
                if (matchValue < size) {
                    matchValue = size;
                    matchIndex = i;
                }
            }
        }

        byte[] result = historyEncode(b, matchValue, matchIndex, freeIndex, lastUsedIndex);

        MQeTrace.trace(this, (short) -814, 8L);

        return result;
    }
}
