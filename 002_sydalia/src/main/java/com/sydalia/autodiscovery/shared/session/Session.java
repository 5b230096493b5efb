package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A connection to a host (telnet, SSH, a local process...) that runs commands on it and copies
 * files to it; AbstractSession holds what all kinds share.
 */
public interface Session {

    void connectAndLogin() throws SessionException;

    boolean isConnected();

    void close() throws SessionException;

    boolean hasSevereErrorOccurred();

    String getSessionType();

    String getInjectorName();

    SessionConfig getSessionConfig();

    ConnectionProperties getConnectionProperties();

    /**
     * @return the line separator of the host the code runs on
     */
    String getLineSeparetor();

    void runCommand(String command, long timeout, StringBuffer resultStringBuffer) throws SessionException, TimeoutException;

    void runCommand(String command, InputStream commandInputStream, long timeout, StringBuffer resultStringBuffer)
            throws SessionException, TimeoutException;

    void runCommand(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream)
            throws SessionException, TimeoutException;

    String runCommand(Command command, Properties envp, String workingDir, long timeout) throws SessionException, TimeoutException;

    void copyFile(String sourceFile, String targetDir, boolean isAscii) throws SessionException;

    void copyFile(String sourceFile, String targetDir, boolean isAscii, long timeout) throws SessionException, TimeoutException;

    boolean checkProgramExists(String programName) throws SessionException, TimeoutException;

    boolean isDirectoryExists(String targetDir) throws SessionException;

    void createDirectory(String directory) throws SessionException, TimeoutException;
}
