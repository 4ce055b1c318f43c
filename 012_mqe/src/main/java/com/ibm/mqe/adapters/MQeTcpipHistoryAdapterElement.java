package com.ibm.mqe.adapters;

/**
 * One entry of the history kept by {@link MQeTcpipHistoryAdapter} on each side of a
 * connection: the data last sent or received under an index. Data that shares a prefix with an
 * entry is sent as the entry's index, the length of the prefix and the rest of the data.
 */
class MQeTcpipHistoryAdapterElement {

    private byte[] data;
    private int index;
    private int uses = 0;

    MQeTcpipHistoryAdapterElement(byte[] data, int index) {
        this.data = data;
        this.index = index;
    }

    int useCount() {
        return uses;
    }

    /**
     * The length of the prefix that b shares with this entry.
     */
    int match(byte[] b) {
        // Compares no further than the shorter array.
        int n = Math.min(b.length, data.length);
        int i = 0;
        while (i < n && b[i] == data[i]) {
            i++;
        }
        return i;
    }

    /**
     * The control code for b, or with b null for this entry's own data: the leading zero, the
     * code, the index, the length of the prefix taken from the history, the whole length and the
     * bytes that follow the prefix. b then becomes this entry's data.
     */
    byte[] encode(byte[] b) {
        int matchLength = 0;
        byte code = MQeTcpipHistoryAdapter.Code_SetIndex;
        if (b == null) {
            b = data;
        } else {
            matchLength = match(b);
            code = MQeTcpipHistoryAdapter.Code_UseIndex;
        }
        // Example: a 10-byte b sharing 4 bytes with the entry gives 5 + 6 = 11 bytes: 0, code,
        // index, 4, 10, then b[4..9].
        byte[] result = new byte[5 + b.length - matchLength];
        result[0] = 0;
        result[1] = code;
        // Index, prefix length and whole length each take one byte, so only their low 8 bits are
        // kept.
        result[2] = (byte) index;
        result[3] = (byte) matchLength;
        result[4] = (byte) b.length;
        System.arraycopy(b, matchLength, result, 5, b.length - matchLength);
        // Each side replaces its entry after every message, so both histories stay alike.
        data = b;
        uses++;
        return result;
    }

    /**
     * Completes d, whose bytes from matchIndex on were read, with the prefix from this entry;
     * d then becomes this entry's data.
     */
    void decode(byte[] d, int matchIndex, int length) {
        // Only the first matchIndex bytes come from the history; the caller has already read the
        // rest.
        System.arraycopy(data, 0, d, 0, matchIndex);
        data = d;
        uses++;
    }
}
