/*
 * Runs the example's main class in a child JVM with the test's classpath, telling it to listen on
 * a local port, and blocks until the child prints a line starting with "listening". Tests then
 * reach it through address and end it with stop.
 */
package examples;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The example started in another JVM as a queue manager that listens on a free local port. */
class ExampleServer {
	final Process process;
	final int port;

	ExampleServer(File folder, String qmName, String adapter) throws Exception {
		// An adapter name containing "Udp" gets a free UDP port; any other name gets a free TCP
		// port.
		this(folder, qmName, adapter, adapter.contains("Udp") ? freeUdpPort() : freeTcpPort());
	}

	ExampleServer(File folder, String qmName, String adapter, int port) throws Exception {
		this.port = port;
		process = example(folder.getPath(), qmName, "listen", String.valueOf(port), adapter).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("listening")) {
		}
		// A null line means the child's output ended before it printed any "listening" line.
		if (line == null) {
			throw new IllegalStateException("the example server did not start");
		}
	}

	String address(String adapter) {
		return adapter + ":127.0.0.1:" + port;
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** The example's command in another JVM, its error output with its output. */
	static ProcessBuilder example(String... args) {
		List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "examples.MQeExample"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	static int freeTcpPort() throws Exception {
		// Port 0 lets the system pick a free port, which is closed again so the child can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static int freeUdpPort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
