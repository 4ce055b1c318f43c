/*
 * Drives the connection factory's property wrapper both ways: a table mixing short and long keys
 * sets a factory, the factory is read back into long keys, and a value of the wrong type is
 * refused.
 */
package com.ibm.mqe.jms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mqe.jms.MQeQueueConnectionFactory;

import java.util.Hashtable;

import javax.jms.JMSException;

import org.junit.Test;

/** The admin property wrappers set a factory from a property table and read it back. */
public class CFBAOTest {

	/**
	 * Builds an empty anonymous subclass and sets its package-visible cf field directly, so each
	 * call wraps the given factory.
	 */
	static CFBAO bao(MQeQueueConnectionFactory factory) {
		CFBAO bao = new CFBAO() {
		};
		bao.cf = factory;
		return bao;
	}

	@Test
	public void factoryTakesShortOrLongNamesAndGivesLongNames() throws Exception {
		MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory();
		Hashtable<String, Object> in = new Hashtable<String, Object>();
		in.put("INI", "qm.ini");
		in.put("DESCRIPTION", "a factory");
		in.put("CID", "client-7");
		in.put("URL", "file:///tmp/tlog/");
		bao(factory)._setFromProperties(in);
		assertEquals("qm.ini", factory.getIniFileName());
		assertEquals("a factory", factory.getDescription());
		assertEquals("client-7", factory.getClientID());

		Hashtable out = bao(factory).getProperties();
		assertEquals("qm.ini", out.get("INIFILE"));
		assertEquals("a factory", out.get("DESCRIPTION"));
		assertEquals("client-7", out.get("CLIENTID"));
		assertEquals("file:///tmp/tlog/", out.get("LOGGERURL"));
		assertEquals("[DESC, CID, INI, TLOG, URL, DOC]", bao(factory).supportedProperties().toString());
	}

	@Test
	public void wrongValueTypeIsRefused() throws Exception {
		Hashtable<String, Object> in = new Hashtable<String, Object>();
		// APCID throws a JMSException when the value under CID is not a String, so an Integer here
		// must take that path.
		in.put("CID", Integer.valueOf(7));
		try {
			bao(new MQeQueueConnectionFactory())._setFromProperties(in);
			fail("an Integer client id");
		} catch (JMSException e) {
		}
	}
}
