package com.obvavik.hl7bridge;

import java.io.File;

/**
 * Thrown when a property in a properties file is missing or poorly formatted.
 */
public class BadPropertyException extends Exception {
	
	/**
	 * Builds a message naming the property and the file's absolute path, so fromFile must not be
	 * null.
	 */
	public BadPropertyException(String msg, String propertyName, File fromFile) {
		super("Problem reading property '" + propertyName + "' from file '" + 
												fromFile.getAbsolutePath() + "': " + msg);
	}
	
	public BadPropertyException() {
		super();
	}
	
	public BadPropertyException(String msg) {
		super(msg);
	}
	
}
