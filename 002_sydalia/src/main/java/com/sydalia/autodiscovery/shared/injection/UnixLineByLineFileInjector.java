package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionContext;
import com.sydalia.autodiscovery.shared.session.StreamSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.logger.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import com.sydalia.autodiscovery.shared.util.UUEncoder;

/**
 * This class send a file to a remote Unix machine injected through a pipe line by line.
 * To use it the machine should have uudecoder installed and in path.
 */
public class UnixLineByLineFileInjector extends AbstractFileInjector {
    private static String DECODER_BUFFER_FILE_NAME = "encoder.buf";
    private static final String INJECTION_END_TOKEN = "AD-END";
    private static final String SPECIAL_CHARACTERS = "$\\`";
    private static final char LBL_SECONDARY_PROMPT = '1';
    private static final int WAIT_FOR_PROMPT_SLEEP_INTERVAL = 2; //In milliseconds
    private static final int PROMPT_MAX_POLLING_TIMES = 15000; //Maximum number of polls

    private String m_uniqueFolderName = "";
    private boolean m_performPostInjectBinaryActions = false;
    private String m_pwdBeforeDecoder = "";
    private StreamSession m_streamSession = null;

    private int m_readBufferSize;
    private int m_writeBufferSize;
    private int m_writeChunksCounterSize;
    private long m_sleepInterval;
    private byte[] m_responseBytes = new byte[1024];

    private boolean m_fileInjected = false;
    private static final String AD_NATIVE_INJECTOR = "AD Native";

    /**
     * constructor
     * @param streamSession the stream session used by the file injector
     * @throws SessionException
     * @throws CopyFileException
     */
    protected UnixLineByLineFileInjector(Session streamSession) throws SessionException, CopyFileException {
        super(streamSession);
        if (streamSession instanceof StreamSession) {
            m_streamSession = (StreamSession) streamSession;
            //initialize class members using values from the session configuration
            m_readBufferSize = getSessionConfig().getLBLReadBufferSize();
            m_writeBufferSize = getSessionConfig().getLBLWriteBufferSize();
            // The read buffer must be at least as large as the write buffer. Otherwise a read
            // could not fill even one write chunk before escaping.
            if(m_readBufferSize < m_writeBufferSize) {
                ADLogger.sharedlogger.log(Level.CONFIG, "1005051", new Object[0]);
                throw new CopyFileException("1005051", new Object[0], 9);    
            }
            m_writeChunksCounterSize = getSessionConfig().getLBLInjectionBufferSize();
            m_sleepInterval = getSessionConfig().getLBLSleepInterval();
            m_defaultInjectionRunCommandTimeout = getSessionConfig().getInjectionRunCommandTimeout();
        }
        else {
            //we must have stream session to run this injection.            
            Object[] resourceArgs = new Object[2];
            resourceArgs[0] = "lbl";
            resourceArgs[1] = streamSession;   
            ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
            throw new CopyFileException("1005023", resourceArgs, 9);
        }
    }

