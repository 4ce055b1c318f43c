/*
 * Checks the request lines that the TCP/IP HTTP adapter and the WES authentication adapter send
 * when an HTTP proxy is configured. Before each test, the http.proxyHost and http.proxyPort system
 * properties are pointed at a local ServerSocket. An adapter then writes four bytes, and the
 * header lines are read from the first connection that socket accepts. After each test, the proxy
 * properties and the static basic authorization are cleared so they do not carry into other tests.
 */
package com.ibm.mqe.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mqe.MQeProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The requests of the HTTP adapters as a proxy receives them. */
public class MQeHttpAdaptersTest {
	ServerSocket proxy;

	@Before
	public void startProxy() throws Exception {
		// Port 0 lets the system choose a free port; a backlog of 1 suffices because each test
		// accepts a single connection.
		proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	@After
	public void stopProxy() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		MQeWESAuthenticationAdapter.setBasicAuthorization(null);
		proxy.close();
	}

	/** Writes through a new adapter of the class, to a servlet given as a full URL; the header lines the proxy reads. */
	List<String> request(String adapterClass) throws Exception {
		MQeProperties props = new MQeProperties();
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_CLASS, adapterClass);
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_ADDRESS, "server.example");
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_PORT, "8082");
		props.setProperty(MQeCommunicationsAdapter.COMMS_ADAPTER_SERVLET, "http://server.example:8082/mqe");
		MQeCommunicationsAdapter adapter = MQeCommunicationsAdapter.createNewAdapter(props);
		adapter.open();
		adapter.writeData("data".getBytes("US-ASCII"));
		List<String> lines = new ArrayList<String>();
		try (Socket socket = proxy.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			// Reading stops at the first empty line, which ends the HTTP header, so the "data"
			// body is never collected.
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				lines.add(line);
			}
		}
		adapter.close();
		return lines;
	}

	@Test
	public void aServletGivenAsAFullUrlIsRequestedAsItIs() throws Exception {
		// In the proxy form of the request line, the servlet URL appears exactly as given.
		assertEquals("POST http://server.example:8082/mqe HTTP/1.0", request(MQeTcpipHttpAdapter.class.getName()).get(0));
	}

	@Test
	public void longCredentialsGoOnOneHeaderLine() throws Exception {
		// These 59 bytes encode to 80 Base64 characters, past the 76 at which MIME-style encoders
		// break lines, so the check shows the header is not split.
		String credentials = "a-user-with-a-long-name:and-a-password-of-forty-characters!";
		MQeWESAuthenticationAdapter.setBasicAuthorization(credentials);
		List<String> lines = request(MQeWESAuthenticationAdapter.class.getName());
		assertEquals("POST http://server.example:8082/mqe HTTP/1.0", lines.get(0));
		assertTrue(lines.toString(), lines.contains("Proxy-Authorization: Basic "
			+ Base64.getEncoder().encodeToString(credentials.getBytes("US-ASCII"))));
	}
}
