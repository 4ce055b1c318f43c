/*
 * Creates one queue on QMS for each message store description, puts a message into each, restarts
 * the queue manager and reads every message back. The store of queue i lives in folder "store"
 * plus i, and the mapping adapter takes its two folders from system properties. Disk stores must
 * leave files in their folder, while the memory store leaves its folder empty but keeps its
 * message across the restart within this JVM.
 */
package examples;

import static org.junit.Assert.assertEquals;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.adapters.MQeMappingAdapter;
import com.ibm.mqe.administration.MQeQueueAdminMsg;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Queues on each message store, kept across a restart: on disk, or in the JVM's memory. */
public class MQeStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry is a prefix to which the store folder's path is appended as the queue's file
	 * description; index 3 must stay the mapping adapter, and the last entry the memory store.
	 */
	static final String[] STORES = {
		"MsgLog:",
		"com.ibm.mqe.adapters.MQeReducedDiskFieldsAdapter:",
		"com.ibm.mqe.adapters.MQeCaseInsensitiveDiskAdapter:",
		"com.ibm.mqe.adapters.MQeMappingAdapter:",
		"com.ibm.mqe.messagestore.MQeShortFilenameMessageStore:MsgLog:",
		"com.ibm.mqe.adapters.MQeMemoryFieldsAdapter:",
	};

	@Test
	public void eachStoreKeepsItsMessages() throws Exception {
		String folder = tmp.getRoot().getPath();
		// the mapping adapter's two stores are placed by its settings
		System.setProperty(MQeMappingAdapter.DELEGATE_NAME_DESC_KEY, tmp.newFolder("store3").getPath());
		System.setProperty(MQeMappingAdapter.PRIVATE_NAME_DESC_KEY, tmp.newFolder("mapping").getPath());
		MQeQueueManager qmgr = MQeExample.start(MQeExample.startupFields(folder, "QMS"), folder);
		for (int i = 0; i < STORES.length; i++) {
			new File(tmp.getRoot(), "store" + i).mkdir();
			MQeQueueAdminMsg create = new MQeQueueAdminMsg("QMS", "STORE" + i);
			MQeFields parms = new MQeFields();
			parms.putAscii(MQeQueueAdminMsg.Queue_FileDesc, STORES[i] + new File(tmp.getRoot(), "store" + i).getPath());
			create.create(parms);
			MQeExample.admin(qmgr, "QMS", create);
			MQeMsgObject msg = new MQeMsgObject();
			msg.putAscii("store", STORES[i]);
			qmgr.putMessage(null, "STORE" + i, msg, null, 0L);
		}
		qmgr.close();
		qmgr = MQeExample.start(MQeExample.startupFields(folder, "QMS"), folder);
		try {
			for (int i = 0; i < STORES.length; i++) {
				// Only the memory store, the last entry, must leave its folder empty; every other
				// store must have written at least one file.
				assertEquals(STORES[i], i < STORES.length - 1, new File(tmp.getRoot(), "store" + i).list().length > 0);
				assertEquals(STORES[i], qmgr.getMessage(null, "STORE" + i, null, null, 0L).getAscii("store"));
			}
		} finally {
			qmgr.close();
		}
	}
}
