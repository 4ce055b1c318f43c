/*
 * Starts queue manager QMA in a fresh temporary folder before each test and closes it afterwards.
 * The tests drive listeners, queues and connections either through MQeAdministrator or through
 * admin messages sent with MQeExample.admin. Listener state is checked by probing the TCP port
 * with accepts, and admin events are collected by listeners registered with the static
 * MQeAdminEventDispatch.
 */
package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;
import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;
import com.ibm.mqe.communications.MQeCommunicationsException;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;
import com.ibm.mqe.event.MQeAdminEventListener;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Administration of a queue manager by MQeAdministrator and by admin message, with its events. */
public class MQeAdminTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MQeQueueManager qmgr;

	@Before
	public void start() throws Exception {
		String folder = tmp.getRoot().getPath();
		qmgr = MQeExample.start(MQeExample.startupFields(folder, "QMA"), folder);
	}

	@After
	public void stop() throws Exception {
		// The close test closes the manager itself and sets the field to null, so it is not closed
		// twice here.
		if (qmgr != null) {
			qmgr.close();
		}
	}

	/**
	 * Reports whether a TCP connection to the loopback port opens; any failure, such as a refused
	 * connection, counts as false.
	 */
	static boolean accepts(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void administratorCreatesStartsAndStopsAListener() throws Exception {
		int port = ExampleServer.freeTcpPort();
		MQeExample.listen(qmgr, "L1", "Network", port);
		assertTrue(accepts(port));
		MQeProperties props = new MQeProperties();
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_CLASS, "Network");
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_PORT, String.valueOf(ExampleServer.freeTcpPort()));
		MQeAdministrator admin = new MQeAdministrator(qmgr);
		try {
			// The second create reuses the name L1 with another free port; it must fail with
			// "Listener name already exists" and leave the first listener accepting.
			admin.listenerCreateNew("L1", props);
			fail("a second listener of the same name");
		} catch (MQeCommunicationsException e) {
			assertTrue(e.getMessage().contains("Listener name already exists"));
		}
		assertTrue(accepts(port));
		admin.listenerStop("L1", true);
		assertTrue(!accepts(port));
	}

	@Test
	public void adminMessagesCreateStartAndStopAListener() throws Exception {
		int port = ExampleServer.freeTcpPort();
		// Each step sends a fresh message for L2 to QMA: create on the port, then start, then
		// stop, and the port accepts only between start and stop.
		MQeCommunicationsListenerAdminMsg msg = new MQeCommunicationsListenerAdminMsg("L2");
		msg.create("Network", port);
		MQeExample.admin(qmgr, "QMA", msg);
		msg = new MQeCommunicationsListenerAdminMsg("L2");
		msg.start();
		MQeExample.admin(qmgr, "QMA", msg);
		assertTrue(accepts(port));
		msg = new MQeCommunicationsListenerAdminMsg("L2");
		msg.stop();
		MQeExample.admin(qmgr, "QMA", msg);
		assertTrue(!accepts(port));
	}

	@Test
	public void adminMessagesManageQueuesAndConnectionsAndFireEvents() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		MQeAdminEventDispatch.AddAdminEventListener(new MQeAdminEventListener() {
			public void adminChanged(MQeAdminEvent e) {
				// Events are added under a lock on the list, since the dispatcher may call from
				// another thread, and the final check reads them under the same lock.
				synchronized (events) {
					events.add(e.getType());
				}
			}
		});
		MQeQueueAdminMsg create = new MQeQueueAdminMsg("QMA", "Q1");
		MQeFields parms = new MQeFields();
		parms.putUnicode(MQeQueueAdminMsg.Queue_Description, "first queue");
		create.create(parms);
		MQeExample.admin(qmgr, "QMA", create);

		MQeQueueAdminMsg inquire = new MQeQueueAdminMsg("QMA", "Q1");
		parms = new MQeFields();
		// A null description names the field being asked for; the reply carries its value in the
		// output fields.
		parms.putUnicode(MQeQueueAdminMsg.Queue_Description, null);
		inquire.inquire(parms);
		assertEquals("first queue", MQeExample.admin(qmgr, "QMA", inquire).getOutputFields().getUnicode(MQeQueueAdminMsg.Queue_Description));
		Hashtable info = new MQeAdministrator(qmgr).getQueueInformation(null, "Q1");
		assertEquals(0, ((Integer) info.get("QI")).intValue() & 4);

		MQeConnectionAdminMsg connection = new MQeConnectionAdminMsg("QMX");
		// QMX points at port 1 on loopback; the test only needs the definition to be accepted and
		// listed among the manager's connections, not reached.
		connection.create("Network:127.0.0.1:1", null, null, "DefaultChannel", "to nowhere");
		MQeExample.admin(qmgr, "QMA", connection);

		MQeQueueManagerAdminMsg qm = new MQeQueueManagerAdminMsg();
		qm.inquireAll(new MQeFields());
		MQeFields out = MQeExample.admin(qmgr, "QMA", qm).getOutputFields();
		assertTrue(Arrays.asList(out.getAsciiArray(MQeQueueManagerAdminMsg.QMgr_Connections)).contains("QMX"));

		MQeQueueAdminMsg delete = new MQeQueueAdminMsg("QMA", "Q1");
		delete.delete(new MQeFields());
		MQeExample.admin(qmgr, "QMA", delete);
		// After the delete, sending the same inquire again must throw; any exception type passes.
		try {
			MQeExample.admin(qmgr, "QMA", inquire);
			fail("the queue was deleted");
		} catch (Exception e) {
		}
		// Gives events time to arrive; only the presence of both the added and the removed event
		// is checked, not their order or count.
		Thread.sleep(500);
		synchronized (events) {
			assertTrue(events.toString(), events.contains(MQeAdminEvent.MQE_QUEUE_ADDED) && events.contains(MQeAdminEvent.MQE_QUEUE_REMOVED));
		}
	}

	@Test
	public void closingTheQueueManagerFiresOneEvent() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		MQeAdminEventListener listener = new MQeAdminEventListener() {
			public void adminChanged(MQeAdminEvent e) {
				events.add(e.getType());
			}
		};
		MQeAdminEventDispatch.AddAdminEventListener(listener);
		try {
			qmgr.close();
			qmgr = null;
		} finally {
			// Removed in finally so this listener stops collecting, and the list must then hold
			// exactly the one closed event.
			MQeAdminEventDispatch.RemoveAdminEventListener(listener);
		}
		assertEquals(Arrays.asList(MQeAdminEvent.MQE_QUEUEMANAGER_CLOSED), events);
	}
}
