package com.ibm.mqe.jms.admin;

import com.ibm.mqe.jms.MQeConnectionFactory;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

/**
 *
 * Base Class for all Factory Based Objects
 *
 */

public abstract class CFBAO extends BAO 
{
  /**
   * Four version numbers; the last element is written as an octal literal, 06, which still equals
   * 6.
   */
  public static short [] version = { 2 , 0 , 0 , 06 };

  /**
    * This is the array of Attribue Wrappers for all the attribues to this kind of object.
    * Each Attribute in the array of properties for this object has a wrapper class in the
    * array.
    */
  static final AP [] PROPERTIES = { new APDESC(), new APCID(), new APINI(), new APTLN(), new APTLU(), new APDOC() };

  /** This is the Facatory for which we are constructing a BAO object */
  MQeConnectionFactory cf;
 
  /* PROPERTIES METHODS HERE */

  /**
    * Check the supplied Hashtable of Properties against the semantics of this type
    * of Factory Object Only.
    * For the base class we will leave this open.
    * @param h Hashtable of Properties from the Administrative Utility
    */
  public void semanticCheck(Hashtable h)
  {
  }

  
  /**
    * Collect the Properties of this object into a new hashtable
    * @return The Hashtable of properties, or null if there is no factory.
    */
  public Hashtable getProperties()
  {
    try
    {
       Hashtable h = new Hashtable();
       // The Hashtable is allocated before this check, so a missing factory yields null rather
       // than an empty table.
       if(cf == null) return null;
       for(int i = 0 ; i < PROPERTIES.length ; i++)
       {
         try
         { 
           // Each property wrapper copies its own value from the factory into h, so the table
           // holds only properties that could be read.
           PROPERTIES[i].setPropertyFromObject(h,cf);
         }
         catch(JMSException e)
         { 
           /* 
             A property that cannot be read is skipped.
           */
         }
       }
       return h;
    }
    finally { }
  }

  /* FACTORY METHODS HERE */

  /**
    * Get the Object we have possessed.
    * @return The Object we have possessed.
    */
  public Object getObject()
  {
    return cf; 
  }

  /* UTILITY AND SUPPORTING METHODS HERE */

  /**
    * Return the Supported Properties for this Class of BAO
    * <p> On Demand by user.  We have an array 
    * to find each method in.
    */
  public Vector supportedProperties()
  {
    Vector v = new Vector();
    for(int i = 0 ; i < PROPERTIES.length ; i++)
    {
      // Entries follow the order of PROPERTIES, one short name per wrapper.
      v.add(((AP) PROPERTIES[i]).shortName());
    }
    return v;
  }

  /* UTILITY AND SUPPORTING METHODS HERE */

  /**
    * Set the Factory Object needed
    * @param h Holder of properties
    * @exception BAOException for Errors
    */
  void _setFromProperties(Hashtable h) throws BAOException, JMSException
  {
    try
    {
      // Properties are applied in array order, and the first JMSException stops the loop, so
      // earlier properties stay set on the factory.
      for(int i = 0 ; i < PROPERTIES.length ; i++)
      {
        try
        { 
          // Requires cf to be set before this call; the method itself makes no null check.
          PROPERTIES[i].setObjectFromProperty(cf,h);
        }
        catch(JMSException e)
        { 
          /* 
            Passed on to the caller.
          */
          throw e;
        }
      }
    }
    finally
    {
    }
  }



}
