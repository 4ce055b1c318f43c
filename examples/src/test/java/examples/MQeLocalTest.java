/*
 * Starts queue manager QML in a fresh temporary folder before each test and closes it after, then
 * uses MQeExample.QUEUE directly through the MQeQueueManager API. Messages built by message hold
 * one ascii field "text", which the browse filter and the checks read.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeMessageListenerInterface;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A queue manager started as the example starts it, used locally. */
public class MQeLocalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String folder;
	MQeQueueManager qmgr;

	@Before
	public void start() throws Exception {
		folder = tmp.getRoot().getPath();
		qmgr = MQeExample.start(MQeExample.startupFields(folder, "QML"), folder);
	}

	@After
	public void stop() throws Exception {
		// Tests that close the manager themselves set the field to null, so it is not closed
		// twice.
		if (qmgr != null) {
			qmgr.close();
		}
	}

	static MQeMsgObject message(String text) throws Exception {
		MQeMsgObject msg = new MQeMsgObject();
		msg.putAscii("text", text);
		return msg;
	}

	@Test
	public void definesOnDiskAndMessagesSurviveARestart() throws Exception {
		// The registry is written under folder/registry/QML/QueueManager, so this file exists only
		// if start defined QML on disk.
		assertTrue(new File(folder, "registry/QML/QueueManager/QML.MQeReg").isFile());
		qmgr.putMessage(null, MQeExample.QUEUE, message("kept"), null, 0L);
		qmgr.close();
		// Cleared before restarting, so a failed start leaves nothing for the After method to
		// close a second time.
		qmgr = null;
		qmgr = MQeExample.start(MQeExample.startupFields(folder, "QML"), folder);
		assertEquals("kept", qmgr.getMessage(null, MQeExample.QUEUE, null, null, 0L).getAscii("text"));
	}

	@Test
	public void aQueueDefinedElsewhereLeavesTheManagersStoreAsItWas() throws Exception {
		qmgr.close();
		qmgr = null;
		// QMD gets its own queue store under folder/queues, and getQueueStore reports it with a
		// file separator appended.
		MQeQueueManagerConfigure config = new MQeQueueManagerConfigure(MQeExample.startupFields(folder, "QMD"), "MsgLog:" + folder + "/queues");
		try {
			config.defineQueueManager();
			config.defineDefaultDeadLetterQueue("dead letters", "MsgLog:" + folder + "/dead");
			assertEquals("MsgLog:" + folder + "/queues" + File.separator, config.getQueueStore());
		} finally {
			// Closed in finally so the configuration is released even when an assertion fails.
			config.close();
		}
	}

	@Test
	public void getFromAnEmptyQueueFails() throws Exception {
		try {
			qmgr.getMessage(null, MQeExample.QUEUE, null, null, 0L);
			fail();
		} catch (MQeException e) {
			assertEquals(121, e.code());
		}
	}

	@Test
	public void browseFiltersAndDeleteRemoves() throws Exception {
		qmgr.putMessage(null, MQeExample.QUEUE, message("a"), null, 0L);
		MQeMsgObject b = message("b");
		qmgr.putMessage(null, MQeExample.QUEUE, b, null, 0L);
		// Browsing with no filter counts both messages without removing them.
		MQeEnumeration all = qmgr.browseMessages(null, MQeExample.QUEUE, null, null, false);
		int n = 0;
		while (all.hasMoreElements()) {
			all.nextElement();
			n++;
		}
		assertEquals(2, n);
		MQeFields filter = new MQeFields();
		// Only messages whose "text" field equals "b" match this filter.
		filter.putAscii("text", "b");
		MQeEnumeration onlyB = qmgr.browseMessages(null, MQeExample.QUEUE, filter, null, false);
		assertEquals("b", ((MQeMsgObject) onlyB.nextElement()).getAscii("text"));
		assertFalse(onlyB.hasMoreElements());
		// Deleting by b's message UID fields leaves a in place, so the next get returns a and the
		// queue is then empty.
		qmgr.deleteMessage(null, MQeExample.QUEUE, b.getMsgUIDFields());
		assertEquals("a", qmgr.getMessage(null, MQeExample.QUEUE, null, null, 0L).getAscii("text"));
		assertFalse(qmgr.browseMessages(null, MQeExample.QUEUE, null, null, false).hasMoreElements());
	}

	@Test
	public void waitReturnsAMessagePutMeanwhileOrNothing() throws Exception {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					qmgr.putMessage(null, MQeExample.QUEUE, message("late"), null, 0L);
				} catch (Exception e) {
				}
			}
		}.start();
		// waitForMessage blocks up to 5000 ms; the other thread puts "late" after about 300 ms,
		// well inside that limit.
		assertEquals("late", qmgr.waitForMessage(null, MQeExample.QUEUE, null, null, 0L, 5000).getAscii("text"));
	}

	@Test
	public void confirmedPutIsHiddenUntilConfirmed() throws Exception {
		MQeMsgObject msg = message("assured");
		// A nonzero last argument makes the put wait for confirmation: browse sees nothing until
		// confirmPutMessage with the message's UID fields, while 0 in the other tests puts at
		// once.
		qmgr.putMessage(null, MQeExample.QUEUE, msg, null, 77L);
		assertFalse(qmgr.browseMessages(null, MQeExample.QUEUE, null, null, false).hasMoreElements());
		qmgr.confirmPutMessage(null, MQeExample.QUEUE, msg.getMsgUIDFields());
		MQeMsgObject got = qmgr.getMessage(null, MQeExample.QUEUE, null, null, 88L);
		assertEquals("assured", got.getAscii("text"));
		// The get with 88 is undone through the same 88, putting the message back; a second get
		// with 89 followed by confirmGetMessage removes it for good.
		qmgr.undo(null, MQeExample.QUEUE, 88L);
		got = qmgr.getMessage(null, MQeExample.QUEUE, null, null, 89L);
		qmgr.confirmGetMessage(null, MQeExample.QUEUE, got.getMsgUIDFields());
		assertFalse(qmgr.browseMessages(null, MQeExample.QUEUE, null, null, false).hasMoreElements());
	}

	@Test
	public void listenerHearsArrivals() throws Exception {
		final BlockingQueue<String> heard = new ArrayBlockingQueue<String>(4);
		qmgr.addMessageListener(new MQeMessageListenerInterface() {
			public void messageArrived(MQeMessageEvent e) {
				heard.add(e.getQueueName());
			}
		}, MQeExample.QUEUE, null);
		qmgr.putMessage(null, MQeExample.QUEUE, message("x"), null, 0L);
		// The listener is given the queue name of the arrival; being told does not take the
		// message, so it can still be got.
		assertEquals(MQeExample.QUEUE, heard.poll(5, TimeUnit.SECONDS));
		assertNotNull(qmgr.getMessage(null, MQeExample.QUEUE, null, null, 0L));
	}
}
