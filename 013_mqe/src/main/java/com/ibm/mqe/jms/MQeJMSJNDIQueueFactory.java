/*
 * A JNDI object factory that rebuilds an MQeJMSJNDIQueue from a stored Reference. It loads the
 * class named in the Reference. If that class is MQeJMSJNDIQueue or a subclass, it creates an
 * instance with the no-argument constructor and restores its fields through setReferences.
 * Otherwise it returns null.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class MQeJMSJNDIQueueFactory implements ObjectFactory
{

  public static short[] version = {2,0,0,6};


  /** Returns the JMS object specified by the information in the reference
  */
  public Object getObjectInstance( Object object, Name name,
                                   Context context, Hashtable environment )
    throws Exception
  {
    MQeTrace.trace( this, (short)-7201,  0x00010004L );

    MQeJMSJNDIQueue queue = null;

    if( object instanceof Reference )
    {

      Reference reference = (Reference)object;

      // A class name that cannot be found throws ClassNotFoundException out of this method.
      Class clazz = Class.forName( reference.getClassName() );

      if( (jndiQueueClass==null ?
                jndiQueueClass = loadClass("com.ibm.mqe.jms.MQeJMSJNDIQueue") : jndiQueueClass )
            .isAssignableFrom( clazz ) )
      {
        // newInstance needs a public no-argument constructor on the named class.
        queue = (MQeJMSJNDIQueue)clazz.newInstance();
        queue.setReferences( reference );
      }
    }

    if( queue != null )
      MQeTrace.trace( this, (short)-7202,
                   0x00210000L );
    MQeTrace.trace( this, (short)-7203, 0x00010008L );
    // The result is null when the object is not a Reference or its class is not a queue class.
    return queue;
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
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Holds MQeJMSJNDIQueue's Class, loaded on first use and reused afterwards.
   */
  static Class jndiQueueClass;

}
