package com.obvavik.hl7bridge.senders;

import com.obvavik.hl7bridge.BadPropertyException;
import com.obvavik.hl7bridge.Connection;
import com.obvavik.hl7bridge.Logger;
import com.obvavik.hl7bridge.OpenConnection;
import com.obvavik.hl7bridge.Sender;
import com.obvavik.hl7bridge.UnableToSendException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpSender sends messages to the specified URL and will 
 * return all response data back to the caller, this will add 
 * form fields to the data before sending.  This is different from 
 * the HttpRawSender in that it send the data directly to the URL.
 * 
 * The form fields sent are USERID, PASSWORD, FACILITY, FILENAME
 * (only if property send.filename is true) and MESSAGEDATA
 * 
 * post data is sent in the URLEncoded format
 * 
 * A client certificate, root certificate and PKCS8 RSA key can be given via the
 * properties send-to.client-https-certificate, send-to.root-https-certificate
 * and send-to.pkcs8-rsa-key
 */
public class HttpSender extends Sender
{
	/**
	 * One POST per block: the form header is written when a block starts and each line is appended
	 * as the MESSAGEDATA value. The state runs CREATED, STARTED, WRITING, STOPPED, just as in the
	 * other senders.
	 */
	public class OpenHttpConnection implements OpenConnection {

		private int state = CREATED;
		private PrintWriter out;
		private PrintWriter response;
		private URLConnection urlConn;

		public OpenHttpConnection(OutputStream response) throws UnableToSendException {
		    this.response = new PrintWriter(response);
		    // The request and its credential fields are written at construction, before any line
		    // arrives.
		    startBlock();
		}

		public void startBlock() throws UnableToSendException
		{
			if (state == WRITING) {
			    try {
					endBlock(null);
				} catch (IOException e) {
					throw new UnableToSendException("Unable to send response from previous message block", e);
				}
			}
			if (state == CREATED || state == STOPPED) {
				logger.logEvent("Opening new connection to address '" + sendToHttpAddress + "'", Logger.STANDARD);
			    try {
					urlConn = sendToHttpAddress.openConnection();
					// Unless https.verifyhostname is "true", the server's certificate is accepted
					// whatever host name it carries.
					if (!verifyHostname && urlConn instanceof HttpsURLConnection) {
						((HttpsURLConnection) urlConn).setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) {
								return true;
							}
						});
					}
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					out = new PrintWriter(urlConn.getOutputStream());
				} catch (IOException e) {
					throw new UnableToSendException("Unable to connect to address '" + sendToHttpAddress + "'", e);
				}
				// Print our header, then wait for line handler
				out.print(FIELD_USERID);
				out.print("=");
				// The username is always non-null here; the constructor replaces a missing one
				// with an empty string.
				out.print(URLEncoder.encode(sendToAccountUsername));
				out.print("&");
				out.print(FIELD_PASSWORD);
				out.print("=");
				out.print(URLEncoder.encode(sendToAccountPassword));
				out.print("&");
				out.print(FIELD_FACILITYID);
				out.print("=");
				// FACILITY is always sent empty.
				out.print(URLEncoder.encode("") );
				if (sendFileName) {
					out.print("&");
					out.print(FIELD_FILENAME);
					out.print("=");
					out.print(URLEncoder.encode(getFileName()));
				}
				// MESSAGEDATA must stay the last field, because every later sendLine appends to
				// its value. Example body: USERID=u&PASSWORD=p&FACILITY=&MESSAGEDATA=<encoded
				// lines>.
				out.print("&");
				out.print(FIELD_MESSAGEDATA);
				out.print("=");

