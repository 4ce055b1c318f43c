/*
 * Declares a trace facility that is activated from an input string and a configuration file, holds
 * numbered message texts and turns trace input into strings.
 */
package com.ibm.mqe;

public interface MQeTraceInterface {
	short[] version = {2, 0, 0, 6};

	public void activate(String inputString, String configFile);
	public void  addMessage(int messageNumber, String messageText) throws Exception;
	public  void addMessage(String inputMessage) throws Exception;
	public  void addMessageBundle(String defaultLocale) throws Exception;
	public void close();
	public String getMessage(int messageNumber);
	public String traceMessage(String traceClass, int traceGroupLevel, Object traceObject);
}
