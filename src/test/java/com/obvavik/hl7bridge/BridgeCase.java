package com.obvavik.hl7bridge;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the bridge the way it starts itself, Manager.main with an hl7bridge.config and
 * connection files written to a temporary folder, talks to it over loopback and shuts it down
 * after each test.
 */
public abstract class BridgeCase {

	public static final String MESSAGE = "MSH|^~\\&|LAB|HOSP|||20261217||ORU^R01|1|P|2.3.1\rPID|1||123\r";
	public static final String START = "\u000b";
	public static final String END = "\u001c\r";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File logs;

	@After
	public void shutDown() {
		new Manager.ShutdownManager().run();
	}

	/**
	 * Writes hl7bridge.config (with an absolute logs folder, then the extra lines, which win) and
	 * one NAME.properties file for each name and body pair, then runs Manager.main.
	 */
	protected void start(String config, String... connections) throws IOException {
		File dir = tmp.getRoot();
		logs = new File(dir, "logs");
		logs.mkdirs();
		new File(dir, "connections").mkdirs();
		File configFile = new File(dir, "hl7bridge.config");
		write(configFile, "hl7bridge.props.dir=connections\nhl7bridge.logs.dir=" + logs.getAbsolutePath()
				+ "\nhl7bridge.log.level=VERBOSE\n" + config);
		for (int i = 0; i < connections.length; i += 2) {
			write(new File(dir, "connections/" + connections[i] + ".properties"), connections[i + 1]);
		}
		Manager.main(new String[] { configFile.getAbsolutePath() });
	}

	/** The head of the BadPropertyException message for the key in connection NAME's file. */
	protected String problem(String key, String connection) {
		return "Problem reading property '" + key + "' from file '" + tmp.getRoot() + "/connections/" + connection
				+ ".properties': ";
	}

	protected String errors() {
		return read(new File(logs, "error.txt"));
	}

	/** The keys of an enabled TCP/IP listener on the port. */
	public static String tcpListener(Object port) {
		return "listener.type=TCP/IP\nlistener.title=test\nlistener.enabled=true\nlistener.listen-on-port=" + port
				+ "\nlistener.accept-from=*\nlistener.read-timeout=10\n";
	}

	/** The keys of a FILE listener polling each second. */
	public static String fileListener(File requests, File responses) {
		return "listener.type=FILE\nlistener.title=test\nlistener.enabled=true\nlistener.request.dir=" + requests
				+ "\nlistener.response.dir=" + responses + "\nlistener.check_interval_in_seconds=1\n";
	}

	/** The keys of a FILE sender saving into the folder. */
	public static String fileSender(File destination) {
		return "sender.type=FILE\nsender.destination.dir=" + destination + "\n";
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Connects once the listener, started on its own thread, is up. */
	public static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("localhost", port);
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Sends each message framed on one socket and returns the reply to each. */
	public static List<String> mllp(int port, String... messages) throws Exception {
		List<String> replies = new ArrayList<>();
		try (Socket socket = connect(port)) {
			for (String message : messages) {
				socket.getOutputStream().write((START + message + END).getBytes(StandardCharsets.ISO_8859_1));
				replies.add(reply(socket.getInputStream()));
			}
		}
		return replies;
	}

	/** Reads up to and with the end block and carriage return, or to the end of the stream. */
	public static String reply(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while (sb.indexOf(END) < 0 && (c = in.read()) >= 0) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The file's text, or "" where it cannot be read. */
	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return "";
		}
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 200) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * An MLLP receiver on an ephemeral loopback port: keeps each message it gets and answers each
	 * with ACK, framed.
	 */
	public static class Peer extends Thread {

		public static final String ACK = "MSH|^~\\&|PEER|||||ACK|1|P|2.3.1\rMSA|AA|1\r";

		public final ServerSocket server = new ServerSocket(0);
		public final List<String> messages = new CopyOnWriteArrayList<>();

		public Peer() throws IOException {
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					try (Socket socket = server.accept()) {
						InputStream in = socket.getInputStream();
						OutputStream out = socket.getOutputStream();
						String message;
						while ((message = reply(in)).endsWith(END)) {
							messages.add(message.substring(message.indexOf(START) + 1, message.length() - END.length()));
							out.write((START + ACK + END).getBytes(StandardCharsets.ISO_8859_1));
						}
					}
				}
			} catch (IOException e) {
				// the test is over
			}
		}
	}

}
