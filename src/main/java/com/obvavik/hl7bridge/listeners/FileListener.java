package com.obvavik.hl7bridge.listeners;

import com.obvavik.hl7bridge.BadPropertyException;
import com.obvavik.hl7bridge.Connection;
import com.obvavik.hl7bridge.Listener;
import com.obvavik.hl7bridge.Logger;
import com.obvavik.hl7bridge.OpenConnection;
import com.obvavik.hl7bridge.Sender;
import com.obvavik.hl7bridge.UnableToSendException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  Listener implementation that reads a message from a file and returns the 
 *  response back to the appropriate file.
 */
public class FileListener extends Listener {

    /**
     * The directory to read the request files from. The directory is supplied
     * by the configuration property configuration.
     */
    private File requestDir;
    
    /**
     * The directory to write the response files to. The directory is supplied
     * by the configuration property configuration.
     */
    private File responseDir;
    
    /**
     * The number of seconds between scans for new files.
     */
    private int seconds;
    
    /**
     * A comma delimited string of file extensions to all. If supplied, only 
     * files with extensions matching items in the list will be accepted.
     */
    private String targetFileExts;
    
    /**
     * When true message files are examined to see if they contain multiple
     * messages.
     */
    private boolean split = false;
    
    /**
     * If the size of the file is less than the split threshold its sent without
     * trying to split into the pieces.
     */
    private int splitThreshold = 0;
    
    /**
     * Minimum size of each piece of a split file.
     */
    private int splitSize = 0;

    /**
     * If true and file should be split, the split pieces will be rejoined once
     * transmission to downstream systems has completely finished.
     */
    private boolean splitRejoin = false;

    /**
     * Configuration property that indicates the directory to read files from.
     */
    private static final String REQUEST_DIR = "request.dir";

    /**
     * Configuration property that indicates the directory to write files to.
     */
    private static final String RESPONSE_DIR = "response.dir";

    /**
     * Configuration property that indicates the number of seconds between
     * scans for new files.
     */
    private static final String SECONDS = "check_interval_in_seconds";

    /**
     * Configuration property indicating valid file extensions.  If file extensions
     * are specified, only files of a matching extension will be transmitted. All
     * other files will be ignored.
     */
    private static final String EXT = "file.ext";

    /**
     * See com.obvavik.hl7bridge.listeners.FileListener#splitThreshold
     */
    private static final String SPLIT_THRESHOLD = "split.threshold";

    /**
     * See com.obvavik.hl7bridge.listeners.FileListener#splitSize
     */
    private static final String SPLIT_SIZE = "split.size";

    /**
     * See com.obvavik.hl7bridge.listeners.FileListener#split
     */
    private static final String SPLIT = "split";

    /**
     * See com.obvavik.hl7bridge.listeners.FileListener#splitRejoin
     */
    private static final String SPLIT_REJOIN = "split.rejoin";

    /**
     * The name of a part file written by split(), such as "msg.part3.hl7".
     */
    private static final String PART_FILE_NAME = ".+\\Q.part\\E\\d+.*";

    /**
     * Constructor initializes file listener.
     * 
     * @param connection   the connection object
     * @throws BadPropertyException thrown in the case of any configuration errors
     */
    public FileListener(final Connection connection) throws BadPropertyException {
        super(connection);
        requestDir = new File(getRequired(REQUEST_DIR));
        // Missing directories are created. A path that exists but is not a directory fails
        // construction.
        checkDirOk(requestDir, REQUEST_DIR);
        responseDir = new File(getRequired(RESPONSE_DIR));
        checkDirOk(responseDir, RESPONSE_DIR);
        targetFileExts = getProperty(EXT);
        seconds = getRequiredInt(SECONDS);
        // seconds sets the pause between scans in run(). A value below 1 is rejected.
        if (seconds < 1) {
            throw new BadPropertyException("Must be at least 1 seconds", resolvePropertyName(SECONDS), this.connection.getFile());
        }
        
        // Only "true", in any case, turns splitting on. Any other value, or none, leaves it off,
        // and the split properties are then never read.
        String tmp = getProperty(SPLIT);
        split = (tmp != null && tmp.equalsIgnoreCase("true"));
        if (split) {
            splitThreshold = getRequiredInt(SPLIT_THRESHOLD);
            // Values below 500 are rejected for both the threshold and the piece size.
            if (splitThreshold < 500) {
                throw new BadPropertyException("Must be greater than 500", resolvePropertyName(SPLIT_THRESHOLD), this.connection.getFile());
            }
            splitSize = getRequiredInt(SPLIT_SIZE);
            if (splitSize < 500) {
                throw new BadPropertyException("Must be greater than 500", resolvePropertyName(SPLIT_SIZE), this.connection.getFile());
            }
            if (splitSize > splitThreshold - 1000) {
                throw new BadPropertyException("Must be at least 1000 bytes less than split threshold", resolvePropertyName(SPLIT_SIZE), this.connection.getFile());
            }
            // Rejoin is read only when splitting is on; otherwise it stays false.
            tmp = getProperty(SPLIT_REJOIN);
            splitRejoin = (tmp != null && tmp.equalsIgnoreCase("true"));
        }
    }

