package com.ibm.mqe.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeFields;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logical names on the mapping adapter, kept in its stored translation table. */
public class MQeMappingAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSettings() {
		System.clearProperty(MQeMappingAdapter.DELEGATE_NAME_DESC_KEY);
		System.clearProperty(MQeMappingAdapter.PRIVATE_NAME_DESC_KEY);
		System.clearProperty(MQeMappingAdapter.DELEGATE_NAME_LEN_KEY);
	}

	/** A mapping adapter on the path, built as the first one in a new JVM builds the shared tables. */
	MQeMappingAdapter start(String path) throws Exception {
		Field built = MQeMappingAdapter.class.getDeclaredField("privateAdapter");
		built.setAccessible(true);
		built.set(null, null);
		return activate(new MQeMappingAdapter(), path);
	}

	MQeMappingAdapter activate(MQeMappingAdapter adapter, String path) throws Exception {
		adapter.activate(MQeMappingAdapter.class.getName() + ":" + new File(tmp.getRoot(), path).getPath(), null, "<UPDATE>", -1, -1);
		return adapter;
	}

	@Test
	public void namesAreListedBelowTheirPathAndKeptWhenTheStoredTableCannotBeLoaded() throws Exception {
		System.setProperty(MQeMappingAdapter.DELEGATE_NAME_DESC_KEY, tmp.newFolder("data").getPath());
		System.setProperty(MQeMappingAdapter.PRIVATE_NAME_DESC_KEY, tmp.newFolder("mapping").getPath());
		MQeFields fields = new MQeFields();
		fields.putAscii("text", "kept");
		MQeMappingAdapter q = start("Q");
		q.open("a.x");
		q.writeObject(null, fields);
		MQeMappingAdapter r = activate(new MQeMappingAdapter(), "R");
		r.open("b.x");
		r.writeObject(null, fields);
		q.control("<FILTER>", null);
		assertEquals(Arrays.asList("a.x"), Arrays.asList((String[]) q.control("<LIST>", null)));

		// names of another length do not fit the stored ones, for the first adapter and the next
		System.setProperty(MQeMappingAdapter.DELEGATE_NAME_LEN_KEY, "12");
		try {
			start("Q").open("a.x");
			fail("the stored table was dropped");
		} catch (Exception e) {
		}
		try {
			activate(new MQeMappingAdapter(), "Q").open("a.x");
			fail("the stored table was dropped by the next adapter");
		} catch (Exception e) {
		}
		System.clearProperty(MQeMappingAdapter.DELEGATE_NAME_LEN_KEY);
		q = start("Q");
		q.open("a.x");
		assertEquals("kept", ((MQeFields) q.readObject(null)).getAscii("text"));
	}
}
