package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeJMSJNDIQueue;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * APQ represents queue name property of a JNDI queue.
 * It will set the queue name in the queue object from a Properties object.
 * It will test for the existence of en equivalent property in the hashtable. If found it will 
 * extract the value and cause the object to take on that value.
 */
public class APQ extends AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * The short property key for the queue name.
 */
 public static final String SHORTNAME = "QU";

/**
 * The long property key for the queue name.
 */
 public static final String LONGNAME = "QUEUE";

/**
 * Sets the object indicated by ob with its property "shortName" from the hashtable. 
 * @param ob the object to transfer the queue name property.
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException
  {
   try
   {
    // Reads the short key QU; output is written under the long key QUEUE.
    Object obOb = getProperty(SHORTNAME,p);
    // A missing key leaves the queue name unchanged.
    if (null != obOb) {
      if (obOb instanceof String) {
        String qob = (String)obOb;
        // Only a JNDI queue object can take a queue name; any other target raises JMSException
        // after the value's type has been checked.
        if (ob instanceof MQeJMSJNDIQueue) {
          MQeJMSJNDIQueue cf = (MQeJMSJNDIQueue)ob;
          cf.setMQeQueueName(qob);
        } else {
          JMSException anex = new JMSException("object supplied as an unexpected type");
          throw anex;
        }
      } else {
        JMSException anex = new JMSException("value supplied as an unexpected object type");
        throw anex;
      }
    }

   }
   finally
   {
   }
  }

/**
 * Sets the property "longName" in the hashtable from the object indicated by ob. 
 * @param p the hashtable that receives the property
 * @param ob the object whose property is transferred
 * @exception JMSException generated if the object is of an unexpected type
 */
 public void setPropertyFromObject(Hashtable p,Object ob) throws JMSException
  {
   try
    {
     if (ob instanceof MQeJMSJNDIQueue) {
       MQeJMSJNDIQueue bo = (MQeJMSJNDIQueue)ob;
       String s = bo.getMQeQueueName();
       // A null queue name is skipped because Hashtable rejects null values. The QUEUE entry is
       // then simply left out.
       if (null != s) {
         p.put(LONGNAME,s);
       }
     } else {
       JMSException anex = new JMSException("object is an unexpected type");
       throw anex;
     }
    }
   finally
    {
    }
  }

 /**
  * Returns the long property name.
  *
  * @return the long property name
  */
 public String longName()
 {
   return (LONGNAME);
 }

 /**
  * Returns the short property name.
  *
  * @return the short property name
  */
 public String shortName()
 {
   return (SHORTNAME);
 }

}
