/*
 * Each test writes an ini file in a temporary folder with MQeJMSExample.define and connects
 * through it. The first checks commit and rollback of sends and receives in a transacted session
 * against a plain one. The second leaves a transaction open in a halted child JVM and checks that
 * the next start rolls it back from the tlog folder.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Transacted sessions and the recovery of a transaction log left by a stopped process. */
public class MQeJMSTransactionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commitAndRollbackOfPutsAndGets() throws Exception {
		QueueConnection connection = MQeJMSExample.factory(MQeJMSExample.define(tmp.getRoot().getPath(), "QMT")).createQueueConnection();
		try {
			connection.start();
			QueueSession plain = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			// The 0 given here is not reported back; a transacted session reads as
			// SESSION_TRANSACTED.
			QueueSession tx = connection.createQueueSession(true, 0);
			assertEquals(Session.SESSION_TRANSACTED, tx.getAcknowledgeMode());
			Queue queue = tx.createQueue(MQeExample.QUEUE);
			QueueSender sender = tx.createSender(queue);
			// The receiver is on the non-transacted session, so it sees only what tx has
			// committed.
			QueueReceiver receiver = plain.createReceiver(queue);
			sender.send(tx.createTextMessage("rolled back"));
			tx.rollback();
			sender.send(tx.createTextMessage("committed"));
			assertNull(receiver.receiveNoWait());
			tx.commit();
			assertEquals("committed", ((TextMessage) receiver.receive(2000)).getText());

			plain.createSender(queue).send(plain.createTextMessage("taken back"));
			QueueReceiver txReceiver = tx.createReceiver(queue);
			assertEquals("taken back", ((TextMessage) txReceiver.receive(2000)).getText());
			// Rolling back a receive returns the message to the queue, so the same text comes
			// again; the commit then removes it for good.
			tx.rollback();
			assertEquals("taken back", ((TextMessage) txReceiver.receive(2000)).getText());
			tx.commit();
			assertNull(receiver.receiveNoWait());

			QueueSession dupsOk = connection.createQueueSession(true, Session.DUPS_OK_ACKNOWLEDGE);
			// Closing a transacted session with an uncommitted send discards that send.
			dupsOk.createSender(queue).send(dupsOk.createTextMessage("closed uncommitted"));
			dupsOk.close();
			assertNull(receiver.receiveNoWait());
		} finally {
			connection.close();
		}
	}

	@Test
	public void logOfAStoppedProcessIsRolledBackAtTheNextStart() throws Exception {
		String ini = MQeJMSExample.define(tmp.getRoot().getPath(), "QMR");
		QueueConnection connection = MQeJMSExample.factory(ini).createQueueConnection();
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createSender(session.createQueue(MQeExample.QUEUE)).send(session.createTextMessage("kept"));
		connection.close();

		Process halted = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "examples.JMSHalt", ini).inheritIO().start();
		// JMSHalt exits with status 3 only when it received a message, so 3 shows the receive
		// happened inside a transaction that never ended.
		assertEquals(3, halted.waitFor());
		File logs = new File(tmp.getRoot(), "tlog");
		// The open transaction leaves one file in tlog, the folder define names as the transaction
		// logger.
		assertEquals(1, logs.list().length);

		connection = MQeJMSExample.factory(ini).createQueueConnection();
		try {
			connection.start();
			// Starting the connection recovers and removes that log, and the rolled-back receive
			// puts "kept" back on the queue.
			assertEquals(0, logs.list().length);
			session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			assertEquals("kept", ((TextMessage) session.createReceiver(session.createQueue(MQeExample.QUEUE)).receive(2000)).getText());
		} finally {
			connection.close();
		}
	}
}
