/*
 * Base for remote sessions: it holds connection properties, configuration, a per-host logger and a
 * context, and builds shared logic on the abstract connect, login and runCommand primitives. The
 * runCommand overloads funnel into the two abstract OutputStream forms. When a StringBuffer is
 * wanted, the captured bytes are decoded with the configured encoding. copyFile tries the
 * configured injector classes in list order through FileInjectorFactory, stops at the first
 * success, records it in HostsTransportCache, and closes every injector it created. When every
 * injector fails, a class-wide counter and a failure map are updated before a SessionException
 * with status 5. Directory and program checks are shell probes run through runCommand.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.injection.FileInjector;
import com.sydalia.autodiscovery.shared.injection.FileInjectorFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.LRUCache;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract class, which holds all the data common to all kinds of sessions
 * 
 */
public abstract class AbstractSession implements Session {

    /**
     * This context holds all properties attached to this session
     */
    protected SessionContext m_sessionContext = null;

    /**
     * The connection properties of this session.
     */
    protected ConnectionProperties m_connectionProperties = null;

    /**
     * The configurations of this session.
     */
    protected SessionConfig m_sessionConfig = null;

    /**
     * Logger of this session.
     */
    protected Logger m_sessionLogger = null;

    /**
     * Stores the last severe exception that occurred .
     */
    protected SessionException m_lastSevereException = null;

    /**
     * Set once by the constructor; it selects the available injectors in copyFile and prefixes
     * toString.
     */
    private String m_sessionType = null;

    /**
     * Counts copy file failures on all sessions.
     */
    private static int m_copyFailuresCounter = 0;

    /**
     * Holds the name of the last injector used for the current session
     */
    private String m_injectorName = null;

    /**
     * Stores last 5 copy file failures.
     */
    private static Map<String, String> m_lastCopyFailures =
            Collections.synchronizedMap(new LRUCache<String, String>(5));

    protected AbstractSession(ConnectionProperties properties,
            String sessionType, SessionConfig sessionConfig)
            throws SessionException {
        // Order matters here. setConnectionProperties may throw status 6 before the config or
        // logger are set, and SessionContext is built from getSessionConfig(), so setSessionConfig
        // must run before it.
        setSessionType(sessionType);
        setConnectionProperties(properties);
        setSessionConfig(sessionConfig);
        m_sessionContext = new SessionContext(getSessionConfig());
        initLogger(properties);
    }
    
    public void initLogger(ConnectionProperties properties) {
        // The logger name is "session_" followed by the host name; host "db01" gives
        // "session_db01".
        m_sessionLogger =
            ADLogger.getSessionLoggerByName(new StringBuffer().append(
                    "session_").append(properties.getHostName()).toString());
    }

    public String getSessionType() {
        return m_sessionType;
    }

    private void setSessionType(String type) {
        m_sessionType = type;
    }

    private void setInjectorType(String injectorName) {
        m_injectorName = injectorName;
    }

    /**
     * Stays null until a copyFile call succeeds, and then holds the nice name of the last injector
     * that worked, not its class name.
     */
    public String getInjectorName() {
        return m_injectorName;
    }

    private void setSessionConfig(SessionConfig sessionConfig) {
        m_sessionConfig = sessionConfig;
    }

    public SessionConfig getSessionConfig() {
        return m_sessionConfig;
    }

    public void runCommand(String command, long timeout,
            OutputStream resultOutputStream) throws SessionException,
            TimeoutException {
        // Passes a null input stream, so the command gets no stdin from this overload.
        runCommand(command, null, timeout, resultOutputStream);
    }

    public void runCommand(String command, long timeout,
            StringBuffer resultStringBuffer) throws SessionException,
            TimeoutException {
        runCommand(command, null, timeout, resultStringBuffer);
    }

    public void runCommand(String command, InputStream commandInputStream,
            long timeout, StringBuffer resultStringBuffer)
            throws SessionException, TimeoutException {

        // Output is buffered as bytes and decoded only after the command returns, in one step with
        // the session encoding. A null resultStringBuffer means the output is captured and
        // dropped.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        runCommand(command, commandInputStream, timeout, baos);
        try {
            if (resultStringBuffer != null) {
                resultStringBuffer.append(baos.toString(getSessionConfig()
                        .getEncoding()));
            }
        } catch (UnsupportedEncodingException e) {
            // Status 1 marks a decode failure; the command itself has already run by then.
            throw new SessionException(
                    new StringBuffer()
                            .append(
                                    "Unable to transform command OutputStream to StringBuffer due to unsupported encoding exception for encoding:")
                            .append(getSessionConfig().getEncoding()).toString(),
                    1, e);
        }
    }

