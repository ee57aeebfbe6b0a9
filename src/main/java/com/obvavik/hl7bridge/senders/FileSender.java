package com.obvavik.hl7bridge.senders;

import com.obvavik.hl7bridge.BadPropertyException;
import com.obvavik.hl7bridge.Connection;
import com.obvavik.hl7bridge.DateTime;
import com.obvavik.hl7bridge.Logger;
import com.obvavik.hl7bridge.OpenConnection;
import com.obvavik.hl7bridge.Sender;
import com.obvavik.hl7bridge.UnableToSendException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * FileSender writes the received message out to a file
 * 
 * FileSender builds the file name from the current time and counters, its extension could be
 * specified via property "file.extension" File will be saved in the "destination.dir"
 * directory
 */
public class FileSender extends Sender
{
	/**
	 * Each block goes to its own file; ending a block closes the file and writes a generic ACK to
	 * the caller. The state runs CREATED, then STARTED once a file is open, then WRITING after the
	 * first line, then STOPPED.
	 */
	public class OpenFileConnection implements OpenConnection {

		private int state = CREATED;
		private PrintWriter out;
		private int sendCounter = 0;
		private int blockCounter = 0;
		private PrintWriter response;
		private File file;

		public OpenFileConnection(OutputStream response, int sendCounter) throws UnableToSendException {
			this.sendCounter = sendCounter;
		    this.response = new PrintWriter(response);
		    // The first file is opened at once, so a close with no lines still creates an empty
		    // file and sends an ACK.
		    startBlock();
		}

		public void startBlock() throws UnableToSendException
		{
			// Starting a new block while lines are pending closes and acknowledges the current
			// file first, without start bytes.
			if (state == WRITING) {
			    try {
			        endBlock(null);
			    } catch (IOException e) {
			        throw new UnableToSendException("Unable to save previous message block", e);
			    }
			}
			if (state == CREATED || state == STOPPED) {
			    DateTime now = new DateTime("today");
			    // For example, connection 7, second block, extension ".hl7" gives
			    // "r<time>-7-2.hl7". blockCounter is pre-incremented, so the first block is 1.
			    String fileName = "r" + now.toString("YMD-HTS") + "-" + sendCounter + "-" + ++blockCounter + fileExtension;
			    if (counter >= Integer.MAX_VALUE) {
			    	counter = 0;
				}
			    file = new File(destinationDir, fileName);
			    logger.logEvent("Saving request to file '" + file.getAbsoluteFile() + "'", Logger.VERBOSE);
			    try {
			        // FileWriter overwrites an existing file of the same name.
			        out = new PrintWriter(new FileWriter(file));
			    } catch (FileNotFoundException e) {
			        // This must come before the IOException handler, since FileNotFoundException
			        // is a subclass of it.
			        throw new UnableToSendException("Unable to save, file '" + file.getAbsoluteFile() + "' not found", e);
			    } catch (IOException e) {
			        throw new UnableToSendException("Error writing to local file '" + file.getAbsoluteFile() + "'", e);
			    }

			    state = STARTED;
			}
		}
		
		public void sendLine(String line) throws UnableToSendException {
			if ((state == CREATED) || (state == STOPPED)) {
				startBlock();
			}
			out.print(line);
			out.print(END_OF_LINE_STRING);
			state = WRITING;
		}

