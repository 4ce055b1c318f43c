package com.ibm.mqe;

/**
 * The MQe trace point. Every trace call of the library passes through the static trace
 * methods, which hand it to the application's {@link MQeTraceHandler} when one is set and
 * the call's category flags pass the filter.
 */
public class MQeTrace {
	public static short[] version = {2, 0, 0, 6};

	/**
	 * Read unsynchronized by trace(); writers change it under the class lock.
	 */
	private static MQeTraceHandler handler = null;
	private static long filter = 0L;

	/**
	 * Every MQe object holds one; it does no work.
	 */
	public MQeTrace() {
	}

	/**
	 * Sets the application's trace handler and returns the previous one; null stops tracing.
	 */
	public static synchronized MQeTraceHandler setHandler(MQeTraceHandler newHandler) {
		MQeTraceHandler old = handler;
		handler = newHandler;
		if (newHandler != null) {
			// A new handler receives the current filter at once, so it never filters with a stale
			// value.
			newHandler.setFilter(filter);
		}
		return old;
	}

	public static MQeTraceHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the category flags that trace calls are filtered against.
	 */
	public static synchronized void setFilter(long newFilter) {
		filter = newFilter;
		if (handler != null) {
			handler.setFilter(newFilter);
		}
		// Called after the handler has the new filter.
		MQeBridgeManager.checkMQTrace();
	}

	public static long getFilter() {
		return filter;
	}

	public static boolean passesFilter(long flags) {
		// A call passes when it shares any bit with the filter; filter 0 passes nothing. Example:
		// filter 0x3 passes 0x2 but not 0x4.
		return (filter & flags) != 0;
	}

	public static void trace(Object streamId, short msgId, long flags) {
		trace(streamId, msgId, flags, 0, null, null, null, null);
	}

	public static void trace(Object streamId, short msgId, long flags, Object p1) {
		trace(streamId, msgId, flags, 1, p1, null, null, null);
	}

	public static void trace(Object streamId, short msgId, long flags, Object p1, Object p2) {
		trace(streamId, msgId, flags, 2, p1, p2, null, null);
	}

	public static void trace(Object streamId, short msgId, long flags, Object p1, Object p2, Object p3) {
		trace(streamId, msgId, flags, 3, p1, p2, p3, null);
	}

	public static void trace(Object streamId, short msgId, long flags, Object p1, Object p2, Object p3, Object p4) {
		trace(streamId, msgId, flags, 4, p1, p2, p3, p4);
	}

	private static void trace(Object streamId, short msgId, long flags, int count,
			Object p1, Object p2, Object p3, Object p4) {
		// Read once, so a setHandler(null) between the check and the call cannot leave a null
		// handler being called.
		MQeTraceHandler h = handler;
		if (h == null || !passesFilter(flags)) {
			return;
		}
		try {
			switch (count) {
			case 0: h.traceMessage(streamId, msgId, flags); break;
			case 1: h.traceMessage(streamId, msgId, flags, p1); break;
			case 2: h.traceMessage(streamId, msgId, flags, p1, p2); break;
			case 3: h.traceMessage(streamId, msgId, flags, p1, p2, p3); break;
			// Count 4 and any larger count take the four-parameter form.
			default: h.traceMessage(streamId, msgId, flags, p1, p2, p3, p4);
			}
		} catch (Throwable e) {
			// a failing handler must not break the traced code
		}
	}
}
