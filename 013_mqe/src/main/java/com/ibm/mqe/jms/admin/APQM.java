package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeJMSJNDIQueue;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * APQM represents queue manager property of a JNDI queue.
 * It will set the queue manager name in the queue object from a Properties object.
 * It will test for the existence of en equivalent property in the hashtable. If found it will 
 * extract the value and cause the object to take on that value.
 */
public class APQM extends AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * The short property key for the queue manager name.
 */
 public static final String SHORTNAME = "QMGR";

/**
 * The long property key for the queue manager name.
 */
 public static final String LONGNAME = "QMANAGER";

/**
 * Sets the object indicated by ob with its property "shortName" from the hashtable. 
 * @param ob the object to transfer the queue manager name property.
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException
  {
   try
   {
    // Reads the short key QMGR; output is written under the long key QMANAGER.
    Object obOb = getProperty(SHORTNAME,p);
    // When the key is absent the queue manager name stays as it was.
    if (null != obOb) {
      if (obOb instanceof String) {
        String qob = (String)obOb;
        // The value's type is checked before the target's, so a non-String value is reported first
        // even if the target is also wrong.
        if (ob instanceof MQeJMSJNDIQueue) {
          MQeJMSJNDIQueue cf = (MQeJMSJNDIQueue)ob;
          cf.setMQeQMgrName(qob);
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
       String s = bo.getMQeQMgrName();
       // An unset queue manager name is left out of the table, because Hashtable cannot store a
       // null value.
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
