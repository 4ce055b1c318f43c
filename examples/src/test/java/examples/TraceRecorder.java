/*
 * Records the first parameter of each trace call into a list shared with the caller, and null for
 * the call that has none. Each add holds the list's lock, the same lock the test takes before
 * reading it.
 */
package examples;

import com.ibm.mqe.MQeTraceHandler;

import java.util.List;

/** An application's trace handler that records the first parameter of each trace call. */
class TraceRecorder implements MQeTraceHandler {
	final List<Object> calls;
	long filter;

	TraceRecorder(List<Object> calls) {
		this.calls = calls;
	}

	/**
	 * Locks on the shared list itself, not on this recorder, so that the reader's synchronized
	 * block excludes concurrent adds.
	 */
	void record(Object parameter) {
		synchronized (calls) {
			calls.add(parameter);
		}
	}

	public void traceMessage(Object id, short msg, long flags) {
		record(null);
	}

	public void traceMessage(Object id, short msg, long flags, Object p1) {
		record(p1);
	}

	public void traceMessage(Object id, short msg, long flags, Object p1, Object p2) {
		record(p1);
	}

	public void traceMessage(Object id, short msg, long flags, Object p1, Object p2, Object p3) {
		record(p1);
	}

	public void traceMessage(Object id, short msg, long flags, Object p1, Object p2, Object p3, Object p4) {
		record(p1);
	}

	public void setFilter(long filter) {
		this.filter = filter;
	}
}
