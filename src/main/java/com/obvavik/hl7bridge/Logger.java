package com.obvavik.hl7bridge;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A logging class for handling logging of a single connection. Writes out events to a log file
 * (or standard out when no log file is kept) and errors to an error log file.
 */
public class Logger {

	/**
	 * Higher numbers mean more output. An event is written when its level is at or below the
	 * configured level, so NEVER events are always written.
	 */
	public static final int VERBOSE = 3;
	public static final int STANDARD = 2;
	public static final int MINIMAL = 1;
	public static final int NEVER = 0;
	
	public static final String VERBOSE_LEVEL = "VERBOSE"; //$NON-NLS-1$
	public static final String STANDARD_LEVEL = "STANDARD"; //$NON-NLS-1$
	public static final String MINIMAL_LEVEL = "MINIMAL"; //$NON-NLS-1$
	public static final String NEVER_LEVEL = "NEVER"; //$NON-NLS-1$
	
	private int level;
	private PrintWriter logOut = null;
	private PrintWriter errorOut = null;
	private String name;
	
	/**
	 * Case-insensitive. Null or any other name throws IllegalArgumentException.
	 */
	public static final int parseLevel(String level) {
		if (level == null) {
			throw new IllegalArgumentException("Logging level not specified"); //$NON-NLS-1$
		}
		if (level.equalsIgnoreCase(VERBOSE_LEVEL)) {
				return VERBOSE;
		} else if (level.equalsIgnoreCase(STANDARD_LEVEL)) {
				return STANDARD;
		} else if (level.equalsIgnoreCase(MINIMAL_LEVEL)) {
				return MINIMAL;
		} else if (level.equalsIgnoreCase(NEVER_LEVEL)) {
				return NEVER;
		} else {
			throw new IllegalArgumentException("Unrecognized logging level '" + //$NON-NLS-1$
					level + "'"); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Create a new logger
	 * @param logFile the stadard log for this connection.
	 * @param errorFile a possible error log
	 * @param level the logging level
	 * @param connection the name of the connection being logged.
	 * @throws IOException
	 */
	public Logger(File logFile, File errorFile, int level, String connection) throws IOException {
		super();
		this.level = level;
		setName(connection);
		// At NEVER no log file is opened, and events go to standard out instead. The error file is
		// always opened.
		if (level > NEVER) {
			// FileWriter truncates any existing file, so each start overwrites the previous logs.
			logOut = new PrintWriter( new FileWriter(logFile) );
		}
		try {
			errorOut = new PrintWriter(new FileWriter(errorFile));
		} catch (IOException ex) {
			// The log file opened above is closed again before the failure is passed on.
			if (logOut != null) {
				logOut.close();
			}
			throw ex;
		}
		DateTime dt = new DateTime("today");
		if (logOut != null) {
			logOut.println(dt + " - " + name + " - " + "Log file opened");
		} else {
			System.out.println(dt + " - " + name + " - " + "No log file");
		}
		errorOut.println(dt + " - " + name + " - " + "Error file opened"); //$NON-NLS-1$
	}
	
	/**
	 * Log an error event.
	 * @param desc an explaination of the event.
	 * @param ex data relating to the event.
	 */
	public void logError(String desc, Throwable ex) {
		DateTime dt = new DateTime("today");
		// ex must not be null. The event is also logged at MINIMAL, so it appears unless the level
		// is NEVER.
		errorOut.println(dt + ": " + desc + ": " + ex.getMessage());
		ex.printStackTrace(errorOut);
		errorOut.flush();
		logEvent("Error occured: " + desc + ": " + ex.getMessage(), MINIMAL); //$NON-NLS-1$
	}
	
	/**
	 * Log an event.
	 * @param desc A description of the event.
	 * @param level The minimum log level its safe to log this event at.
	 */
	public void logEvent(String desc, int level) {
		if (level <= this.level) {
			DateTime dt = new DateTime("today");
			if (logOut == null) {
				System.out.println(dt + " - " + name + " - " + desc);
			} else {
				logOut.println(dt + " - " + name + " - " + desc);
				logOut.flush();
			}
		}
	}
	
	/**
	 * The writers are not nulled. Later writes go to closed PrintWriters, which record the error
	 * instead of throwing.
	 */
	public void close() {
		DateTime dt = new DateTime("today");
		if (logOut != null) {
			logOut.println(dt + " - " + name + " - " + "Closing file");
			logOut.close();
		}
		if (errorOut != null) {
			errorOut.println(dt + " - " + name + " - " + "Closing file");
			errorOut.close();
		}
	}

	/**
	 * Pads or cuts the name to exactly 12 characters so log columns line up. For example, "lab"
	 * becomes "lab" followed by 9 spaces, and "LongConnectionName" becomes "LongConnecti".
	 */
	public void setName(String nameIn) {
		final String rawName = nameIn + "            ";
		name = rawName.substring(0,12);
	}

}
