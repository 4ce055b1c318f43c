package examples;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/** Receives a message in a transaction and stops the JVM before the transaction ends. */
public class JMSHalt {
	public static void main(String[] args) throws Exception {
		QueueConnection connection = MQeJMSExample.factory(args[0]).createQueueConnection();
		connection.start();
		// The session is transacted, so the receive stays uncommitted until it ends.
		QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
		if (session.createReceiver(session.createQueue(MQeExample.QUEUE)).receive(5000) != null) {
			// halt skips finally blocks and shutdown hooks, so the transaction is left open in its
			// log. Exit code 3 is what the test checks.
			Runtime.getRuntime().halt(3);
		}
	}
}
