package com.ibm.mqe.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The history entries of the two ends of a "FastNetwork" connection stay alike. */
public class MQeTcpipHistoryAdapterElementTest {

	static byte[] bytes(String s) throws Exception {
		return s.getBytes("US-ASCII");
	}

	/** What the reading side's controlCode does with the bytes after the code. */
	static byte[] receive(MQeTcpipHistoryAdapterElement[] history, byte[] control) {
		int index = control[2] & 0xff, matchIndex = control[3] & 0xff, length = control[4] & 0xff;
		byte[] d = new byte[length];
		System.arraycopy(control, 5, d, matchIndex, length - matchIndex);
		if (control[1] == MQeTcpipHistoryAdapter.Code_SetIndex) {
			history[index] = new MQeTcpipHistoryAdapterElement(d, index);
		} else {
			history[index].decode(d, matchIndex, length);
		}
		return d;
	}

	@Test
	public void sharedPrefixIsSentAsItsLength() throws Exception {
		MQeTcpipHistoryAdapterElement[] reader = new MQeTcpipHistoryAdapterElement[256];
		byte[] first = bytes("request header: put message 1");
		MQeTcpipHistoryAdapterElement sent = new MQeTcpipHistoryAdapterElement(first, 7);
		byte[] control = sent.encode(null);
		assertEquals(5 + first.length, control.length);
		assertArrayEquals(first, receive(reader, control));

		byte[] second = bytes("request header: put message 22");
		assertEquals(28, sent.match(second));
		control = sent.encode(second);
		assertArrayEquals(new byte[] {0, 3, 7, 28, 30, '2', '2'}, control);
		assertArrayEquals(second, receive(reader, control));

		byte[] third = bytes("request header: get message 22");
		control = sent.encode(third);
		assertEquals(16, control[3]);
		assertArrayEquals(third, receive(reader, control));
		assertEquals(3, sent.useCount());
	}
}