		public void endBlock(byte[] startBytes) throws IOException {
			// Nothing happens when no file is open, so a repeated endBlock or close sends no
			// second ACK.
			if ((state == WRITING) || (state == STARTED)) {
				logger.logEvent("Closing file '" + file.getAbsoluteFile() + "', generating generic success message", Logger.VERBOSE);
		        out.close();
		        state = STOPPED;
		        // PrintWriter keeps write errors, such as a full disk, to itself; no ACK is sent then.
		        if (out.checkError()) {
		            throw new IOException("Error writing to local file '" + file.getAbsoluteFile() + "'");
		        }

				// When not null, startBytes must hold at least one byte, because its first byte is
				// logged.
				if (startBytes != null) {
					logger.logEvent("Sending start block back to sender (" + startBytes[0]+ ", length=" + startBytes.length + ")", Logger.VERBOSE);
			    	response.print(new String(startBytes));
				}

		        logger.logEvent("Sending success message back", Logger.VERBOSE);
		        String successMsg = generateSuccessMessage();
		        logger.logEvent(successMsg, Logger.VERBOSE);
		        response.print(successMsg);
		        logger.logEvent("Flushing message back", Logger.VERBOSE);
		        // The caller's stream is flushed but not closed; it stays owned by the caller.
		        response.flush();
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
	// destination directory
	private File destinationDir;
	// default file extension for the saved messages
	private String fileExtension;

	/**
	 * Constructor method.
	 * 
	 * @param connection Connection object
	 * @exception BadPropertyException if destination directory or file extensions is not valid
	 * @see com.obvavik.hl7bridge.senders.Sender
	 */
	public FileSender(Connection connection) throws BadPropertyException
	{
	    // call the parent class Sender
		super(connection);

        // get the destination directory from the properties file
		// save them in the instance variable
	    destinationDir = new File(getRequired(DESTINATION_DIR));
	    // The directory must already exist; it is not created.
	    checkDirOk(destinationDir, DESTINATION_DIR);

	    // get the default file extension from the properties file and
	    // save that in the instance variable
	    fileExtension = this.connection.getSenderProperty(FILE_EXTENSION);
	    if (fileExtension == null) {
	        // A configured "hl7" or ".hl7" both give ".hl7".
	        fileExtension = ".hl7";
	    } else if (! fileExtension.startsWith(".")) {
	        fileExtension = "." + fileExtension;
	    }
	}

	/**
	 * Method is used for saving the message to the specified directory. Successful save
	 * operation is acknowledged by sending ACK message back. ACK has the following format:
	 * <code>
	 * MSH|^~\&|HL7 Bridge||||[timestamp]||ACK^||P|2.3.1|[end of line character]
     * MSA|AA||Message(s) saved to file system for future processing|[end of line character]
     * </code>
     *   
     * Message saved to the directory with a filename built from the time and counters, but the extension of
     * the filename is specified via propertie "file.extension"
	 * 
	 */

    private static int counter = 0;

    public OpenConnection openConnection(OutputStream response) throws UnableToSendException
    {
        // counter is static, so connections are numbered across every FileSender instance.
        counter++;
        return new OpenFileConnection(response, counter);
    }

	private void checkDirOk(File dir, String propertyName) throws BadPropertyException
	{
        if ((! dir.exists()) || (! dir.isDirectory())) {
            throw new BadPropertyException("Directory '" + dir.getAbsoluteFile() + "' not found",
                                           connection.resolveSenderPropertyName(propertyName),
                                           connection.getFile());
        }
	}

	private String generateSuccessMessage()
	{
        // HL7 success message to be send back
        DateTime now = new DateTime();
        StringBuffer ackMsg = new StringBuffer();
        // HL7 ACK with processing id P and version 2.3.1; MSA code AA means application accept.
        ackMsg.append("MSH|^~\\&|HL7 Bridge||||");
        ackMsg.append(now.toString("YMDHTS"));
        ackMsg.append("||ACK^||P|2.3.1|");
        ackMsg.append(END_OF_LINE_STRING);
        ackMsg.append("MSA|AA||Message(s) saved to file system for future processing|");
        ackMsg.append(END_OF_LINE_STRING);
		return ackMsg.toString();
	}

	/**
	 * The property in the inivalues file specifying where to save the file
	 */
	private static final String DESTINATION_DIR = "destination.dir";
	/**
	 * The property in the inivalues file specifying which file extension to use for the file
	 */
	private static final String FILE_EXTENSION = "file.extension";
}
