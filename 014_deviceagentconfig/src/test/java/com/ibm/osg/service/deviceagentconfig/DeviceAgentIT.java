/*
 * Integration tests that start a device in a fresh temporary folder, hand it jobs as files, and
 * judge the outcome by the report lines the server records, by files left in the run folder and by
 * the config page. Tests wait on report prefixes with time limits, and the @After method stops
 * whatever device the test left running.
 */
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
		Files.write(new File(run, "big.txt").toPath(), new byte[256 * 1024]);
		device = new Device(run);
		// Waits for an enrol report and then a state 3 report before any job file is written.
		device.await("enrol ", 60);
		device.await("state 3", 30);
		// One job of seven lines, one command per line; the percent-encoded property values must
		// later show on the config page as myrealm and phone.
		device.job("J1", "putFile fromserver/hello.txt hello.txt\n"
			+ "cmd=executeCommand&command=cat&total=1&argumentStrings_1=big.txt\n"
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

	/**
	 * Counts report lines starting with the prefix, reading the whole log again on each call.
	 */
	int count(String start) throws Exception {
		int n = 0;
		for (String line : device.reports()) {
			n += line.startsWith(start) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void configPageControlsTheAgentThroughItsService() throws Exception {
		device = new Device(tmp.newFolder("run"));
		device.await("state 3", 60);
		assertTrue(device.page("GET", null).contains("value=\"Stop Agent\""));

		assertTrue(device.page("POST", "controlAgent=Stop+Agent").contains("is stopped"));
		// Counting starts a second after the stop, and the same count must still hold five seconds
		// later.
		Thread.sleep(1000);
		int polls = count("state 3");
		Thread.sleep(5000);
		assertEquals(polls, count("state 3"));
		assertTrue(device.page("POST", "controlAgent=Start+Agent").contains("has been started"));
		assertTrue(device.page("POST", "controlAgent=Check+job").contains("for jobs"));
		// Gives the restarted agent up to 50 × 200 ms, ten seconds, to add a state 3 report.
		for (int i = 0; i < 50 && count("state 3") == polls; i++) {
			Thread.sleep(200);
		}
		assertTrue(count("state 3") > polls);

		String saved = device.page("POST", "controlAgent=Save&TraceLevel=3");
		assertTrue(saved, saved.contains("TraceLevel = 3"));
		assertTrue(device.page("POST", "controlAgent=Stop+Agent+Bundle").contains("bundle has been stopped"));
		assertTrue(device.page("GET", null).contains("value=\"Start Agent Bundle\""));
		assertTrue(device.page("POST", "controlAgent=Start+Agent+Bundle").contains("bundle has been started"));
		assertTrue(device.page("GET", null).contains("value=\"Stop Agent Bundle\""));
	}

	/** A bundle jar with only a manifest. */
	static void bundle(File jar, String name, String version) throws Exception {
		// Only main attributes are set, so the jar holds just a manifest; the symbolic name is
		// test. plus the name, shared by both TestBundle jars.
		java.util.jar.Manifest m = new java.util.jar.Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		m.getMainAttributes().putValue("Bundle-SymbolicName", "test." + name);
		m.getMainAttributes().putValue("Bundle-Name", name);
		m.getMainAttributes().putValue("Bundle-Version", version);
		new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar), m).close();
	}

	static String script(String... lines) throws Exception {
		// Joins the lines with CRLF and URL-encodes them into one job line, so script("A b", "C")
		// gives cmd=doScript&script=A+b%0D%0AC followed by a newline.
		return "cmd=doScript&script=" + java.net.URLEncoder.encode(String.join("\r\n", lines), "UTF-8") + "\n";
	}

	String inventory(String job) throws Exception {
		return new String(Files.readAllBytes(new File(device.run, "server/inventory-" + job + ".xml").toPath()), "UTF-8");
	}

	@Test
	public void scriptsManageBundles() throws Exception {
		File run = tmp.newFolder("run");
		new File(run, "server/files").mkdirs();
		bundle(new File(run, "server/files/tb.jar"), "TestBundle", "1.0.0");
		bundle(new File(run, "server/files/tb2.jar"), "TestBundle", "2.0.0");
		bundle(new File(run, "server/files/sb.jar"), "SetupBundle", "1.0.0");
		device = new Device(run);
		device.await("state 3", 60);
		String files = "http://127.0.0.1:" + device.serverPort + "/files/";
		device.job("J1", script("InstallBundle " + files + "tb.jar", "StartBundle TestBundle", "StopBundle TestBundle",
			"UpdateBundle TestBundle " + files + "tb2.jar", "StartBundle TestBundle", "SetupBundle " + files + "sb.jar")
			+ "cmd=getInventory&DMS__INV_SCAN_TYPE_PARM=software\n");
		// After the update to tb2 the software inventory must show 2.0.0, and the job report must
		// start state 2 J1 0 0.
		assertTrue(device.await("state 2 J1", 60).startsWith("state 2 J1 0 0"));
		assertTrue(inventory("J1"), inventory("J1").contains("test.TestBundle") || inventory("J1").contains("TestBundle"));
		assertTrue(inventory("J1"), inventory("J1").contains("2.0.0"));
		assertTrue(inventory("J1"), inventory("J1").contains("SetupBundle"));

		device.job("J2", script("UninstallBundle TestBundle", "StopBundle \"IBM Device Agent\"") + "cmd=executeCommand&command=touch&total=1&argumentStrings_1=never.txt\n");
		String done = device.await("state 2 J2", 60);
		// The J2 report must start state 2 J2 409 2, and never.txt must be absent, so the touch
		// line after the script is not run.
		assertTrue(done, done.startsWith("state 2 J2 409 2"));
		assertFalse(new File(run, "never.txt").exists());
	}

	int starts() throws Exception {
		int n = 0;
		// Reads the device's console log, run.log beside the run folder, so this works only when
		// the folder is named run.
		for (String line : Files.readAllLines(new File(device.run.getParentFile(), "run.log").toPath())) {
			n += line.contains("Starting polling thread") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void rebootJobCompletesAfterTheRestart() throws Exception {
		device = new Device(tmp.newFolder("run"));
		device.await("state 3", 60);
		device.job("JR", "scheduleJob rebootFlag=1\ncmd=executeCommand&command=touch&total=1&argumentStrings_1=before.txt\n");
		String done = device.await("state 2 JR", 90);
		assertTrue(done, done.startsWith("state 2 JR 0 0"));
		assertTrue(new File(device.run, "before.txt").exists());
		// Waits up to 100 × 200 ms for a second polling-thread start in the log; exactly two must
		// appear.
		for (int i = 0; i < 100 && starts() < 2; i++) {
			Thread.sleep(200);
		}
		assertEquals(2, starts());
	}

	@Test
	public void agentUpdatesItselfThroughTheHandler() throws Exception {
		File run = tmp.newFolder("run");
		new File(run, "server/files").mkdirs();
		// Needs the agent jar already built in the 009_ibm module, copied into the server's files
		// folder.
		Files.copy(new File("../009_ibm/target/deviceagent-1.0.jar").toPath(), new File(run, "server/files/agent.jar").toPath());
		device = new Device(run);
		device.await("state 3", 60);
		device.job("JU", script("SetupBundle http://127.0.0.1:" + device.serverPort + "/files/agent.jar"));
		String done = device.await("state 2 JU", 90);
		assertTrue(done, done.startsWith("state 2 JU 0 0"));
		// After the update job ends, the state 3 count must grow within ten seconds.
		int polls = count("state 3");
		for (int i = 0; i < 50 && count("state 3") == polls; i++) {
			Thread.sleep(200);
		}
		assertTrue("the updated agent polls", count("state 3") > polls);
	}

	@Test
	public void serverSwitchMovesTheAgentToAnotherServer() throws Exception {
		device = new Device(tmp.newFolder("run"), "agent:secret");
		device.await("state 3", 60);
		File other = tmp.newFolder("other");
		standin.ManagementServer server = new standin.ManagementServer("127.0.0.2", device.serverPort, other, "agent:secret");
		new Thread(server).start();
		try {
			device.job("JS", "statusCode=606&srvURL=http://127.0.0.2:" + device.serverPort + "/dms\n");
			// The switch shows as a state 0 report in the second server's reports.log under the
			// other folder.
			String idle = Device.await(new File(other, "reports.log"), "state 0", 60);
			assertTrue(idle, idle.startsWith("state 0"));
		} finally {
			server.close();
		}
	}

	@Test
	public void enrolsThroughARedirectAndAForm() throws Exception {
		File run = tmp.newFolder("run");
		new File(run, "server").mkdirs();
		// The enrolment page holds a form posting a hidden step field to /enrol/done, and the
		// first enrol report must start enrol form.
		Files.write(new File(run, "server/enrolment.html").toPath(), ("<HTML><BODY><FORM ACTION=\"/enrol/done\" METHOD=\"post\">"
			+ "<INPUT TYPE=\"hidden\" NAME=\"step\" VALUE=\"done\"></FORM></BODY></HTML>").getBytes("US-ASCII"));
		device = new Device(run);
		assertTrue(device.await("enrol ", 60).startsWith("enrol form "));
		device.await("state 3", 30);
	}

	@Test
	public void packagesAreSelectedAgainstTheFreeSpaceAndJobsAreTerminatedAndRefused() throws Exception {
		device = new Device(tmp.newFolder("run"));
		device.await("state 3", 60);
		// Two apps need 100 and 1000000 of space; the job then names itself in terminateJob, ahead
		// of a touch that must not run.
		device.job("JP", "scheduleJob meta_selection=0&meta_pkgName=P&meta_pkgVer=1&meta_pkgDesc=pkg"
			+ "&meta_app_1_name=A&meta_app_1_version=1&meta_app_1_description=a&meta_app_1_selectionDisable=0&meta_app_1_needSpace=100"
			+ "&meta_app_2_name=B&meta_app_2_version=1&meta_app_2_description=b&meta_app_2_selectionDisable=0&meta_app_2_needSpace=1000000\n"
			+ "cmd=terminateJob&jobID=JP\n"
			+ "cmd=executeCommand&command=touch&total=1&argumentStrings_1=never.txt\n");
		assertEquals("ack 0/0 1 2", device.await("ack 0/0 1", 60));
		// a refused job ends too, and the device gets the next one
		device.job("JT", "scheduleJob protocolVersion=RDMI0.9\n");
		device.job("JU", "cmd=executeCommand&command=touch&total=1&argumentStrings_1=next.txt\n");
		assertTrue(device.await("state 2 JU", 60).startsWith("state 2 JU 0 0"));
		// reports() is a List here, so contains needs a whole line equal to ack 607/2, not a
		// substring as in the String checks.
		assertTrue(device.reports().toString(), device.reports().contains("ack 607/2"));
		assertFalse(new File(device.run, "never.txt").exists());
	}

	@Test
	public void interruptedJobResumesWhereItStoppedAndCompletesOnce() throws Exception {
		File run = tmp.newFolder("run");
		new File(run, "server/files").mkdirs();
		byte[] big = new byte[8 * 1024 * 1024];
		// A fixed seed gives the same 8 MiB each run, and random bytes make a wrong or missing
		// range fail the final comparison.
		new java.util.Random(3).nextBytes(big);
		Files.write(new File(run, "server/files/big.bin").toPath(), big);
		device = new Device(run);
		device.await("state 3", 60);
		device.job("JC", "scheduleJob protocolVersion=RDMI1.2\nputFile big.bin big.bin\n"
			+ "cmd=executeCommand&command=touch&total=1&argumentStrings_1=after.txt\n");
		// Polls every 50 ms, up to 15 seconds, for six ack 0/0 reports, so the power-off comes
		// before the job's state 2 report.
		for (int i = 0; i < 300 && count("ack 0/0") < 6; i++) {
			Thread.sleep(50);
		}
		device.powerOff();
		assertFalse("the download was not interrupted", device.reports().toString().contains("state 2 JC"));
		// Restarts on the same folder and ports, so the new device reaches the same server and
		// finds what the first left on disk.
		device = new Device(run, "", device.serverPort, device.httpPort);
		String recovery = device.await("state 1 JC 1 1 ", 90);
		// For a line state 1 JC 1 1 4194304 the split gives six words and index 5 yields 4194304,
		// which must lie strictly inside the file's length.
		int offset = Integer.parseInt(recovery.split(" ")[5]);
		assertTrue(recovery, offset > 0 && offset < big.length);
		device.await("state 2 JC", 90);
		// Five more seconds let any duplicate completion report arrive; exactly one state 2 JC
		// line must be recorded.
		Thread.sleep(5000);
		assertEquals(1, count("state 2 JC"));
		org.junit.Assert.assertArrayEquals(big, Files.readAllBytes(new File(run, "big.bin").toPath()));
		assertTrue(new File(run, "after.txt").exists());
	}
}
