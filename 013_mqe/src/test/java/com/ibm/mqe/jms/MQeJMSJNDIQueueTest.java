/*
 * Checks that an MQeJMSJNDIQueue survives a JNDI bind and lookup, and that it rejects an empty
 * queue name. The naming service is an in-memory Context built with a dynamic proxy. Its bind
 * stores a Referenceable's Reference in a static map, and its lookup turns a stored Reference back
 * into an object through NamingManager. As a result, the queue that is found has been rebuilt from
 * its Reference rather than returned as the bound instance.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.junit.Test;

/** The JNDI queue object bound and looked up through JNDI. */
public class MQeJMSJNDIQueueTest {

	/** An in-memory naming service that keeps references, as a directory would. */
	public static class MemoryContextFactory implements InitialContextFactory {
		/**
		 * The map is static and shared by every context, so bindings last for the JVM's lifetime
		 * and a later bind to the same name replaces the earlier one.
		 */
		static final Map<String, Object> BOUND = new HashMap<String, Object>();

		public Context getInitialContext(final Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("bind")) {
							Object ob = args[1];
							// Storing the Reference instead of the object is what forces lookup to
							// rebuild the queue.
							BOUND.put(args[0].toString(), ob instanceof Referenceable ? ((Referenceable) ob).getReference() : ob);
						} else if (method.getName().equals("lookup")) {
							Object ob = BOUND.get(args[0].toString());
							// getObjectInstance uses the factory named in the Reference to rebuild
							// the object; any other entry, or null for an unknown name, is
							// returned as it is.
							return ob instanceof Reference ? NamingManager.getObjectInstance(ob, null, null, env) : ob;
						}
						// Every other Context method does nothing and returns null.
						return null;
					}
				});
		}
	}

	@Test
	public void boundQueueIsLookedUpAsAnEqualQueue() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// InitialContext uses the factory named here, and this env Hashtable is passed on to
		// getObjectInstance during lookup.
		env.put(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
		InitialContext context = new InitialContext(env);
		MQeJMSJNDIQueue queue = new MQeJMSJNDIQueue("QM1", "ORDERS");
		queue.setDescription("order queue");
		context.bind("jms/orders", queue);
		MQeJMSJNDIQueue found = (MQeJMSJNDIQueue) context.lookup("jms/orders");
		// A distinct instance that keeps both names and the description shows that the state
		// travelled through the Reference.
		assertNotSame(queue, found);
		assertEquals("QM1", found.getMQeQMgrName());
		assertEquals("ORDERS", found.getMQeQueueName());
		assertEquals("order queue", found.getDescription());
	}

	@Test
	public void anEmptyQueueNameIsAnInvalidDestination() throws Exception {
		MQeJMSJNDIQueue queue = new MQeJMSJNDIQueue();
		try {
			queue.setMQeQueueName("");
			fail("an empty queue name was taken");
		} catch (InvalidDestinationException e) {
		}
	}
}
