/*
 * Runs the device script as a child process on a run folder and two ports, and lets tests read the
 * server's report lines, drop job files, call the config page over HTTP and end the process.
 */
package com.ibm.osg.service.deviceagentconfig;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** The device started as the README starts it, with its stand-in server, in a run folder. */
class Device {
	final File run;
	final int serverPort;
	final int httpPort;
	final Process process;

	Device(File run) throws Exception {
		this(run, "");
	}

	Device(File run, String credentials) throws Exception {
		// One free port goes to the script for the server and one for the device's HTTP page;
		// credentials default to the empty string.
		this(run, credentials, freePort(), freePort());
	}

	Device(File run, String credentials, int serverPort, int httpPort) throws Exception {
		this.run = run;
		this.serverPort = serverPort;
		this.httpPort = httpPort;
		File root = new File("..").getCanonicalFile();
		// Output and errors both go to a log named after the run folder and placed beside it, so a
		// folder called run logs to run.log.
		process = new ProcessBuilder("bash", new File(root, "stubs/device.sh").getPath(), run.getPath(),
			String.valueOf(serverPort), String.valueOf(httpPort), credentials)
			.redirectErrorStream(true).redirectOutput(new File(run.getParentFile(), run.getName() + ".log")).start();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port, and closing the socket frees it for
		// the script.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	List<String> reports() throws Exception {
		File log = new File(run, "server/reports.log");
		return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
	}

	/** Waits until the server has recorded a report that starts with the text. */
	String await(String start, int seconds) throws Exception {
		return await(new File(run, "server/reports.log"), start, seconds);
	}

	static String await(File log, String start, int seconds) throws Exception {
		// Checks five times a second, so 60 seconds allows up to 300 reads, and returns the first
		// matching line in file order.
		for (int i = 0; i < seconds * 5; i++) {
			for (String line : log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList()) {
				if (line.startsWith(start)) {
					return line;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no report " + start + " in " + (log.exists() ? Files.readAllLines(log.toPath()) : "[]"));
	}

	void job(String name, String text) throws Exception {
		File jobs = new File(run, "server/jobs");
		jobs.mkdirs();
		// The text is written under .tmp and renamed to .job only after the writer is closed, so a
		// .job file appears only once it is complete.
		File tmp = new File(jobs, name + ".tmp");
		FileWriter out = new FileWriter(tmp);
		out.write(text);
		out.close();
		tmp.renameTo(new File(jobs, name + ".job"));
	}

	String page(String method, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/deviceagentconfig").openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = c.getInputStream();
		// The \A delimiter matches only at the start of input, so next returns the whole body, and
		// an empty body gives "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text;
	}

	/** Kills the framework by its process id, as when the device loses power; the device command ends. */
	void powerOff() throws Exception {
		String pid = new String(Files.readAllBytes(new File(run, "felix.pid").toPath()), "US-ASCII").trim();
		new ProcessBuilder("kill", "-9", pid).start().waitFor();
		process.waitFor();
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
