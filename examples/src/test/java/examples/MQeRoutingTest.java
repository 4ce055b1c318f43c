/*
 * Tests asynchronous, store-and-forward and home-server routing between a client queue manager in
 * this JVM and an ExampleServer named QMS. The server starts before each test and always stops
 * after it, while startClient can replace the client partway through a test. Queues on QMS are
 * created through admin messages that the client sends, and remoteQueueSize asks QMS for a queue's
 * depth in the same way.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;
import com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Asynchronous, store-and-forward and home-server queues between this JVM and the example server. */
public class MQeRoutingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ExampleServer server;
	MQeQueueManager qmgr;

	@Before
	public void startServer() throws Exception {
		server = new ExampleServer(tmp.newFolder("server"), "QMS", "Network");
	}

	/**
	 * The server is stopped without a null check, because startServer sets it before every test.
	 */
	@After
	public void stop() throws Exception {
		if (qmgr != null) {
			qmgr.close();
		}
		server.stop();
	}

	/**
	 * Closes any earlier client, so only one client queue manager is open at a time; each name
	 * gets its own new folder, and TemporaryFolder fails if a name is reused.
	 */
	void startClient(String name) throws Exception {
		if (qmgr != null) {
			qmgr.close();
		}
		String folder = tmp.newFolder(name).getPath();
		qmgr = MQeExample.start(MQeExample.startupFields(folder, name), folder);
		MQeExample.connect(qmgr, "QMS", server.address("Network"));
	}

	static MQeMsgObject message(String text) throws Exception {
		MQeMsgObject msg = new MQeMsgObject();
		msg.putAscii("text", text);
		return msg;
	}

	/**
	 * The field is put with 0 only to name the attribute to ask for; QMS returns the real depth in
	 * the reply's output fields.
	 */
	int remoteQueueSize(String queue) throws Exception {
		MQeQueueAdminMsg inquire = new MQeQueueAdminMsg("QMS", queue);
		MQeFields parms = new MQeFields();
		parms.putInt(MQeQueueAdminMsg.Queue_CurrentSize, 0);
		inquire.inquire(parms);
		return MQeExample.admin(qmgr, "QMS", inquire).getOutputFields().getInt(MQeQueueAdminMsg.Queue_CurrentSize);
	}

	@Test
	public void asynchronousRemoteQueueSendsLater() throws Exception {
		startClient("QMC");
		MQeQueueAdminMsg create = new MQeQueueAdminMsg("QMS", "ASYNCQ");
		create.create(new MQeFields());
		MQeExample.admin(qmgr, "QMS", create);

		MQeRemoteQueueAdminMsg remote = new MQeRemoteQueueAdminMsg("QMS", "ASYNCQ");
		MQeFields parms = new MQeFields();
		parms.putByte(MQeQueueAdminMsg.Queue_Mode, MQeQueueAdminMsg.Queue_Asynchronous);
		remote.create(parms);
		MQeExample.admin(qmgr, "QMC", remote);

		// On an asynchronous remote queue the put is held locally until transmission is triggered.
		qmgr.putMessage("QMS", "ASYNCQ", message("later"), null, 0L);
		qmgr.triggerTransmission();
		// Polls up to 50 times at 200 ms, about 10 seconds in all, stopping once QMS reports any
		// message; the exact count is checked afterwards.
		for (int i = 0; i < 50 && remoteQueueSize("ASYNCQ") == 0; i++) {
			Thread.sleep(200);
		}
		assertEquals(1, remoteQueueSize("ASYNCQ"));
	}

	@Test
	public void storeAndForwardHoldsMessagesThatTheHomeServerQueuePulls() throws Exception {
		startClient("QMA");
		MQeStoreAndForwardQueueAdminMsg store = new MQeStoreAndForwardQueueAdminMsg("QMS", "SFQ");
		store.create(new MQeFields());
		MQeExample.admin(qmgr, "QMS", store);
		// A second admin message on the same queue adds QMB, so SFQ holds messages addressed to
		// QMB.
		store = new MQeStoreAndForwardQueueAdminMsg("QMS", "SFQ");
		store.addQueueManager("QMB");
		MQeExample.admin(qmgr, "QMS", store);
		// QMB is reached through the server, which holds its messages
		MQeExample.connect(qmgr, "QMB", server.address("Network"));
		qmgr.putMessage("QMB", MQeExample.QUEUE, message("held"), null, 0L);
		// QMB is not running, so the message sits in SFQ on the server.
		assertEquals(1, remoteQueueSize("SFQ"));

		// QMA is closed and QMB starts in a folder of its own.
		startClient("QMB");
		MQeHomeServerQueueAdminMsg home = new MQeHomeServerQueueAdminMsg("QMS", "SFQ");
		MQeFields parms = new MQeFields();
		// The home-server queue on QMB pulls from SFQ on QMS at this interval in milliseconds.
		parms.putLong(MQeHomeServerQueueAdminMsg.Queue_QTimerInterval, 1000L);
		home.create(parms);
		MQeExample.admin(qmgr, "QMB", home);
		qmgr.triggerTransmission();
		// Waits up to 10000 ms for the pulled message to reach QMB's local queue.
		MQeMsgObject got = qmgr.waitForMessage(null, MQeExample.QUEUE, null, null, 0L, 10000);
		assertNotNull(got);
		assertEquals("held", got.getAscii("text"));
	}
}
