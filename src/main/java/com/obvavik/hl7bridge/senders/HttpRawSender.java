package com.obvavik.hl7bridge.senders;

import com.obvavik.hl7bridge.BadPropertyException;
import com.obvavik.hl7bridge.Connection;
import com.obvavik.hl7bridge.Logger;
import com.obvavik.hl7bridge.OpenConnection;
import com.obvavik.hl7bridge.Sender;
import com.obvavik.hl7bridge.UnableToSendException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * HttpRawSender sends the message, URL-encoded, to another HTTP address without adding
 * any form fields
 */
public class HttpRawSender extends Sender
{
	/**
	 * One HTTP request per block: lines are URL-encoded into the request body and the server's
	 * response lines are relayed back to the caller.
	 */
	public class OpenHttpRawConnection implements OpenConnection {

		private int state = CREATED;
		private PrintWriter out;
		private PrintWriter response;
		private URLConnection urlConn;

		/**
		 * Unlike the other senders, no request is opened here; the first sendLine or startBlock
		 * opens it, so closing an unused connection sends nothing.
		 */
		public OpenHttpRawConnection(OutputStream response) {
		    this.response = new PrintWriter(response);
		}

		public void startBlock() throws UnableToSendException
		{
			if (state == WRITING) {
			    try {
					// An IOException from finishing the previous block is rethrown as
					// UnableToSendException.
					endBlock(null);
				} catch (IOException e) {
					throw new UnableToSendException("Unable to send response from previous message block", e);
				}
			}
			if (state == CREATED || state == STOPPED) {
				logger.logEvent("Opening new connection to address '" + sendToHttpAddress + "'", Logger.STANDARD);
			    try {
					urlConn = sendToHttpAddress.openConnection();
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					// getOutputStream connects; setDoOutput must already be true by then or the
					// stream cannot be obtained.
					out = new PrintWriter(urlConn.getOutputStream());
				} catch (IOException e) {
					throw new UnableToSendException("Unable to connect to address '" + sendToHttpAddress + "'", e);
				}

			    state = STARTED;
			}
		}
		
		public void sendLine(String line) throws UnableToSendException {
			if ((state == CREATED) || (state == STOPPED)) {
				startBlock();
			}
		
            // The line terminator is encoded too, so it arrives as percent escapes rather than a
            // raw line break.
            out.print(URLEncoder.encode(line));
            out.print(URLEncoder.encode(END_OF_LINE_STRING));
			state = WRITING;
		}

		public void endBlock(byte[] startBytes) throws IOException {
			if ((state == WRITING) || (state == STARTED)) {
				out.flush();

				logger.logEvent("Reading response from address '" + sendToHttpAddress + "'", Logger.VERBOSE);
				// getInputStream completes the request and waits for the server's reply.
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// The start bytes are written once, before the first response line; if the
					// body is empty they are never sent.
					if (startBytes != null) {
				    	response.print(new String(startBytes));
				    	startBytes = null;	
					}
					response.write(inputLine);
					// Response lines are rejoined with END_OF_LINE_STRING whatever line endings
					// the server used.
					response.write(END_OF_LINE_STRING);
				}
				logger.logEvent("Closing connection to address '" + sendToHttpAddress + "'", Logger.STANDARD);
				out.close();
				in.close();
	
				response.flush();
		        // Reached only when reading succeeds; an IOException above leaves the state
		        // unchanged.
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
	 * Constructor method.
	 * 
	 * @param connection Connection object
	 * @exception BadPropertyException if URL is not in the right format
	 * @see com.obvavik.hl7bridge.senders.Sender
	 */
	public HttpRawSender(Connection connection) throws BadPropertyException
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
	}

	/**
	 * Method is used for sending the message to the specified HTTP address
	 * sender returns request response back to the caller.
	 * 
	 */

    public OpenConnection openConnection(OutputStream response) throws UnableToSendException
    {
        return new OpenHttpRawConnection(response);
    }
    
    /**
     * This method returns the send to http address that messages are sent to.
     * @return URL of the http address.
     */
    protected URL getSendToHttpAddress() {
    	return sendToHttpAddress;
    }

	/**
	 * The property in the inivalues file specifying where to send the message to
	 */
	private static final String SEND_TO_HTTP_ADDRESS = "send-to.http-address";
	
}
