package com.ibm.mqe.trace;

/**
 * This class is used to identify a trace point in MQ Everyplace.
 *
 * Each MQeTracePoint must be uniquely identified by means of its message number.
 * This identification is used to specify that a particular trace point is required
 * to be traced.
 *
 * Each trace point may contain a trace message for the user to read. Substitution
 * markers in the message template are replaced by information provided at run-time.
 */

public class MQeTracePoint {

    /**
     * Version information for this class.
     */
    public static short[] version = {2,0,0,6};

	private short msgNumber;
	private String template;
	private String sourceMethod;
	private String sourceClassName;
	private short sourceLineNumber;
	private long groupsBitMask;


	public static final int MESSAGE_NUMBER_USER_DEFINED_MINIMUM = 0;
	public static final int MESSAGE_NUMBER_USER_DEFINED_MAXIMUM = Short.MAX_VALUE; // 32767

	final static String TEMPLATE_DELIMETER = ":";
	private final static String EMPTY_STRING = "";
	public final static String SUBSTITUTION_MARKER = "#";
	private final static boolean DEBUG = false;
	public final static String UNKNOWN_SOURCE_CLASS_NAME = "unknown";
	public final static short UNKNOWN_SOURCE_LINE_NUMBER = -1;
	public static final String UNKNOWN_SOURCE_METHOD = "unknown";
	public static final String UNKNOWN_TEMPLATE = EMPTY_STRING;
    private static final String NULL_STRING = "null";

	/**
	 * Copies every field, including the group bit mask, so the copy belongs to the same groups; a
	 * null argument throws NullPointerException.
	 */
	public MQeTracePoint(MQeTracePoint tp)
	throws NullPointerException {
		this (tp.getMessageNumber(),
  	         tp.getTemplate(),
 	         tp.getSourceClassName(),
 	         tp.getSourceMethod(),
 	         tp.getSourceLineNumber(),
			  tp.getGroupsBitMask());
	}


	/**
	 * Unlike the public constructor, this one also restores a group bit mask; a zero mask leaves
	 * the field at its default of zero.
	 */
	protected MQeTracePoint(short msgNumber,
							String tp,
							String classname,
							String method,
							short lineNumber,
							long mask){
		this.msgNumber = msgNumber;
		this.template = tp;
		if (method != null) {
			this.sourceMethod = method;
		}
		else {
			// A null method is stored as "Unknown", which differs in case from
			// UNKNOWN_SOURCE_METHOD used by setSourceMethod.
			this.sourceMethod = "Unknown";
		}
		this.sourceClassName = classname;
		this.sourceLineNumber = lineNumber;
		if ( mask != 0){
			this.groupsBitMask = mask;
		}
	}

    /**
     * MQeTracePoint.
     * Constructs a MQeTracePoint.
     * @see #setMessageNumber	Set the Message Number.
     * @see #setSourceClassName Set the Source Class Name.
     * @see #setSourceMethod 	Set the Source Method.
     * @see #setTemplate 		Set the template.
	 * @param msgNumber An identifier for the MQeTracePoint uniquely identifying this MQeTracePoint.
	 * @param tp The template for the message.
	 * @param classname The classname of the file.
	 * @param method The name of the method which traced the MQeTracePoint.
	 * @param lineNumber The linenumber in the code from which the trace point was
	 *					traced.
     */
	public MQeTracePoint(short msgNumber,
							String tp,
							String classname,
							String method,
							short lineNumber){
		// The class name and template are stored as given, so either may be null here even though
		// the setters replace null.
		this.msgNumber = msgNumber;
		this.template = tp;
		if (method != null) {
			this.sourceMethod = method;
		}
		else {
			this.sourceMethod = "Unknown";
		}
		this.sourceClassName = classname;
		this.sourceLineNumber = lineNumber;
	}

    /**
     * Extracts the Message Number for this TracePoint.
     */
	public short getMessageNumber(){
		return this.msgNumber;
	}

    /**
     * Set the Message Number for this TracePoint.
     * @param msgNumber Message Number associated with this trace.
     */
	public void setMessageNumber(short msgNumber){
		this.msgNumber = msgNumber;
	}


    /**
     * Returns the Message Template associated with this trace.
     */
	public String getTemplate(){
		return this.template;
	}

    /**
     * Sets a Message Template with this trace.
     */
	public void setTemplate(String template){
		if ( null == template)
			this.template=EMPTY_STRING;
		else
			this.template=template;
	}

    /**
     * Returns the source Method associated with this Message.
     */
	public String getSourceMethod(){
		return this.sourceMethod;
	}