    /**
     * 
     * See java.lang.Thread#run() for details.
     */
    public void run() {
        while (!timeToClose) {
            logger.logEvent("Looking for files to read", Logger.VERBOSE);
            // With no extension list the filter accepts every name. The list is a snapshot, so
            // parts written by split() during this pass are not in it and are sent on the next
            // scan.
            String list[] = requestDir.list(new TransferFilter(targetFileExts));
            if (list.length > 0) {
                for (int ii = 0; ii < list.length; ii++) {
                    File request = new File(requestDir, list[ii]);
                    if (request.isDirectory()) {
                        continue;
                    } else {
                        File response = new File(responseDir, list[ii]);
                        // A response file with the same name marks a request as already
                        // transmitted. The response file is created before sending, so a request
                        // whose send fails is still skipped on later scans.
                        if (request.isFile() && !response.exists()) {
                            logger.logEvent("Reading file '" + request.getAbsoluteFile() + "'", Logger.STANDARD);
                        } else {
                            logger.logEvent("File '" + request + "' has already been transmitted", Logger.VERBOSE);
                            continue;
                        }
                        // Only files at or above the threshold are split, and never a part file.
                        // split() replaces the file with part files, and nothing is sent for it
                        // on this pass.
                        if (this.split && (request.length() >= splitThreshold) && !list[ii].matches(PART_FILE_NAME)) {
                            try {
                                split(request);
                            } catch (IOException e) {
                                logger.logError("Unable to split file '" +request.getAbsoluteFile() + "'", e);
                            }
                        } else {
                            FileReader requestFile = null;
                            BufferedReader reader = null;
                            try {
                                try {
                                    requestFile = new FileReader(request);
                                } catch (FileNotFoundException e) {
                                    logger.logError("Unable to read file '" + request.getAbsoluteFile() + "'", e);
                                }
                                logger.logEvent("Writing to file '" + response.getAbsoluteFile() + "'", Logger.STANDARD);
                                FileOutputStream output = null;
                                try {
                                    output = new FileOutputStream(response);
                                } catch (FileNotFoundException e) {
                                    logger.logError("Unable to read file '" + request.getAbsoluteFile() + "'", e);
                                }
                                // Sending happens only when both the request and the response file
                                // opened.
                                if (requestFile != null && output != null) {
                                    final Sender sender = connection.getSender();
                                    sender.setFileName(request.getName());
                                    try {
                                        // The response file stream is passed to the sender as its
                                        // output.
                                        final OpenConnection openConnection = sender.openConnection(output);
                                        reader = new BufferedReader(requestFile);
                                        String line = null;
                                        while ((line = reader.readLine()) != null) {
                                            /*
                                             * A line starting with a start or end block marks the block
                                             * on the connection and echoes the marker to the response file.
                                             * A start line is sent on without the marker; nothing of an end
                                             * line is sent on.
                                             */
                                            if (line.startsWith(START_BLOCK_STRING)) {
                                                openConnection.startBlock();
                                                line = line.substring(START_BLOCK.length, line.length());
                                                output.write(START_BLOCK);
                                            } else if (line.startsWith(END_BLOCK_STRING)) {
                                                openConnection.endBlock(null);
                                                output.write(END_BLOCK);
                                                continue;
                                            }
                                            openConnection.sendLine(line);
                                        }
                                        openConnection.close();
                                        // The stream is closed again below. Closing an already
                                        // closed FileOutputStream has no effect.
                                        output.close();
                                    } catch (IOException e1) {
                                        // IO failures are wrapped so that generateErrorMessage
                                        // receives the same exception type as send failures.
                                        generateErrorMessage(output, new UnableToSendException("Problem reading from request file '" + request.getAbsoluteFile() + "' or writing to response file '" + response.getAbsoluteFile() + "'", e1));
                                    } catch (UnableToSendException e1) {
                                        logger.logError("Unable to send message", e1);
                                        generateErrorMessage(output, e1);
                                    }
                                }
                                try {
                                    logger.logEvent("Closing response file '" + response.getAbsoluteFile() + "'", Logger.VERBOSE);
                                    if (output != null) {
                                        output.close();
                                    }
                                } catch (IOException e) {
                                    logger.logError("Unable to close output file '" + response.getAbsoluteFile() + "'", e);
                                }
                            } finally {
                                // Runs on every path, including when sending throws.
                                closeRequestFile(requestFile, reader);
                            }
                        }
                    }
                }
                // Rejoin runs after every file in the snapshot has been handled, so parts sent in
                // this pass can be joined in the same pass.
                splitRejoin(list);
            }
            try {
                // An interrupt only cuts the pause short. The loop ends only when timeToClose is
                // set.
                Thread.sleep(1000 * seconds);
            } catch (InterruptedException e) {
                // do nothing - just loop through the sleep
            }
        }
    }

