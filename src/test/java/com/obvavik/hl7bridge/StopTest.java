package com.obvavik.hl7bridge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Apart from the other startup tests, so that no earlier failure has made the emergency log.
 */
public class StopTest extends BridgeCase {

	@Test
	public void stopClosesTheListeners() throws Exception {
		int port = freePort();
		start("", "on", tcpListener(port)
				+ fileSender(tmp.getRoot()));
		mllp(port, MESSAGE);
		Manager.stop();
		// A socket blocked in accept is released by the listener's thread, soon after the close.
		await("the port to be free", () -> {
			try {
				new ServerSocket(port).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		assertTrue(read(new File(logs, "log.txt")).contains("Closing HL7 Bridge Manager"));
	}

}
