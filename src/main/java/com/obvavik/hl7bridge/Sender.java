package com.obvavik.hl7bridge;

import java.io.OutputStream;

/**
 * This class is the root Sender class.  All Sender implementation classes must
 * extend this class.
 * 
 */
public abstract class Sender extends EndPoint {
    
    /**
     * The name of the file being transmitted.
     */
    private String fileName;

    /**
     * Default constructor initializes the Sender.
     * 
     * @param connection  the Connection object
     * @throws BadPropertyException thrown if any property configuration is invalid 
     */
    public Sender(Connection connection) throws BadPropertyException {
        super(connection);
    }

    /**
     * This is the method called to open the connection to the downstream recipient system.
     * All implementations of this Sender must implement this method.
     * @param client  the server connecting to this sender
     * @return OpenConnection the output stream
     * @throws UnableToSendException thrown by implementations if unable to open the connection
     */
    public abstract OpenConnection openConnection(OutputStream client) throws UnableToSendException;

    /**
     * Gets a property from the sender's config file, prefixing the 
     * property name with the sender. designated 
     * 
     * @param property  the property to get
     * @return  the property value
     * @see Connection#getSenderProperty(String)
     */
    protected String getProperty(final String property) {
        // Callers pass the bare property name; the connection adds the sender prefix.
        return connection.getSenderProperty(property);
    }
    
    /**
     * Resolves the property name so that its prefixed with with sender. This is
     * used when building exceptions.
     * 
     * @param property  the property name
     * @return  the property name with the "sender." prefix
     * @see Connection#resolveSenderPropertyName(String) 
     */
    protected String resolvePropertyName(final String property) {
        // Only the name is resolved and no value is read, so error messages can show the full
        // prefixed key.
        return connection.resolveSenderPropertyName(property);
    }
    
    /**
     * Sets the name of the file being sent.
     * 
     * @param fileName the name of the file being sent
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * Returns the name of the file being sent.
     * 
     * @return return file name
     */
    public String getFileName() {
        return fileName;
    }
    
    /**
     * @param buffer            the buffer
     * @param lastByteInBuffer  the index of the last byte in the buffer
     * @param endOfTransmission the bytes used to indicate the transmission is finished
     */
    protected boolean isEndOfTransmission(final byte buffer[], final int lastByteInBuffer, final byte[] endOfTransmission) {
        // A null marker means no end-of-transmission sequence is set, so no buffer can end one.
        if (endOfTransmission == null) {
            return false;
        }
        int pos = 0;
        // lastByteInBuffer works as an exclusive end. The bytes at indices lastByteInBuffer -
        // length up to lastByteInBuffer - 1 are compared to the marker. With a two-byte marker and
        // lastByteInBuffer 10, indices 8 and 9 are checked. A buffer holding fewer bytes than the
        // marker never matches.
        if (lastByteInBuffer >= endOfTransmission.length) {
            final int startByteInBuffer = lastByteInBuffer - endOfTransmission.length;
            for (int ii = startByteInBuffer; ii < lastByteInBuffer; ii++) {
                // pos walks the marker in step with ii, and the first differing byte ends the
                // check.
                if (buffer[ii] != endOfTransmission[pos++]) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }
    
}