			    state = STARTED;
			}
		}
		
		public void sendLine(String line) throws UnableToSendException {
			if ((state == CREATED) || (state == STOPPED)) {
				startBlock();
			}
		
            out.print(URLEncoder.encode(line));
            out.print(URLEncoder.encode(END_OF_LINE_STRING));
			state = WRITING;
		}

		public void endBlock(byte[] startBytes) throws IOException {
			if ((state == WRITING) || (state == STARTED)) {
	            // These characters are written without URL encoding, unlike the lines, so they end
	            // up raw at the end of the MESSAGEDATA value.
	            out.print("\n\r\n\r");
				out.flush();

				logger.logEvent("Reading response from address '" + sendToHttpAddress + "'", Logger.VERBOSE);
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// The start bytes go out once, just before the first response line; an empty
					// response body means they are never sent.
					if (startBytes != null) {
				    	response.print(new String(startBytes));
				    	startBytes = null;	
					}
					response.write(inputLine);
					response.write(END_OF_LINE_STRING);
				}
				logger.logEvent("Closing connection to address '" + sendToHttpAddress + "'", Logger.STANDARD);
				out.close();
				in.close();
	
				response.flush();
		        // State changes only after the response is fully relayed, so an IOException above
		        // leaves the block open.
		        state = STOPPED;
			}
		}

		private static final int CREATED = 0;
		private static final int STARTED = 1;
		private static final int WRITING = 2;
		private static final int STOPPED = 3;

		/* (non-Javadoc)
		 * @see com.obvavik.hl7bridge.OpenConnection#close()
		 */
		public void close() throws IOException {
			endBlock(null);
		}
		
	}

	/**
	 * Address to send the message to
	 */
	private URL sendToHttpAddress;											// address for message delivery

	/**
	 * Account name for the remote site
	 */
	private String sendToAccountUsername;

	/**
	 * Account password for the remote site
	 */
	private String sendToAccountPassword;

	/**
	 * Should we send filename
	 */
	private boolean sendFileName;

	/**
	 * Should HTTPS verify the hostname is correct for the cert
	 */
	private boolean verifyHostname;

	/**
	 * Constructor method.
	 * 
	 * @param connection Connection object
	 * @exception BadPropertyException if URL is not in the right format
	 * @see com.obvavik.hl7bridge.senders.Sender
	 * @throws UnableToSendException if the certificates cannot be installed
	 */
	public HttpSender(Connection connection) throws BadPropertyException, UnableToSendException
	{
	    // call the parent class Sender
		super(connection);

		// get the send to http address from the properties file and save them in the instance variables
	    String httpAddress = getRequired(SEND_TO_HTTP_ADDRESS);
	  	try {
			sendToHttpAddress = new URL(httpAddress);
		} catch (MalformedURLException e) {
			throw new BadPropertyException("Bad format for url, '" + httpAddress + "' is not a valid http address",
					this.connection.resolveSenderPropertyName(SEND_TO_HTTP_ADDRESS), this.connection.getFile());
		}

	  	// get the user account credentials from the properties
		sendToAccountUsername = this.connection.getSenderProperty(SEND_TO_ACCOUNT_USERNAME);
		// A missing username or password only logs a warning; the field is still sent, empty.
		if (sendToAccountUsername == null) {
		  	sendToAccountUsername = "";
			logger.logEvent("Warning: Account username is not specified", Logger.MINIMAL);
		}

		// get the account password
		sendToAccountPassword = this.connection.getSenderProperty(SEND_TO_ACCOUNT_PASSWORD);
		if (sendToAccountPassword == null) {
			sendToAccountPassword = "";
			logger.logEvent("Warning: Account password is not specified", Logger.MINIMAL);
		}
		String temp;
		
		// An absent value leaves this false, and any value other than "true" in any case also
		// means false.
		temp = this.connection.getSenderProperty(SEND_FILENAME);
		if (temp != null) {
			sendFileName = temp.equalsIgnoreCase("true");
		}
		
		temp = this.connection.getSenderProperty(SEND_HTTPS_VERIFYHOSTNAME);
		if (temp != null) {
			verifyHostname = temp.equalsIgnoreCase("true");
		}
	  	
		// A failure installing certificates aborts construction with UnableToSendException, and a
		// missing one of the three certificate properties with BadPropertyException.
		checkForAndInstallCertificate();
	}

	/**
	 * Method is used for sending the message to the specified HTTP address
	 * sender returns request response back to the caller.
	 * 
	 * The request is sent with the header
	 * <code>Content-Type: application/x-www-form-urlencoded</code>
	 * 
	 * Sender than writes the form field data and encodes it.
	 * An empty form field is sent for FACILITY.
	 * Actually inputted message is sent within MESSAGEDATA form field.
	 * 
	 */

    public OpenConnection openConnection(OutputStream response) throws UnableToSendException
    {
        return new OpenHttpConnection(response);
    }
    
    /**
     * This method returns the send to http address that is used during
     * a particular transfer.  It is used when checking for and installing
     * certificates for transfers over https connections.
     * @return URL of the http address.
     */
    protected URL getSendToHttpAddress() {
    	return sendToHttpAddress;
    }

	private void checkForAndInstallCertificate() throws UnableToSendException, BadPropertyException {
		 KeyStore kStore  = null;
		 String tempClientCert = null;
		 String tempCacert = null;
		 String tempSecretKey = null;

		 // Read in the client certificate properties
		 tempClientCert = getProperty(CLIENT_CERTIFICATE_FILE);
		 tempCacert = getProperty(ROOT_CA_FILE);
		 tempSecretKey = getProperty(PKCS8_RSA_KEY);
		 
		 // With none of the three properties set, the JVM's default HTTPS settings are left
		 // untouched.
		 if ((tempClientCert != null) || (tempCacert != null) || (tempSecretKey!= null)) {
			 try {

				 // the key entry is named after the address
				 String keyAlias;
				 if (getSendToHttpAddress() != null) {		     
					 keyAlias = getSendToHttpAddress().toString();
				 } else {
					 keyAlias = "Unknown address";
				 }

		         // We have client certificate(s), the root ca cert, and the PK8 RSA key file; a missing
		         // one is a BadPropertyException that names it.
		         FileInputStream clientCert = new FileInputStream(getRequired(CLIENT_CERTIFICATE_FILE));
		         FileInputStream verisignRootCert = new FileInputStream(getRequired(ROOT_CA_FILE));
		         FileInputStream pk8RSAKey = new FileInputStream(getRequired(PKCS8_RSA_KEY));
	
		 		 // Get the default type for the KeyManagerFactory and TrustManagerFactory
		 		 String algorithm = KeyManagerFactory.getDefaultAlgorithm() ;
	
		 		 //Create an SSLContext that uses the KeyStore
		 		 SSLContext sslContext = SSLContext.getInstance("TLS");
		 		 
		 		 // Initilize the KeyManagerFactory
		 		 KeyManagerFactory kmf = null;
		 		 try {
		 		 	kmf = KeyManagerFactory.getInstance(algorithm);
		 		 } catch (NoSuchAlgorithmException e) {
		 		 	System.out.println("Could not find " + algorithm + " Algorithm.");
		 		 	e.printStackTrace();
		 		 	// Rethrown, so the GeneralSecurityException handler below turns it into
		 		 	// UnableToSendException.
		 		 	throw e;
		 		 }
		 		 System.out.println("Using \"" + algorithm + "\" as KeyManagerAlgorithm.");
	
		 		 //Create an empty KeyStore
		 		 kStore = KeyStore.getInstance("JKS");
		 		 
		 		 // Initilize the CertificateFactory with X.509 algorithm
		 		 CertificateFactory cf = CertificateFactory.getInstance("X.509");
		 		 
		 		 // Generate certificates
		 		 X509Certificate crtCA = (X509Certificate)cf.generateCertificate(verisignRootCert);
		 		 X509Certificate crtClient = (X509Certificate)cf.generateCertificate(clientCert);

		 		 // Generate our PrivateKey with our PKCS8 RSA Key
		 		 byte[] keysBytes = new byte[pk8RSAKey.available()];
		 		 pk8RSAKey.read(keysBytes, 0, keysBytes.length);
		 		 // PKCS8EncodedKeySpec expects the DER-encoded PKCS#8 form of the key.
		 		 PKCS8EncodedKeySpec pkcs8spec = new PKCS8EncodedKeySpec(keysBytes);
		 		 KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		 		 PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
		 		 
		 		 // Make sure our KeyStore is clean then add our entries and passwords
		 		 kStore.load(null, null);
		 		 kStore.setCertificateEntry("cacert", crtCA);
		 		 kStore.setCertificateEntry("clcert", crtClient);
		 		 // The chain runs from the client certificate up to the root CA.
		 		 Certificate[] chain = new Certificate[2];
		 		 chain[0] = crtClient;
		 		 chain[1] = crtCA;
		 		 kStore.setKeyEntry(keyAlias, privKey, "passphrase".toCharArray(), chain);
		         // The key entry and the KeyManagerFactory must use the same password, or the
		         // private key cannot be recovered.
		         kmf.init(kStore, "passphrase".toCharArray());
			
		         //Make a TrustManagerFactory instance and use our KeyStore
		         TrustManagerFactory tmf = null;
		    	 try {
		       		 tmf = TrustManagerFactory.getInstance(algorithm);
		    	 } catch (NoSuchAlgorithmException e) {
		       		 System.out.println("Could not find " + algorithm	+ " Algorithm.");
		       		 e.printStackTrace();
		       		 throw e;
		    	 }
		       	 // The trust manager is built from the same keystore, so this context trusts only
		       	 // the two certificate entries above, not the JVM's default trust store.
		       	 tmf.init(kStore);

		       	 //initialize the sslContext with the KeyManagerFactory and TrustManagerFactory
		       	 sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		       	 // This replaces the default SSL socket factory for every HttpsURLConnection
		       	 // opened afterwards in the whole JVM, not only this sender's; the last HttpSender
		       	 // constructed with certificates decides it.
		       	 HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			 } catch (IOException e) {
				 // Covers a missing file too, since FileNotFoundException is an IOException.
				 throw new UnableToSendException("Could not load the certificate files", e); 
			 } catch (GeneralSecurityException e) {
				 throw new UnableToSendException("Could not configure https", e); 
			 }

		 }		
	}

	/**
	 * The property in the inivalues file specifying where to send the message to
	 */
	private static final String SEND_TO_HTTP_ADDRESS = "send-to.http-address";
	private static final String SEND_HTTPS_VERIFYHOSTNAME = "https.verifyhostname";
	private static final String SEND_FILENAME = "send.filename";

	/**
	 * Following properties are used to form the account form fields for the HTTP connection
	 */
	private static final String SEND_TO_ACCOUNT_USERNAME = "account.username";	// site username for account
	private static final String SEND_TO_ACCOUNT_PASSWORD = "account.password";	// site password for account
	private static String CLIENT_CERTIFICATE_FILE = "send-to.client-https-certificate";	// The client Certificate File
	private static String ROOT_CA_FILE = "send-to.root-https-certificate";
	private static String PKCS8_RSA_KEY = "send-to.pkcs8-rsa-key";

	/**
	 * Proxy property names and settings, currently unused
	 */
	private static final String SEND_PROXY_HOST = "proxy.host";
	private static final String SEND_PROXY_PORT = "proxy.port";
	private String proxyHost = "";
	private int proxyPort = 0;

	/*
	 * HTML form field to be send by HTTP POST
	 */
	public static final String FIELD_USERID = "USERID";
	public static final String FIELD_PASSWORD = "PASSWORD";
	public static final String FIELD_FACILITYID = "FACILITY";
	public static final String FIELD_MESSAGEDATA = "MESSAGEDATA";
	public static final String FIELD_FILENAME = "FILENAME";
}
