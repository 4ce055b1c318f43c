package examples;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;

import java.util.Arrays;

/**
 * A short example of the messaging library. It defines a queue manager with a file registry and
 * a disk message store under the folder it is given, starts it, and puts and gets a message.
 * <pre>
 * MQeExample folder qmName listen port [adapter]   serves its queues on a listener until stopped
 * MQeExample folder qmName send otherQm [adapter:]host:port   puts and gets a message on the other one
 * </pre>
 * Without a mode it puts and gets a message on its own queue and ends.
 */
public class MQeExample {

	/**
	 * Every put and get uses this queue, which start defines as the default system queue.
	 */
	static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

	/**
	 * The start-up fields of a queue manager whose registry and queues lie under folder.
	 */
	public static MQeFields startupFields(String folder, String qmName) throws Exception {
		MQeFields qm = new MQeFields();
		qm.putAscii(MQeQueueManager.Name, qmName);
		MQeFields registry = new MQeFields();
		// The registry lives in folder/registry, while start puts the message store in
		// folder/queues.
		registry.putAscii("DirName", folder + "/registry");
		MQeFields ini = new MQeFields();
		ini.putFields(MQeQueueManager.QueueManager, qm);
		ini.putFields(MQeQueueManager.Registry, registry);
		return ini;
	}

	/**
	 * Defines the queue manager and its standard queues unless they exist, then starts it.
	 */
	public static MQeQueueManager start(MQeFields ini, String folder) throws Exception {
		// a private registry takes its PIN out of the fields that open it, so each gets a copy
		MQeQueueManagerConfigure config = new MQeQueueManagerConfigure(new MQeFields(ini.dump()), "MsgLog:" + folder + "/queues");
		// Definitions are made only once, so a rerun on the same folder reuses them.
		if (!config.queueManagerExists()) {
			config.defineQueueManager();
			config.defineDefaultSystemQueue();
			config.defineDefaultAdminQueue();
			config.defineDefaultAdminReplyQueue();
			config.defineDefaultDeadLetterQueue();
		}
		// The configure object is closed before activate opens the same registry.
		config.close();
		MQeQueueManager qmgr = new MQeQueueManager();
		// Activated with the original fields, not with the copy handed to configure.
		qmgr.activate(ini);
		return qmgr;
	}

	/**
	 * Creates a listener for the adapter ("Network", "FastNetwork", ...) on port unless the queue
	 * manager already holds one of that name, and starts it.
	 */
	public static void listen(MQeQueueManager qmgr, String name, String adapter, int port) throws Exception {
		MQeAdministrator admin = new MQeAdministrator(qmgr);
		// A rerun finds the listener by name and only starts it again.
		if (!Arrays.asList(admin.listenerGetAllNames()).contains(name)) {
			MQeProperties props = new MQeProperties();
			props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_CLASS, adapter);
			props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_PORT, String.valueOf(port));
			admin.listenerCreateNew(name, props);
		}
		admin.listenerStart(name);
	}

	/**
	 * Defines a connection to another queue manager through "adapter:host:port" unless the queue
	 * manager already holds one.
	 */
	public static void connect(MQeQueueManager qmgr, String otherQm, String address) throws Exception {
		// An existing connection to otherQm is kept as it is, even if its address differs.
		if (qmgr.getCommunicationsManager().getConnection(otherQm) != null) {
			return;
		}
		MQeConnectionAdminMsg msg = new MQeConnectionAdminMsg(otherQm);
		msg.create(address, null, null, "DefaultChannel", "example connection");
		// The connection is defined through this queue manager's own admin queue.
		admin(qmgr, qmgr.getName(), msg);
	}

	/**
	 * Puts an admin message on the admin queue of the target queue manager, local or remote, and
	 * waits for its reply on the target's reply queue; a failed action throws with its reason.
	 */
	public static MQeAdminMsg admin(MQeQueueManager qmgr, String target, MQeAdminMsg msg) throws Exception {
		// The correlation id is nanoTime as text. The filter below accepts only a reply carrying
		// the same id.
		byte[] correlId = MQe.asciiToByte(Long.toString(System.nanoTime()));
		msg.setTargetQMgr(target);
		msg.putInt(MQe.Msg_Style, MQe.Msg_Style_Request);
		msg.putAscii(MQe.Msg_ReplyToQ, "AdminReplyQ");
		// The reply goes to AdminReplyQ on the target, where waitForMessage looks for it.
		msg.putAscii(MQe.Msg_ReplyToQMgr, target);
		msg.putArrayOfByte(MQe.Msg_CorrelID, correlId);
		qmgr.putMessage(target, "AdminQ", msg, null, 0L);
		MQeFields filter = new MQeFields();
		filter.putArrayOfByte(MQe.Msg_CorrelID, correlId);
		// Waits up to 10000 ms.
		MQeAdminMsg reply = (MQeAdminMsg) qmgr.waitForMessage(target, "AdminReplyQ", filter, null, 0L, 10000);
		if (reply.getRC() != MQeAdminMsg.RC_Success) {
			throw new Exception("admin action failed: " + reply.getReason());
		}
		return reply;
	}

	/**
	 * Puts a message with text on the queue of qmName and gets it back; returns its text.
	 */
	public static String putAndGet(MQeQueueManager qmgr, String qmName, String text) throws Exception {
		MQeMsgObject msg = new MQeMsgObject();
		msg.putAscii("text", text);
		qmgr.putMessage(qmName, QUEUE, msg, null, 0L);
		MQeMsgObject got = qmgr.getMessage(qmName, QUEUE, null, null, 0L);
		return got.getAscii("text");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: MQeExample folder qmName [listen port [adapter] | send otherQm [adapter:]host:port]");
			return;
		}
		String folder = args[0];
		MQeQueueManager qmgr = start(startupFields(folder, args[1]), folder);
		try {
			// The local put and get runs first in every mode.
			System.out.println(args[1] + " started; local message: " + putAndGet(qmgr, args[1], "hello from " + args[1]));
			if (args.length > 3 && args[2].equals("listen")) {
				// The adapter defaults to "Network" when no fifth argument is given.
				listen(qmgr, "Listener1", args.length > 4 ? args[4] : "Network", Integer.parseInt(args[3]));
				System.out.println("listening on port " + args[3]);
				Thread.sleep(Long.MAX_VALUE);
			} else if (args.length > 4 && args[2].equals("send")) {
				// An address with fewer than three colon-separated parts gets "Network:" in front.
				// For example, "host:8081" becomes "Network:host:8081", while
				// "FastNetwork:host:8081" is kept.
				connect(qmgr, args[3], args[4].split(":").length > 2 ? args[4] : "Network:" + args[4]);
				System.out.println("remote message: " + putAndGet(qmgr, args[3], "hello from " + args[1] + " to " + args[3]));
			}
		} finally {
			// The queue manager is closed on every path, including a failed put.
			qmgr.close();
		}
	}
}
