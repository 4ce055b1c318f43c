package com.ibm.osg.service.deviceagentconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The device agent's jobs, run from the device's start against the stand-in server. */
public class DeviceAgentIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Device device;

	@After
	public void stop() throws Exception {
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void enrolsPollsAndRunsAJob() throws Exception {
		File run = tmp.newFolder("run");
		new File(run, "server/files").mkdirs();
		Files.write(new File(run, "server/files/hello.txt").toPath(), "hello".getBytes("US-ASCII"));
		Files.write(new File(run, "old.txt").toPath(), "old".getBytes("US-ASCII"));
		device = new Device(run);
		device.await("enrol ", 60);
		device.await("state 3", 30);
		device.job("J1", "putFile fromserver/hello.txt hello.txt\n"
			+ "cmd=executeCommand&command=touch&total=1&argumentStrings_1=touched.txt\n"
			+ "cmd=setProperties&total=1&propNameVals_1=%2Fsmf%2FDeviceAgent%2Fs%2FPvCAgent%2FRealmName%3Dmyrealm\n"
			+ "cmd=setProperty&propName=%2Fsmf%2FDeviceAgent%2Fs%2FPvCAgent%2FDeviceClassShortName&propValue=phone\n"
			+ "cmd=removeFile&targetPath=old.txt\n"
			+ "cmd=getInventory\n");
		String done = device.await("state 2 J1", 60);
		assertTrue(done, done.contains(" inventory "));
		assertFalse(device.reports().toString(), device.reports().toString().contains("ack 4"));
		assertEquals("hello", new String(Files.readAllBytes(new File(run, "fromserver/hello.txt").toPath()), "US-ASCII"));
		assertTrue(new File(run, "touched.txt").exists());
		assertFalse(new File(run, "old.txt").exists());
		String page = device.page("GET", null);
		assertTrue(page, page.contains("myrealm"));
		assertTrue(page, page.contains("phone"));
	}
}
