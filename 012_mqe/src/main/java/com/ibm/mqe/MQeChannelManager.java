package com.ibm.mqe;

import com.ibm.mqe.adapters.MQeCommunicationsAdapter;
import com.ibm.mqe.communications.MQeChannel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class managing a set of server channels
 */
public class MQeChannelManager extends MQe {

public static short[] version = {2, 0, 0, 6};

    /**
     * Zero means no limit. Otherwise process refuses a new channel once this many are in the
     * table.
     */
    protected int              maxChannels  = 32767;
	protected long             totalChannels = 0;
    protected boolean          wantTimeOut  = true;
	protected Hashtable        channelsTable = new Hashtable();


    /**
     * Both start at 1 rather than 0, so their ratio is defined before any request has been timed.
     */
    public long             totalReqTime = 1;
    public long             totalReqsts  = 1;

// ------------------------------------------------------------------------
/**
 * Constructs a channel manager and sets the number of channels to the default.
 */

  public MQeChannelManager() {
  }

// ------------------------------------------------------------------------
/**
 * Returns the hash table of channels.
 *
 * @return the hash table of channels currently being managed
 */

  public Hashtable getChannelsTable() {
      return channelsTable;
  }

// ------------------------------------------------------------------------
/**
 * Normally returns the hash table shared by all channels.
 *
 * @return always null
 */

  public Hashtable getGlobalHashtable() {
      return null;
  }

// ------------------------------------------------------------------------
/**
 * Sets a limit for the maximum number of simultaneously open channels.
 *
 * @param maximumNumberOfChannels is the maximum number of channels
 * @return the maximum previously in force.
 */

  public int numberOfChannels(int maximumNumberOfChannels) {
    int oldNc     = maxChannels;
        // Only checked when a channel is created, so lowering it does not close existing channels.
        maxChannels = maximumNumberOfChannels;
    return oldNc;
  }

// ------------------------------------------------------------------------
/**
 * Reads requests from the given adapter and writes back the responses,
 * for as long as the adapter is persistent.
 *
 * @param channel is the adapter to read from and respond on.
 */
  public void process(MQeCommunicationsAdapter channel) throws Exception {

	// Handles at least one request. A null read ends processing without writing a response.
	do {
		byte[] theData = channel.read();
		if(theData == null) return;

		// Need to put byte[] out response
		byte[] output = process(channel, theData);

		channel.writeResponse(output);

	} while(channel.adapterIsPersistent());

  }

// ------------------------------------------------------------------------
/**
 * Processes one request: either creates a new slave channel or passes the
 * data to an existing channel.
 *
 * @param adapter is the adapter the request arrived on.
 * @param theData is the dumped request fields.
 * @return the dumped response fields.
 */
  public byte[] process(MQeCommunicationsAdapter adapter, byte[] theData) throws Exception {

	MQeChannel channel = null;

	try {

		MQeFields theArguments = new MQeFields(theData);

		// -1 asks for a new channel whose class is named in the request. Any other value is an
		// existing channel's table key as a decimal string, e.g. 42 looks up "42".
		long i = theArguments.getLong("\u0080");

		if(i == -1) {

			String n = theArguments.getAscii("\u0081");

			// With the default of 32767, a request is refused while 32767 channels are in the
			// table.
			if(maxChannels != 0 && channelsTable.size() >= maxChannels) {
				throw new MQeException(23,"Channels limit");
			}

			channel = (MQeChannel) MQe.loadObject(n);

			if(channel == null) throw new MQeException(4,"Channel Type");

			// Counted before activateSlave, so activations that fail still count.
			totalChannels++;

			MQeFields b = channel.activateSlave(channelsTable,theArguments);

			return b.dump();
		} else {
			channel = (MQeChannel)channelsTable.get(""+i);

			if(channel == null) throw new MQeException(24,"Channel ID");

			long c = System.currentTimeMillis();

			MQeFields returnFields = channel.processData(theArguments);

			long d = System.currentTimeMillis();

			// Only requests on existing channels are timed. Channel creation is not.
			totalReqTime += (d-c);
			totalReqsts++;

			return  returnFields.dump();
		}

	} catch(Error e) {
	    // Linkage errors are returned to the peer as a message field. Other Errors propagate to
	    // the caller.
	    if(MQe.checkForLinkageError(e)) {
		   	MQeFields theArguments = new MQeFields();
		    theArguments.putAscii("\u0085",e.toString());
		    return theArguments.dump();
		} else {
			throw e;
		}
	} catch(Exception e) {

		MQeTrace.trace(this, (short) -17700, 32768L, e);

	    MQeFields theArguments = new MQeFields();

	    // An MQeException leaves the channel open and returns its message and unsigned code. Any
	    // other exception also closes the channel involved.
	    if(e instanceof MQeException) {
			theArguments.putAscii("\u0085",e.getMessage());
			theArguments.putInt("\u0089",((MQeException) e).code());
	    } else {
	    	if(null != channel) channel.close();

			theArguments.putAscii("\u0085",e.toString());
	    }

		return theArguments.dump();
	}

  }

// ------------------------------------------------------------------------
/**
 * Processes the hash table of channels and checks to see which ones have
 * been idle for longer than the timeout period and kills them.
 * @param timeOutPeriod is idle period to use to kill a channel.
 */

  public void timeOut(long timeOutPeriod) {

    if(wantTimeOut) {
      // Cleared during the scan so an overlapping call returns at once. It is a plain field, not a
      // lock.
      wantTimeOut = false;

      Enumeration e = channelsTable.elements();

      while(e.hasMoreElements()) {
        try {
          // A failure on one channel is ignored so the remaining channels are still checked.
          timeOut((MQeChannel) e.nextElement(),timeOutPeriod);
        } catch(Exception sse) {
        }
      }
      wantTimeOut = true;
    }
  }

// ------------------------------------------------------------------------
/**
 * Kills the given channel if has been idle for as long as the given time.
 *
 * @param channelToKill is the channel to kill
 * @param timeOutPeriod is idle period to use to kill a channel.
 */

  public void timeOut(MQeChannel channelToKill,long timeOutPeriod) throws Exception {

    // A zero period closes the channel whether or not it is idle.
    if(timeOutPeriod == 0) {
      // Kill it
      MQeTrace.trace(this,(short) -17701,2097152L,channelToKill.id());
      channelToKill.close();
    } else if(channelToKill.idle(timeOutPeriod)) {
      MQeTrace.trace(this,(short) -17701,2097152L,channelToKill.id());
      channelToKill.close();
    }
  }


// ------------------------------------------------------------------------
/**
 * Returns the total number of channels that have existed in this process.
 *
 * @return the total number of channels.
 */
  public long totalNumberOfChannels() {
    return totalChannels;
  }

}
