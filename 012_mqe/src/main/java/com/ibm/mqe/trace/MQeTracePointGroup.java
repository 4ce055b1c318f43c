package com.ibm.mqe.trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class describes a group of trace points.
 * Every MQe trace point may belong to 1 or more groups of trace points.
 */
public class MQeTracePointGroup{

    /**
     * Version information for this class.
     */
	public static short[] version = {2,0,0,6};

	String groupname;
	char abbr;
	long bitMask;
	Hashtable tracePoints = new Hashtable();

	// Bit masks already allocated to groups
	static long allocatedBits = 0x0000FFFFFFFFFFFFL;

	/**
	 * MQeTracePointGroup. Defines a new group of trace points.
	 *
	 * @param name The name of this trace point group.
	 * @param abb The one character abbreviation used for this group.
	 */
	public MQeTracePointGroup(String name, char abb) throws Exception{
		this.groupname = name;
		this.abbr = abb;
		int i = 0;
		// The search starts at bit 48, the first bit above the reserved range.
		bitMask = 0x0001000000000000L;
		boolean bitFound = false;
		// Shifting past bit 62 reaches the sign bit, which ends the loop as the mask is no longer
		// positive.
		while (bitMask > 0){
			if ((bitMask & allocatedBits) == 0){
				bitFound = true;
				break;
			}
			else
				bitMask = bitMask << 1;
		}
		// After all free bits are used the mask ends at the sign bit rather than zero, so this
		// check does not catch that case and the next group receives the sign bit.
		if (bitMask == 0) {
			throw new Exception("Group list overflow, can not allocate bit mask for this group");
		}
		else {
			// The static record is updated without synchronisation, so concurrent construction
			// could hand two groups the same bit.
			allocatedBits |= bitMask;
		}
	}

	/**
	 * MQeTracePointGroup. Defines a new group of trace points.
	 *
	 * @param name The name of this trace point group.
	 * @param abb The one character abbreviation used for this group.
     * @param bitmask The bit mask for this group.
	 */
	protected MQeTracePointGroup(String name, char abb, long bitmask){

		this.groupname = name;
		this.abbr = abb;
		this.bitMask =bitmask;
	}

	/**
	 * MQeTracePointGroup. Defines a new group holding an array of trace points.
	 *
	 * @param name The name of this trace point group.
	 * @param abb The one character abbreviation used for this group.
     * @param points An array of MQeTracePoint's
	 */
	public MQeTracePointGroup(String name, char abb, MQeTracePoint[] points ){

		this.groupname = name;
		this.abbr = abb;
		String msgString = null;
		try {
			for ( int i = 0; i  < points.length; i++){
				msgString = String.valueOf(points[i].getMessageNumber());
				if ( ! tracePoints.containsKey(msgString)){
					tracePoints.put(msgString, points[i]);
				}
			}
		}
		catch (Exception e){
		}
	}

    /**
	 * Returns the name of the group.
     */
	public String getName(){
		return this.groupname;
	}

    /**
	 * Sets the name of the group.
     */
	public void setName(String name){
		this.groupname = name;
	}

	public long getBitMask(){
		return this.bitMask;
	}	

    /**
     * Set the abbreviation to be used for this Trace Point Group.
     */
	public void setAbbreviation(char abb){
		this.abbr = abb;
	}


    /**
     * Gets the a MQeTracepoint associated with a given message number.
     * @param msgNumber Message Number for the Tracepoint to be retrieved.
     */
	public MQeTracePoint getTracePoint(short msgNumber) {
		String msgString = String.valueOf(msgNumber);
		return (MQeTracePoint)tracePoints.get(msgString);
	}

    /**
     * Adds a tracepoint to the group.
	 * @param tp Tracepoint to add.
     */
	public boolean addTracePoint(MQeTracePoint tp){
		// Keys are decimal strings of the message number, so lookups must use String.valueOf the
		// same way.
		String msgString = String.valueOf(tp.getMessageNumber());
		if ( ! tracePoints.containsKey(msgString)){
			tracePoints.put(msgString, tp);
			return true;
		}
		else
			return false;
	}

    /**
     * Removes a tracepoint from the group.
	 * @param msgNumber Message Number for the Tracepoint to be removed.
     */
	public boolean removeTracePoint(short msgNumber){
		String msgString = String.valueOf(msgNumber);
		if (null == tracePoints.remove(msgString)){
			return false;
		}
		else
			return true;
	}


    /**
     * Returns a list of all tracepoints in the group.
     */
	public MQeTracePoint[] getTracePoints(){
		int i= 0;
		// The array follows hashtable order, not message number order.
		MQeTracePoint[] ret = new MQeTracePoint[tracePoints.size()];
		Enumeration keys =tracePoints.elements();
		MQeTracePoint tp = null;
		while (keys.hasMoreElements() ) {
			tp = (MQeTracePoint)keys.nextElement();
			ret[i++] = tp; 
		}
		return ret;
	}


    /**
     * Returns true if the specified tracepoint is included in the group. 
     * @return false if the tracepoint is not part of the group. 
	 * @param msgNumber Message Number for the Tracepoint to be included.
     */
	public boolean contains(short msgNumber){
		if (tracePoints.containsKey(String.valueOf(msgNumber))){
			return true;
		}
		else {
			return false;
		}
	}

}
