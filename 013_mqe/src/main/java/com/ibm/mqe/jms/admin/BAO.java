package com.ibm.mqe.jms.admin;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * The base of the administered objects: an object and the properties that describe it.
 */
public abstract class BAO
{
  /**
   * The version of this program. It carries the same four numbers, 2, 0, 0, 6, as the property
   * wrappers.
   */
  public static short [] version = { 2 , 0 , 0 , 6 };

  /**
    * Checks a hashtable of properties against the semantics of this type of object.
    * @param h Hashtable of Properties from the Administrative Utility
    */
  public abstract void semanticCheck(Hashtable h) throws BAOException;

  /**
    * Collects the properties of the object into a new hashtable.
    */
  public abstract Hashtable getProperties();

  /**
    * Returns the administered object.
    */
  public abstract Object getObject();

  /**
    * Returns the short names of the properties this type of object supports.
    */
  public abstract Vector supportedProperties();

  /**
    * Sets the administered object from a hashtable of properties.
    * @param h Holder of properties
    */
  abstract void _setFromProperties(Hashtable h) throws BAOException, JMSException;
}
