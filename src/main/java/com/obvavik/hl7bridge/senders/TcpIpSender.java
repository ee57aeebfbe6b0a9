/*
 * Sends lines over a TCP socket to the address and port given by the connection's required sender
 * properties, frames them in blocks, and copies each block's reply to a caller-supplied stream.
 * TcpIpSender reads these settings once, and openConnection creates an OpenTcpIpConnection that
 * opens the socket and starts the first block. Callers then send lines, end a block to flush it
 * and read the reply, and finally close. A state field decides whether start and end codes still
 * need to be sent.
 */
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
import java.net.Socket;

public class TcpIpSender extends Sender {
    private static final String SEND_TO_PORT = "send-to.port";
    private static final String SEND_TO_ADDRESS = "send-to.address";
    
    private int sendToPort;
    private String sendToAddress;
    
    public TcpIpSender (Connection connection) throws BadPropertyException {
        super (connection);
        
        sendToAddress = getRequired (SEND_TO_ADDRESS);
        
        String sendToPortString = getRequired (SEND_TO_PORT);
        try {
            // A value such as "2575" parses to 2575, but "25x" throws and is reported against the
            // resolved property name and its file.
            sendToPort = Integer.parseInt (sendToPortString);
        } catch (NumberFormatException e) {
            throw new BadPropertyException (
                    "Bad format for port number, '" + sendToPortString
                                    + "' is not a whole number",
                connection.resolveSenderPropertyName (SEND_TO_PORT),
                connection.getFile ());
        }
    }
    
    public class OpenTcpIpConnection implements OpenConnection {
        private static final int CREATED = 0;
        private static final int STARTED = 1;
        private static final int WRITING = 2;
        private static final int STOPPED = 3;
        
        /**
         * Moves CREATED to STARTED in startBlock, then to WRITING in sendLine, then to STOPPED in
         * endBlock, and back to STARTED when the next block starts.
         */
        private int state = CREATED;
        
        private PrintWriter out;
        private BufferedReader in;
        
        /**
         * Wraps the caller's stream. It is flushed after each reply but not closed by close.
         */
        private PrintWriter response;
        
        private Socket socket;
        
        public OpenTcpIpConnection (OutputStream response) throws UnableToSendException {
            this.response = new PrintWriter (response);
            
            logger.logEvent ("Opening socket to address '" + sendToAddress + "' on port " + sendToPort, Logger.STANDARD);
            try {
                socket = new Socket (sendToAddress, sendToPort);
                in = new BufferedReader (new InputStreamReader (socket.getInputStream ()));
                out = new PrintWriter (socket.getOutputStream ());
            } catch (IOException e) {
                throw new UnableToSendException ("Unable to connection via TCP/IP", e);
            }
            
            // After construction the state is STARTED, so the start code is already buffered
            // before the first line.
            startBlock ();
        }
        
        public void startBlock () throws UnableToSendException {
            // Ending an unfinished block also waits for and copies its reply before the new block
            // begins.
            if (state == WRITING) {
                try {
                    endBlock (null);
                } catch (IOException e) {
                    throw new UnableToSendException ("Unable to send end of transmission block code for previous transmission block",
                                                     e);
                }
            }
            
            // In STARTED nothing is sent, so repeated calls never emit a second start code.
            if (state == CREATED || state == STOPPED) {
                logger.logEvent ("Sending start of transmission block code", Logger.VERBOSE);
                out.print (START_BLOCK_STRING);
                state = STARTED;
            }
        }
        
        public void sendLine (String line) throws UnableToSendException {
            // Lets callers keep sending after endBlock without calling startBlock themselves.
            if (state == CREATED || state == STOPPED) {
                startBlock ();
            }
            
            out.print (line);
            out.print (END_OF_LINE_STRING);
            state = WRITING;
        }
        
        public void endBlock (byte[] response) throws IOException {
            // In CREATED or STOPPED this does nothing, so calling close after endBlock sends no
            // extra end code.
            if (state == WRITING || state == STARTED) {
                logger.logEvent ("Sending end of transmission block code to address '" + sendToAddress
                                   + " on port " + sendToPort, Logger.VERBOSE);
                out.print (END_BLOCK_STRING);
                out.print (END_OF_LINE_STRING);
                // The writer buffers output, so nothing may reach the peer before this flush.
                out.flush ();
                
                logger.logEvent ("Reading response from address '" + sendToAddress + "' on port "
                                   + sendToPort, Logger.VERBOSE);
                String incoming;
                // Blocks until a line arrives. It stops at a line starting with the end-block
                // code, which is not copied, or at end of stream.
                while ((incoming = in.readLine ()) != null) {
                    // The parameter shadows the field. Its bytes, decoded with the platform
                    // charset, are written once ahead of the first reply line, and only if a line
                    // arrives.
                    if (response != null) {
                        this.response.print (new String (response));
                        response = null; // Make sure we don't repeat this
                    }
                    
                    if (incoming.startsWith (START_BLOCK_STRING)) {
                        incoming = incoming.substring (START_BLOCK.length,
                            incoming.length ());
                    } else if (incoming.startsWith (END_BLOCK_STRING)) {
                        break;
                    }
                    
                    this.response.write (incoming);
                    this.response.write (END_OF_LINE_STRING);
                }
                this.response.flush ();
                logger.logEvent ("Finished reading response from address '" + sendToAddress
                                   + "' on port " + sendToPort, Logger.VERBOSE);
                state = STOPPED;
            }
        }
        
        public void close () throws IOException {
            // Finishes any open block and waits for its reply before the socket is closed.
            endBlock (null);
            logger.logEvent ("Closing socket to address '" + sendToAddress + "' on port "
                               + sendToPort, Logger.STANDARD);
            in.close ();
            out.close ();
            socket.close ();
        }
        
    }

    /* (non-Javadoc)
     * @see com.obvavik.hl7bridge.Sender#openConnection(java.io.OutputStream)
     */
    public OpenConnection openConnection (OutputStream response) throws UnableToSendException {        
        return new OpenTcpIpConnection (response);
    }
}
