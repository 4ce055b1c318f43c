package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device management server, which cannot be had: a small server written from
 * the device agent's side of the protocol. It enrols devices, hands out the jobs that the user
 * puts in its folder, serves files and records what the agents report.
 * <p>
 * Its folder holds {@code jobs/*.job}, taken in name order, one job a file for any device;
 * {@code files/*}, served by plain GET as {@code /files/<name>} or sent in ranges by putFile; and {@code reports.log}, where
 * each report of an agent is written as a line, with the inventory of a job in
 * {@code inventory-<job>.xml}. A job handed out moves to {@code jobs/<device>/}, where it stays,
 * and a server started again on the folder finds it, until the agent completes, refuses or is told
 * to terminate it; it is then renamed {@code <job>.done}. A job file holds one command a line: the
 * form-encoded reply that carries it ({@code cmd=executeCommand&command=...}), or
 * {@code putFile <target path> <file under files/> [attributes]} for a file download. A first line
 * {@code scheduleJob <parameters>} adds to the schedule; a line {@code statusCode=606&srvURL=<url>}
 * alone sends the agent to another server.
 * <pre>
 * ManagementServer port folder [user:password]
 * </pre>
 */
public class ManagementServer implements Runnable {

	final File folder;
	final String credentials;
	final ServerSocket socket;
	/** Downloads go in ranges of this many bytes. */
	static final int RANGE = 16 * 1024;

	/** The job each device has until it reports the job complete. */
	final Map<String, Job> jobs = new HashMap<String, Job>();

	/** A job: its id, its commands, the next one to send and the offset reached in a download. */
	static class Job {
		File file;
		String id;
		String schedule = "";
		List<String> commands = new ArrayList<String>();
		int next;
		int offset;
		boolean started;
		boolean ended;
	}

	public ManagementServer(int port, File folder, String credentials) throws IOException {
		this("127.0.0.1", port, folder, credentials);
	}

	public ManagementServer(String host, int port, File folder, String credentials) throws IOException {
		this.folder = folder;
		this.credentials = credentials;
		socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		new File(folder, "jobs").mkdirs();
		new File(folder, "files").mkdirs();
		for (File device : new File(folder, "jobs").listFiles()) {
			File[] taken = jobFiles(device);
			if (taken != null && taken.length > 0) {
				jobs.put(device.getName(), read(taken[0]));
			}
		}
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				try {
					serve(s.getInputStream(), s.getOutputStream());
				} finally {
					s.close();
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return c < 0 && b.length() == 0 ? null : b.toString();
	}

	static Map<String, String> form(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	synchronized void report(String text) throws IOException {
		FileWriter out = new FileWriter(new File(folder, "reports.log"), true);
		out.write(text + "\n");
		out.close();
	}

	void serve(InputStream in, OutputStream out) throws Exception {
		String request = line(in);
		if (request == null) {
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		for (String h; (h = line(in)) != null && h.length() > 0;) {
			int colon = h.indexOf(':');
			headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
		}
		byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
		new DataInputStream(in).readFully(body);
		String[] parts = request.split(" ");
		String path = parts[1];

		if (parts[0].equals("GET") && path.startsWith("/files/")) {
			reply(out, "200 OK", "application/octet-stream", Files.readAllBytes(new File(folder, path.substring(1)).toPath()));
			return;
		}
		if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"))).equals(headers.get("authorization"))) {
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"dms\"\r\nContent-Type: text/plain\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			return;
		}
		Map<String, String> fields = form(new String(body, "UTF-8"));
		File page = new File(folder, "enrolment.html");
		if (parts[0].equals("GET") || path.startsWith("/enrol")) {
			// enrolment: any status with the message header completes it; with a form page in the
			// folder the agent is first redirected to the page, whose form it posts
			fields.putAll(form(path.indexOf('?') < 0 ? "" : path.substring(path.indexOf('?') + 1)));
			if (page.exists() && parts[0].equals("GET") && !path.startsWith("/enrol")) {
				out.write(("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + port() + "/enrol?DMSURL=none&step=form\r\n"
					+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			} else if (page.exists() && parts[0].equals("GET")) {
				reply(out, "200 OK", "text/html", Files.readAllBytes(page.toPath()));
			} else {
				report("enrol " + (fields.containsKey("DEVICE_NAME") ? fields.get("DEVICE_NAME") : "form " + fields.get("UniqueIDWithinDCM")));
				out.write(("HTTP/1.1 200 OK\r\nX-PvCClientStackSysMgmtAgent-message: \r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			}
			return;
		}
		String device = fields.get("DEVICE_NAME");
		synchronized (this) {
			String answer = answer(device, fields);
			Job job = jobs.get(device);
			if (!answer.startsWith("putFile ")) {
				// a command carries its step, which the agent reports when it recovers
				String step = answer.startsWith("cmd=") && job != null && job.next > 0 && job.commands.contains(answer)
					? "X-DMS-JobStep: " + job.next + "\r\n" : "";
				byte[] data = answer.getBytes("UTF-8");
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-www-form-urlencoded\r\n" + step
					+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				out.write(data);
				return;
			}
			// the next range of a download, from the offset reached
			String[] file = answer.split(" ");
			byte[] data = Files.readAllBytes(new File(folder, "files/" + file[2]).toPath());
			int start = Math.min(job.offset, data.length), end = Math.min(data.length, start + RANGE);
			String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream; name=\"" + URLEncoder.encode(file[1], "UTF-8") + "\"\r\n"
				+ "Content-Range: bytes " + start + "-" + (end - 1) + "/" + data.length + "\r\n"
				+ (file.length > 3 ? "X-DMS-putFileAttribute: " + file[3] + "\r\n" : "")
				+ "X-DMS-JobStep: " + (job.next + 1) + "\r\n"
				+ "Content-Length: " + (end - start) + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes("US-ASCII"));
			out.write(data, start, end - start);
			job.offset = end;
			if (end >= data.length) {
				job.next++;
				job.offset = 0;
			}
		}
	}

	static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(body);
	}

	/** The reply to one report of the agent: the next command of its job, or nothing. */
	synchronized String answer(String device, Map<String, String> fields) throws IOException {
		String cmd = fields.get("cmd");
		if ("informCltState".equals(cmd)) {
			String state = fields.get("cltState");
			report("state " + state + " " + fields.get("jobID") + " " + fields.get("cltStateInfo_1") + " "
				+ fields.get("cltStateInfo_2") + " " + fields.get("cltStateInfo_3")
				+ (fields.containsKey("statusCode") ? " " + fields.get("statusCode") + "/" + fields.get("statusLevel") : "")
				+ (fields.containsKey("inventoryResults") ? " inventory " + fields.get("inventoryResults").length() : ""));
			if (fields.containsKey("inventoryResults")) {
				Files.write(new File(folder, "inventory-" + fields.get("jobID") + ".xml").toPath(), fields.get("inventoryResults").getBytes("UTF-8"));
			}
			Job job = jobs.get(device);
			if ("3".equals(state) || "0".equals(state)) {
				// a job not reported complete is scheduled again, so that the agent can recover it
				if (job == null) {
					job = nextJob(device);
				}
				if (job == null) {
					return "";
				}
				jobs.put(device, job);
				if (job.schedule.startsWith("statusCode=606")) {
					end(device);
					return job.schedule;
				}
				job.started = false;
				return "cmd=scheduleJob&jobID=" + job.id + "&protocolVersion=RDMI1.1&time=0&size=0&rebootFlag=0"
					+ "&maintenanceMode=0&jobType=1" + job.schedule;
			}
			if ("1".equals(state) && job != null) {
				// requesting the job: 0 from its start, 1 again at the step and offset reported, 2 from
				// the step after it
				int recovery = Integer.parseInt(fields.get("cltStateInfo_1"));
				int step = Integer.parseInt(fields.get("cltStateInfo_2"));
				job.next = recovery == 1 ? step - 1 : recovery == 2 ? step : 0;
				job.offset = recovery == 1 ? Integer.parseInt(fields.get("cltStateInfo_3")) : 0;
				job.started = true;
				job.ended = false;
				return "cmd=startJob&jobID=" + job.id + "&statusLevel=0";
			}
			if ("2".equals(state) && job != null && job.id.equals(fields.get("jobID"))) {
				end(device);
			}
			return "";
		}
		// an acknowledgement: the next command of the job
		String selection = "";
		for (int i = 1; fields.containsKey("userSelection_" + i); i++) {
			selection += " " + fields.get("userSelection_" + i);
		}
		report("ack " + fields.get("statusCode") + "/" + fields.get("statusLevel") + selection);
		Job job = jobs.get(device);
		if (job != null && !job.started && "2".equals(fields.get("statusLevel"))) {
			// the agent refused the job it was scheduled
			end(device);
			return "";
		}
		if (job == null || !job.started || job.ended) {
			return "";
		}
		if (job.next < job.commands.size()) {
			String command = job.commands.get(job.next);
			if (!command.startsWith("putFile ")) {
				job.next++;
			}
			if (command.startsWith("cmd=terminateJob")) {
				end(device);
			}
			return command;
		}
		job.ended = true;
		return "cmd=endJob&jobID=" + job.id + "&compFlag=1";
	}

	/** The job files of a folder in name order, or null when it is no folder. */
	static File[] jobFiles(File dir) {
		File[] files = dir.listFiles(new java.io.FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".job");
			}
		});
		if (files != null) {
			Arrays.sort(files);
		}
		return files;
	}

	/** Takes the first job file of the folder for the device: it moves to the device's folder. */
	Job nextJob(String device) throws IOException {
		File[] files = jobFiles(new File(folder, "jobs"));
		if (files.length == 0) {
			return null;
		}
		File taken = new File(folder, "jobs/" + device + "/" + files[0].getName());
		taken.getParentFile().mkdirs();
		files[0].renameTo(taken);
		return read(taken);
	}

	/** Ends the device's job: its file is kept as done. */
	void end(String device) {
		Job job = jobs.remove(device);
		job.file.renameTo(new File(job.file.getParentFile(), job.id + ".done"));
	}

	static Job read(File file) throws IOException {
		Job job = new Job();
		job.file = file;
		job.id = file.getName().replace(".job", "");
		for (String l : Files.readAllLines(file.toPath())) {
			l = l.trim();
			if (l.startsWith("scheduleJob ")) {
				job.schedule = "&" + l.substring(12).trim();
			} else if (l.startsWith("statusCode=606")) {
				job.schedule = l;
			} else if (l.length() > 0) {
				job.commands.add(l);
			}
		}
		return job;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: ManagementServer port folder [user:password]");
			return;
		}
		ManagementServer server = new ManagementServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("management server on port " + server.port());
		server.run();
	}
}