    /**
     * @param binarySourceFile : The binary source file
     * @param remoteFullFileName : the remote target file name (not used here)
     * @return the instace of the local ascii file
     * @throws SessionException
     * @throws CopyFileException
     */
    private File encodeBinaryToAscii(File binarySourceFile, String remoteFullFileName) throws SessionException, CopyFileException {
        String localTempDir = getSessionConfig().getLocalTempFolder();
        BufferedInputStream inputFromBinary = null;
        BufferedOutputStream outputToAscii = null;
        String threadName = Thread.currentThread().getName();
        // The thread name is part of the local temp file name, so injections running at the same
        // time on different threads do not share one file.
        File asciiLocalFile = new File(localTempDir + File.separator + FileUtils.getSafeFileName(threadName) + "_" + binarySourceFile.getName() + ".ascii");
        ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Encoding ascii file from binary: " + binarySourceFile.getAbsolutePath(), null);
        long startTime = System.currentTimeMillis();
        try {
            //Create a reader for the binary file
            inputFromBinary = new BufferedInputStream(new FileInputStream(binarySourceFile));
        } catch (FileNotFoundException ex) {
            Object[] binaryPathArgs = new Object[1]; 
            binaryPathArgs[0] = binarySourceFile.getAbsolutePath();
            ADLogger.sharedlogger.log(Level.SEVERE, "1005038", binaryPathArgs, ex);
            throw new CopyFileException("1005038", binaryPathArgs, 13, ex);
        }
        try {
            //Create a write for the ascii file	
            outputToAscii = new BufferedOutputStream(new FileOutputStream(asciiLocalFile));
        }
        catch (FileNotFoundException ex) {
            Object[] asciiPathArgs = new Object[1];
            asciiPathArgs[0] = asciiLocalFile.getAbsolutePath(); 
            ADLogger.sharedlogger.log(Level.SEVERE, "1005013", asciiPathArgs, ex);
            try {
                inputFromBinary.close();
            } catch (Exception ex2) {
                //nothing much to do here
            }
            throw new CopyFileException("1005013", asciiPathArgs, 13, ex);
        }
        try {
            //encode the data		
            UUEncoder encoder = new UUEncoder();
            encoder.encodeBuffer(inputFromBinary, outputToAscii);
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Finished encoding binary file: " + binarySourceFile.getAbsolutePath(), null);
            long endTime = System.currentTimeMillis();
            ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{"LBL", "encoding file "+binarySourceFile.getAbsolutePath()+" to binary", endTime - startTime+""}, null);
        } catch (IOException ex) {
            Object[] resourceArgs = new Object[1];
            resourceArgs[0] = binarySourceFile.getAbsolutePath();
            ADLogger.sharedlogger.log(Level.WARNING, "1005052", resourceArgs, ex);
            throw new CopyFileException("1005052", resourceArgs, 13, ex);
        } 
        finally {
            try {
                inputFromBinary.close();
            } catch (IOException ex2) {
                //nothing to do
            }
            try {
                outputToAscii.close();
            } catch (IOException ex2) {
                //nothing to do
            }
        }
        return asciiLocalFile;
    }

    /**
     * This method checks whether uudecode exists
     * @return true if uudecode exists
     * @throws SessionException
     */
    private boolean uuDecodeExists() throws SessionException, TimeoutException {
        // A missing cache entry is resolved by asking the host. The result is then written back to
        // the cache in every case.
        Boolean rc = new Boolean(false);
        //first try to get the information from the cache
        rc = HostsTransportCache.getUudecodeExists(m_session.getConnectionProperties().getServerId(),
                m_hostName);
        if (rc == null) {
            // the information was not in the cache
            rc = Boolean.valueOf(m_session.checkProgramExists("uudecode"));
        }
        HostsTransportCache.setUudecodeExists(m_session.getConnectionProperties().getServerId(),
                m_hostName, rc);
        return rc.booleanValue();
    }

    /**
     * This method decode the ascii file and remove it
     *
     * @param asciiFullPath		: the ascii file to decode
     * @param remoteFullFileName : the full path to write to
     * @throws SessionException
     * @throws CopyFileException
     */
    private void decodeAsciiToBinary(String asciiFullPath, String remoteFullFileName) throws SessionException, CopyFileException {
        boolean sessionExceptionOccurred = false;
        StringBuffer sb = new StringBuffer();
        long startTime = System.currentTimeMillis();
        long timeout = getSessionConfig().getLBLdecodeTimeout();
        try {
            // The ascii file is decoded inside the unique folder that preInject made the current
            // directory. The output lands in DECODER_BUFFER_FILE_NAME and is then renamed to the
            // requested name. Any output from these commands is taken as failure.
            String decodeFileCommand = "cat " + asciiFullPath + " | uudecode ";
            m_streamSession.runCommand(decodeFileCommand, timeout, sb);
            //check whether there was no generated output
            if (sb.length() > 0) {
                ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[]{
                            remoteFullFileName, sb});
                throw new CopyFileException("Unable to decode ascii file " + asciiFullPath + " to binary file " + remoteFullFileName + ". " +
                        "Expected empty result buffer flushing the file to uudecode but got: " + sb.toString(),
                        13);
            }
            //move the file from the buffer to file name we asked
            sb.setLength(0);
            m_streamSession.runCommand("mv -f " + DECODER_BUFFER_FILE_NAME + " " + remoteFullFileName,
                    timeout, sb);
            if (sb.length() > 0) {
                ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[]{
                            remoteFullFileName, sb});
                throw new CopyFileException("Unable to decode ascii file " + asciiFullPath + " to binary file " + remoteFullFileName + ". " +
                        "Expected empty result buffer renaming " + DECODER_BUFFER_FILE_NAME + " to " + remoteFullFileName + " but got: " + sb.toString(),
                        13);
            }
            setPermissions(remoteFullFileName, "755");
            long endTime = System.currentTimeMillis();
            ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{"LBL", "decoding file "+asciiFullPath+" to binary", endTime - startTime+""}, null);
        } catch (TimeoutException ex) {
            ADLogger.sharedlogger.log(Level.SEVERE, "1005015", new Object[]{remoteFullFileName, ex.getCause()}, ex);
            throw new CopyFileException("unable to decode file " + asciiFullPath + " on host " + m_hostName, 13, ex);
        } catch (SessionException se) {
            // After a session failure the remote rm is skipped, because the session may not be
            // usable any more.
            sessionExceptionOccurred = true;
            throw se;
        } finally {
            if (m_streamSession.isConnected()) {
                //delete the ascii file used only during decoding
                sb.setLength(0);
                if (getSessionConfig().getLBLenableCleanup() && !sessionExceptionOccurred) {
                    String deleteAsciiCommand = "rm -f " + asciiFullPath;
                    try {
                        sb.setLength(0);
                        m_streamSession.runCommand(deleteAsciiCommand, m_defaultInjectionRunCommandTimeout, sb);
                        if (sb.length() > 0) {
                            ADLogger.sharedlogger.log(Level.WARNING, "1005035",
                                    new Object[]{"lbl", deleteAsciiCommand, m_hostName, sb});
                        }
                    } catch (Exception ex) {
                        ADLogger.sharedlogger.log(Level.WARNING, "1005035",
                                new Object[]{"lbl", deleteAsciiCommand, m_hostName, ex.getCause()}, ex);
                    }
                }
            }
        }
    }

    private String prepareChunk(String chunkToConvert, boolean isOriginallyBinary) {
        // Carriage returns are removed and tabs are widened to four spaces before escaping, so the
        // remote text is not a byte-exact copy of the local file.
        chunkToConvert = StringUtils.replaceAll(chunkToConvert,"\r","");
        chunkToConvert = chunkToConvert.replaceAll("\t", "    ");
        StringBuffer sb = new StringBuffer();
        // With returnDelims set, each of $ \ ` comes back as its own token and gets a backslash in
        // front. The unquoted heredoc would otherwise expand or remove them. Example: a$b becomes
        // a\$b.
        StringTokenizer tokenizer = new StringTokenizer(chunkToConvert, SPECIAL_CHARACTERS, true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (SPECIAL_CHARACTERS.indexOf(token) > -1) {
                sb.append("\\");
            }
            sb.append(token);
        }
        // An empty input gives an empty buffer, and then the chunk is returned unchanged.
        if (sb.length() > 0) {
            chunkToConvert = sb.toString();
        }
        return chunkToConvert;
    }

    protected void injectFile0(String sourceFileName, boolean isAscii) throws SessionException, CopyFileException {
        long startTime = System.currentTimeMillis();
        File sourceFile = new File(sourceFileName);
        if (isAscii) { //injectAscii
            injectLBLAscii(sourceFile, m_uniqueFolderName, false);
        } else { //injectBinary
            injectLBLBinary(sourceFile, m_uniqueFolderName);
        }
        long endTime = System.currentTimeMillis();
        ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{"LBL", "injecting file "+sourceFile.getAbsolutePath()+" to host "+m_hostName+" target dir: "+m_uniqueFolderName, endTime - startTime+""}, null);
    }

    private void injectLBLAscii(File sourceFile, String fullPathTargetDir, boolean isOriginallyBinary) throws SessionException, CopyFileException {
        BufferedReader reader = null;
        ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "LBL Injector: InjectAscii " + sourceFile.getName() + " --> " + fullPathTargetDir, null);
        String remoteFullFileName = fullPathTargetDir + "/" + sourceFile.getName();
        boolean shouldResetSecondaryPrompt = false;
        try {
            reader = new BufferedReader(new FileReader(sourceFile));
            shouldResetSecondaryPrompt = true;
            // The secondary prompt is set to a single known character so that
            // waitForSecondaryPrompt can count and check prompts byte by byte. It is reset
            // afterwards, including on a CopyFileException after it was set.
            setSecondaryPrompt(String.valueOf(LBL_SECONDARY_PROMPT));
            if(isOriginallyBinary) {
                // Line wrapping is turned off while uuencoded text is sent and is always turned
                // back on in finally.
                m_streamSession.setWrapLines(false);
            }
            catFileRemotely(sourceFile.getName(), remoteFullFileName, reader, isOriginallyBinary);
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Finished injecting ascii file : " + remoteFullFileName, null);
            if(isOriginallyBinary) {
                m_streamSession.setWrapLines(true); //change back wrap lines to true
            }
            shouldResetSecondaryPrompt = false;
            setSecondaryPrompt(""); //reset
            setPermissions(remoteFullFileName, "755");
        } catch (FileNotFoundException ex) {
            throw new CopyFileException("LBL: Could not create reader to ascii file " + sourceFile.getName(), 
                    10, ex);
        } catch (CopyFileException ce) {
            if(shouldResetSecondaryPrompt) {
                try {
                    setSecondaryPrompt(""); //reset
                } catch (CopyFileException setPromptException) {
                    ADLogger.sharedlogger.log(Level.WARNING, "1005041", new Object[] {m_streamSession}, setPromptException);
                }
            }
            throw ce;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex2) {
                    //nothing much to do here
                }
            }
            if(isOriginallyBinary) {
                m_streamSession.setWrapLines(true); //change back wrap lines to true
            }
        }
    }

    private void catFileRemotely(String localFileName, String remoteFullFileName, BufferedReader reader, boolean isOriginallyBinary) 
    	throws SessionException, CopyFileException {
        char[] charsReadFromFile = new char[m_readBufferSize];
        int numOfChunksWrittenNotFlushed = 0;
        String strToSendAfterPreparation = "";
        String chunkReadFromFile = "";
        String remainingFromLastChunk = "";
        try {
            //read first chunk from file
            int bytesRead = reader.read(charsReadFromFile);
            //start a cat > file << token
            String command = "cat > " + remoteFullFileName + " << " + INJECTION_END_TOKEN;
            m_streamSession.sendCommand(command);
            waitForSecondaryPrompt("catFileRemotely1", command, true);
            while (bytesRead > -1) {
                //prepare chunk. //add last chunk remains to the beginning of the chunk ,if file is not finished then this is a full chunk for sure
                chunkReadFromFile = new String(charsReadFromFile, 0, bytesRead);
                // Text left over from the last chunk is put in front without being prepared again,
                // because it was already escaped. Example: with a write size of 100 and 250
                // prepared chars, two chunks of 100 are sent and 50 are carried over to the next
                // read.
                strToSendAfterPreparation = remainingFromLastChunk + prepareChunk(chunkReadFromFile, isOriginallyBinary);
                remainingFromLastChunk = "";
                int strSizeAfterPreparation = strToSendAfterPreparation.length();
                // This works on the escaped length, so a chunk read from the file can yield more
                // write chunks than the raw read size suggests.
                int numOfFullChunksToWrite = strSizeAfterPreparation / m_writeBufferSize;
                for (int chunkWrittenCtr = 0; chunkWrittenCtr < numOfFullChunksToWrite; chunkWrittenCtr++) {
                    //get substring which is exactly the size of write buffer
                    String currChunkToWrite = strToSendAfterPreparation.substring(chunkWrittenCtr * m_writeBufferSize, (chunkWrittenCtr + 1) * m_writeBufferSize);
                    // Once m_writeChunksCounterSize chunks have been written, the open heredoc is
                    // closed and reopened in append mode, so that no single heredoc grows without
                    // bound. If the chunk has no line break it cannot be split safely, so the
                    // counter keeps growing and the flush is tried again on the next chunk.
                    if ((numOfChunksWrittenNotFlushed + 1) >= m_writeChunksCounterSize) {
                        // last chunk to write - flush and re open cat <<
                        boolean flushed = flushFile(currChunkToWrite, remoteFullFileName);
                        if (flushed) {
                            numOfChunksWrittenNotFlushed = 0;
                        } else {
                            numOfChunksWrittenNotFlushed++;
                        }
                    } else {
                        // regular chunk - write data but do not flush yet.
                        m_streamSession.sendCommand(currChunkToWrite, false);
                        waitForSecondaryPrompt("catFileRemotely2", currChunkToWrite, false);
                        numOfChunksWrittenNotFlushed++;
                    }
                }
                if ((strSizeAfterPreparation % m_writeBufferSize) > 0) {
                    remainingFromLastChunk = strToSendAfterPreparation.substring(numOfFullChunksToWrite * m_writeBufferSize);
                }
                //read next chunk from file or -1 if this is the end of the file
                bytesRead = reader.read(charsReadFromFile);
            }
            //finish job, but first make sure that the last commands ends with \n
            String lastCommand = remainingFromLastChunk;
            // The heredoc end token is only recognized on a line of its own, so the last data must
            // end in a line break. When nothing was carried over, the check looks at the whole
            // last prepared string instead.
            if ((remainingFromLastChunk.length() > 0 && !remainingFromLastChunk.endsWith("\n")) ||
                    remainingFromLastChunk.length() == 0 && !strToSendAfterPreparation.endsWith("\n")) {
                lastCommand += "\n";
            }
            m_streamSession.sendCommand(lastCommand);
            waitForSecondaryPrompt("catFileRemotely3", lastCommand, true);
            m_streamSession.sendCommand(INJECTION_END_TOKEN);
            try {                
                // Reading until the primary prompt with a fixed 50 second limit consumes the
                // shell's output from closing the heredoc before any other command runs.
                m_streamSession.readInputUntil(50000L, m_streamSession.getInputStream(), null);
            } catch (TimeoutException ex) {
                throw new CopyFileException("LBL: Could not finish injecting file " + localFileName, 8, ex);
            }
        } catch (IOException ex) {
            throw new CopyFileException("LBL: Could not read from ascii file " + localFileName, 10, ex);
        }
    }

    private boolean flushFile(String currChunkToWrite, String fileName) throws SessionException, CopyFileException {
        boolean flushed = false;
        String remainings = "";
        //find last \n occurrence
        int lastEndOfLine = currChunkToWrite.lastIndexOf("\n");
        if (lastEndOfLine > -1) {
            // there is at least one new line char - then write the first section (from beginning to lastEndOfLine)
            //keep the rest after the last new line to write afterwards
            remainings = (currChunkToWrite.length() > (lastEndOfLine + 1)) ? currChunkToWrite.substring(lastEndOfLine + 1) : "";
            String command = currChunkToWrite.substring(0, lastEndOfLine + 1);
            m_streamSession.sendCommand(command, false);
            waitForSecondaryPrompt("flushFile1",command, false);
            //take a nap before we close the cat
            try {
                // This pause gives the remote shell time to take in the sent lines before the end
                // token closes the heredoc.
                Thread.sleep(m_sleepInterval);
            } catch (InterruptedException ex) {
                //unexpected interrupt
            }
            m_streamSession.sendCommand(INJECTION_END_TOKEN);
            //we closed the cat
            //we need to get back to the primary prompt and only then we will print the text.
            //So we will check for prompt
            waitForPrimaryPrompt();
            command = "cat >> " + fileName + " << " + INJECTION_END_TOKEN;
            m_streamSession.sendCommand("cat >> " + fileName + " << " + INJECTION_END_TOKEN);
            waitForSecondaryPrompt("flushFile2", command, true);
            flushed = true;
        } else {
            remainings = currChunkToWrite;
        }
        // When no flush happened, the whole chunk is sent into the still-open heredoc, the same as
        // a regular chunk.
        m_streamSession.sendCommand(remainings, false);
        waitForSecondaryPrompt("flushFile3",remainings, false);
        return flushed;
    }

    /**
     * Right now we assume each line of the chunk was written, and we should get the same number of secondary prompts 
     * In the future we might want to take into account that each line might not have its equivalent line break.
     * We must consume all the characters sent to avoid unread data 
     * @param sourceForDebug : the caller name used in error messages
     * @param currChunk : the written String
     * @param addNewLine : should a new line be added at the end
     * @throws CopyFileException if an error occurs reading or too much time has passed.
     */
    private void waitForSecondaryPrompt(String sourceForDebug, String currChunk, boolean addNewLine) throws CopyFileException, SessionException {
        try {
            //When we send a new line that the secondary prompt is printed, if the ends with a new line no need to send one more
            if(!currChunk.endsWith("\n") && addNewLine) {
                currChunk = currChunk + "\n";
            }
            //count number of new lines in current chunk
            int lineBreakIndex = currChunk.indexOf("\n");
            if(lineBreakIndex<0) { //no line breaks! 
                return;
            }
            int numOfLineBreaks = 0;
            int currChunkSize = currChunk.length();
            while (lineBreakIndex>=0) {
                ++numOfLineBreaks;
                if((lineBreakIndex+1)<currChunkSize) { //not end of string
                    lineBreakIndex = currChunk.indexOf("\n",lineBreakIndex+1);
                }
                else {
                    lineBreakIndex=-1;
                }
            }
            int sleepCounter = 0;
            InputStream inputStream = m_streamSession.getInputStream();
            int numOfPromptsFound = 0;
            int available = 0;
            int currFirstUnexpectedCharIndex = -1;
            StringBuffer unexpectedResponse = new StringBuffer("");
            // Each byte read counts as one prompt and is uncounted again if it is not the '1'
            // prompt character, so numOfPromptsFound only grows by prompt bytes. The loop also
            // keeps going while bytes are still available, so echoes left after the last prompt
            // are drained instead of being read by the next command.
            while(numOfPromptsFound<numOfLineBreaks || available > 0) { //poll until all the prompts were found
                Thread.sleep(WAIT_FOR_PROMPT_SLEEP_INTERVAL);
                // Polling gives up after PROMPT_MAX_POLLING_TIMES sleeps of
                // WAIT_FOR_PROMPT_SLEEP_INTERVAL ms, so at least 15000 * 2 ms = 30 seconds plus
                // read time.
                if(++sleepCounter>PROMPT_MAX_POLLING_TIMES) {                    
                    throw new CopyFileException(new StringBuffer().append(sourceForDebug).append(": Received only ").append(numOfPromptsFound).append("/")
                            .append(numOfLineBreaks).append(" secondary prompts").toString(), 15);
                }
                //poll if there is anything from the stream
                available = inputStream.available();
                if(available > 0) {
                    int currNumOfBytesRead = inputStream.read(m_responseBytes);
                    currFirstUnexpectedCharIndex = -1;
                    //we got something lets go over the response and see if its what we were expecting.
                    if(currNumOfBytesRead>0) {
                        numOfPromptsFound += currNumOfBytesRead;    
                    }
                    for(int i = 0; i < currNumOfBytesRead; i++) {
                        if(m_responseBytes[i] != LBL_SECONDARY_PROMPT) {
                            //we read one more and now we got one that is not expected
                            --numOfPromptsFound;
                            // Whitespace and line endings the shell sends back are dropped without
                            // comment. Any other byte that is not a prompt is kept and makes the
                            // wait fail once the loop ends.
                            if(m_responseBytes[i] != '\n' && m_responseBytes[i] != ' ' && m_responseBytes[i] != '\r' && m_responseBytes[i] != '\t') {
                                if(currFirstUnexpectedCharIndex==-1) {
                                    currFirstUnexpectedCharIndex=i;
                                }
                                if(m_responseBytes[i]<32) { //special char
                                    ADLogger.sharedlogger.log(Level.WARNING, "1005043", new Object[]{ String.valueOf(m_responseBytes[i])});
                                }
                            }
                        }
                    }
                    if(currFirstUnexpectedCharIndex>=0) {
                        // Only the part from the first unexpected byte to the end of this read is
                        // kept, so prompt bytes read before it are left out of the saved response.
                        String currUnexpectedResponse = new String(m_responseBytes, currFirstUnexpectedCharIndex, (currNumOfBytesRead-currFirstUnexpectedCharIndex));
                        //we got one or more bytes with unexpected characters - save for debug and trip the exception
                        unexpectedResponse.append(currUnexpectedResponse);                            
                        ADLogger.sharedlogger.log(Level.WARNING, "1005042", new Object[]{currUnexpectedResponse});
                    }
                }
            }
            if(unexpectedResponse.length()>0) {
                throw new CopyFileException(new StringBuffer().append(sourceForDebug).append(": Received unexpected response while waiting for secondary prompts: ").append(unexpectedResponse).toString()
                        ,16);
            }
        } catch(CopyFileException ce) {
            ADLogger.sharedlogger.log(Level.CONFIG, "1005044", new Object[] {m_streamSession}, ce);
            // The session is resynced before rethrowing so that a partly read heredoc does not
            // leave stale output for the caller's next command.
            m_streamSession.syncPromptSession(true); //get the promptsession to a good state
            throw ce;
        } catch (IOException ioe) {
            throw new CopyFileException(new StringBuffer().append("Failed to read secondary prompts in ").append(sourceForDebug).toString(),                    
                    15, ioe);
        } catch (InterruptedException ie) {
            throw new CopyFileException(new StringBuffer().append("Was interrupted while reading the secondary prompts in ").append(sourceForDebug).toString(),
                    15, ie);
        }
    }
    
    private void waitForPrimaryPrompt() throws CopyFileException {
        try {
            int sleepCounter=0;
            InputStream inputStream = m_streamSession.getInputStream();
            int totalNumOfBytesRead = 0;
            StringBuffer received = new StringBuffer();
            int available=0;
            String primaryPrompt = getSessionConfig().getPrimaryPrompt();
            int primaryPromptSize = primaryPrompt.length();
            // Reading goes on until at least as many bytes as the prompt's length have arrived and
            // nothing more is available. All the bytes read must then equal the configured primary
            // prompt exactly.
            while(totalNumOfBytesRead<primaryPromptSize || available > 0) { //poll until all the prompts were found
                Thread.sleep(WAIT_FOR_PROMPT_SLEEP_INTERVAL);
                if(++sleepCounter>PROMPT_MAX_POLLING_TIMES) {                    
                    // The text shown here is everything received so far.
                    throw new CopyFileException("Failed to get primary prompt: " + received.toString(), 
                            8);
                }
                
                //poll if there is anything from the stream
                available = inputStream.available();
                if(available > 0) {
                    int currNumOfBytesRead = inputStream.read(m_responseBytes);
                    if(currNumOfBytesRead > 0) {
                        totalNumOfBytesRead += currNumOfBytesRead;
                        received.append(new String(m_responseBytes, 0, currNumOfBytesRead));
                    }
                }
            }
            String promptFound = received.toString(); 
            if(!promptFound.equals(primaryPrompt)) {
                throw new CopyFileException("Failed to get primary prompt: " + promptFound, 
                        8);
            }   
        } catch (IOException ioe) {
            throw new CopyFileException("Failed to read primary prompt",                    
                    8, ioe);
        } catch (InterruptedException ie) {
            throw new CopyFileException("Was interrupted while reading the primary prompt",            
                    8, ie);
        }
    }

    /**
     * This method injects the binary file to the dest host with the decoder installed
     * 
     * @param sourceFile
     *            The file to inject
     * @param fullPathTargetDir
     *            The destination folder to write in
     */
    private void injectLBLBinary(File sourceFile, String fullPathTargetDir) throws SessionException, CopyFileException {
        boolean decoderExists = false;

        try {
            decoderExists = uuDecodeExists();
        } catch (TimeoutException ex) {
            ADLogger.sharedlogger.log(Level.WARNING, "1005014", new Object[] { "uudecoder", m_hostName }, ex);
            throw new CopyFileException("1005014", new Object[] { "uudecoder", m_hostName }, 13);
        }

        if (decoderExists) {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "LBL Injector: Injecting Binary " + sourceFile + " --> " + fullPathTargetDir, null);
            String remoteFullFileName = fullPathTargetDir + "/" + sourceFile.getName();
            //encode the file from binary to ascii
            File asciiFile = encodeBinaryToAscii(sourceFile,remoteFullFileName);
            //copy the file to the destination 
            if (asciiFile.isFile()) {
                try {
                    long startTime = System.currentTimeMillis();
                    injectLBLAscii(asciiFile, fullPathTargetDir, true);
                    long endTime = System.currentTimeMillis();
                    ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{"LBL", "injecting the ascii file "+asciiFile.getName()+" of the binary "+sourceFile.getName()+" to the remote machine "+m_hostName, endTime - startTime+""}, null);
                    startTime = System.currentTimeMillis();
                    //decode the file to binary in the correct name
                    decodeAsciiToBinary(fullPathTargetDir + "/" + asciiFile.getName(), remoteFullFileName);
                    m_fileInjected = true;
                    endTime = System.currentTimeMillis();
                    ADLogger.performanceLogger.log(Level.FINER, "1005026", new Object[]{"LBL", "decoding binary file "+sourceFile.getName(), endTime - startTime+""}, null);
                } finally {
                    //cleanup resources. 
                    //We can fail and get TimeoutException in runCommand and die
                    //but should make sure that we try to del the ascii file
                    if (getSessionConfig().getLBLenableCleanup()) {
                        asciiFile.delete();
                    }
                }
            }
        } else {
            throw new CopyFileException("LBL: UUdecoder does not exists on machine " + m_hostName, 13);
        }
    }

    public void close() throws SessionException { //do nothing, we use the provided stream session
    }

    public boolean isValid() {
        return m_streamSession.isConnected();
    }

    protected void connectAndLogin(String userName, String password) throws SessionException, CopyFileException {
    }

    public String toString() {
        return "UnixLBL Injector. \n" + "INJECTION_END_TOKEN " + INJECTION_END_TOKEN + "\n" +
        "StreamedSession: " + m_streamSession;
    }

    protected void postInject() throws SessionException, CopyFileException {
        StringBuffer resultSB = new StringBuffer();
        // The files are moved from the unique folder to the target and the directory is restored
        // only after a binary injection. The state fields are always reset after that so the next
        // injection starts fresh.
        if (m_performPostInjectBinaryActions && m_streamSession.isConnected()) {
            try {
                if (m_fileInjected) {
                    //only if some injection work was done
                    m_streamSession.runCommand("mv -f " + m_uniqueFolderName + "/* " + getFullPathTargetDir(), m_defaultInjectionRunCommandTimeout, resultSB);
                    if (resultSB.length() > 0) {
                        ADLogger.sharedlogger.log(Level.SEVERE, "1005036", new Object[] { "lbl", m_uniqueFolderName + "/*", getFullPathTargetDir(), m_hostName,
                                        resultSB });
                        throw new CopyFileException("unable to move " + m_uniqueFolderName + "/*" + " to " + getFullPathTargetDir() + " on host " + m_hostName
                                + ". Expected empty result buffer but got " + resultSB, 5);
                    }
                }
            } catch (TimeoutException ex) {
                ADLogger.sharedlogger.log(Level.WARNING, "1005036", new Object[] { "lbl", m_uniqueFolderName + "/*", getFullPathTargetDir(), m_hostName, ex.getCause() }, ex);
                throw new CopyFileException("unable to move " + m_uniqueFolderName + "/*" + " to " + getFullPathTargetDir() + " on host " + m_hostName,
                        10, ex);
            } finally {
                try {
                    // The directory is restored before the unique folder is removed, because the
                    // shell is still inside that folder.
                    changeDirectory(m_pwdBeforeDecoder);
                } catch (Exception ex) {
                    ADLogger.sharedlogger.log(Level.WARNING, "1005037", new Object[] { "lbl", m_pwdBeforeDecoder, m_hostName, ex.getCause() }, ex);
                }
                if (getSessionConfig().getLBLenableCleanup()) {
                    try {
                        resultSB.setLength(0);
                        m_streamSession.runCommand("rm -rf " + m_uniqueFolderName, m_defaultInjectionRunCommandTimeout, resultSB);
                        if (resultSB.length() > 0) {
                            ADLogger.sharedlogger.log(Level.WARNING, "1005035", new Object[] { "lbl", m_uniqueFolderName, m_hostName, resultSB });
                        }
                    } catch (Exception ex) {
                        ADLogger.sharedlogger.log(Level.WARNING, "1005035", new Object[] { "lbl", m_uniqueFolderName, m_hostName, ex.getCause() }, ex);
                    }
                }
            }
        }
        m_performPostInjectBinaryActions = false;
        m_uniqueFolderName = "";
        m_fileInjected = false;
        super.postInject();
    }

    protected void preInject(String targetDir, boolean isAscii) throws SessionException, CopyFileException {
        super.preInject(targetDir, isAscii);
        if (isAscii) {
            m_uniqueFolderName = getFullPathTargetDir();
        } else {
            StringBuffer resultSB = new StringBuffer();
            try {
                m_performPostInjectBinaryActions = true;
                // Binary files are decoded in a fresh unique subfolder. The shell changes into it
                // because uudecode writes relative to the current directory.
                m_uniqueFolderName = getFullPathTargetDir() + "/" + FileUtils.generateUniqueFileName();
                m_streamSession.runCommand("mkdir -p " + m_uniqueFolderName, m_defaultInjectionRunCommandTimeout, resultSB);
                if (resultSB.length() > 0) {
                    ADLogger.sharedlogger.log(Level.WARNING, "1005004", new Object[] { m_uniqueFolderName, m_hostName, "lbl",
                                    "Expected empty result buffer but got " + resultSB });
                    throw new CopyFileException("Unable to create unique folder " + m_uniqueFolderName + " for lbl Inject. Expected empty result buffer but got "
                            + resultSB, 11);
                }
                setPermissions(m_uniqueFolderName, "755");
            } catch (TimeoutException ex) {
                ADLogger.sharedlogger.log(Level.WARNING, "1005004", new Object[] { m_uniqueFolderName, m_hostName, "lbl", ex.getCause() }, ex);
                throw new CopyFileException("Couldn't create unique folder " + m_uniqueFolderName + " for lbl Inject",
                        11, ex);
            }
            m_pwdBeforeDecoder = getSessionPwd();
            changeDirectory(m_uniqueFolderName);
        }
    }

    private void setSecondaryPrompt(String secondaryPrompt) throws CopyFileException {
        if (m_streamSession.isConnected()) {
            StringBuffer resultSB = new StringBuffer();
            // The prompt value is put in single quotes, so it is set literally without shell
            // expansion.
            String setSecondaryPromptCommand = "PS2='" + secondaryPrompt + "'";
            try {
                m_streamSession.runCommand(setSecondaryPromptCommand, m_defaultInjectionRunCommandTimeout, resultSB);
                //set the secondary prompt on the SessionContext
                SessionContext sessionContext = m_streamSession.getSessionContext();
                sessionContext.setSecondaryPrompt(secondaryPrompt);

            } catch (Exception e) {
                throw new CopyFileException("Couldn't set secondary prompt to " + secondaryPrompt + " for LBL injection", 
                                             14, e);
            }
            if (resultSB.length() > 0) {
                throw new CopyFileException("Couldn't set secondary prompt to " + secondaryPrompt + " for LBL injection: " + resultSB, 
                                             14);
            } 
        }
    }

    public String getInjectorNiceName() {
        return AD_NATIVE_INJECTOR;
    }
}
