/*
 * Runs a FILE listener limited to the hl7 extension against a Peer, seeding requests and one
 * existing response. It then checks which requests are forwarded once and what lands in the
 * response folder.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class FileToTcpTest extends BridgeCase {

	@Test
	public void eachNewRequestFileIsSentOnceAndAnswered() throws Exception {
		Peer peer = new Peer();
		File requests = tmp.newFolder("requests");
		File responses = tmp.newFolder("responses");
		write(new File(requests, "plain.hl7"), MESSAGE);
		// The extension match ignores case, and a framed request gets a framed response that ends
		// at the end block, without the carriage return.
		write(new File(requests, "framed.HL7"), START + MESSAGE + END);
		write(new File(requests, "other.txt"), MESSAGE);
		write(new File(requests, "answered.hl7"), MESSAGE);
		// A request that already has a response file is never sent, and its response is left as it
		// was.
		write(new File(responses, "answered.hl7"), "answered");
		start("", "lab", fileListener(requests, responses)
				+ "listener.file.ext=hl7\nsender.type=TCP/IP\nsender.send-to.address=localhost\nsender.send-to.port="
				+ peer.server.getLocalPort() + "\n");
		File framed = new File(responses, "framed.HL7");
		await("both replies", () -> read(framed).endsWith("\u001c") && peer.messages.size() == 2);
		// Waits past two poll intervals, so a second send of any file would show up in
		// peer.messages.
		Thread.sleep(2500);
		assertEquals(Arrays.asList(MESSAGE, MESSAGE), peer.messages);
		assertEquals(Peer.ACK, read(new File(responses, "plain.hl7")));
		assertEquals(START + Peer.ACK + "\u001c", read(framed));
		assertEquals("answered", read(new File(responses, "answered.hl7")));
		assertEquals(MESSAGE, read(new File(requests, "other.txt")));
		assertFalse(new File(responses, "other.txt").exists());
	}

}
