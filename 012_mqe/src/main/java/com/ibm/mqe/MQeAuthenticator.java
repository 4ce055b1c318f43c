package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * <p> An abstract base class for various different authentication mechanisms to
 * allow a queue manager to authenticate itself to a remote queue manager or to
 * attest the identity of a remote queue manager to itself.
 */
public abstract class MQeAuthenticator extends MQe
{
 public static short[] version = {2,0,0,6};
 /**
  * Null until authentication sets an id; close clears it.
  */
 protected String authenticID = null;
 
/**
 * Used by a channel to activate the authenticator as a master.
 * @param channel	the originating channel
 * @param attributes	the negotiated attributes for the channel
 */
 public byte[] activateMaster(MQeChannel channel, MQeAttribute attributes) throws Exception {
	// The channel form delegates to the boolean form, with fromDefinition true only when channel
	// is null. The attributes argument is not used.
	return activateMaster(channel == null);
 }

 public byte[] activateMaster(boolean fromDefinition) throws Exception {
	return null;
 }
/**
 * Used by a channel to activate the authenticator as a slave.
 * @param channel	the originating channel
 * @param attributes	the negotiated attributes for the channel
 * @param control	the data received from the master
 */
 public byte[] activateSlave(MQeChannel channel, MQeAttribute attributes, byte[] control) throws Exception {
	return activateSlave(channel == null, control);
 }
 public byte[] activateSlave(boolean fromDefinition, byte[] control) throws Exception {
	// Logs the id if one is already set. The base slave returns no control data.
	if (authenticID != null) MQe.log((byte) 4, 550, authenticID); 
	return null;
 }

 public void setAuthenticatedID(String id) {
	authenticID = id;
 }
 public String authenticatedID() {
	return authenticID;
 }

 public void close(MQeChannel channel, MQeAttribute attributes) {
	close();
 }
 public void close() {
	// Logs only when an id was set, then clears it, so repeated close calls log once.
	if (authenticID != null) MQe.log((byte) 4, 551, authenticID); 
	authenticID = null;
 }

 protected byte[] control(MQeChannel channel, MQeAttribute attributes, byte[] data) throws Exception {
 	return null;
 }


 /**
  * The same type with both ids set compares the ids. If either id is null, the same type alone is
  * enough. A String is compared with the id, and null equals only an authenticator without an id.
  */
 public boolean equals(Object check) {
	if (check instanceof MQeAuthenticator) {
		if (type().equals(((MQeAuthenticator) check).type())) {
			if (authenticID != null && ((MQeAuthenticator) check).authenticatedID() != null) {
				return authenticID.equals(((MQeAuthenticator) check).authenticatedID());
			} else return true; //no ids to compare
		} else return false;
	} else if (check instanceof String) {
		return ((String) check).equals(authenticID);
	} else return (check == null && authenticID == null);
	
 }

 public int getKeyType() throws MQeException {
 	return 0;
 }


 public boolean isRegistryRequired() throws MQeException {
 	return false;
 }
 

 /**
  * Handle the response of the slave.
  * @param channel	the originating channel
  * @param attributes	the negotiated attributes for the channel
  * @param control	the response data
  */
  public void slaveResponse(MQeChannel channel, MQeAttribute attributes, byte[] control) throws Exception {
  	slaveResponse(channel == null, control);
  }
  public void slaveResponse(boolean fromDefinition, byte[] control) throws Exception {
  }

}
