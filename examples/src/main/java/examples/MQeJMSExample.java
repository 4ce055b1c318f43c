package examples;

import com.ibm.mqe.jms.MQeQueueConnectionFactory;

import java.io.File;
import java.io.FileWriter;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * A short example of the JMS provider. It defines a queue manager as {@link MQeExample} does,
 * writes an ini file that names it, and sends and receives a text message through a connection
 * factory over that file.
 * <pre>
 * MQeJMSExample folder qmName
 * </pre>
 */
public class MQeJMSExample {

	/**
	 * Defines the queue manager under folder unless it exists, and writes the ini file that
	 * starts it for JMS; returns the file's path.
	 */
	public static String define(String folder, String qmName) throws Exception {
		// Starting and closing the queue manager here puts it on disk before the JMS factory
		// starts it again from the ini file.
		MQeExample.start(MQeExample.startupFields(folder, qmName), folder).close();
		File ini = new File(folder, qmName + ".ini");
		FileWriter out = new FileWriter(ini);
		out.write("[QueueManager]\n(ascii)Name=" + qmName + "\n"
			+ "[Registry]\n(ascii)DirName=" + folder + "/registry\n"
			+ "[Transaction]\n(ascii)LoggerURL=file://" + new File(folder, "tlog").getAbsolutePath() + "/\n");
		out.close();
		return ini.getPath();
	}

	/**
	 * A connection factory whose queue manager is started from the ini file.
	 */
	public static MQeQueueConnectionFactory factory(String iniFile) {
		MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory();
		factory.setIniFileName(iniFile);
		return factory;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: MQeJMSExample folder qmName");
			return;
		}
		QueueConnection connection = factory(define(args[0], args[1])).createQueueConnection();
		try {
			// Receivers get nothing until the connection is started.
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue(MQeExample.QUEUE);
			session.createSender(queue).send(session.createTextMessage("hello through JMS"));
			// Returns null if no message arrives within 5000 ms.
			TextMessage got = (TextMessage) session.createReceiver(queue).receive(5000);
			System.out.println("received: " + got.getText());
		} finally {
			// Closing the connection also closes the session made from it.
			connection.close();
		}
	}
}
