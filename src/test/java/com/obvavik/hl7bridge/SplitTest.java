/*
 * Checks that a FILE listener with splitting on cuts a large request into parts, sends each part
 * through a FILE sender, and rejoins the responses into one file, restoring the request. A second
 * connection whose split size sits too close to the threshold must be reported at startup, with
 * its key and file, in the error log.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SplitTest extends BridgeCase {

	/** COUNT messages, each with an OBX of SIZE characters. */
	private static String batch(int count, int size) {
		StringBuilder batch = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// Each message is about 48 bytes of MSH and 11 of OBX head, plus the filler and a CR:
			// 6 by 250 gives 310 bytes each, 1860 in all, and 1 by 2000 gives 2060, both above the
			// 1500 threshold.
			batch.append("MSH|^~\\&|LAB|HOSP|||20261217||ORU^R01|" + i + "|P|2.3.1\rOBX|1|TX|||" + "x".repeat(size) + "\r");
		}
		return batch.toString();
	}

	@Test
	public void aLargeFileIsSentInPartsAndRejoined() throws Exception {
		File requests = tmp.newFolder("requests");
		File responses = tmp.newFolder("responses");
		File received = tmp.newFolder("received");
		String batch = batch(6, 250);
		String single = batch(1, 2000);
		File big = new File(requests, "batch.hl7");
		write(big, batch);
		// A name with no extension, and a part that is still above the threshold.
		write(new File(requests, "notes"), batch);
		write(new File(requests, "single.hl7"), single);
		// A threshold of 1500 with a size of 500 leaves exactly the required gap of 1000 bytes;
		// 501 leaves 999, so tooclose is rejected.
		String split = "listener.split=true\nlistener.split.threshold=1500\nlistener.split.rejoin=true\n";
		start("",
				"batch", fileListener(requests, responses) + split + "listener.split.size=500\n" + fileSender(received),
				"tooclose", fileListener(requests, responses) + split + "listener.split.size=501\n" + fileSender(received));
		assertTrue(errors(), errors().contains(problem("listener.split.size", "tooclose")
				+ "Must be at least 1000 bytes less than split threshold"));
		// The joined response is closed before the joined request, which the split had deleted.
		await("the rejoined files", () -> read(new File(responses, "batch.hl7")).split("MSA\\|AA\\|", -1).length == 4
				&& read(big).equals(batch)
				&& read(new File(responses, "notes.")).split("MSA\\|AA\\|", -1).length == 4
				&& read(new File(requests, "notes.")).equals(batch)
				&& read(new File(responses, "single.hl7")).split("MSA\\|AA\\|", -1).length == 2
				&& read(new File(requests, "single.hl7")).equals(single));
		// Three parts each for batch and notes, because each rejoined response holds three AA
		// acknowledgements, and one part for single make seven saved files.
		assertEquals(7, received.list().length);
		// Only the three restored requests remain, so no part file is left behind; notes comes
		// back with a trailing dot.
		assertEquals(3, requests.list().length);
		assertEquals(3, responses.list().length);
	}

}
