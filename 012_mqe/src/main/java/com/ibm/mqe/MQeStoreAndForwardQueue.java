package com.ibm.mqe;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A queue that stores messages and forwards them to a registered set of
 * destination queue managers.
 */
public class MQeStoreAndForwardQueue extends MQeRemoteQueue
{

    public static short[] version = {2, 0, 0, 6};

/**
 * Mnemonic reference : {@value}<br>
 * The Header Field for the Destination Queue in the Message descriptor.
 */
 public static final String Msg_DestQ = "°DQ";
/**
 * Mnemonic reference : {@value}<br>
 * The Header Field for the Destination Queue Manager in the Message descriptor.
 */
 public static final String Msg_DestQMgr = "°DQM";
/**
 * Mnemonic reference : {@value}<br>
 * The Header Field for the Origin Queue Manager in the Message descriptor.
 */
 public static final String Msg_OrigQMgr = "°OQM";
/**
 * Mnemonic reference : {@value}<br>
 * The Header Field for the Origin Message ID in the Message descriptor.
 */
 public static final String Msg_OrigUID = "°OUID";
/**
 * Mnemonic reference : {@value}<br>
 * The Header Field for the Origin Timestamp in the Message descriptor.
 */
 public static final String Msg_OrigTime = "°OT";

	private Vector queueManagers = new Vector();
/**
 * Creates a Store and Forward Queue.<br>
 */
	public MQeStoreAndForwardQueue() throws MQeException {
		// The access mode is fixed at construction; subclasses and callers that read it see 1
		// until something else sets it.
		this.setAccessMode((byte) 1);
	}
/**
 * Register Intent to transport messages to the Queue Manager with the given name.
 * <p>
 * A queue attempts to deliver any messages to the list of recipients by calling
 * {@link #putMessage}.  
 *
 * @param queueManagerName The name of the destination Queue Manager
 * @exception   MQeException	If the name is that of the owning queue manager
 */
	public final void addQueueManager(String queueManagerName) throws MQeException
	{
		 // With no owning queue manager yet, the self-target check cannot run, so any name is
		 // accepted, including one that later turns out to be the owner's.
		 if (null != this.getOwningQueueManager())
		 {
			if (this.getOwningQueueManager().getName().equals(queueManagerName))
			{
				// do not allow the owning queue manager as a target
				throw new MQeException(12,
					"StoreAndForward queue cannot have owning queue manager as a target");
			}
		 }
		 // Duplicates are not filtered, so a name added twice appears twice in the list and is
		 // visited twice by transmitAllMessages.
		 queueManagers.addElement(queueManagerName);
	}

/*
 * Register Intent to transport messages to the given Queue Managers 
 *
 * @param managers The array of the destination Queue Managers
 */
 	public void addQueueManagers(String[] managers) throws MQeException
	{
		// A null array throws NullPointerException; names before a rejected one stay registered,
		// since nothing is rolled back.
		for (int i = 0; i < managers.length; i++)
		{
			addQueueManager(managers[i]);
		}
	}
/**
 * Saves the attributes of this queue, including the list of destination
 * queue managers, into a fields structure.
 *
 * @param fields  The fields to save the class values into.
 * @return The fields structure returned by the superclass.
 * @exception Exception   Thrown if the fields cannot be written.
 */
    public MQeFields dumpToFields(MQeFields fields) throws Exception
    {
        // The key "QQMNL" must match the one read back in restoreFromFields.
        fields.putAsciiArray("QQMNL", listQueueManagers());

        return super.dumpToFields(fields);
    }

/**
 * Get a message to be delivered to a specific Queue Manager
 *
 * @param managerName	The destination queue manager name
 * @param fields	Carries the last progress level of the requester
 * @param WaitTime	Not used
 * @return The pending message, or null if there is none or an error occurred
 */
    public MQeMsgObject getPendingMessage(String managerName, MQeFields fields, long WaitTime)
    {
        MQeMsgObject thisMessage = null;
        try
        {
			byte lastLevel = -1;
			if (null == fields)
			{
				System.out.println("HomeServer is using 1.2.4 protocol which is not now supported");
				return null;
			}
			else
			{
				 if (!fields.contains("\u00b0LT"))
				 {
					System.out.println("HomeServer is using 1.2.4 protocol which is not now supported");
					return null;
				 }
				 else
				 {
					lastLevel = fields.getByte("\u00b0LT");
				 }
			}
			// The store picks the message using the requester's last progress level, so the same
			// level can return the same message again.
			thisMessage = getMessageStore().getPendingMessage(managerName, lastLevel);
			if (null != thisMessage)
			{
				MQeTrace.trace(this, (short) -21000, 2097152L, String.valueOf(thisMessage.getTimeStamp()));
				// These header fields are stripped from the message before it leaves the queue;
				// this changes the stored object only if the store hands back the stored instance.
				if (thisMessage.contains("\u00b0CI"))
				{
					thisMessage.delete("\u00b0CI");
				}
				if (thisMessage.contains("\u00b8"))
				{
					thisMessage.delete("\u00b8");
				}
				if (-13 == thisMessage.getByte("\u00b0LT"))
				{
					if (thisMessage.contains("\u00bb"))
					{
						thisMessage.delete("\u00bb");
					}
				}
			}
		}
        catch(Exception e)
        {
			// Any failure is swallowed and whatever was fetched so far, possibly a partly stripped
			// message, is still returned.
			e.printStackTrace();
        }
		return thisMessage;
    }
/**
 * A Store and Forward queue has no transporter queue name.
 */
    String getTransporterQueueName()
	{
		return null;
	}
/**
 * Returns <i>true</i> if the named queue manager is a registered destination
 * of this queue; otherwise reports <i>false</i>
 *
 * @param managerName  The specific queue manager to test for
 * @return <i>true</i> or <i>false</i>.<br>
 */
    public final boolean hasQueueManager(String managerName)
    {
        // Matching uses equals, so names are case sensitive and null matches only a registered
        // null.
        return queueManagers.contains(managerName);
    }
/**
 * Indicates that this is a Store and Forward queue.
 *
 * @return always <i>true</i>
 */
    public final boolean isStoreAndForwardQueue()
    {
        return true;
    }

/**
 * Returns <i>true</i> if the queue forwards
 * messages to a specified queue manager.
 *
 * @param managerName	The name of the destination queue manager.
 * @return <i>true</i> or <i>false</i>
 */
	public boolean isStoreAndForwardQueueFor(String managerName)
	{
		 return this.hasQueueManager(managerName);
	}
/**
 * Lists all names of remote queue managers that this queue can transport
 * messages to.
 * <p>
 * This list is the currently registered set of destination queue managers.
 *
 * @return A string array which may have zero length.
 *
 * @exception       Exception Declared for subclasses.
 *
 */
    public String[] listQueueManagers() throws Exception
    {
        return queueManagerArray();
    }
	public final String[] queueManagerArray()
	{
		// Builds a fresh array, so changes to it do not affect the registered list; an empty list
		// gives a zero-length array.
		String[] arravlist = new String[queueManagers.size()];
		for (int i = 0; i < arravlist.length; i++)
		{
			arravlist[i] = queueManagers.elementAt(i).toString();
		}

        return arravlist;
	}
/**
 * Enumerates all names of remote queue managers to which this queue can transport messages.
 * The enumeration represents the currently registered set of destination
 * queue managers.
 * <p>
 * An enumeration of String items naming Queue Manager.
 */
	public final Enumeration queueManagers()
	{
		// The enumeration is backed by the live Vector, so adding or removing managers while
		// enumerating can skip or repeat names.
		return queueManagers.elements();
	}
/**
 * Remove the store and forward assignment for a Queue Manager.
 *
 * @param managerName The name of the destination Queue Manager.
 */
	public final void removeQueueManager(String managerName)
	{
		 queueManagers.removeElement(managerName);
	}
/**
 * Remove the store and forward assignment for all Queue Managers.
 * <p>
 * Remove's any previous intention to deliver messages to the list of recipients.
 */
	public final void removeAllQueueManagers()
	{
		 queueManagers.removeAllElements();
	}

/**
 * The reverse of {@link #dumpToFields}: restores the attributes of this queue,
 * including the list of destination queue managers, from an <i>MQeFields</i> object.
 *
 * @param fields The structure to restore the class values from.
 * @exception Exception    Thrown if the fields cannot be read.
 */
    public void restoreFromFields(MQeFields fields) throws Exception
    {
        // The superclass is restored first, which may set the owning queue manager that
        // addQueueManager checks against.
        super.restoreFromFields(fields);
		// Names are appended to any already registered, so restoring twice duplicates them.
		addQueueManagers(fields.getAsciiArray("QQMNL"));
    }

/**
 * Transmit all messages to the registered set of destination queue managers.
 * <p>
 * Errors while transmitting to one queue manager are ignored and the next
 * queue manager is tried.
 */
    protected void transmitAllMessages() throws Exception
    {
		String managerName;
		// iterate over all destination queue managers.
		for (int index = 0; (!runnableStopRequested()) && (index < queueManagers.size()); index++)
		{
			managerName = (String) queueManagers.elementAt(index);
			try
			{
				MQeMsgObject Request;
				byte lastProgress = -1;
				for (Request = getMessageStore().getPendingMessage(managerName, lastProgress);
						(!runnableStopRequested()) && (null != Request);
						Request = getMessageStore().getPendingMessage(managerName, lastProgress))
				{
					// The progress byte is read and then deleted so it is not sent on; it is also
					// passed back to the store to fetch the next message.
					lastProgress = Request.getByte("\u00b0LT");
					String targetManager = Request.getAscii(Msg_DestQMgr);
					String targetQueue = Request.getAscii(Msg_DestQ);
					Request.delete("\u00b0LT");

					// Only levels -15 (send) and -13 (confirm) are acted on; any other level is
					// skipped without action.
					switch(lastProgress)
					{
					case -15:
						this.getTransporter().putMessage(targetManager, targetQueue, Request, this.getConfirmID());
						break;
					case -13:
						try
						{
							this.getTransporter().confirmPutMessage(targetManager, targetQueue, Request.getMsgUIDFields());
						}
						catch(MQeException qe)
						{
							 // Code 6 on confirm is only traced and treated as done; any other
							 // code aborts this manager's loop.
							 if (qe.code() == 6)
							 {							
								MQeTrace.trace(this,(short) -21001,2097664L,this.getQueueName(),this.getQueueManagerName());
							 }
							 else
							 {
								throw qe;
							 }
						}
						break;
					}

				}
			}
			catch (Exception qe)
			{
                // nothing to do !
            }
        }
    }
/**
 * This queue sends a message to be written to the queueName key
 * at queue manager managerName.
 * <li>managerName must be in the list of queue managers.
 * <li>The message is stored with its destination added until it is forwarded.
 *
 * @param managerName 	The recipient Queue Manager Name
 * @param queueName    	The recipient Queue Name
 * @param message		The Message Object to be delivered
 * @param waitTime		The required time out
 *
 * @exception Exception	 		Thrown on a variety of errors
 * @exception MQeException  	if the destination queue manager is not known
 */
 	public void putMessage(String managerName, String queueName, MQeMsgObject message,long waitTime) throws Exception
	{
		// Only registered managers are accepted; otherwise error -6 is thrown and nothing is
		// stored.
		if (this.hasQueueManager(managerName))
		{
			// we can put the message
			// ..create a local messages that is augmented, so that it is addressed to the ultimate recipient
			MQeMsgObject thisMessage = new MQeMsgObject(message);
			thisMessage.putAscii(Msg_DestQMgr, managerName);
			thisMessage.putAscii(Msg_DestQ, queueName);
			if (message.contains("\u00b3"))
			{
				thisMessage.putByte("\u00b3",message.getByte("\u00b3"));
			}
			super.putMessage(managerName, queueName, thisMessage,waitTime);
		}
		else
		{
			throw new MQeException(-6, "Destination queue manager " + managerName + " Not known");
        }
	}
}
