/*
 * Tests a queue manager QMP whose registry is private and opens with a PIN, and queues whose
 * stored messages are compressed or encrypted. Every start reuses the temporary folder's root, so
 * each restart reopens the same registry and queues. putOnQueueWith creates a queue with the given
 * attribute, puts TEXT on it and scans the queue's files for RUN in plain form.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.administration.MQeQueueAdminMsg;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Private registries, compressors and cryptors on queues. */
public class MQeSecurityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MQeQueueManager qmgr;

	@After
	public void stop() throws Exception {
		if (qmgr != null) {
			qmgr.close();
		}
	}

	/**
	 * The PIN and key ring password go into the Registry section of the startup fields before the
	 * queue manager starts.
	 */
	MQeQueueManager startPrivate(String pin) throws Exception {
		String folder = tmp.getRoot().getPath();
		MQeFields ini = MQeExample.startupFields(folder, "QMP");
		MQeFields registry = ini.getFields("Registry");
		registry.putAscii("LocalRegType", "PrivateRegistry");
		registry.putAscii("PIN", pin);
		registry.putAscii("KeyRingPassword", "key ring password");
		return MQeExample.start(ini, folder);
	}

	@Test
	public void privateRegistryOpensOnlyWithItsPin() throws Exception {
		qmgr = startPrivate("1234");
		MQeMsgObject msg = new MQeMsgObject();
		msg.putAscii("text", "private");
		qmgr.putMessage(null, MQeExample.QUEUE, msg, null, 0L);
		qmgr.close();
		// The field is cleared because the failing start below is never assigned, and stop must
		// not close this closed queue manager again.
		qmgr = null;
		try {
			startPrivate("9999");
			fail("opened with a wrong PIN");
		} catch (MQeException e) {
			// A wrong PIN must fail with code 304 and a message that mentions the bad PIN.
			assertEquals(304, e.code());
			assertTrue(e.getMessage(), e.getMessage().contains("bad PIN"));
		}
		// The right PIN opens the registry again, and the message put before the close is still
		// there.
		qmgr = startPrivate("1234");
		assertEquals("private", qmgr.getMessage(null, MQeExample.QUEUE, null, null, 0L).getAscii("text"));
	}

	/**
	 * A run of one repeated letter that can appear in a queue file only if the message is stored
	 * unchanged.
	 */
	static final String RUN = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";
	static final String TEXT = "a text with a run of " + RUN + " that compresses";

	/** Puts TEXT on a new queue with the attribute; returns whether the store holds it as it is. */
	boolean putOnQueueWith(String field, String attribute, String queue) throws Exception {
		MQeQueueAdminMsg create = new MQeQueueAdminMsg("QMP", queue);
		MQeFields parms = new MQeFields();
		parms.putAscii(field, "com.ibm.mqe.attributes." + attribute);
		create.create(parms);
		MQeExample.admin(qmgr, "QMP", create);
		MQeMsgObject msg = new MQeMsgObject();
		msg.putAscii("text", TEXT);
		qmgr.putMessage(null, queue, msg, null, 0L);
		// Bytes are read as ISO-8859-1, so each byte maps to one char and RUN matches wherever its
		// bytes lie in a file; one match in any file makes the result true.
		boolean clear = false;
		for (File file : new File(tmp.getRoot(), "queues/QMP/" + queue).listFiles()) {
			clear |= new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(RUN);
		}
		return clear;
	}

	@Test
	public void compressorsAndCryptorsOnQueuesRoundTrip() throws Exception {
		qmgr = startPrivate("1234");
		String[] compressors = {"MQeRleCompressor", "MQeLZWCompressor", "MQeGZIPCompressor"};
		for (int i = 0; i < compressors.length; i++) {
			// Each compressor must store the message without the plain run.
			assertFalse(compressors[i], putOnQueueWith(MQeQueueAdminMsg.Queue_Compressor, compressors[i], "C" + i));
		}
		String[] cryptors = {"MQeXorCryptor", "MQeRC4Cryptor", "MQeRC6Cryptor"};
		for (int i = 0; i < cryptors.length; i++) {
			assertFalse(cryptors[i], putOnQueueWith(MQeQueueAdminMsg.Queue_Cryptor, cryptors[i], "E" + i));
		}
		// Closing and restarting checks that the compressed and encrypted messages can be read
		// back after the registry is reopened.
		qmgr.close();
		qmgr = startPrivate("1234");
		for (int i = 0; i < compressors.length; i++) {
			assertEquals(TEXT, qmgr.getMessage(null, "C" + i, null, null, 0L).getAscii("text"));
		}
		for (int i = 0; i < cryptors.length; i++) {
			assertEquals(TEXT, qmgr.getMessage(null, "E" + i, null, null, 0L).getAscii("text"));
		}
	}

	@Test
	public void cryptorsWithWithheldTablesFail() throws Exception {
		qmgr = startPrivate("1234");
		String[] cryptors = {"MQeDESCryptor", "MQe3DESCryptor", "MQeMARSCryptor"};
		for (int i = 0; i < cryptors.length; i++) {
			try {
				// Each of these cryptors must fail the put with a LinkageError, leaving the
				// queue's folder absent or empty.
				putOnQueueWith(MQeQueueAdminMsg.Queue_Cryptor, cryptors[i], "W" + i);
				fail(cryptors[i] + " put a message");
			} catch (LinkageError e) {
				assertTrue(cryptors[i], new File(tmp.getRoot(), "queues/QMP/W" + i).list() == null
					|| new File(tmp.getRoot(), "queues/QMP/W" + i).list().length == 0);
			}
		}
	}
}
