package com.obvavik.hl7bridge;

import com.obvavik.hl7bridge.listeners.FileListener;
import com.obvavik.hl7bridge.listeners.TcpIpListener;
import com.obvavik.hl7bridge.senders.FileSender;
import com.obvavik.hl7bridge.senders.HttpRawSender;
import com.obvavik.hl7bridge.senders.HttpSender;
import com.obvavik.hl7bridge.senders.TcpIpSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.security.Security;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class Manager {
	

	private static final String VERSION = "2.0.1.1"; //$NON-NLS-1$ 
	private static final String LOGS_DIR = "hl7bridge.logs.dir"; //$NON-NLS-1$
	private static final String PROPS_DIR = "hl7bridge.props.dir"; //$NON-NLS-1$
	private static final String LOG_LEVEL = "hl7bridge.log.level"; //$NON-NLS-1$
	private static final String KEY_STORE_LOCATION = "hl7bridge.cert.keystore"; //$NON-NLS-1$
	private static final String KEY_STORE_PASSWORD = "hl7bridge.cert.password"; //$NON-NLS-1$
	private static final String PROXY_HOST = "proxy.host"; //$NON-NLS-1$
	private static final String PROXY_PORT ="proxy.port"; //$NON-NLS-1$
	
	private Hashtable connections = new Hashtable();
	private static final String PROPERTIES_FILE_ENDING = ".properties"; //$NON-NLS-1$
	private static final String DEFAULT_CONFIG_FILE = "hl7bridge.config"; //$NON-NLS-1$
	private static Manager manager = null;
	private static Logger emergencyLogger;
	private static Properties configProps;

	/**
	 * The first argument, if given, is the config path. Any failure during startup goes to the
	 * emergency log, and no shutdown hook is registered.
	 */
	public static void main(String[] args) {
		String configFilePath = null; 
		try {
			if (args.length == 0) {
				configFilePath = getApplicationDirectory() + DEFAULT_CONFIG_FILE;
			} else {
				configFilePath = args[0];
			}
			configProps = new Properties();
			File configFile = new File(configFilePath);
			FileInputStream configIn = null;
			try {
				configProps.load(configIn = new FileInputStream(configFile));
			} catch (FileNotFoundException ex) {
				logEmergency(ex);
				// Falls back to the default config beside the install directory. If that also
				// fails, the outer catch logs it.
				configFilePath = getApplicationDirectory() + DEFAULT_CONFIG_FILE;
				configFile = new File(configFilePath);
				configProps.load(configIn = new FileInputStream(configFile));
			} catch (IOException ex) {
				logEmergency(ex);
				configFilePath = getApplicationDirectory() + DEFAULT_CONFIG_FILE;
				configFile = new File(configFilePath);
				configProps.load(configIn = new FileInputStream(configFile));
			}
			configIn.close();
			String keyStoreLocation = configProps.getProperty(KEY_STORE_LOCATION);
			if (keyStoreLocation != null && keyStoreLocation.length() > 0) {
				// The same store location and password are used for both trust store and key store.
				// A missing password falls back to a fixed default.
				System.setProperty("javax.net.ssl.trustStore", keyStoreLocation); //$NON-NLS-1$
				String keyStorePassword = configProps.getProperty(KEY_STORE_PASSWORD);
				if (keyStorePassword == null || keyStorePassword.equals("")) { //$NON-NLS-1$
					keyStorePassword = "changeit"; //$NON-NLS-1$
				}
				System.setProperty("javax.net.ssl.trustStorePassword", keyStorePassword); //$NON-NLS-1$
				System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword); //$NON-NLS-1$
				System.setProperty("javax.net.ssl.keyStore", keyStoreLocation); //$NON-NLS-1$
			}
			// A missing or unknown level throws and aborts startup.
			int logLevel = Logger.parseLevel(configProps.getProperty(LOG_LEVEL));
			
			// Read in the top level directories and manager.
			File propsDirFile = new File(configFile.getParent(), configProps.getProperty(PROPS_DIR));
			File logsDirFile = null;
			boolean logsDirAbsolute = false;
			// A missing logs directory property makes startsWith throw, which aborts startup.
			String logsDir = configProps.getProperty(LOGS_DIR);
			// A path that starts with a slash or has a drive letter, such as "C:\logs", is used
			// as-is. Every other path is resolved against the config file's directory.
			if (logsDir.startsWith("\\") || logsDir.startsWith("/")) {  //$NON-NLS-1$  //$NON-NLS-2$
				logsDirAbsolute = true;
			} else if (logsDir.length() > 1 && logsDir.charAt(1) == ':') {
				logsDirAbsolute = true;
			}
			if (!logsDirAbsolute) {
				logsDirFile = new File(configFile.getParent(), logsDir);
			} else {
				logsDirFile = new File(logsDir);				
			}
			manager = new Manager(propsDirFile, 
								logsDirFile,
								logLevel);
			manager.start();
			// The hook is added only after start succeeds.
			Runtime.getRuntime().addShutdownHook(new ShutdownManager());
		} catch (Exception ex) {
			logEmergency(ex);
		}
	}
	
	/**
	 * Order matters here. The manager logger must exist before loadConnections, and the proxy
	 * properties are set only after every connection and sender is built.
	 */
	public Manager(File propsDir, File logsDir, int logLevel) throws IOException {
		super();
		// First create the log and error files.
		File logFile = new File(logsDir, "log.txt"); //$NON-NLS-1$
		File errorFile = new File(logsDir, "error.txt"); //$NON-NLS-1$
		logger = new Logger(logFile, errorFile, logLevel, "");
		logger.logEvent("Initializing HL7 Bridge Manager Version " + VERSION, Logger.MINIMAL); //$NON-NLS-1$
		logger.logEvent("Java Version " + System.getProperty("java.version"), Logger.MINIMAL); //$NON-NLS-1$ //$NON-NLS-2$
		loadConnections(propsDir, logsDir, logLevel);
		readProxyInformation();
		logger.logEvent("HL7 Bridge Manager initialized", Logger.STANDARD); //$NON-NLS-1$
	}

	/**
	 * Hashtable iteration order is unspecified, so listeners start in no fixed order. Disabled
	 * listeners get a null thread, which close relies on.
	 */
	public void start() {
		for (Iterator itr = connections.keySet().iterator(); itr.hasNext();) {
			String name = (String) itr.next();
			Connection conn = (Connection) connections.get(name);
			Listener listener = conn.getListener();
			if (listener.isEnabled()) {
				Thread thread = new Thread(listener);
				conn.setListenerThread(thread);
				thread.start();
			} else {
				conn.setListenerThread(null);
			}
		}
		closed  = false;
	}

	/**
	 * Needs the manager to exist. The event goes to the emergency log, which is created when
	 * needed, at NEVER so it is always written.
	 */
	public static void stop() {
		logEmergency("public static void stop invoked");
		manager.close();
	}

	public void close() {
		// The closed flag makes a second call, such as stop followed by the shutdown hook, do
		// nothing.
		if (!closed) {
			closed = true;
			this.logger.logEvent("Closing HL7 Bridge Manager", Logger.STANDARD);
			this.logger.close();
			for (Iterator itr = connections.keySet().iterator(); itr.hasNext();) {
				String name = (String) itr.next();
				Connection conn = (Connection) connections.get(name);
				// Sets the flag and interrupts, so the listener stops whether it is polling or
				// blocked. Every connection's logger is closed, enabled or not.
				conn.getListener().setTimeToClose();
				Thread thread = conn.getListenerThread();
				if (thread != null) {
					thread.interrupt();
				}
				Logger logger = conn.getLogger();
				logger.logEvent("Closing connection", Logger.STANDARD);
				logger.close();
			}
		}
	}
	
	private boolean closed = false;
	private Logger logger;
	
	private void loadConnections(File propsDirName, File logDirName, int logLevel) {
		logger.logEvent("Looking for property files ending in '" + PROPERTIES_FILE_ENDING + "'", Logger.VERBOSE); //$NON-NLS-1$
		// list returns null when the directory is missing. The loop below then throws, and startup
		// aborts.
		String[] propertiesFiles = propsDirName.list(new FilenameFilter() {
			public boolean accept(File dir, String fileName) {
				return fileName.endsWith(PROPERTIES_FILE_ENDING);
			}
		});
		
		for (int i = 0; i < propertiesFiles.length; i++) {
			// Strips the suffix, so "lab.properties" gives the connection name "lab" and the logs
			// "lab-log.txt" and "lab-err.txt".
			String connectionName = propertiesFiles[i]
					.substring(
							0,
							propertiesFiles[i].length()
									- PROPERTIES_FILE_ENDING.length());
			logger.logEvent("Initializing connection '" + connectionName + "'", Logger.VERBOSE); //$NON-NLS-1$ //$NON-NLS-2$
			// This local logger belongs to the connection and shadows the manager's logger, which
			// is reached through this.logger.
			Logger logger = null;
			try {
				this.logger.logEvent("Loading property file '" + propertiesFiles[i] + "'", Logger.STANDARD);
				Connection connection = new Connection(new File(propsDirName, propertiesFiles[i]),
						connectionName);
				logger = new Logger(new File(logDirName, connectionName
						+ "-log.txt"), new File(logDirName, connectionName
						+ "-err.txt"), logLevel, connectionName);
				// Must run before the end points are built, because EndPoint copies the logger in
				// its constructor.
				connection.setLogger(logger);
				Listener listener = null;
				String type = connection.getListenerType();
				if (type.equalsIgnoreCase(Connection.TCPIP_LISTENER)) {
					listener = new TcpIpListener(connection);
				} else if (type.equalsIgnoreCase(Connection.FILE_LISTENER)) {
					listener = new FileListener(connection);
				} else {
					throw new BadPropertyException(
							"Unrecognized listener");
				}
				connection.setListener(listener);
				Sender sender = null;
				type = connection.getSenderType();
				if (type.equalsIgnoreCase(Connection.TCPIP_SENDER)) {
					sender = new TcpIpSender(connection);
				} else if (type.equalsIgnoreCase(Connection.FILE_SENDER)) {
					sender = new FileSender(connection);
				} else if (type.equalsIgnoreCase(Connection.HTTP_SENDER) || type.equalsIgnoreCase(Connection.HTTPS_SENDER)) {
					sender = new HttpSender(connection);
				} else if (type.equalsIgnoreCase(Connection.HTTP_RAW_SENDER) || type.equalsIgnoreCase(Connection.HTTPS_RAW_SENDER)) {
					sender = new HttpRawSender(connection);
				} else {
					throw new BadPropertyException(
							"Unrecognized sender");
				}
				connection.setSender(sender);
				// The connection is stored only after both end points are built, so a failure
				// above never leaves a half-built entry.
				connections.put(connectionName, connection);
				this.logger.logEvent("Connection '" + connectionName
						+ "' initialized", Logger.VERBOSE);
			} catch (IOException ex) {
				// problem reading the file.

				this.logger.logError(
						"Unable to read file '" + propertiesFiles[i] + "'", ex);
			} catch (Exception ex) {
				// problem with the connection's configuration
				this.logger.logError("Unable to load property file '"
						+ propertiesFiles[i] + "'", ex);
				// Closes the connection's own log files when the failure happened after they were
				// opened.
				if (logger != null) {
					logger.logError("Unable to load property file '"
							+ propertiesFiles[i] + "'", ex);
					logger.close();
				}
				connections.remove(connectionName);
			}
		}
	}
	
	private void readProxyInformation() {
		logger.logEvent("Reading proxy info",Logger.VERBOSE);
		String host = configProps.getProperty(PROXY_HOST);
		// Proxy settings apply only when both host and port are non-empty. The same host and port
		// are used for HTTP and HTTPS.
		if (host != null && !host.equals("")) {
			logger.logEvent("Found proxy host '" + host + "'",Logger.STANDARD);
			String port = configProps.getProperty(PROXY_PORT);
			if (port != null && !port.equals("")) {
				logger.logEvent("Found proxy port '" + port + "'",Logger.STANDARD);
				logger.logEvent("Setting proxy info",Logger.VERBOSE);
				System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
				Security.addProvider (new com.sun.net.ssl.internal.ssl.Provider ());
				System.setProperty("http.proxySet", "true");
				System.setProperty("http.proxyHost", host);
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxySet", "true");
				System.setProperty("https.proxyHost", host);
				System.setProperty("https.proxyPort", port);
				logger.logEvent("Proxy settings set",Logger.VERBOSE);
			}
		}
	}
	
	/**
	 * Nulls the manager after closing it, so a second run does nothing.
	 */
	public static class ShutdownManager extends Thread {
		public void run() {
			if (manager != null) {
				manager.close();
				manager = null;
			}
		}
	}
	
	/**
	 * Requires Manager to be loaded from a jar. Without a "!" in the URL, substring throws.
	 * Example: "file:/C:/hl7/lib/bridge.jar!/com/..." gives "C:/hl7/" as the parent of the jar's
	 * folder, with a trailing slash, and "file:/opt/hl7/lib/bridge.jar!/com/..." gives "/opt/hl7/".
	 */
	private static String getApplicationDirectory() {
		final String separator = "/";
		URL url = Manager.class.getResource("Manager.class");
		String urlStr = url.getFile();
		// Some JDKs/JREs encode the space in the URL. Convert it back here.
		final String toFind = "%20";
		// Only "%20" is decoded. Other escapes stay as they are.
		while (urlStr.indexOf(toFind) > -1) {
			StringBuffer sb = new StringBuffer();
			sb.append( urlStr.substring(0, urlStr.indexOf(toFind)) );
			sb.append(" ");
			sb.append( urlStr.substring( urlStr.indexOf(toFind) + 3 ) );
			urlStr = sb.toString();
		}
		// Trim the protocol. A Unix path keeps its leading slash; the slash before a drive letter
		// goes, so "/C:/" gives "C:/".
		String withoutProtocol = urlStr.substring(urlStr.indexOf(":") + 1);
		if (withoutProtocol.indexOf(":") == 2) {
			withoutProtocol = withoutProtocol.substring(1);
		}
		// Up to where we find the jar entry separator
		String inJar = withoutProtocol.substring(0, withoutProtocol.indexOf("!"));		
		// Trim the last / and what follows, if there is a /.
		if (inJar.lastIndexOf(separator) > -1) {
			inJar = inJar.substring(0, inJar.lastIndexOf(separator));
		}
		// Trim the next / and what follows, if there is a /.
		if (inJar.lastIndexOf(separator) > -1) {
			inJar = inJar.substring(0, inJar.lastIndexOf(separator)+1);
		}
		logEmergency("Using for HL7 Bridge install directory: '" + inJar + "'");
		return inJar;
	}
	
	private static void logEmergency(String message) {
		// The emergency logger is created lazily, in the working directory, at VERBOSE.
		if (emergencyLogger == null) {
			createEmergencyLogger();
		}
		emergencyLogger.logEvent(message, Logger.NEVER);
	}
	private static void logEmergency(Throwable t) {
		if (emergencyLogger == null) {
			createEmergencyLogger();
		}
		emergencyLogger.logError("Problem starting the HL7 Bridge", t);
	}
	private static void createEmergencyLogger() {
		File logFile = new File("hl7bridge-emergency-log.txt");
		File errorFile = new File("hl7bridge-emergency-error.txt");
		try  {
			emergencyLogger = new Logger(logFile, errorFile, Logger.VERBOSE, "HL7Bridge");
			emergencyLogger.logEvent("Java Version: " + System.getProperty("java.version"), Logger.NEVER);
		} catch (IOException ex) {
			ex.printStackTrace();
			// If the emergency files cannot be opened, this is rethrown unchecked from inside the
			// logging call.
			throw new RuntimeException(ex);
		}
	}

}
