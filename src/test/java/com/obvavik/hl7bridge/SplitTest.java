package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SplitTest extends BridgeCase {

	@Test
	public void aLargeFileIsSentInPartsAndRejoined() throws Exception {
		File requests = tmp.newFolder("requests");
		File responses = tmp.newFolder("responses");
		File received = tmp.newFolder("received");
		StringBuilder batch = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			batch.append("MSH|^~\\&|LAB|HOSP|||20261217||ORU^R01|" + i + "|P|2.3.1\rOBX|1|TX|||" + "x".repeat(250) + "\r");
		}
		File big = new File(requests, "batch.hl7");
		write(big, batch.toString());
		String split = "listener.split=true\nlistener.split.threshold=1500\nlistener.split.rejoin=true\n";
		start("",
				"batch", fileListener(requests, responses) + split + "listener.split.size=500\n" + fileSender(received),
				"tooclose", fileListener(requests, responses) + split + "listener.split.size=501\n" + fileSender(received));
		assertTrue(errors(), errors().contains(problem("listener.split.size", "tooclose")
				+ "Must be at least 1000 bytes less than split threshold"));
		File answer = new File(responses, "batch.hl7");
		// The joined response is closed before the joined request, which the split had deleted.
		await("the rejoined files", () -> read(answer).split("MSA\\|AA\\|", -1).length == 4
				&& read(big).equals(batch.toString()));
		assertEquals(3, received.list().length);
		assertEquals(1, requests.list().length);
		assertEquals(1, responses.list().length);
	}

}
