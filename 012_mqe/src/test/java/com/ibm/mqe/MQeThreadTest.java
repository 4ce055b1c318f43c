/*
 * Checks that MQeThread.mqeJoin throws an InterruptedException mentioning a time-out while the
 * thread is still running, and that it returns promptly once the thread has ended.
 */
package com.ibm.mqe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** A timed join of an MQe thread. */
public class MQeThreadTest {
	@Test
	public void aTimedJoinReturnsWhenTheThreadEndsAndTimesOutWhileItRuns() throws Exception {
		final Object gate = new Object();
		MQeThread thread = new MQeThread(new Runnable() {
			public void run() {
				synchronized (gate) {
				}
			}
		}, "joined");
		// Taking the gate's monitor before start keeps run() blocked on it, so the 200 ms join
		// must time out; leaving this block lets the thread finish.
		synchronized (gate) {
			thread.start();
			try {
				thread.mqeJoin(200);
				fail("joined a running thread");
			} catch (InterruptedException e) {
				assertTrue(e.getMessage().contains("Timed Out"));
			}
		}
		long start = System.currentTimeMillis();
		thread.mqeJoin(10000);
		assertFalse(thread.isAlive());
		// The 5000 ms bound shows the join returned when the thread ended, not after its full
		// 10000 ms limit.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
