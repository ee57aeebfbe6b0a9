/*
 * Base for listener threads: the constructor reads the required "title" and "enabled" values
 * through getRequired, so either one missing or empty fails construction with
 * BadPropertyException. The counters and timeToClose flag are protected for subclasses, and
 * generateErrorMessage writes an HL7 error acknowledgement to a given stream.
 */
package com.obvavik.hl7bridge;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The base class for all listeners.
 */
public abstract class Listener extends EndPoint implements Runnable {

	private static final String TITLE_PROPERTY = "title";
	private static final String ENABLED_PROPERTY = "enabled";
	private String title;
	private boolean enabled;
	/**
	 * Set by setTimeToClose, which Manager.close calls before interrupting the listener thread.
	 */
	protected boolean timeToClose = false;
	protected int requestsReceived = 0;
	protected int respondedWithErrors = 0;
	protected int respondedWithoutErrors = 0;

	/**
	 * Create a new Listener based on a connection
	 * 
	 * @param connection
	 *            the connection to listen on.
	 * @throws BadPropertyException
	 *             thrown if the listener's properties are invalid.
	 */
	public Listener(Connection connection) throws BadPropertyException {
		super(connection);
		title = getRequired(TITLE_PROPERTY);
		// Any value but "true", ignoring case (for example "yes"), disables the listener, and
		// Manager.start then creates no thread for it.
		this.enabled = getRequired(ENABLED_PROPERTY).equalsIgnoreCase("true");
	}

	protected String getProperty(String key) {
		// Adds the "listener." prefix, so "title" reads "listener.title".
		return connection.getListenerProperty(key);
	}

	protected String resolvePropertyName(String key) {
		return connection.resolveListenerPropertyName(key);
	}

	protected void setTimeToClose() {
		timeToClose = true;
	}

	/**
	 * @return the requestsReceived
	 */
	public int getRequestsReceived() {
		return requestsReceived;
	}
	/**
	 * @return the respondedWithoutErrors
	 */
	public int getRespondedWithoutErrors() {
		return respondedWithoutErrors;
	}
	/**
	 * @return the respondedWithErrors
	 */
	public int getRespondedWithErrors() {
		return respondedWithErrors;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
	public String getTitle() {
		return this.title;
	}

	protected void generateErrorMessage(OutputStream out, Exception ex) {
		StringBuffer sb = new StringBuffer();
		// With a cause the text becomes, for example, "Timeout Cause: refused".
		sb.append(ex.getMessage());
		Throwable cause = ex.getCause();
		
		if (cause != null) {
			sb.append(" Cause: ");
			sb.append(cause.getMessage());
		}
		generateErrorMessage(out, sb.toString());
	}
	
	protected void generateErrorMessage(OutputStream out, String msg) {
		// The PrintStream is not closed, so out stays open for the caller.
		PrintStream ps = new PrintStream( out );
		DateTime time = new DateTime();
		StringBuffer sb = new StringBuffer();
		// The reply is MSH, MSA with code AE carrying msg, then ERR, each segment ending in CR LF.
		sb.append("MSH|^~\\&|||||");
		sb.append(time.toString("YMDHTS"));
		sb.append("||ACK^||P|2.3.1|\r\n");
		sb.append("MSA|AE||");
		sb.append(msg);
		sb.append("|||207^^HL70357|\r\n");
		sb.append("ERR|^^^207^^HL70357|\r\n");
		ps.print(sb.toString());
	}

}
