package com.ibm.mqe;

/**
 * The interface for a basic calling sequence to
 * allow logging of necessary applicaton information on the MQe Trace.
 * <p>
 * For an implementation capability of adding additional MQe diagnostic
 * messages, see {@link MQeTraceInterface}.
 */
public interface MQeTraceHandler {
	short[] version = {2, 0, 0, 6};

	/**
	 * Trace a message for the MQe library.
	 *
	 * @param streamIdentifier  An object identifying the source of the trace
	 * @param commandId         The trace message identifier
	 * @param flags             The trace category flags
	 */
	void traceMessage(Object streamIdentifier, short commandId, long flags);

	/**
	 * These overloads add one to four parameters to the trace message, with the same meaning for
	 * the first three arguments.
	 */
	void traceMessage(Object streamIdentifier, short commandId, long flags, Object parameter1);

	void traceMessage(Object streamIdentifier, short commandId, long flags, Object parameter1, Object parameter2);

	void traceMessage(Object streamIdentifier, short commandId, long flags, Object parameter1, Object parameter2, Object parameter3);

	void traceMessage(Object streamIdentifier, short commandId, long flags, Object parameter1, Object parameter2, Object parameter3, Object parameter4);

	/**
	 * Sets the category flags that later trace calls are filtered against.
	 */
	void setFilter(long filter);
}
