package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * MQeJNDIQueueConnectionFactoryFactory implements ObjectFactory interface  
 * for JNDI access.
 * 
 * This is the class that JNDI implementations call into when a referenceable object 
 * is retrieved and needs to be "dereferenced"
 * 
 * @see javax.naming.spi.ObjectFactory
 */

public class MQeJNDIQueueConnectionFactoryFactory implements ObjectFactory {

	/**
	 * Constant specifying the version level of this class
	 */
	public static short[] version = {};

	/** Creates a new instance of MQeJNDIQueueConnectionFactoryFactory */
	public MQeJNDIQueueConnectionFactoryFactory() {
		// Default constructor
	}

	/**
	 * Create an instance of the MQeJNDIQueueConnectionFactory implementation held
	 * in the Reference object returned from JNDI
	 * 
	 * @param obj
	 *            - the reference to return as an object instance.
	 * 
	 */
	public Object getObjectInstance(Object obj, Name nameObj, Context ctx,
			Hashtable env) throws Exception {
		MQeTrace.trace(this, (short) -6601, 65540L);

		MQeJNDIQueueConnectionFactory qcf = null;

		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;

			Class clazz = Class.forName(ref.getClassName());

			if ((queueConnectionFactoryClass == null ? (queueConnectionFactoryClass = classForName("")) : queueConnectionFactoryClass)
					.isAssignableFrom(clazz)) {
				qcf = (MQeJNDIQueueConnectionFactory) clazz.newInstance();
				qcf.setReferences(ref);
			}
		}

		if (qcf != null) {
			MQeTrace.trace(this, (short) -6602, 2162688L);
		}

		MQeTrace.trace(this, (short) -6603, 65544L);
		return qcf;

	}

	/** Convert a String class name to a Class object */
	static Class queueConnectionFactoryClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
