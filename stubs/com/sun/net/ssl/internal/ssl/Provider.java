/*
 * Stand-in for the JSSE provider class that old JDKs shipped under this name. Java 17 no longer
 * has it and no registry serves it. It registers under the name of the JDK's own JSSE provider,
 * "SunJSSE", which every JDK already installs, so Security.addProvider leaves the provider list
 * as it is, as it did on the JDKs that shipped the class.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", "17", "Stand-in for the JDK's own SunJSSE provider");
	}

}
