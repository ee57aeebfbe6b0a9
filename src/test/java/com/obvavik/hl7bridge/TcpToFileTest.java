package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TcpToFileTest extends BridgeCase {

	@Test
	public void eachFramedMessageIsSavedAndAcknowledged() throws Exception {
		int port = freePort();
		File received = tmp.newFolder("received");
		start("", "lab", tcpListener(port) + fileSender(received));
		String second = MESSAGE.replace("PID|1||123", "PID|1||456");
		List<String> replies = mllp(port, MESSAGE, second);
		for (String reply : replies) {
			assertTrue(reply, reply.matches("\u000bMSH\\|\\^~\\\\&\\|HL7 Bridge\\|\\|\\|\\|\\d{14}\\|\\|ACK\\^\\|\\|P\\|2\\.3\\.1\\|\r"
					+ "MSA\\|AA\\|\\|Message\\(s\\) saved to file system for future processing\\|\r\u001c\r"));
		}
		File[] saved = received.listFiles();
		Arrays.sort(saved);
		assertEquals(2, saved.length);
		assertEquals(MESSAGE, read(saved[0]));
		assertEquals(second, read(saved[1]));
		// A full disk: the next file, the first block of the second connection, gets no ack.
		for (int i = -1; i < 10; i++) {
			String time = LocalDateTime.now().plusSeconds(i).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
			Files.createSymbolicLink(new File(received, "r" + time + "-2-1.hl7").toPath(), Paths.get("/dev/full"));
		}
		assertEquals("", mllp(port, MESSAGE).get(0));
	}

}
