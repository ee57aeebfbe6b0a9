package com.obvavik.hl7bridge.listeners;

import com.obvavik.hl7bridge.BadPropertyException;
import com.obvavik.hl7bridge.Connection;
import com.obvavik.hl7bridge.Listener;
import com.obvavik.hl7bridge.Logger;
import com.obvavik.hl7bridge.OpenConnection;
import com.obvavik.hl7bridge.Sender;
import com.obvavik.hl7bridge.UnableToSendException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Listener implementation that uses TCP/IP to receive connections.
 * 
 */
public class TcpIpListener extends Listener {
    
    /**
     * The TCP/IP port to listen on.  For multiple instances of
     * the Bridge (more than one connection object) this value
     * must be unique.
     */
    private int listenOnPort;

    /**
     * The name of the host from which to accept sockets from. 
     * A value of * means accept from any host.
     */
    private String acceptFrom;

    /**
     * The amount of time to wait for a read to happen before timing out.
     */
    private int readTimeout;
    
    /**
     * InetAddress object representing the name in property input.listener.accept-from.
     * This is used to validate that we can connection to the remote source.
     */
    private InetAddress acceptFromIp;

    /**
     * Configuration property in the config file indicating the port to listen on.
     */
    private static final String LISTEN_ON_PORT = "listen-on-port";
        
    /**
     * Configuration property in the config file containing the host name
     * that is allowed to connect, or * for any host.
     * 
     * @see com.obvavik.hl7bridge.listeners.TcpIpListener#acceptFrom
     * @see com.obvavik.hl7bridge.listeners.TcpIpListener#acceptFromIp
     */
    private static final String ACCEPT_FROM = "accept-from";

    /**
     * Configuration property in the config file containing the amount
     * of time (in seconds) to wait for a blocking read to complete.
     */
    private static final String READ_TIMEOUT = "read-timeout";

    /**
     * The ServerSocket on which this object is listening.
     */
    private ServerSocket serverSocket = null;
    
    /**
     * Collection of clients that are currently connected.  Kept in order to
     * clean up all threads appropriately on shutdown.
     */
    private List openClients = Collections.synchronizedList(new ArrayList());
    
