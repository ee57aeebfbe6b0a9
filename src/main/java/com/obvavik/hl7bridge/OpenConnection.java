package com.obvavik.hl7bridge;

import java.io.IOException;

/**
 * An interface used by the bridge to talk to various connection end points, HTTP/TCPIP/FILE etc. 
 */
public interface OpenConnection {
	
	/**
	 * Start a block.
	 */
	public void startBlock() throws UnableToSendException ;

	/**
	 * Send a line.
	 * @param line to send.
	 */
	public void sendLine(String line) throws UnableToSendException ;
	
	/**
	 * End a block.
	 * @param responseOut A block response.
	 */
	public void endBlock(byte[] responseOut) throws IOException ;

	/**
	 * Close the connection
	 */
	public void close() throws IOException ;

}
