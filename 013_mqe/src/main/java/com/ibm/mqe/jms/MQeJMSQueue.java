package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;

/**
MQeJMSQueue is an implementation of javax.jms.Queue and MQeDestination.
<p>
It represents an MQe queue. In addition to all attributes of MQe queues, it can contain the name of the queue manager to which the 
queue belongs.
<p>
A queue name which contains the name of the remote queue manager to which the queue belongs is called a 
qualified name. For example, if there 
is a remote queue manager called "QMJ" visible to the local queue manager, it's possible to 
access a queue called "QueueX" on that remote machine with the qualified name "QMJ+QueueX".
<p>
A queue name which does not use the "+" symbol is called an unqualified name. For example "QueueX" might be an application queue on the local 
queue manager.
*/
public class MQeJMSQueue extends MQeDestination implements Queue 
{
	public static short version[] = { 2, 0, 0, 6 };

        /**
        Default constructor.
        */
        public MQeJMSQueue()
        {
		super();
		MQeTrace.trace(this, (short) -7101, 0x00110004L);    	
		MQeTrace.trace(this, (short) -7102, 0x00110008L);    	
        }

        /**
        Constructor. Creates an MQeJMSQueue object with the combined queue manager and queue name.
        <p>
        This is a convenience constructor which takes a fully qualified queue name. 
        @param name name of the queue manager and queue 
        */
        public MQeJMSQueue(String name) throws JMSException 
	{
		super(name);
		MQeTrace.trace(this, (short) -7119, 0x00110008L);    	
        }

	/**
        Constructor. Creates a new MQeJMSQueue object with the specified queue manager and queue names.
        @param MQeQMgrName name of the queue manager to connect to
	@param MQeQueueName name of the queue
	*/
	public MQeJMSQueue(String MQeQMgrName, String MQeQueueName) throws JMSException
	{
		super(MQeQMgrName, MQeQueueName);
		MQeTrace.trace(this, (short) -7103, 0x00110008L);    	
	}

        /**
        Gets the string representation of the queue manager and queue name.
	@return string in the format "&lt;queue manager name&gt;+&lt;queue name&gt;" or "&lt;queue name&gt;"
	*/
        public String getQueueName() throws JMSException 
	{
		MQeTrace.trace(this, (short) -7104, 0x00110004L);    	
		
		String queueName;
                String qMgrName = getMQeQMgrName();
                String mqeQueueName = getMQeQueueName();

                if((qMgrName == null) || (qMgrName.trim().length() == 0))
			queueName = mqeQueueName;
                else
			queueName = qMgrName + "+" + mqeQueueName;

		MQeTrace.trace(this, (short) -7105, 0x00110008L);    	
		return queueName;
	}

	/**
	Overrides the default toString method. Gets the string representation of the queue manager and queue name.
        @return the queue name in the format "&lt;queue manager name&gt;+&lt;queue name&gt;" or "&lt;queue name&gt;"
	*/
        public String toString()
	{
		MQeTrace.trace(this, (short) -7108, 0x00010004L);    	
        	String qName = "";
        	try
        	{
                	qName = getQueueName();
        	}
		catch (JMSException jmse)
		{
			MQeTrace.trace(this, (short) -7109, 0x00018000L, jmse);    	
		}
		MQeTrace.trace(this, (short) -7110, 0x00010008L);    	
       		return qName;
	}

        /**
        Sets the target queue manager name.
        @param MQeQMgrName name of the queue manager
	@exception InvalidDestinationException if an invalid queue manager name is given
        */
        public void setMQeQMgrName(String MQeQMgrName) throws JMSException
	{
		MQeTrace.trace(this, (short) -7111, 0x00210000L, targetMQeQueueManager);    	
		
		if(!MQeJMSUtilityMethods.isValidMQeName(MQeQMgrName))
		{
			InvalidDestinationException e_jms = new InvalidDestinationException("invalid queue manager name");
			MQeTrace.trace(this, (short) -7120, 0x00018000L, e_jms);    	
			throw e_jms;
		}  
		targetMQeQueueManager = MQeQMgrName;
	}

        /**
        Gets the name of the queue manager to which the queue belongs.
        @return name of the queue manager
        */
	public String getMQeQMgrName() 
	{
		MQeTrace.trace(this, (short) -7112, 0x00210000L, targetMQeQueueManager);
		return targetMQeQueueManager;
	}

        /**
        Sets the name of the queue.
        @param MQeQueueName name of the queue
	@exception InvalidDestinationException if an invalid queue name is given
        */
        public void setMQeQueueName(String MQeQueueName) throws JMSException
	{
		MQeTrace.trace(this, (short) -7113, 0x00210000L, targetMQeQueue);
	
		if(!MQeJMSUtilityMethods.isValidMQeName(MQeQueueName))
		{
                        InvalidDestinationException e_jms = new InvalidDestinationException("invalid queue name");
			MQeTrace.trace(this, (short) -7121, 0x00018000L, e_jms);
			throw e_jms;
                }

		targetMQeQueue = MQeQueueName;
	}

        /**
        Gets the name of the queue.
        @return name of the queue
        */
	public String getMQeQueueName()
	{
		MQeTrace.trace(this, 
			  (short) -7114, 0x00210000L, targetMQeQueue);
		return targetMQeQueue;
	}
	/**
	Compares this object to another MQeJMSQueue.
	Overrides Object.equals.
	@param destination another MQeJMSQueue object
	@return true if the other destination contains the same queue and queue manager information, false otherwise
	*/
        public boolean equals(Object destination) 
	{
		MQeTrace.trace(this, (short) -7115, 0x00010004L);

		boolean result = false;
		if(this == destination)
		{
			result = true; // they are the same object
		}
		else
		{
			if(destination == null || !(destination instanceof MQeJMSQueue))
			{
				result = false; 
			}
    	        	else if(this.targetMQeQueue == null)
			{
    	        		result = false;
			}
    	    		else
    	    		{
				MQeJMSQueue toCompare = (MQeJMSQueue) destination;
				String destQMgr = toCompare.getMQeQMgrName();
				String destQueue = toCompare.getMQeQueueName();
    	    		
    	        		if(this.targetMQeQueueManager == null)
    	        		{
    	            			if(destQMgr == null && ((this.targetMQeQueue).equals(destQueue)))
    	            			{
    	                			result = true;
    	            			}
					else
					{
    	                			result = false;
					}
     	        		}
     	        		else
     	        		{
    	            			if((this.targetMQeQueueManager).equals(destQMgr) && (this.targetMQeQueue).equals(destQueue))
    	            			{
    	                			result = true;
    	            			}
    					else
					{
    	                			result = false;
					}
    	        		}
    	    		}
		}
		MQeTrace.trace(this, (short) -7116, 0x00210000L, new Boolean (result));
		MQeTrace.trace(this, (short) -7117, 0x00010008L);
		return result;
        }

	/**
	Returns a hash of this object.
	Overrides Object.hashCode().
        @return hash code
	*/
        public int hashCode() 
	{
        	return this.targetMQeQueue != null ? this.targetMQeQueue.hashCode() : 0;
        }
}
