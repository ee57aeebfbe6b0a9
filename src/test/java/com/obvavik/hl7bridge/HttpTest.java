/*
 * Drives the HTTP and HTTP_RAW senders at an in-process web server. Its handler, answer, records
 * each body in POSTED under the request URI and replies with LF-separated segments. A FILE
 * listener feeds the form sender and a TCP/IP listener feeds the raw one. The test checks both the
 * relayed replies, where LF has become CR, and the exact bodies posted.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpTest extends BridgeCase {

	/** What each path of the test's web servers was sent, and with what Content-Type. */
	static final Map<String, String> POSTED = new ConcurrentHashMap<>();

	private HttpServer server;

	@After
	public void stopServers() {
		server.stop(0);
	}

	/** Keeps the request body and answers with a two-line reply naming the path. */
	static void answer(HttpExchange exchange) throws java.io.IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		// The stored value is the Content-Type, a space, then the body, so readers split it at the
		// first space.
		POSTED.put(exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
		byte[] reply = ("MSH|^~\\&|WEB\nMSA|AA|" + exchange.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.ISO_8859_1);
		// Declaring the byte count as the content length lets the client read the whole reply
		// without waiting for the connection to close.
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** A web server on a loopback port, answering each request as answer does. */
	static HttpServer server() throws java.io.IOException {
		// Port 0 takes any free loopback port, and a backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", HttpTest::answer);
		server.start();
		return server;
	}

	@Test
	public void formAndRawPostsRelayTheReply() throws Exception {
		server = server();
		String url = "http://localhost:" + server.getAddress().getPort();
		File requests = tmp.newFolder("requests");
		File responses = tmp.newFolder("responses");
		write(new File(requests, "lab 1.hl7"), MESSAGE);
		int port = freePort();
		start("",
				"form", fileListener(requests, responses) + "sender.type=HTTP\nsender.send-to.http-address=" + url
						+ "/form\nsender.account.username=lab\nsender.account.password=p&w\nsender.send.filename=true\n",
				"raw", tcpListener(port) + "sender.type=HTTP_RAW\nsender.send-to.http-address=" + url + "/raw\n");
		assertEquals(START + "MSH|^~\\&|WEB\rMSA|AA|/raw\r" + END, mllp(port, MESSAGE).get(0));
		File response = new File(responses, "lab 1.hl7");
		await("the form reply", () -> read(response).equals("MSH|^~\\&|WEB\rMSA|AA|/form\r"));
		String data = URLEncoder.encode(MESSAGE, "UTF-8");
		// Form fields come in a fixed order: FACILITY is empty, the password's ampersand becomes
		// %26, the file name's space becomes +, and the message is URL-encoded in UTF-8, followed
		// by LF CR LF CR.
		assertEquals("application/x-www-form-urlencoded USERID=lab&PASSWORD=p%26w&FACILITY=&FILENAME=lab+1.hl7&MESSAGEDATA="
				+ data + "\n\r\n\r", POSTED.get("/form"));
		// Only the part after the Content-Type is compared, and it is the URL-encoded message with
		// nothing around it.
		assertEquals(data, POSTED.get("/raw").substring(POSTED.get("/raw").indexOf(' ') + 1));
	}

}