	/**
	 * Each set bit marks membership of one group, matching the bit allocated by
	 * MQeTracePointGroup.
	 */
	protected long getGroupsBitMask(){
		return this.groupsBitMask;
	}
	
	/**
     * Sets the source Method associated with this Message.
     */
	public void setSourceMethod(String method){
		if ( null == method)
			this.sourceMethod=UNKNOWN_SOURCE_METHOD;
		else
			this.sourceMethod=method;
	}

    /**
     * Sets the Source Class name associated with this Message.
     */
	public void setSourceClassName(String name){
		if ( null == name)
			this.sourceClassName=UNKNOWN_SOURCE_CLASS_NAME;
		else
			this.sourceClassName=name;
	}


    /**
     * Returns the Source Class name associated with this Message.
     */
	public String getSourceClassName(){
		return this.sourceClassName;
	}

    /**
     * Sets the Source Line Number in the source with which this message is associated.
     */
	public void setSourceLineNumber(short number){
		this.sourceLineNumber = number;
	}

    /**
     * Returns the Source Line Number in the source with which this message is associated.
     */
	public short getSourceLineNumber(){
		return this.sourceLineNumber;
	}

    /**
     * Returns a toString representation of the Message.
     */
	public String toString(){
		StringBuffer tpBuffer = new StringBuffer();
		tpBuffer.append("Message");
		tpBuffer.append(TEMPLATE_DELIMETER);
		tpBuffer.append(String.valueOf(this.msgNumber));
		tpBuffer.append(TEMPLATE_DELIMETER);
		tpBuffer.append("Template");
		tpBuffer.append(TEMPLATE_DELIMETER);
		tpBuffer.append(this.template);
		tpBuffer.append(TEMPLATE_DELIMETER);
		tpBuffer.append("Method");
		tpBuffer.append(TEMPLATE_DELIMETER);
		tpBuffer.append(this.sourceMethod);
		return tpBuffer.toString();
	}

	protected void addGroup(MQeTracePointGroup group){
		groupsBitMask |= group.getBitMask();
	}

	protected void removeGroup(MQeTracePointGroup group){
		// The XOR only clears the group's bits because membership is checked first; without the
		// check it would set them.
		if (( group.getBitMask() & groupsBitMask) != 0 )
			groupsBitMask ^= group.getBitMask();
	}

    /**
     * Returns the Message, formatted according to the contents of the object array, and
     * the templates.
     * @param tpl Substitution objects for message template.
     */
	public  String getMessage(Object[] tpl){
		// Each "#" in the template takes the next substitution object in order, with null objects
		// written as "null".
		StringBuffer tpBuffer = new StringBuffer();

		String template=this.getTemplate();

		// Index of the last marker consumed, so the literal text between markers is copied with
		// substring(lastSubst+1, i).
		short lastSubst = -1;
		short tplIndex = 0;
		Object tplNext = null;

		try{
			// Length is cast to short, so a template over 32767 characters wraps negative and the
			// loop copies nothing; a null template throws and an empty buffer is returned.
			short len = (short)template.length();
			if ( tpl != null ){
				for ( short i=0; i < len; i++){
					char seek = SUBSTITUTION_MARKER.charAt(0);
					if (template.charAt(i) == seek){
						tpBuffer.append(template.substring(lastSubst+1, i));
						lastSubst = i;
						if (  tplIndex < tpl.length ){
							String subsText = NULL_STRING;
							if ( null == tpl[tplIndex] ) {
								subsText = NULL_STRING;
							}
							else {
								subsText = tpl[tplIndex].toString();
							}
							tpBuffer.append(subsText);
						}
						else {
							// More markers than substitution objects: keep the marker
							tpBuffer.append(SUBSTITUTION_MARKER);
						}
						// Advances even past the end of tpl, so every extra marker is echoed as
						// "#"; surplus objects are ignored. For "a#b#c#" with one object X the
						// result is "aXb#c#".
						tplIndex++;
					}
				}
				// Copies any text after the last marker, or the whole template when it has no
				// markers.
				if (lastSubst < len - 1)
					tpBuffer.append(template.substring(lastSubst+1,len));
			}
			else {
				// With no substitution array the template is returned unchanged, markers included.
				tpBuffer.append(template);
			}
		}
		catch (Exception e){
			// Failures are printed rather than thrown, and whatever was built so far is returned.
			System.out.println("MQeTracePoint#getMessage" + e.toString());
		}
		return tpBuffer.toString();
	}
}
