package com.obvavik.hl7bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class defining a single connection. Maintains basic properties of the connection as well as
 * references to the listener and sender end points.
 */
public class Connection {

	/**
	 * Type names are matched ignoring case, and "TCP/IP" and "FILE" are valid on both the listener
	 * and the sender side.
	 */
	protected static final String TCPIP_LISTENER = "TCP/IP"; //$NON-NLS-1$
	protected static final String FILE_LISTENER = "FILE"; //$NON-NLS-1$
	protected static final String TCPIP_SENDER = "TCP/IP"; //$NON-NLS-1$
	protected static final String HTTP_SENDER = "HTTP"; //$NON-NLS-1$
	protected static final String HTTP_RAW_SENDER = "HTTP_RAW"; //$NON-NLS-1$
	protected static final String HTTPS_SENDER = "HTTPS"; //$NON-NLS-1$
	protected static final String HTTPS_RAW_SENDER = "HTTPS_RAW"; //$NON-NLS-1$
	protected static final String FILE_SENDER = "FILE"; //$NON-NLS-1$

	protected static final String[] LISTENER_TYPES = { TCPIP_LISTENER,
			FILE_LISTENER};

	/**
	 * Every value added here must also be handled by Manager when it creates the sender, or that
	 * connection fails to load.
	 */
	protected static final String[] SENDER_TYPES = { TCPIP_SENDER, HTTP_SENDER, 
			FILE_SENDER, HTTP_RAW_SENDER, HTTPS_SENDER, HTTPS_RAW_SENDER };
	
	protected static final String TYPE_PROPERTY = "type"; //$NON-NLS-1$

	private Properties properties;
	
	private static final String LISTENER_PROPERTY  = "listener."; //$NON-NLS-1$
	private static final String SENDER_PROPERTY = "sender."; //$NON-NLS-1$
	
	private Logger logger = null;
	private String listenerType;
	private String senderType;
	private Sender sender = null;
	private Listener listener = null;
	private Thread listenerThread = null;
	private File file = null;
	
	/**
	 * Load a connection from its properties file and validate the listener and sender types.
	 * @param file the properties file describing the connection.
	 * @param connectionName the name of the connection.
	 * @throws IOException thrown if the file cannot be read.
	 * @throws BadPropertyException thrown if a type is missing or unrecognized.
	 */
	public Connection(File file, String connectionName) throws IOException, BadPropertyException {
		this.file = file;
		properties = new Properties();
		// Every key in the file carries a "listener." or "sender." prefix. For example,
		// "listener.type" selects the listener.
		FileInputStream in = new FileInputStream(file);
		properties.load(in);
		in.close();
		// Both types are checked here so that an unknown type is reported against this file before
		// any end point is built.
		listenerType = properties.getProperty(LISTENER_PROPERTY + TYPE_PROPERTY);
		if (listenerType == null) {
			throw new BadPropertyException("Required value not found", LISTENER_PROPERTY + TYPE_PROPERTY, file);
		}
		boolean found = false;
		for (int i = 0; i < LISTENER_TYPES.length; i++) {
			if (LISTENER_TYPES[i].equalsIgnoreCase(listenerType)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new BadPropertyException("Unrecognized value expecting " + arrayToString(LISTENER_TYPES),
					LISTENER_PROPERTY + TYPE_PROPERTY, file);
		}
		senderType = properties.getProperty(SENDER_PROPERTY + TYPE_PROPERTY);
		if (senderType == null) {
			throw new BadPropertyException("Required value not found", SENDER_PROPERTY + TYPE_PROPERTY, file);
		}
		found = false;
		for (int i = 0; i < SENDER_TYPES.length; i++) {
			if (SENDER_TYPES[i].equalsIgnoreCase(senderType)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new BadPropertyException("Unrecognized value expecting " + arrayToString(SENDER_TYPES),
					SENDER_PROPERTY + TYPE_PROPERTY, file);
		}
	}
	
	/**
	 * Format the values as a quoted, comma separated list.
	 */
	private String arrayToString(String[] values) {
		// Example: {"A", "B"} becomes "'A', 'B'". An empty array gives "".
		if (values.length > 0) {
			String result = "'" + values[0];
			for (int i = 1; i < values.length; i++) {
				result = result + "', '" + values[i];
			}
			return result + "'";
		}
		return "";
	}
	
	/**
	 * Prefixes the key, so getListenerProperty("port") reads "listener.port". Returns null when
	 * the key is absent.
	 */
	public String getListenerProperty(String key) {
		return properties.getProperty(LISTENER_PROPERTY + key);
	}
	
	public String getSenderProperty(String key) {
		return properties.getProperty(SENDER_PROPERTY + key);
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public String getListenerType() {
		return listenerType;
	}
	
	public String getSenderType() {
		return senderType;
	}
	
	public Listener getListener() {
		return listener;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public Sender getSender() {
		return sender;
	}
	
	public void setSender(Sender sender) {
		this.sender = sender;
	}
	
	/**
	 * Gives the full key as it appears in the file, for use in error messages.
	 */
	public String resolveListenerPropertyName(String key) {
		return LISTENER_PROPERTY + key;
	}
	
	public String resolveSenderPropertyName(String key) {
		return SENDER_PROPERTY + key;
	}
	
	public File getFile() {
		return file;
	}
	
	public Thread getListenerThread() {
		return listenerThread;
	}
	
	public void setListenerThread(Thread listenerThread) {
		this.listenerThread = listenerThread;
	}
	
}
