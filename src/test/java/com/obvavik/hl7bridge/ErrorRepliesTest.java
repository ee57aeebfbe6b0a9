/*
 * Checks the error ACK the bridge returns when it cannot deliver. One case is a TCP/IP sender
 * aimed at a port with nothing listening, used behind both a TCP/IP and a FILE listener. The other
 * is a TCP/IP listener whose one-second read timeout passes before any message arrives. Every
 * reply must match one fixed pattern that differs only in the MSA text.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

public class ErrorRepliesTest extends BridgeCase {

	private static void assertError(String expected, String reply) {
		// The error ACK is unframed, ends each segment with CRLF, has a 14-digit timestamp in
		// MSH-7, and carries code 207 with table HL70357 in both MSA and ERR.
		assertTrue(reply, reply.matches("MSH\\|\\^~\\\\&\\|\\|\\|\\|\\|\\d{14}\\|\\|ACK\\^\\|\\|P\\|2\\.3\\.1\\|\r\n"
				+ "MSA\\|AE\\|\\|" + expected + "\\|\\|\\|207\\^\\^HL70357\\|\r\nERR\\|\\^\\^\\^207\\^\\^HL70357\\|\r\n"));
	}

	@Test
	public void failuresAreAnsweredWithAnErrorAck() throws Exception {
		// freePort closes its probe socket, so nothing listens on this port and each connection
		// attempt is refused.
		String deadSender = "sender.type=TCP/IP\nsender.send-to.address=localhost\nsender.send-to.port=" + freePort() + "\n";
		String refused = "Unable to connection via TCP/IP Cause: Connection refused";
		File requests = tmp.newFolder("requests");
		File responses = tmp.newFolder("responses");
		write(new File(requests, "a.hl7"), MESSAGE);
		int dead = freePort();
		int slow = freePort();
		start("",
				"dead", tcpListener(dead) + deadSender,
				"slow", tcpListener(slow).replace("read-timeout=10", "read-timeout=1") + fileSender(tmp.getRoot()),
				"filed", fileListener(requests, responses) + deadSender);
		// The sender connects before anything is read, so the reply needs no message.
		try (Socket socket = connect(dead)) {
			assertError(refused, reply(socket.getInputStream()));
		}
		try (Socket socket = connect(slow)) {
			// The slow listener waits one second for a message, and none is sent.
			assertError("Link Timeout", reply(socket.getInputStream()));
		}
		File response = new File(responses, "a.hl7");
		await("the response file", () -> read(response).endsWith("\r\n"));
		assertError(refused, read(response));
	}

}
