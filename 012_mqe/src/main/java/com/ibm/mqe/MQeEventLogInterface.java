package com.ibm.mqe;

/**
 * Interface for MQeEventLog code to implement.
 */
public interface MQeEventLogInterface
{
	public static short[] version = {2, 0, 0, 6};

	/**
	 * Initialize logging, create the log file.
	 * @param clsList a comma separated list of the class names of
	 *   classes that we should configure event logging for ...
	 */
	public void activate(String clsList) throws Exception;

	/**
	 * Dump the log file and de-allacte system resources.
	 */
	public void close();

	/**
	 * If the event log is running, log the error object.
	 * @param errLevel the current severe error level. Set to
	 *   MQeEventLog.ERR_LEVEL_DUMP if this parm is unknown.
	 * @param errCode the described error code that explains
	 *   why we are logging this event. Set to 0 if
	 *   this is unknown.
	 * @param errObj the object that is detailing what happened.
	 */
	public void logOutput(byte errLevel, int errCode, Object errObj);
}