    /**
     * Closes the request file.
     * 
     * @param requestFile   the request file
     * @param reader        the request file reader
     */
    private void closeRequestFile(final FileReader requestFile, final BufferedReader reader) {
        try {
            // Closing the BufferedReader also closes the FileReader it wraps, so only one of the
            // two is closed.
            if (reader != null) {
                reader.close();
            } else if (requestFile != null) {
                requestFile.close();
            }
        } catch (IOException e1) {
            // the request file can't be closed... for the most part 
            // there's nothing we can do about it except try to carry
            // on.
        }

    }

    /**
     * After the split files are sent to downstream systems they are rejoined
     * into a single file.
     * 
     * @param files  all files (both split and messages) to be rejoined
     */
    private void splitRejoin(final String[] files) {
        if (!splitRejoin) {
            return;
        }
        final Set s = findRejoinNames(files);
        for (Iterator iter = s.iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            String[] pieces = readFilenamePieces(name);
            PrintWriter writer = null;
            PrintWriter requestWriter = null;
            try {
                logger.logEvent("Rejoining request and response file back to original file '" + name + "'", Logger.VERBOSE);
                // Slurp in each file copying all lines copy the file to the target file.
                int ii = 1; // min value for ii is 1
                // Because pieces[0] keeps its trailing dot, "msg.hl7" has first part
                // "msg.part1.hl7". The joined files are opened only when part 1 has a response.
                File currentItem = new File(responseDir, pieces[0] + "part" + ii + "." + pieces[1]);
                if (currentItem.exists()) {
                    // The joined files take the original name. The response of that name makes
                    // later scans treat the joined request as already transmitted.
                    writer = new PrintWriter(new FileWriter(new File(responseDir, name)));
                    requestWriter = new PrintWriter(new FileWriter(new File(requestDir, name)));
                }
                // Parts are numbered from 1 without gaps, and the first missing response part ends
                // the join. For each number, the response part goes to the joined response file
                // and the request part, if present, to the joined request file. Each part is
                // deleted after copying.
                while (currentItem.exists()) {
                    transferAndDelete(writer, currentItem);
                    currentItem = new File(requestDir, pieces[0] + "part" + ii + "." + pieces[1]);
                    if (currentItem.exists()) {
                        transferAndDelete(requestWriter, currentItem);
                    }
                    ii++;
                    currentItem = new File(responseDir, pieces[0] + "part" + ii + "." + pieces[1]);
                }
            } catch (IOException e1) {
                logger.logError("Error encountered while rejoining split file '" + name + "': " + e1.getMessage(), e1);
            } finally {
                closeResponses(writer, requestWriter);
            }
        }
    }

