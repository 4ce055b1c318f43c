package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * APINI represents initialization file property of a connection factory.
 * It will set the initialization file name in the ConnectionFactory object from a Properties object.
 * It will test for the existence of en equivalent property in the hashtable. If found it will 
 * extract the value and cause the object to take on that value.
 */
public class APINI extends AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * The short property key for the initialization file name.
 */
 public static final String SHORTNAME = "INI";

/**
 * The long property key for the initialization file name.
 */
 public static final String LONGNAME = "INIFILE";

/**
 * Sets the object indicated by ob with its property "shortName" from the hashtable. 
 * @param ob the object to transfer the initialization file property.
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException
  {
   try
   {
    // The short key is read, while setPropertyFromObject stores under the long key INIFILE.
    Object obOb = getProperty(SHORTNAME,p);
    // When the key is absent the factory keeps its current file name and nothing is thrown.
    if (null != obOb) {
      if (obOb instanceof String) {
        String psob = (String)obOb;
        if (ob instanceof MQeConnectionFactory) {
          MQeConnectionFactory cf = (MQeConnectionFactory)ob;
          // The string is passed on as is; it is not checked here that the file exists.
          cf.setIniFileName(psob);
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
       String s = bo.getIniFileName();
       // A factory with no file name adds no INIFILE entry, so the hashtable is left without it
       // rather than holding a null. Hashtable would throw on a null value anyway.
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
