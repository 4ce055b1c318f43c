/*
 * Runs put-and-get round trips between a client queue manager in this JVM and an ExampleServer
 * process, once for each adapter, and drives the example's send command as a child process. Every
 * test builds its server and client in fresh temporary folders. The server and client are kept in
 * fields so that stop can close them whatever the test reached. The cryptor test records trace
 * calls through TraceRecorder and checks them after the round trips.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two queue managers, the example server in another JVM and this one, over each adapter. */
public class MQeRemoteTest {
	/**
	 * Each test gets new folders, so no store, registry or queue carries over from an earlier
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ExampleServer server;
	MQeQueueManager qmgr;

	/**
	 * Runs after every test, even a failing one; it closes the client before stopping the server,
	 * and skips a side the test never started or already set to null.
	 */
	@After
	public void stop() throws Exception {
		if (qmgr != null) {
			qmgr.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Starts server QMS on the named adapter and client QMC in its own folder, connects QMC to the
	 * server's address for that adapter, and expects the text to come back unchanged, e.g. "over
	 * Network" for the Network adapter.
	 */
	void putAndGetRemotely(String adapter) throws Exception {
		server = new ExampleServer(tmp.newFolder("server"), "QMS", adapter);
		String folder = tmp.newFolder("client").getPath();
		qmgr = MQeExample.start(MQeExample.startupFields(folder, "QMC"), folder);
		MQeExample.connect(qmgr, "QMS", server.address(adapter));
		assertEquals("over " + adapter, MQeExample.putAndGet(qmgr, "QMS", "over " + adapter));
	}

	@Test
	public void synchronousOverNetwork() throws Exception {
		putAndGetRemotely("Network");
	}

	/** Runs the example's send command to the end; its output, and its exit value last. */
	List<String> send(File folder, int port) throws Exception {
		// The child's standard output goes to a fresh file, which is read only after the process
		// has ended.
		File log = tmp.newFile();
		Process send = ExampleServer.example(folder.getPath(), "QMC", "send", "QMS", "127.0.0.1:" + port)
			.redirectOutput(log).start();
		assertTrue("the send command ends", send.waitFor(60, TimeUnit.SECONDS));
		// The lines are copied into a new list so that the exit line can be added to it.
		List<String> seen = new ArrayList<String>(Files.readAllLines(log.toPath()));
		seen.add("exit " + send.exitValue());
		return seen;
	}

	@Test
	public void exampleCommandsRunAgainOnTheirFoldersAndEndWhenRefused() throws Exception {
		File serverFolder = tmp.newFolder("server");
		File client = tmp.newFolder("client");
		server = new ExampleServer(serverFolder, "QMS", "Network");
		// The server is stopped and started again on the same folder and port, so the later sends
		// also check that it reopens its own store.
		server.stop();
		server = new ExampleServer(serverFolder, "QMS", "Network", server.port);
		// Both runs on the same client folder must print the same lines and exit 0, so a second
		// run reuses the client's existing store.
		for (int i = 0; i < 2; i++) {
			assertEquals("[QMC started; local message: hello from QMC, remote message: hello from QMC to QMS, exit 0]",
				send(client, server.port).toString());
		}
		// The port is kept before the server is stopped, and the field is set to null so that stop
		// does not stop it a second time.
		int port = server.port;
		server.stop();
		server = null;
		List<String> refused = send(client, port);
		// With nothing listening on the port, the last entry must be "exit 1"; the whole output
		// serves as the assertion message.
		assertEquals(refused.toString(), "exit 1", refused.get(refused.size() - 1));
	}

	@Test
	public void synchronousOverFastNetwork() throws Exception {
		putAndGetRemotely("FastNetwork");
	}

	@Test
	public void synchronousOverUdp() throws Exception {
		putAndGetRemotely("com.ibm.mqe.adapters.MQeUdpipBasicAdapter");
	}

	@Test
	public void cryptorsOnAChannelAgreeASharedKey() throws Exception {
		// The recorder adds to this list from whichever thread traces, so the list is read only
		// while holding its lock.
		final List<Object> traced = new ArrayList<Object>();
		MQeTrace.setHandler(new TraceRecorder(traced));
		MQeTrace.setFilter(131072L);
		putAndGetRemotely("Network");
		// For each cryptor, a local queue SECRETi is created on QMS, and then a synchronous remote
		// definition of it on QMC that uses the cryptor, before a message is put through it and
		// read back.
		String[] cryptors = {"MQeXorCryptor", "MQeRC4Cryptor", "MQeRC6Cryptor"};
		for (int i = 0; i < cryptors.length; i++) {
			MQeQueueAdminMsg create = new MQeQueueAdminMsg("QMS", "SECRET" + i);
			create.create(new MQeFields());
			MQeExample.admin(qmgr, "QMS", create);
			MQeRemoteQueueAdminMsg remote = new MQeRemoteQueueAdminMsg("QMS", "SECRET" + i);
			MQeFields parms = new MQeFields();
			parms.putByte(MQeQueueAdminMsg.Queue_Mode, MQeQueueAdminMsg.Queue_Synchronous);
			parms.putAscii(MQeQueueAdminMsg.Queue_Cryptor, "com.ibm.mqe.attributes." + cryptors[i]);
			remote.create(parms);
			MQeExample.admin(qmgr, "QMC", remote);
			MQeMsgObject msg = new MQeMsgObject();
			msg.putAscii("text", cryptors[i]);
			qmgr.putMessage("QMS", "SECRET" + i, msg, null, 0L);
			assertEquals(cryptors[i], qmgr.getMessage("QMS", "SECRET" + i, null, null, 0L).getAscii("text"));
		}
		synchronized (traced) {
			// Only the RC4 and RC6 names are required to appear among the recorded first
			// parameters.
			assertTrue(traced.toString(), traced.contains("cipRC4") && traced.contains("cipRC6"));
		}
	}
}