    /**
     * Closes the response files.
     * 
     * @param writer        the writer to validation response files
     * @param requestWriter the writer to request files
     */
    private void closeResponses(PrintWriter writer, PrintWriter requestWriter) {
        if (writer != null) {
            writer.close();
        }
        if (requestWriter != null) {
            requestWriter.close();
        }
    }

    /**
     * Scans the request/response file list for files that have been split and marked for rejoining.
     * 
     * @param files    the list of request file names to scan
     * @return a Set of file names to be rejoined
     */
    private Set findRejoinNames(final String[] files) {
        final Set rejoin = new HashSet();
        final Set unableToRejoin = new HashSet();
        for (int ii = 0; ii < files.length; ii++) {
            if (files[ii].matches(PART_FILE_NAME)) {
                File request = new File(requestDir, files[ii]);
                File response = new File(responseDir, files[ii]);
                if (request.isDirectory()) {
                    continue;
                } else {
                    // Rebuilds the original name by cutting out ".partN". For "msg.part3.hl7", the
                    // text before ".part" is "msg" and the next dot starts ".hl7", giving
                    // "msg.hl7". With no later dot the name is just the stem.
                    int pos = files[ii].indexOf(".part");
                    String name = files[ii].substring(0, pos);
                    pos = files[ii].indexOf(".", pos + 1);
                    if (pos > 0) {
                        name = name + files[ii].substring(pos);
                    }
                    if (response.exists()) {
                        rejoin.add(name);
                    } else {
                        unableToRejoin.add(name);
                    }
                }
            }
        }
        // A name is dropped if any of its listed parts still lacks a response, so a partly sent
        // file is never joined.
        rejoin.removeAll(unableToRejoin);
        return rejoin;
    }

