package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * APDESC represents the description property of a connection factory.
 * It will set the description in the ConnectionFactory object from a Properties object.
 * It will test for the existence of en equivalent property in the hashtable. If found it will 
 * extract the value and cause the object to take on that value.
 */
public class APDESC extends AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * The short property key for the description.
 */
 public static final String SHORTNAME = "DESC";

/**
 * The long property key for the description.
 */
 public static final String LONGNAME = "DESCRIPTION";

/**
 * Sets the object indicated by ob with its property "shortName" from the hashtable. 
 * @param ob the object to transfer the description property.
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException
  {
   try
   {
    // "DESC" is tried before "DESCRIPTION". For example, DESC=x and DESCRIPTION=y set the
    // description to "x".
    Object obOb = getProperty(SHORTNAME,p);
    // If neither name is present, the description is left as it was and nothing is thrown.
    if (null != obOb) {
      // The value's type is tested first, so a non-string value fails before the object is looked
      // at.
      if (obOb instanceof String) {
        String psob = (String)obOb;
        // Only connection factories take a description.
        if (ob instanceof MQeConnectionFactory) {
          MQeConnectionFactory cf = (MQeConnectionFactory)ob;
          cf.setDescription(psob);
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
     if (ob instanceof MQeConnectionFactory) {
       MQeConnectionFactory bo = (MQeConnectionFactory)ob;
       String s = bo.getDescription();
       // A null description is not put, since a Hashtable holds no null values. An existing
       // DESCRIPTION entry in p is left in place.
       if (null != s) {
         // Written under the long name only, so a read-back table has DESCRIPTION but never DESC.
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
