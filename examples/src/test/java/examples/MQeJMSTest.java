package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JMS provider started as the JMS example starts it. */
public class MQeJMSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	QueueConnection connection;
	QueueSession session;
	Queue queue;
	QueueSender sender;

	@Before
	public void connect() throws Exception {
		connection = MQeJMSExample.factory(MQeJMSExample.define(tmp.getRoot().getPath(), "QMJ")).createQueueConnection();
		connection.start();
		session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		queue = session.createQueue(MQeExample.QUEUE);
		sender = session.createSender(queue);
	}

	@After
	public void close() throws Exception {
		connection.close();
	}

	@Test
	public void eachMessageTypeRoundTripsWithPropertiesAndHeaders() throws Exception {
		TextMessage text = session.createTextMessage("text");
		text.setStringProperty("color", "red");
		text.setByteProperty("small", (byte) 7);
		text.setIntProperty("count", 3);
		text.setBooleanProperty("flag", true);
		text.setDoubleProperty("ratio", 0.5);
		text.setJMSCorrelationID("corr-1");
		text.setJMSType("mytype");
		text.setJMSReplyTo(queue);
		sender.send(text, DeliveryMode.NON_PERSISTENT, 7, 0);
		BytesMessage bytes = session.createBytesMessage();
		bytes.writeInt(42);
		bytes.writeBytes(new byte[] {1, 2, 3});
		sender.send(bytes);
		MapMessage map = session.createMapMessage();
		map.setString("one", "1");
		map.setBytes("raw", new byte[] {9});
		map.setBytes("empty", new byte[0]);
		map.setLong("big", 1L << 40);
		sender.send(map);
		StreamMessage stream = session.createStreamMessage();
		stream.writeString("s");
		stream.writeLong(5L);
		sender.send(stream);
		ArrayList<String> list = new ArrayList<String>(Collections.singletonList("item"));
		sender.send(session.createObjectMessage(list));
		sender.send(session.createMessage());

		QueueReceiver receiver = session.createReceiver(queue);
		TextMessage t = (TextMessage) receiver.receive(5000);
		assertEquals("text", t.getText());
		assertEquals("red", t.getStringProperty("color"));
		assertEquals(7, t.getByteProperty("small"));
		assertEquals(3, t.getIntProperty("count"));
		assertTrue(t.getBooleanProperty("flag"));
		assertEquals(0.5, t.getDoubleProperty("ratio"), 0);
		assertEquals("corr-1", t.getJMSCorrelationID());
		assertEquals("mytype", t.getJMSType());
		assertEquals(MQeExample.QUEUE, ((Queue) t.getJMSReplyTo()).getQueueName());
		assertEquals(7, t.getJMSPriority());
		assertEquals(DeliveryMode.NON_PERSISTENT, t.getJMSDeliveryMode());
		assertEquals(text.getJMSMessageID(), t.getJMSMessageID());

		BytesMessage b = (BytesMessage) receiver.receive();
		assertEquals(7, b.getBodyLength());
		assertEquals(42, b.readInt());
		MapMessage m = (MapMessage) receiver.receiveNoWait();
		assertEquals("1", m.getString("one"));
		assertArrayEquals(new byte[] {9}, m.getBytes("raw"));
		assertArrayEquals(new byte[0], m.getBytes("empty"));
		assertEquals(1L << 40, m.getLong("big"));
		List<Object> names = Collections.list(m.getMapNames());
		Collections.sort((List) names);
		assertEquals("[big, empty, one, raw]", names.toString());
		StreamMessage s = (StreamMessage) receiver.receive(1000);
		assertEquals("s", s.readString());
		assertEquals(5L, s.readLong());
		assertEquals(list, ((ObjectMessage) receiver.receive(1000)).getObject());
		Message plain = receiver.receive(1000);
		assertNull(plain.getJMSType());
		plain.clearBody();
		plain.setStringProperty("after", "clearBody");
		assertNull(receiver.receiveNoWait());
	}

	@Test
	public void bodiesReadBackAsWrittenAfterAFailedReadAndAReset() throws Exception {
		BytesMessage bytes = session.createBytesMessage();
		bytes.writeUTF("nul \u0000 and \uD83D\uDE00");
		bytes.reset();
		assertEquals("nul \u0000 and \uD83D\uDE00", bytes.readUTF());
		StreamMessage stream = session.createStreamMessage();
		stream.writeString("first");
		stream.writeString("second");
		stream.reset();
		assertEquals("first", stream.readString());
		try {
			stream.readInt();
			fail("\"second\" is no number");
		} catch (NumberFormatException e) {
		}
		stream.reset();
		assertEquals("first", stream.readString());
	}

	@Test
	public void receiveWaitsForAMessageOrItsTimeout() throws Exception {
		QueueReceiver receiver = session.createReceiver(queue);
		long start = System.currentTimeMillis();
		assertNull(receiver.receive(1500));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
					QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
					other.createSender(queue).send(other.createTextMessage("late"));
				} catch (Exception e) {
				}
			}
		}.start();
		assertEquals("late", ((TextMessage) receiver.receive()).getText());
	}

	@Test
	public void clientAcknowledgeRedeliversUntilAcknowledged() throws Exception {
		QueueSession client = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
		sender.send(session.createTextMessage("first"));
		sender.send(session.createTextMessage("second"));
		QueueReceiver receiver = client.createReceiver(queue);
		assertEquals("first", ((TextMessage) receiver.receive(1000)).getText());
		client.recover();
		assertEquals("first", ((TextMessage) receiver.receive(1000)).getText());
		Message second = receiver.receive(1000);
		assertEquals("second", ((TextMessage) second).getText());
		second.acknowledge();
		client.close();
		assertNull(session.createReceiver(queue).receiveNoWait());

		QueueSession dupsOk = connection.createQueueSession(false, Session.DUPS_OK_ACKNOWLEDGE);
		assertEquals(Session.DUPS_OK_ACKNOWLEDGE, dupsOk.getAcknowledgeMode());
		sender.send(session.createTextMessage("third"));
		assertEquals("third", ((TextMessage) dupsOk.createReceiver(queue).receive(1000)).getText());
		dupsOk.close();
		assertNull(session.createReceiver(queue).receiveNoWait());
	}

	String selected(String selector) throws Exception {
		QueueReceiver receiver = session.createReceiver(queue, selector);
		try {
			Message m = receiver.receiveNoWait();
			return m == null ? null : ((TextMessage) m).getText();
		} finally {
			receiver.close();
		}
	}

	@Test
	public void selectorsMatchPropertiesAndHeaders() throws Exception {
		TextMessage a = session.createTextMessage("a");
		a.setStringProperty("color", "red");
		a.setLongProperty("size", 3L);
		a.setJMSCorrelationID("c1");
		a.setJMSType("typed");
		sender.send(a, DeliveryMode.PERSISTENT, 2, 0);
		TextMessage b = session.createTextMessage("b");
		b.setStringProperty("color", "blue");
		sender.send(b, DeliveryMode.NON_PERSISTENT, 7, 0);

		assertNull(selected("color = 'green'"));
		assertNull(selected("color = 'red' AND size = 4"));
		assertNull(selected("JMSPriority = 300"));
		assertEquals("a", selected("color = 'red' AND size = 3"));
		assertEquals("b", selected("JMSPriority = 7 AND JMSDeliveryMode = 'NON_PERSISTENT' AND JMSType IS NULL"));
		sender.send(a, DeliveryMode.PERSISTENT, 2, 0);
		sender.send(b, DeliveryMode.NON_PERSISTENT, 7, 0);
		assertEquals("a", selected("JMSCorrelationID = 'c1' AND JMSType = 'typed'"));
		assertEquals("b", selected("JMSCorrelationID IS NULL"));
		sender.send(b);
		assertNull(selected("JMSMessageID IS NULL"));
		assertEquals("b", selected("JMSTimestamp = " + b.getJMSTimestamp()));
		try {
			session.createReceiver(queue, "color = 'red' OR size = 3");
			fail("OR is not supported");
		} catch (InvalidSelectorException e) {
		}
	}

	@Test(timeout = 60000)
	public void listenerGetsMessagesWhileStartedAndCloses() throws Exception {
		final BlockingQueue<String> heard = new ArrayBlockingQueue<String>(4);
		QueueSession async = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver receiver = async.createReceiver(queue);
		receiver.setMessageListener(new MessageListener() {
			public void onMessage(Message m) {
				try {
					heard.add(((TextMessage) m).getText());
				} catch (JMSException e) {
				}
			}
		});
		sender.send(session.createTextMessage("one"));
		assertEquals("one", heard.poll(10, TimeUnit.SECONDS));
		connection.stop();
		sender.send(session.createTextMessage("two"));
		assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
		connection.start();
		assertEquals("two", heard.poll(10, TimeUnit.SECONDS));
		receiver.close();
		async.close();
	}

	@Test
	public void browserShowsMessagesWithoutTakingThem() throws Exception {
		TextMessage a = session.createTextMessage("a");
		a.setStringProperty("color", "red");
		sender.send(a);
		sender.send(session.createTextMessage("b"));
		Enumeration all = session.createBrowser(queue).getEnumeration();
		int n = 0;
		for (; all.hasMoreElements(); all.nextElement()) {
			n++;
		}
		assertEquals(2, n);
		Enumeration red = session.createBrowser(queue, "color = 'red'").getEnumeration();
		assertEquals("a", ((TextMessage) red.nextElement()).getText());
		assertFalse(red.hasMoreElements());
		assertNotNull(session.createReceiver(queue).receiveNoWait());
	}

	@Test
	public void unsupportedCallsRefuse() throws Exception {
		try {
			session.createTemporaryQueue();
			fail();
		} catch (JMSException e) {
		}
		try {
			session.createTopic("news");
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			connection.createConnectionConsumer(queue, null, null, 1);
			fail();
		} catch (JMSException e) {
		}
		try {
			session.setMessageListener(null);
			fail();
		} catch (JMSException e) {
		}
	}
}
