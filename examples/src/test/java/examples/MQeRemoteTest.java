package examples;

import static org.junit.Assert.assertEquals;

import com.ibm.mqe.MQeQueueManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two queue managers, the example server in another JVM and this one, over each adapter. */
public class MQeRemoteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ExampleServer server;
	MQeQueueManager qmgr;

	@After
	public void stop() throws Exception {
		if (qmgr != null) {
			qmgr.close();
		}
		if (server != null) {
			server.stop();
		}
	}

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

	@Test
	public void synchronousOverFastNetwork() throws Exception {
		putAndGetRemotely("FastNetwork");
	}

	@Test
	public void synchronousOverUdp() throws Exception {
		putAndGetRemotely("com.ibm.mqe.adapters.MQeUdpipBasicAdapter");
	}
}
