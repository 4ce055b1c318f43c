package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * The MQeJMSJNDIQueue object is the JMS JNDI destination or address of an MQeQueue.
 */
public class MQeJMSJNDIQueue extends MQeJMSQueue implements Referenceable, Serializable
{

  public static short[] version = {2,0,0,6};

  private static final long serialVersionUID = 1;
  
  /** JNDI key string for the MQe queue manager */
  private static final String QMANAGER_STR = "QMN";
  /** JNDI key string for the MQe queue */
  private static final String QUEUE_STR = "QN";
  /** JNDI key string for the description */
  private static final String DESCRIPTION_STR = "DESC";


	/** Constructor 
	*/
  public MQeJMSJNDIQueue()
  {
    super();
  }


	/** Constructor 
	* @param mqeQueueManagerName name of the MQe QueueManager
	*/
  public MQeJMSJNDIQueue( String mqeQueueManagerName ) throws JMSException
  {
    super( mqeQueueManagerName );
  }


	/** Constructor 
	* @param mqeQueueManagerName name of the MQe QueueManager
	* @param mqeQueueName name of the MQe queue associated with this JMS Queue
	*/
  public MQeJMSJNDIQueue( String mqeQueueManagerName, String mqeQueueName ) throws JMSException
  {
    super( mqeQueueManagerName, mqeQueueName );
  }


  /** Return a reference to this object for inclusion in a javax.naming.Binding to be stored in a JNDI naming service
  * @return object which references this JMS Queue
  */
  public Reference getReference()
  {
    MQeTrace.trace( this, (short)-7151,  0x00010004L );
    // The factory class is looked up on first use and kept in a static field. Its name tells JNDI
    // which ObjectFactory rebuilds this queue.
    Reference reference = new Reference( getClass().getName(),
      ((queueFactoryClass==null) ?
        (queueFactoryClass = loadClass( "com.ibm.mqe.jms.MQeJMSJNDIQueueFactory" )) :
        queueFactoryClass)
      .getName(), null );
    getReferences( reference );

    MQeTrace.trace( this, (short)-7152, 0x00010008L  );
    return reference;
  }

  /** Adds the MQe JMS objects to the specified reference
  */
  public void getReferences( Reference reference )
  {
    MQeTrace.trace( this, (short)-7153,  0x00010004L );

    // Null properties are left out. setReferences turns a missing address back into null, so a
    // round trip through JNDI keeps nulls as nulls.
    if( targetMQeQueueManager != null )
      reference.add( new StringRefAddr( QMANAGER_STR, targetMQeQueueManager ) );
    if( targetMQeQueue != null )
      reference.add( new StringRefAddr( QUEUE_STR,  targetMQeQueue  ) );
    if( description != null )
      reference.add( new StringRefAddr( DESCRIPTION_STR,  description  ) );

    MQeTrace.trace( this, (short)-7154, 0x00010008L   );
  }


  /** Set object properties using the JNDI references from the specified reference object
  */
  public void setReferences( Reference reference )
  {
    MQeTrace.trace( this, (short)-7155,  0x00010004L ); 

    // All three properties are overwritten, including with null, so values set earlier do not
    // survive a reference that lacks them. The keys must match those written in getReferences.
    RefAddr refAddr = reference.get( QMANAGER_STR );
    targetMQeQueueManager = ( refAddr != null ) ?
        (String)refAddr.getContent() : null;

    refAddr = reference.get( QUEUE_STR );
    targetMQeQueue = ( refAddr != null ) ?
        (String)refAddr.getContent() : null;

    refAddr = reference.get( DESCRIPTION_STR );
    description = ( refAddr != null ) ?
        (String)refAddr.getContent() : null;

    MQeTrace.trace( this, (short)-7156, 0x00010008L          ); 
  }


  /* Loads a class by name, turning a missing class into a NoClassDefFoundError.
  */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class becomes an unchecked error, so the lookup can be used inline in an
      // expression.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class queueFactoryClass;

} // end of MQeJMSJNDIQueue class declaration