    /**
     * Constructor initializes the Listener from the connection configuration 
     * properties.
     * 
     * @param connection   the connection
     * @throws BadPropertyException thrown when the configuration is incorrect
     */
    public TcpIpListener(Connection connection) throws BadPropertyException {
        super(connection);
        String tmpPort = getRequired(LISTEN_ON_PORT);
        try {
            listenOnPort = Integer.parseInt(tmpPort);
        } catch (NumberFormatException e) {
            throw new BadPropertyException("Bad format for port number, '" + tmpPort + "' is not a whole number", this.connection.resolveListenerPropertyName(LISTEN_ON_PORT), this.connection.getFile());
        }
        tmpPort = getRequired(READ_TIMEOUT);
        try {
            // Integer.MAX_VALUE / 1000 is 2147483, the largest value whose millisecond form still
            // fits in an int.
            readTimeout = Integer.parseInt(tmpPort);
            // the timeout is converted to milliseconds, so keep it from overflowing
            if (readTimeout > (Integer.MAX_VALUE / 1000) || readTimeout < 0) {
                throw new BadPropertyException("Bad value for read timeout, '" + tmpPort + "' is not in the range of 0 - " + (Integer.MAX_VALUE / 1000), this.connection.resolveListenerPropertyName(READ_TIMEOUT), this.connection.getFile());
            }
        } catch (NumberFormatException e) {
            throw new BadPropertyException("Bad format for read timeout, '" + tmpPort + "' is not a whole number", this.connection.resolveListenerPropertyName(READ_TIMEOUT), this.connection.getFile());
        }
        acceptFrom = getRequired(ACCEPT_FROM).trim();
        // With "*", acceptFromIp stays null. canConnect tests for "*" first, so it never compares
        // against null.
        if (!acceptFrom.equals("*")) {
            try {
                // The host is resolved once, here; canConnect compares against this single
                // address.
                acceptFromIp = InetAddress.getByName(acceptFrom);
            } catch (UnknownHostException e) {
                throw new BadPropertyException("Unknown host '" + acceptFrom + "'", this.connection.resolveListenerPropertyName(ACCEPT_FROM), this.connection.getFile());
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // The socket is created in run(), so a port already in use is only logged and ends
            // this listener's run.
            serverSocket = new ServerSocket(listenOnPort);
            logger.logEvent("Listening for incoming TCP/IP connections on port '" + listenOnPort + "'", Logger.STANDARD);
            while (!timeToClose) {
                // accept() blocks. setTimeToClose closes the server socket, which makes accept
                // throw and ends this loop through the catch below.
                Socket request = serverSocket.accept();
                // A timeout of 0 means reads never time out, as defined by setSoTimeout.
                request.setSoTimeout(readTimeout * 1000);
                if (canConnect(request)) {
                       Client client = new Client(request);
                       // Clients are tracked so that setTimeToClose can close their sockets. Each
                       // client removes itself when its socket closes.
                       openClients.add(client);
                       client.start();
                } else {
                    logger.logEvent("Connection refused for client '" + request.getInetAddress() + "' only client '" + acceptFromIp + "' is allowed to connect", Logger.MINIMAL);
                    request.close();
                }
            }
            closeServerSocket();
        } catch (IOException e) {
            logger.logError("Unable to listen on port '" + listenOnPort  + "'", e);
        }
    }
    
    /**
     * Thread that processes an incoming request.
     * 
     */
    private class Client extends Thread {
        
        /**
         * The incoming connection
         */
        private Socket socket;

        /**
         * Constructor initializes the thread.
         * 
         * @param client the connection (Socket)
         */
        public Client(Socket client) {
            super();
            this.socket = client;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public void run() {
            logger.logEvent("Connection received from '" + socket.getInetAddress() + "'", Logger.STANDARD);
            Sender sender = connection.getSender();
            OutputStream client = null;
            try {
                BufferedReader applicationInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                client = socket.getOutputStream();
                OpenConnection openConnection = sender.openConnection(client);
                String inputLine;
                while ((inputLine = applicationInput.readLine()) != null) {
                    /**
                     * A line starting with a start block opens a block and is sent on
                     * without the marker.  A line starting with an end block closes the
                     * block and the end block and end of line are sent back to the sender.
                     */
                    if (inputLine.startsWith(START_BLOCK_STRING)) {
                        logger.logEvent("Received start block", Logger.VERBOSE);
                        openConnection.startBlock();
                        inputLine = inputLine.substring(START_BLOCK.length, inputLine.length());
                    } else if (inputLine.startsWith(END_BLOCK_STRING)) {
                        logger.logEvent("Received end block", Logger.VERBOSE);
                        openConnection.endBlock(START_BLOCK);
                        logger.logEvent("Sending END BLOCK back to sender (" + END_BLOCK[0] + ")", Logger.VERBOSE);
                        // The reply to the remote sender is the end block followed by end of line.
                        // It is flushed at once.
                        client.write(END_BLOCK);
                        logger.logEvent("Sending END OF LINE back to sender (" + END_OF_LINE[0] + ")", Logger.VERBOSE);
                        client.write(END_OF_LINE);
                        logger.logEvent("Flushing packet to sender", Logger.VERBOSE);
                        client.flush();
                        // The rest of an end-block line is not passed to sendLine.
                        continue;
                    }
                    logger.logEvent("Reading line", Logger.VERBOSE);
                    openConnection.sendLine(inputLine);
                }
                openConnection.close();
                client.close();
                logger.logEvent("Connection to address '" + socket.getInetAddress() + "' closed after transmission", Logger.STANDARD);
            } catch (InterruptedIOException e) {
                logger.logError("Read has timed out, closing socket", e);
                if (client != null) {
                    generateErrorMessage(client, "Link Timeout");
                }
            } catch (UnableToSendException e1) {
                logger.logError("Unable to send message", e1);
                if (client != null) {
                    generateErrorMessage(client, e1);
                }
            } catch (IOException e) {
                // Other IO failures are only logged, and no error message is written to the
                // client.
                logger.logError("Unable to read incoming request", e);
            } finally {
                // Runs on every path, so the client leaves openClients however the exchange ends.
                closeSocket();
            }
        }
        
        /**
         * Closes this client - used when the listener is shutting down.
         */
        public void close() {
            closeSocket();
        }
        
        /**
         * Closes the socket and removes this client from the open clients.
         */
        private void closeSocket() {
            try {
                // Setting socket to null makes a second call do nothing. This matters when
                // shutdown's close() and the thread's finally both run.
                if (socket != null) {
                    socket.close();
                    openClients.remove(this);
                    socket = null;
                }
            } catch (IOException e) {
                logger.logError("Unable to close socket", e);
            }
        }
    }

    /**
     * Returns true if the connect can connect to this server.
     * 
     * @param connection to be checked
     * @return true if allowed to connect, otherwis false
     */
    private boolean canConnect(Socket connection) {
        if (acceptFrom.equals("*")) {
            return true;
        }
        return connection.getInetAddress().equals(acceptFromIp);
    }
    
    /* (non-Javadoc)
     * @see com.obvavik.hl7bridge.Listener#setTimeToClose()
     */
    protected void setTimeToClose() {
        super.setTimeToClose();
        if (openClients.size() > 0) {
            // Iterates over a copy because each close() removes its client from openClients, which
            // would break an iterator over the list itself.
            Iterator iter = (new ArrayList(openClients)).iterator();
            while (iter.hasNext()) {
                ((Client)iter.next()).close();
            }
        }
        // Closing the server socket also releases the accept() blocked in run().
        closeServerSocket();
    }

    /**
     * Closes the server socket if it is still open.
     */
    private void closeServerSocket() {
        try {
            // The isClosed check lets both run() and setTimeToClose call this.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.logError("Unable to close server socket", e);
        }
    }
}
