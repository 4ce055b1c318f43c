package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * APDOC represents duplicates allowed on receive property of a connection factory.
 * It will set the duplicates allowed count in the ConnectionFactory object from a Properties object.
 * It will test for the existence of en equivalent property in the hashtable. If found it will 
 * extract the value and cause the object to take on that value.
 */
public class APDOC extends AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * The short property key for the duplicates allowed count.
 */
 public static final String SHORTNAME = "DOC";

/**
 * The long property key for the duplicates allowed count.
 */
 public static final String LONGNAME = "DUPSOKCOUNT";

/**
 * Sets the object indicated by ob with its property "shortName" from the hashtable. 
 * @param ob the object to transfer the duplicates allowed on receive property.
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException
  {
   try
   {
    // The value is looked up by the short key, but setPropertyFromObject writes the long key.
    // Which spellings getProperty accepts is decided in AP.
    Object obOb = getProperty(SHORTNAME,p);
    // A missing key leaves the factory unchanged and is not an error.
    if (null != obOb) {
      if (obOb instanceof String) {
        String psob = (String)obOb;
        if (ob instanceof MQeConnectionFactory) {
          MQeConnectionFactory cf = (MQeConnectionFactory)ob;
          // The string must be a decimal int. Otherwise NumberFormatException, an unchecked
          // exception, escapes instead of JMSException; for example "3" gives 3 and "three"
          // throws.
          int i = Integer.parseInt(psob);
          cf.setDUPSOKCount(i);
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
       // Integer.toString never returns null, so the count is always written, even when it is
       // zero.
       String s = Integer.toString(bo.getDUPSOKCount());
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