    /**
     * Reads the contents of the source file and writes them to the destination
     * and deletes the source file.
     * 
     * @param dest  the destination 
     * @param src   the source
     * @throws FileNotFoundException thrown if the source file can't be opened
     * @throws IOException thrown in the case of any IO problems
     */
    private void transferAndDelete(PrintWriter dest, File src) throws FileNotFoundException, IOException {
        // An empty source is not read but is still deleted.
        if (src.length() > 0) {
            BufferedReader reader = new BufferedReader(new FileReader(src));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped, and every kept line ends with the same '\r' terminator
                // that split() writes.
                if (line.length() > 0) {
                    dest.print(line);
                    dest.print("\r");
                }
            }
            reader.close();
        }
        // PrintWriter keeps write errors, such as a full disk, to itself; a part whose copy failed
        // is kept.
        if (dest.checkError()) {
            throw new IOException("Unable to write the rejoined file");
        }
        src.delete();
    }

    /**
     * Checks to see if the directory exists and if not creates it.  If it can't
     * be created or isn't a directory an exception is thrown.
     * 
     * @param dir   the directory
     * @param prop  the property that contains the directory name
     * @throws BadPropertyException thrown if the directory doesn't exist or isn't a directory
     */
    private void checkDirOk(File dir, String prop) throws BadPropertyException {
        if (!dir.exists()) {
            logger.logEvent("Directory " + dir + " does not exist, creating", Logger.STANDARD);
            // The result of mkdirs is not used. The check below catches both a failed create and a
            // path that exists as a plain file.
            dir.mkdirs();
        }
        if (!dir.exists() || !dir.isDirectory()) {
            throw new BadPropertyException("Directory '" + dir.getAbsolutePath() + "' not found", resolvePropertyName(prop), connection.getFile());
        }
    }
    
    /**
     * TransferFilter implements {@link FilenameFilter} to only accept files of the
     * specified type.
     * 
     */
    private class TransferFilter implements FilenameFilter {

        /**
         * The list of acceptable file name extensions.
         */
        private String[] acceptableExtensions; 

        /**
         * Constructor initializes the filter.
         * 
         * @param extList  comma separated list of acceptable file name extensions
         */
        public TransferFilter(final String extList) {
            setExtensions(extList);
        }
        
        /* (non-Javadoc)
         * Sets the list of acceptable extensions based on the extensions list passed
         * in to the constructor.
         * 
         * @param extList   list of acceptable file name extensions
         */
        public void setExtensions(String extList) {
            // With no list, acceptableExtensions stays null and accept() lets every name through.
            if (extList == null || extList.trim().length() <= 0) {
                return;
            }
            acceptableExtensions = extList.split(",");
            for (int ii = 0; ii < acceptableExtensions.length; ii++) {
                // Entries are trimmed and upper-cased, so "hl7, txt" and "HL7,TXT" behave the
                // same.
                acceptableExtensions[ii] = acceptableExtensions[ii].trim().toUpperCase();
            }
        }
        
        /* (non-Javadoc)
         * Returns true if the name matches one in the acceptable 
         * 
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        public boolean accept(File dir, String name) {
            if (name != null) {
                if (acceptableExtensions == null) {
                    return true;
                } 
                for (int ii = 0; ii < acceptableExtensions.length; ii++) {
                    // This is a case-insensitive suffix test on the whole name: "HL7" accepts both
                    // "a.hl7" and "a.HL7".
                    if (name.toUpperCase().endsWith(acceptableExtensions[ii])) {
                        return true;
                    }
                }
            }
            return false;
        }
        
    }
    
    /**
     * Splits the file into smaller pieces. The algorithm works as follows:
     * <p><ol>
     * <li>Read a line from the file
     * <li>Accumulate the byte length of the line
     * <li>If the line begins with MSH and the accumulation length is greater than
     *     the split size, close file being written to and start a new file
     * <li>Write line to current file
     * <li>Read next line
     * </ol></p>
     * 
     * @param inputFile
     */
    private void split(File inputFile) throws IOException {
        String[] pieces = readFilenamePieces(inputFile.getName());
        int partNumber = 1;
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        PrintWriter writer = null;
        try {
            writer = createSplitFile(inputFile, pieces[0], pieces[1], partNumber);
        } catch (IOException e) {
            reader.close();
            throw e;
        }
        int writeCount = 0;
        String line = null; 
        while ((line = reader.readLine()) != null) {
            // A new part starts only at an MSH line, so each part holds whole messages. The count
            // is checked before the line is added, so a part can pass splitSize by up to one
            // message. The first message never opens a new part.
            if (line.startsWith("MSH")) {
                if (writeCount > splitSize) {
                    writer.close();
                    partNumber++;
                    writer = createSplitFile(inputFile, pieces[0], pieces[1], partNumber);
                    writeCount = 0;
                }
            }
            // Counts characters plus one for the '\r' written after each line. This equals the
            // byte count only for single-byte text.
            writeCount += line.length() + 1;
            writer.print(line);
            // Every line is rewritten ending in '\r', whatever its original line ending.
            writer.print('\r');
        }
        writer.close();
        reader.close();
        // Deleting the original leaves only the part files to be picked up by later scans.
        inputFile.delete();
        
    }

    /**
     * Reads the extension from the file in the format of extension and name. 
     * 
     * @param name the name to read the extension from
     * @return a String array - position 0 file name; 1 extension
     */
    private String[] readFilenamePieces(String name) {
        String[] pieces = new String[2];
        // Splits on the last dot and keeps the dot in pieces[0]. "msg.hl7" gives "msg." and "hl7",
        // and "msg." and "msg" both give "msg." and "".
        int pos = name.lastIndexOf('.');
        if (pos == -1) {
            pieces[0] = name + ".";
            pieces[1] = "";
        } else {
            pos++;
            if (pos < name.length()) {
                pieces[1] = name.substring(pos);
            } else {
                pieces[1] = "";
            }
            pieces[0] = name.substring(0, pos);
        }
        return pieces;
    }

    /**
     * Creates a new split file.
     * 
     * @param f    the file being split
     * @param name the file name part of the split file
     * @param ext  the extension of the split file
     * @param part the part number of the split
     * @return the new file
     * @throws IOException thrown if file has already been split (something possible in a clustered environment)
     */
    private PrintWriter createSplitFile(File f, String name, String ext, int part) throws IOException {
        // Parts are written beside the original so the request directory scan finds them.
        File newSplitPart = new File(f.getParent(), name + "part" + part + "." + ext);
        // An existing part means this file was already split elsewhere. Throwing here stops the
        // split before any part is overwritten.
        if (newSplitPart.exists()) {
            throw new IOException("File has already been split, unable to split. Cause: File '" + newSplitPart + "' already exists");
        }
        return new PrintWriter(new FileWriter(newSplitPart));
    }
}
