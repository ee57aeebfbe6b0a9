/*
 * Starts the bridge with good and bad connection files and checks how startup reacts. Good
 * connections run, and each bad one is reported in error.txt with its key and file. A disabled or
 * host-restricted listener serves nobody. An unknown log level stops startup altogether and is
 * reported in an emergency log in the working directory.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class StartupTest extends BridgeCase {

	@Test
	public void startsEachGoodConnectionAndReportsTheOthers() throws Exception {
		// Each port is found free and then released, so the bridge can bind it at start.
		int on = freePort();
		int off = freePort();
		int guarded = freePort();
		start("",
				"on", tcpListener(on) + fileSender(tmp.getRoot()),
				"guarded", tcpListener(guarded).replace("accept-from=*", "accept-from=127.0.0.2") + fileSender(tmp.getRoot()),
				"off", tcpListener(off).replace("enabled=true", "enabled=false") + fileSender(tmp.getRoot()),
				"pigeon", tcpListener(freePort()) + "sender.type=PIGEON\n",
				"untitled", tcpListener(freePort()).replace("listener.title=test\n", "") + fileSender(tmp.getRoot()));
		// The good connection answers with AA even though other connections in the same run
		// failed.
		assertTrue(mllp(on, MESSAGE).get(0).contains("MSA|AA||"));
		try {
			// A plain Socket is used instead of connect, which keeps retrying for ten seconds (100
			// tries, 100 ms apart).
			new Socket("localhost", off).close();
			fail("a disabled listener listens");
		} catch (IOException expected) {
		}
		// A client from another host than accept-from is closed at once.
		try (Socket refused = connect(guarded)) {
			// If the listener kept the socket open, the timeout makes read throw and fail the test
			// instead of hanging.
			refused.setSoTimeout(5000);
			// -1 is end of stream: the listener closed the socket without sending anything.
			assertEquals(-1, refused.getInputStream().read());
		}
		String errors = errors();
		// An unknown sender type is reported under sender.type together with the accepted values.
		assertTrue(errors, errors.contains(problem("sender.type", "pigeon") + "Unrecognized value expecting 'TCP/IP', 'HTTP'"));
		assertTrue(errors, errors.contains(problem("listener.title", "untitled") + "Required value not found"));
	}

	@Test
	public void unknownLogLevelStopsStartup() throws Exception {
		start("hl7bridge.log.level=LOUD\n", "on", tcpListener(freePort()) + fileSender(tmp.getRoot()));
		// The emergency log is read from the working directory rather than the temporary folder,
		// so it may also hold text from earlier runs.
		String emergency = read(new File("hl7bridge-emergency-log.txt"));
		assertTrue(emergency, emergency.contains("Problem starting the HL7 Bridge: Unrecognized logging level 'LOUD'"));
		// Startup stops before any log.txt is written to the logs folder.
		assertFalse(new File(tmp.getRoot(), "logs/log.txt").exists());
	}

	@Test
	public void badValuesAreReportedWithTheirKeyAndFile() throws Exception {
		// missing is never created, so both the destination folder and the key file point to
		// nothing.
		File missing = new File(tmp.getRoot(), "missing");
		start("",
				"port", tcpListener("25x") + fileSender(tmp.getRoot()),
				"timeout", tcpListener(freePort()).replace("read-timeout=10", "read-timeout=2147484") + fileSender(tmp.getRoot()),
				"interval", fileListener(tmp.newFolder("in"), tmp.newFolder("out")).replace("seconds=1", "seconds=0") + fileSender(tmp.getRoot()),
				"sendport", tcpListener(freePort()) + "sender.type=TCP/IP\nsender.send-to.address=localhost\nsender.send-to.port=x\n",
				"destination", tcpListener(freePort()) + fileSender(missing),
				"url", tcpListener(freePort()) + "sender.type=HTTP\nsender.send-to.http-address=nowhere\n",
				"nokey", tcpListener(freePort()) + "sender.type=HTTPS\nsender.send-to.http-address=https://localhost/\n"
						+ "sender.send-to.pkcs8-rsa-key=" + missing + "\n");
		String errors = errors();
		// 2147483 is Integer.MAX_VALUE divided by 1000, rounded down, and 2147484 is one past it.
		// An HTTPS sender with a key but no client certificate is reported for the missing
		// certificate, not for the missing key file.
		String[] expected = {
				problem("listener.listen-on-port", "port") + "Bad format for port number, '25x' is not a whole number",
				problem("listener.read-timeout", "timeout") + "Bad value for read timeout, '2147484' is not in the range of 0 - 2147483",
				problem("listener.check_interval_in_seconds", "interval") + "Must be at least 1 seconds",
				problem("sender.send-to.port", "sendport") + "Bad format for port number, 'x' is not a whole number",
				problem("sender.destination.dir", "destination") + "Directory '" + missing + "' not found",
				problem("sender.send-to.http-address", "url") + "Bad format for url, 'nowhere' is not a valid http address",
				problem("sender.send-to.client-https-certificate", "nokey") + "Required value not found" };
		// All seven problems have to appear in error.txt from this one start.
		for (String line : expected) {
			assertTrue(errors, errors.contains(line));
		}
	}

}