    public void runCommand(String command, InputStream commandInputStream,
            long timeout) throws SessionException, TimeoutException {
        // The cast selects the abstract OutputStream overload; a bare null would be ambiguous
        // between it and the StringBuffer overload.
        runCommand(command, commandInputStream, timeout, (OutputStream) null);
    }

    public String runCommand(Command command, Properties envp,
            String workingDir, long timeout) throws SessionException, TimeoutException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        runCommand(command, envp, workingDir, timeout, baos);
        // Decoded with the platform default charset, unlike the StringBuffer overloads, which use
        // the configured encoding.
        return baos.toString();
    }
    
    public void copyFile(String sourceFile, String targetDir, boolean isAscii)
            throws SessionException {
        try {
            // A timeout of -1 is passed on. A TimeoutException is not expected here, so it is
            // wrapped as status 4.
            copyFile(sourceFile, targetDir, isAscii, -1);
        } catch (TimeoutException e) {
            throw new SessionException(
                    "Timeout exception was thrown even that no timeout arugment was specified",
                    4, e);
        }
    }
   
    public void copyFile(String sourceFile, String targetDir, boolean isAscii, long timeout) throws SessionException, TimeoutException {
        long startTime = System.currentTimeMillis();
        FileInjector injector = null;
        boolean injectionSuccess = false;
        CopyFileException lastCopyException = null;
        String hostName = getConnectionProperties().getHostName();
        Integer serverId = getConnectionProperties().getServerId();
        boolean enforceSecuredSession =
                m_connectionProperties.getEnforceSecuredSession();
        // The list order is the try order. An empty list skips the loop and goes straight to the
        // failure path with a null cause.
        List<String> injectorsList =
                getSessionConfig().getAvailableFileInjectors(m_sessionType,
                    serverId, hostName, enforceSecuredSession);
        String injectorClassName = "";
        for (Iterator<String> iter = injectorsList.iterator(); iter.hasNext();) {

            // Reset on each pass so a failed factory call never reuses the previous, already
            // closed injector.
            injector = null;
            try {
                injectorClassName = iter.next();
                injector = FileInjectorFactory
                        .createFileInjector(this, injectorClassName);
            } catch (CopyFileException ex) {
                // A factory failure is kept as the latest error and the loop moves on to the next
                // class.
                lastCopyException = ex;
            }
            if (injector != null) {
                try {
                    injector.injectFile(sourceFile, targetDir, isAscii, timeout);
                    injectionSuccess = true;
                    // The cache records the class name that worked for this server id and host
                    // pair.
                    HostsTransportCache.setChosenInjectorForHost(serverId,
                        hostName, injectorClassName);
                    ADLogger.sharedlogger.log(Level.FINER,
                        ADLogger.NO_RESOURCE, new StringBuffer().append(
                            "Successfully injected file ").append(sourceFile)
                            .append(" using injector ").append(
                                injectorClassName).toString(), null);
                    String injectorName = injector.getInjectorNiceName();
                    setInjectorType(injectorName);
                    // Leaves the loop on success; the finally block below still closes this
                    // injector first.
                    break;
                } catch (CopyFileException ex) {
                    lastCopyException = ex;
                    ADLogger.sharedlogger.log(Level.WARNING, "1005002", new Object[] { getClass().getName(), sourceFile, targetDir, hostName, ex.getCause() }, ex);
                    // a timed out copy stops trying the remaining injectors
                    if (ex.getExceptionStatus() == 17) {
                        break;
                    }
                } finally {
                    try {
                        // Every created injector is closed, whether or not its copy worked. Close
                        // errors are logged at FINE and ignored, so they never replace the copy
                        // result.
                        injector.close();
                    } catch (Exception e) {
                        ADLogger.sharedlogger.log(Level.FINE,
                                new StringBuffer().append(
                                        "Failed to close injector ").append(
                                        injectorClassName).append(" to host ")
                                        .append(hostName).toString(), e);
                    }
                }
            }
        }

        if (!injectionSuccess) {
            // Shared by all sessions because the field is static. getCopyFailuresCounter reads it.
            m_copyFailuresCounter++;
            // The key is "Exception thrown at " plus Date.toString(), which has one-second
            // resolution, so two failures in the same second share a key and the later entry
            // replaces the earlier one. A null lastCopyException is written as "null".
            m_lastCopyFailures.put(new StringBuffer().append(
                    "Exception thrown at ").append(new Date()).toString(),
                    new StringBuffer().append("Target Host: ").append(hostName)
                            .append(". Unable to inject file ").append(
                                    sourceFile).append(" to ")
                            .append(targetDir).append(
                                    " due to the following exception: ").append(
                                    String.valueOf(lastCopyException)).toString());                
            // The cause is the last error seen, from either the factory or an injection. It is
            // null when the injector list was empty.
            throw new SessionException(new StringBuffer().append(
                    "Unable to inject file ").append(sourceFile).append(" to ")
                    .append(targetDir).append(" on host ").append(hostName)
                    .toString(), 5,
                    lastCopyException);
        } else {
            long duration = System.currentTimeMillis() - startTime;
            // injector is non-null here, because injectionSuccess is only set inside the non-null
            // branch. The duration is in milliseconds and logged under the injector's class name.
            ADLogger.performanceLogger.log(Level.FINE, "1005026", new Object[] {
                    injector.getClass().getName(),
                    new StringBuffer().append("Copy file ").append(sourceFile)
                            .append(" to ").append(hostName).append(
                                    " (target dir): ").append(targetDir)
                            .toString(), String.valueOf(duration) }, null);
        }
    }

    public ConnectionProperties getConnectionProperties() {
        return m_connectionProperties;
    }

    private void setConnectionProperties(ConnectionProperties properties)
            throws SessionException {
        // The field is assigned before the checks. The checks then run in order (host name, OS
        // type, password, user) and the first null found throws status 6.
        m_connectionProperties = properties;
        if (m_connectionProperties.getHostName() == null) {
            throw new SessionException(
                    "Unable to get host name (null) in order to establish session",
                    6);
        }
        if (m_connectionProperties.getHostOSType() == null) {
            throw new SessionException(
                    "Unable to get host type (null) in order to establish session",
                    6);
        }
        if (m_connectionProperties.getPassword() == null) {
            throw new SessionException(
                    "Unable to get user password (null) in order to establish session",
                    6);
        }
        if (m_connectionProperties.getUser() == null) {
            throw new SessionException(
                    "Unable to get user name (null) in order to establish session",
                    6);
        }
    }

    public boolean hasSevereErrorOccurred() {
        // True once any severe exception has been stored; passing null to setSevereErorrOccured
        // makes it false again.
        boolean hasSeverError = m_lastSevereException != null;
        return hasSeverError;
    }

    public void setSevereErorrOccured(SessionException error) {
        m_lastSevereException = error;
    }

    public void connectAndLogin() throws SessionException {
        // The three steps run in a fixed order, and an exception from one skips the steps after
        // it.
        connect();
        login();
        postLogin();
    }

    public String toString() {
        return new StringBuffer().append(getSessionType()).append(":").append(
                m_connectionProperties.toString()).append(
                m_sessionContext.toString()).append("\n").toString();
    }

    protected abstract void login() throws SessionException;

    protected abstract void connect() throws SessionException;

    protected abstract void postLogin() throws SessionException;

    public abstract boolean isConnected();

    public abstract void close() throws SessionException;

    public abstract void runCommand(String command,
            InputStream commandInputStream, long timeout,
            OutputStream resultOutputStream) throws SessionException,
            TimeoutException;

    public abstract void runCommand(Command command, Properties envp,
            String workingDir, long timeout, OutputStream resultOutputStream) throws SessionException,
            TimeoutException;

    /**
     * Returns the line separator of the local host this code runs on
     * (ex: "\n" , "\r\n").
     * 
     * @return - the line separator used on the local host.
     */
    public String getLineSeparetor() {

        String lineSeparetor = System.getProperty("line.separator");
        return lineSeparetor;
    }

    /**
     * @return the number of time copy file failed for all sesions on this
     *         server.
     */
    public static int getCopyFailuresCounter() {
        return m_copyFailuresCounter;
    }

    /**
     * @return - a copy of the last copy file failures from all sessions, in
     *         the format of <ExceptionTimestamp#ExceptionMessage>.
     */
    public static synchronized Map<String, String> getLastCopyFailures() {
        // The copy is made under the class lock into a plain HashMap, so callers can change the
        // returned map without touching the stored failures.
        Map<String, String> newMap = new HashMap<String, String>();
        newMap.putAll(m_lastCopyFailures);
        return newMap;
    }

    public boolean checkProgramExists(String programName)
            throws SessionException, TimeoutException {
        StringBuffer resultSB = new StringBuffer();
        boolean res = false;
        // For programName "perl" the command is: echo perl=`whereis perl | grep /; which perl |
        // grep /`EMTPY. If neither tool prints a path, the backticks expand to nothing and the
        // output is "perl=EMTPY". Otherwise the found paths sit between "perl=" and the marker.
        runCommand(new StringBuffer().append("echo ").append(programName)
                .append("=`whereis ").append(programName).append(
                        " | grep /; which ").append(programName).append(
                        " | grep /`EMTPY").toString(),
                15000, resultSB);
        // The program counts as found only if three things hold: the "<name>=EMTPY" marker is
        // absent, no "no <name>" text appears (such as a which message), and the output is not
        // empty. The timeout passed to runCommand is 15000.
        res =
                (resultSB.indexOf(new StringBuffer().append(programName).append(
                        "=EMTPY").toString()) == -1)
                        && (resultSB.indexOf(new StringBuffer().append("no ")
                                .append(programName).toString()) == -1)
                        && (resultSB.length() > 0);
        String hostName = getConnectionProperties().getHostName();
        if (res) {
            ADLogger.sharedlogger.log(Level.CONFIG, "1005033", new Object[] {
                    programName, hostName, resultSB, "exists" });
        } else {
            ADLogger.sharedlogger.log(Level.CONFIG, "1005033", new Object[] {
                    programName, hostName, resultSB, "does not exist" });
        }
        return res;
    }

    public boolean isDirectoryExists(String targetDir) throws SessionException {
        boolean rc = false;
        StringBuffer resultSB = new StringBuffer();
        // For "/opt/x" the command is: test -d /opt/x; echo exists=$?; test -w /opt/x; echo
        // writable=$?; test -r /opt/x; echo readable=$?.
        String command =
                new StringBuffer().append("test -d ").append(targetDir)
                        .append("; echo exists=$?;").append("test -w ").append(
                                targetDir).append("; echo writable=$?;")
                        .append("test -r ").append(targetDir).append(
                                "; echo readable=$?").toString();

        try {
            runCommand(command,
                    getSessionConfig().getInjectionRunCommandTimeout(), resultSB);
            // Only the text "exists=1" marks the directory as missing. Any other output, even an
            // empty one, counts as existing. The writable and readable codes are printed but not
            // checked.
            rc = resultSB.indexOf("exists=1") > -1 ? false : true;
            if (rc) {
                ADLogger.sharedlogger.log(Level.FINER,
                        ADLogger.NO_RESOURCE, new StringBuffer().append(
                                "Directory ").append(targetDir).append(
                                " exists on server ").toString(), null);
            } else {
                ADLogger.sharedlogger.log(Level.FINER,
                        ADLogger.NO_RESOURCE, new StringBuffer().append(
                                "Directory ").append(targetDir).append(
                                " does not exists on server ").toString(), null);
            }
        } catch (TimeoutException ex) {
           // A timeout is logged at WARNING and the method returns false.
           ADLogger.sharedlogger.log(Level.WARNING, "1005017",
                    new Object[] { targetDir},  ex);
        }
        return rc;
    }

    /**
     * Returns the os command used to create empty dir
     */
    protected abstract String getDirCreateCommand();

    /**
     * Creates an empty directory on this session's remote host.
     * 
     * @param directory -
     *            full path of directory to be created.
     * @throws SessionException
     *             on error
     * @throws TimeoutException
     *             if the command times out
     */
    public void createDirectory(String directory) throws SessionException, TimeoutException {
        StringBuffer resultSB = new StringBuffer();
        // The command is the subclass's create command, then a space, then the path. The timeout
        // passed is 15000.
        runCommand(new StringBuffer().append(getDirCreateCommand()).append(" ")
                .append(directory).toString(), 15000, resultSB);
        // Any output at all is treated as failure, since the create command is expected to print
        // nothing on success.
        if (resultSB.length() > 0) {
            Object[] resourceArgs004 =
                    new Object[] {
                            directory,
                            m_connectionProperties.getHostName(),
                            getClass().getName(),
                            new StringBuffer().append(
                                    "Expected empty resultBuffer from runCommand but was: ").append(
                                    resultSB).toString() };
            ADLogger.sharedlogger.log(Level.SEVERE, "1005004", resourceArgs004);
            // Status 11 is the same code the SFTP injector uses when directory creation fails.
            throw new SessionException("1005004", resourceArgs004, 11);
        }
    }
}
