package com.obvavik.hl7bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class HttpsTest extends BridgeCase {

	private HttpsServer server;

	@After
	public void stopServers() {
		server.stop(0);
	}

	/** The folder of the test certificates, all under the test CA, the server's for localhost. */
	static File certs() throws Exception {
		// The path goes through a URI, so the certs folder has to sit as plain files on the class
		// path, not inside a jar.
		return new File(HttpsTest.class.getResource("/certs").toURI());
	}

	private static KeyStore store(String name, String type) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		// Both stores open with the password secret, which keys.init also uses to unlock the
		// server's private key.
		store.load(new FileInputStream(new File(certs(), name)), "secret".toCharArray());
		return store;
	}

	/** An HTTPS server on a loopback port, answering as HttpTest's server does. */
	static HttpsServer server(boolean needClientAuth) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store("server.p12", "PKCS12"), "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The server trusts the entries in trust.p12, so a client certificate issued under them
		// passes when client authentication is required.
		trust.init(store("trust.p12", "PKCS12"));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = context.getDefaultSSLParameters();
				// configure runs for each new connection; with needClientAuth true, a handshake
				// from a client that sends no certificate fails.
				ssl.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(ssl);
			}
		});
		// Uses the same handler as the plain server, so replies and POSTED entries have the same
		// form.
		server.createContext("/", HttpTest::answer);
		server.start();
		return server;
	}

	@Test
	public void clientCertificateIsSentAndHostNameCheckedOnRequest() throws Exception {
		server = server(true);
		// The server's certificate names localhost, not 127.0.0.1.
		String sender = "sender.type=HTTPS\nsender.send-to.http-address=https://127.0.0.1:" + server.getAddress().getPort()
				+ "/secure\nsender.send-to.client-https-certificate=" + new File(certs(), "client.crt")
				+ "\nsender.send-to.root-https-certificate=" + new File(certs(), "ca.crt")
				+ "\nsender.send-to.pkcs8-rsa-key=" + new File(certs(), "client.key") + "\n";
		int trusting = freePort();
		int checking = freePort();
		start("",
				"trusting", tcpListener(trusting) + sender,
				"checking", tcpListener(checking) + sender + "sender.https.verifyhostname=true\n");
		// Checked first: a kept-alive connection from the other sender would skip the handshake.
		String refused = mllp(checking, MESSAGE).get(0);
		// The failure is carried back in the reply, with the end of the URL and the TLS host name
		// mismatch message.
		assertTrue(refused, refused.contains("/secure' Cause: No subject alternative names matching IP address 127.0.0.1"));
		// The trusting sender skips the name check, so the same certificate chain is accepted.
		assertEquals(START + "MSH|^~\\&|WEB\rMSA|AA|/secure\r" + END, mllp(trusting, MESSAGE).get(0));
	}

}
