/*
 * Converts this connection factory's settings to a JNDI Reference and back. getReference builds a
 * Reference that names this class and its object factory, then getReferences adds one string
 * address per setting that is present. On lookup, setReferences reads those addresses back into
 * the setters. classForName loads the factory class on first use, and the result is cached in a
 * static field.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * MQeJNDIQueueConnectionFactory implements JMS QueueConnectionFactory interface
 * for JNDI access.
 *
 * This class is a concrete class that is used to create JMS QueueConnections an QueueConnection objects
 *
 * @see javax.jms.QueueConnectionFactory
 */

public class MQeJNDIQueueConnectionFactory extends MQeQueueConnectionFactory implements Referenceable, Serializable
{
    /**
     * Constant specifying the version level of this class
     */
    public static short[] version = {};

    private static final long serialVersionUID = 1L;

    private static final String INI_FILENAME_STR = "";
    private static final String CLIENT_ID_STR = "";
    private static final String TL_CLASSNAME_STR = "";
    private static final String TL_URL = "";
    private static final String DESCRIPTION_STR = "DESC";
    private static final String DUPSOK_STR = "DUPS";

    /**
     * getReference
     *
     * @return Reference - a reference to this connection factory
     */
    public Reference getReference()
    {
        MQeTrace.trace(this, (short) -8321, 65540L);
        // The factory class is resolved once and kept in the static field, so later calls skip
        // Class.forName. The factory name stored in the Reference is what JNDI uses to pick the
        // ObjectFactory that rebuilds this object.
        Reference ref = new Reference(getClass().getName(), (queueConnectionFactoryFactoryClass == null ? 
             (queueConnectionFactoryFactoryClass = classForName("com.ibm.mqe.jms.MQeJNDIQueueConnectionFactoryFactory")) : queueConnectionFactoryFactoryClass).getName(), null);
        getReferences(ref);
        MQeTrace.trace(this, (short) -8322, 65544L);
        return ref;
    }


    /**
     * getReferences
     * 
     * @param Reference ref - The reference for this connection factory
     */
    public void getReferences(Reference ref)
    {
        MQeTrace.trace(this, (short) -8323, 65540L);
        // Only non-null settings are added, and setReferences turns each missing address back into
        // a null setting.
        if (getIniFileName() != null)
            ref.add(new StringRefAddr(INI_FILENAME_STR, getIniFileName()));
        if (getClientID() != null)
            ref.add(new StringRefAddr(CLIENT_ID_STR, getClientID()));
        if (getTransactionLoggerClass()!= null)
            ref.add(new StringRefAddr(TL_CLASSNAME_STR, getTransactionLoggerClass()));
        if (getTransactionLogURL() != null)
            ref.add(new StringRefAddr(TL_URL, getTransactionLogURL()));
        if( getDescription() !=null )
            ref.add(new StringRefAddr(DESCRIPTION_STR, getDescription()));
        // The DUPS count is stored only when it differs from 10. When it is absent, setReferences
        // makes no call to setDUPSOKCount, so the rebuilt instance keeps the count it already
        // holds.
        if (getDUPSOKCount() != 10 )
            ref.add(new StringRefAddr(DUPSOK_STR, Integer.toString(getDUPSOKCount())));                
        MQeTrace.trace(this, (short) -8324, 65544L);
    }

    /**
     * setReferences
     * 
     * @param Reference ref - The reference to set for this connection factory
     */
    public void setReferences(Reference ref)
    {
        MQeTrace.trace(this, (short) -8325, 65540L);

        // Each setting is read from the address stored under the same key by getReferences, and
        // null is passed when that address is absent.
        RefAddr iniRA = ref.get(INI_FILENAME_STR);
        setIniFileName((iniRA != null) ? (String) iniRA.getContent() : null);
        
        RefAddr clientIDRA = ref.get(CLIENT_ID_STR);
        setClientID((clientIDRA != null) ? (String) clientIDRA.getContent() : null);
        
        RefAddr tlRA = ref.get(TL_CLASSNAME_STR);
        setTransactionLoggerClass((tlRA != null) ? (String) tlRA.getContent() : null);

        
        RefAddr tlUrlRA = ref.get(TL_URL);
        // A JMSException from this setter is traced and not rethrown, so the settings after it are
        // still restored.
        try {
        	setTransactionLogURL((tlUrlRA != null) ? (String) tlUrlRA.getContent() : null);
        } catch (JMSException e) {
            MQeTrace.trace(this, (short) -8327, 2162688L, e);
        }
        RefAddr descriptionRA = ref.get(DESCRIPTION_STR);
        setDescription((descriptionRA != null) ? (String) descriptionRA.getContent() : null);  
        
        RefAddr dupsRA = ref.get(DUPSOK_STR);
        if (dupsRA != null)
            try {
                // The text written by Integer.toString in getReferences is parsed back to an int
                // here.
                setDUPSOKCount(Integer.parseInt((String) dupsRA.getContent()));
            } catch (JMSException e) {
                MQeTrace.trace(this, (short) -8328, 2162688L, e);
            }
        MQeTrace.trace(this, (short) -8326, 65544L);
    }

    /** JMS internal method to convert a String class name to a class object */
    static Class queueConnectionFactoryFactoryClass;
    /**
     * The checked ClassNotFoundException is wrapped in NoClassDefFoundError, an Error, so
     * getReference needs no throws clause.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
