package com.ibm.mqe.jms.admin;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * The base of the property wrappers. Each wrapper moves one property between an administered
 * object and a hashtable of properties, where the property stands under its short or its long
 * name.
 */
public abstract class AP
{

/**
 * The version of this program.
 */
  public static short version[] = { 2, 0, 0, 6 };

/**
 * Sets the object's property from the hashtable.
 * @param ob the object that takes the property
 * @param p the hashtable that has the interesting properties
 * @exception JMSException generated if the value or the object is of an unexpected type
 */
 public abstract void setObjectFromProperty(Object ob,Hashtable p) throws BAOException,JMSException;

/**
 * Puts the object's property into the hashtable under the long name.
 * @param p the hashtable that receives the property
 * @param ob the object whose property is transferred
 * @exception JMSException generated if the object is of an unexpected type
 */
 public abstract void setPropertyFromObject(Hashtable p,Object ob) throws JMSException;

 /**
  * The key that setPropertyFromObject writes under, and the key getProperty falls back to when the
  * short name is absent.
  */
 public abstract String longName();

 /**
  * The key that a property table is searched under first.
  */
 public abstract String shortName();

/**
 * Returns the value that the hashtable holds under the short name or, failing that, under
 * this property's long name; null when it holds neither.
 * @param shortName the short property name
 * @param p the hashtable of properties
 */
 public Object getProperty(String shortName,Hashtable p)
  {
   // A Hashtable holds no null values, so null here means the short name is absent. When both
   // names are present, the short name wins.
   Object value = p.get(shortName);
   if (null == value) {
     // The fallback uses this wrapper's own long name, whatever short name the caller passed.
     value = p.get(longName());
   }
   return value;
  }

}
