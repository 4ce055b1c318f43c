/*
 * Checks that MQeTrace's static methods route calls to a handler that records each call it
 * receives as a string. A call made before any handler is set is dropped. A filter set beforehand
 * is handed to the handler when it is installed. After that, only calls whose flags share a bit
 * with the filter arrive, and a handler that throws does not disturb the caller. reset clears the
 * static handler and filter so that other tests start with none.
 */
package com.ibm.mqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Trace calls reach the application's handler only as its filter lets them. */
public class MQeTraceTest {
	final List<String> calls = new ArrayList<String>();

	class Handler implements MQeTraceHandler {
		/**
		 * Stays -1 until setFilter is called, so the assertion below shows that setHandler passed
		 * the filter on.
		 */
		long filter = -1;

		public void traceMessage(Object id, short msg, long flags) {
			calls.add(msg + "");
		}

		public void traceMessage(Object id, short msg, long flags, Object p1) {
			calls.add(msg + " " + p1);
		}

		public void traceMessage(Object id, short msg, long flags, Object p1, Object p2) {
			calls.add(msg + " " + p1 + " " + p2);
		}

		public void traceMessage(Object id, short msg, long flags, Object p1, Object p2, Object p3) {
			// The three-parameter form throws, so the test can show that MQeTrace swallows a
			// handler's exception.
			throw new RuntimeException("a failing handler");
		}

		public void traceMessage(Object id, short msg, long flags, Object p1, Object p2, Object p3, Object p4) {
			calls.add(msg + " " + p4);
		}

		public void setFilter(long filter) {
			this.filter = filter;
		}
	}

	@After
	public void reset() {
		MQeTrace.setHandler(null);
		MQeTrace.setFilter(0L);
	}

	@Test
	public void handlerGetsTheCallsThatPassItsFilter() {
		MQeTrace.trace(this, (short) 1, 1L);
		Handler handler = new Handler();
		MQeTrace.setFilter(0x3L);
		assertNull(MQeTrace.setHandler(handler));
		assertEquals(0x3L, handler.filter);
		// With filter 0x3, flags 0x4 share no bit and are dropped, while 0x2 and 0x1 pass. Message
		// 4 reaches the throwing form and records nothing, so only messages 3 and 5 are recorded.
		MQeTrace.trace(this, (short) 2, 0x4L, "entry");
		MQeTrace.trace(this, (short) 3, 0x2L, new String[] {"one"}, null);
		MQeTrace.trace(this, (short) 4, 0x1L, "a", "b", "c");
		MQeTrace.trace(this, (short) 5, 0x1L, "a", "b", "c", "d");
		assertEquals(2, calls.size());
		// Message 3's first parameter is a String array, which prints as its type and hash, so
		// only the first 21 characters are compared.
		assertEquals("3 [Ljava.lang.String;", calls.get(0).substring(0, 21));
		assertEquals("5 d", calls.get(1));
		assertSame(handler, MQeTrace.setHandler(null));
	}
}
