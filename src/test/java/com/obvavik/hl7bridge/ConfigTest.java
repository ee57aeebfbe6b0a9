/*
 * Checks two settings from hl7bridge.config that apply across connections. A trust keystore lets
 * an HTTPS_RAW sender reach the test HTTPS server, and proxy.host and proxy.port send a plain HTTP
 * sender through HttpTest's web server, which acts as the proxy. Each connection gets its own
 * TCP/IP listener, so each is driven by one framed message and its reply is compared.
 */
package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

public class ConfigTest extends BridgeCase {

	private HttpsServer server;
	private HttpServer proxy;

	@After
	public void stopServers() {
		server.stop(0);
		proxy.stop(0);
	}

	@Test
	public void keyStoreIsTrustedAndProxyIsUsed() throws Exception {
		// server(false) asks for no client certificate, so only the keystore's trust in the server
		// certificate is tested.
		server = HttpsTest.server(false);
		proxy = HttpTest.server();
		int raw = freePort();
		int form = freePort();
		start("hl7bridge.cert.keystore=" + new File(HttpsTest.certs(), "trust.p12")
						+ "\nhl7bridge.cert.password=secret\nproxy.host=localhost\nproxy.port=" + proxy.getAddress().getPort() + "\n",
				"raw", tcpListener(raw) + "sender.type=HTTPS_RAW\nsender.send-to.http-address=https://localhost:"
						+ server.getAddress().getPort() + "/trusted\n",
				"form", tcpListener(form) + "sender.type=HTTP\nsender.send-to.http-address=http://lab.hl7bridge.test/proxied\n");
		assertEquals(START + "MSH|^~\\&|WEB\rMSA|AA|/trusted\r" + END, mllp(raw, MESSAGE).get(0));
		assertEquals(START + "MSH|^~\\&|WEB\rMSA|AA|/proxied\r" + END, mllp(form, MESSAGE).get(0));
		// A request sent through a proxy carries the absolute URL as its URI, so POSTED keys it by
		// the full address, while the reply above names only the path.
		assertTrue(HttpTest.POSTED.containsKey("http://lab.hl7bridge.test/proxied"));
	}

}
