package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.injection.FTPFileInjector;
import com.sydalia.autodiscovery.shared.injection.SCPFileInjector;
import com.sydalia.autodiscovery.shared.injection.UnixLineByLineFileInjector;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ConfigUtils;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>
 * SessionConfig implements the abstraction for reading session-config.xml file associated to
 * different sessions and file injectors.
 * </p>
 *
 */
@SuppressWarnings("unchecked")
public class SessionConfig {

    private boolean m_localTempFolderExists = false;

    private Map<String, List<Protocol>> m_fileInjectorsBySessionType = new Hashtable<String, List<Protocol>>();

    private Map<String, List<Protocol>> m_sessionsByOs = new Hashtable<String, List<Protocol>>();

    private List<String>  m_postLoginCommands= new ArrayList<String>();

     public static final String  DEFAULT_PRIMARY_PROMPT = "AutoDiscoverySession>";

    public static final String  DEFAULT_SECONDARY_PROMPT = "";

    public static final String  DEFAULT_ENCODING = "UTF-8";

    public static final String  DEFAULT_EOF = "4";

    public static final long    DEFAULT_END_INPUTSTREAM_TIMEOUT = 100l;

    public static final String  DEFAULT_LOCAL_TEMP_FOLDER_WINDOWS = "./products/auto-discovery/tmp";

    public static final String  DEFAULT_LOCAL_TEMP_FOLDER_UNIX = "./products/auto-discovery/tmp";

    public static final String  DEFAULT_UNIX_REMOTE_INJECT_FOLDER = "/tmp";

    private static final String DEFAULT_WINDOWS_REMOTE_INJECT_FOLDER = ".\\auto-discovery_$localHostName";

    public static final int     DEFAULT_READER_THREAD_BUFFER_SIZE = 2048;

    public static final int     DEFAULT_MAX_LINE_SIZE = 120;

    public static final long    DEFAULT_SYNC_PROMPT_TIMEOUT = 20000l;

    public static final long    DEFAULT_SYNC_PROMPT_POST_LOGIN_TIMEOUT = 120000l;

    public static final long    DEFAULT_SEND_COMMAND_SLEEP_TIME = 100l;

    /**
     * Default Telnet port
     */
    public static final int     DEFAULT_TELNET_PORT = 23;

    /**
     * Default ConnectionTimeout for TELNET Session
     */
    public static final long    DEFAULT_TELNET_CONNECTION_TIMEOUT = 180000000;

    /**
     * Default timeout for Socket Timeout for TELNET Session
     */
    public static final long    DEFAULT_TELNET_SOCKET_TIMEOUT = 60000l;   // 60000 . 60sec.=1min.

    /**
     * Default timeout for login prompt for TELNET Session
     */
    public static final long    DEFAULT_TELNET_LOGIN_TIMEOUT = 5000l;     // 5000 . 5sec.

    /**
     * Default timeout for password prompt for TELNET Session
     */
    public static final long    DEFAULT_TELNET_PASSWORD_TIMEOUT = 5000l;  // 5000 . 5sec.

    /**
     * Default timeout for post login for TELNET Session .
     */
    public static final long    DEFAULT_TELNET_POST_LOGIN_TIMEOUT = 3000l; // 3000. 3sec.

    /**
     * Default retries for post login
     */
    public static final int     DEFAULT_TELNET_POST_LOGIN_INPUT_RETRIES = 3;

    /**
     * Default login prompt for Telnet Session
     */
    public static final String  DEFAULT_TELNET_LOGIN_PROMPT = "login:";

    /**
     * Default login password for Telnet Session
     */
    public static final String  DEFAULT_TELNET_LOGIN_PASSWORD = "password:";

    /**
     * Default SSH port
     */
    public static final int     DEFAULT_SSH_PORT = 22;

    /**
     * Default timeout for SSH Session
     */
    public static final long    DEFAULT_SSH_CONNECTION_TIMEOUT = 120000l;

    /**
     * Default timeout for post login for SSH Session . 
     */
    public static final long    DEFAULT_SSH_POST_LOGIN_TIMEOUT = 3000l; // 3sec.

    /**
     * Default terminal type
     */
    public static final String  DEFAULT_SSH_TERMINAL_TERM = "vt100";

    /**
     * Default number of terminal rows
     */
    public static final int     DEFAULT_SSH_TERMINAL_ROWS = 24;

    /**
     * Default number terminal columns
     */
    public static final int     DEFAULT_SSH_TERMINAL_COLS = 150;

    /**
     * Default logger level
     */
    public static final String  DEFAULT_SSH_LOGGER_LEVEL = "WARNING";

    /**
     * Default LBL injection buffer size
     */
    public static final int     DEFAULT_INJECTION_BUFFER_SIZE = 10000;

    /**
     * Default Ftp port
     */
    public static final int     DEFAULT_FTP_PORT = 21;

    /**
     * The timeout for the run command in a file injector
     */
    public static final long    DEFAULT_INJECTION_RUN_COMMAND_TIMEOUT = 30000L;

    /**
     * Default enable/disable LBL cleanup procedure
     */
    public static final boolean DEFAULT_LBL_ENABLE_CLEANUP = true;

    /**
     * Default timeout for LBL injection decode operation
     */
    public static final long    DEFAULT_DECODE_TIMEOUT = 50000L;

    /**
     * Default size(as expressed in bytes) for the LBL injection read buffer
     */
    public static final int     DEFAULT_INJECTION_READ_SIZE = 2048;

    /**
     * Default size(as expressed in bytes) for the LBL injection write buffer
     */
    public static final int     DEFAULT_INJECTION_WRITE_SIZE = 2048;

    /**
     * Default sleep time (in ms) to wait between 2 consecutive iterations in the "InputStream to OutputStream"
     * copy operation of the Lbl injector
     */
    public static final long    DEFAULT_INJECTION_LBL_SLEEP_INTERVAL = 0L;

    /**
     * Holds the FTP port
     */
    private int                 m_ftpDefaultPort=DEFAULT_FTP_PORT;

    private int                 m_readerThreadBufferSize=DEFAULT_READER_THREAD_BUFFER_SIZE;

    private String              m_primaryPrompt = DEFAULT_PRIMARY_PROMPT;

    private String              m_secondaryPrompt = DEFAULT_SECONDARY_PROMPT;

    private String              m_encoding = DEFAULT_ENCODING;

    private long                m_endInputStreamTimeout = DEFAULT_END_INPUTSTREAM_TIMEOUT;

    private String              m_localTempFolderWindows = DEFAULT_LOCAL_TEMP_FOLDER_WINDOWS;

    private String              m_localTempFolderUnix = DEFAULT_LOCAL_TEMP_FOLDER_UNIX;

    /**
     * Holds one character whose code is DEFAULT_EOF parsed as a decimal byte. For example "4"
     * gives the single byte 4.
     */
    private String              m_eof = new String (new byte[]{ Byte.parseByte(SessionConfig.DEFAULT_EOF) });

    /**
     * Holds the default remote unix directory path for temporary files
     */
    private String              m_unixRemoteInjectFolder = DEFAULT_UNIX_REMOTE_INJECT_FOLDER;

    /**
     * Holds the default remote windows directory path for temporary files
     */
    private String              m_windowsRemoteInjectFolder = DEFAULT_WINDOWS_REMOTE_INJECT_FOLDER;

    /**
     * Run command timeout
     */
    private long                m_injectionRunCommandTimeout = DEFAULT_INJECTION_RUN_COMMAND_TIMEOUT;

    /**
     * Whether or not to perform LBL cleanup procedure
     */
    private boolean             m_LBLenableCleanup = DEFAULT_LBL_ENABLE_CLEANUP;

    /**
     * Timeout for 'decode' operation in LBL injection
     */
    private long                m_LBLdecodeTimeout = DEFAULT_DECODE_TIMEOUT;

    /**
     * Size (in bytes) of the 'read' buffer to be used in LBL injection
     */
    private int                 m_readBufferSize = DEFAULT_INJECTION_READ_SIZE;

    /**
     * Size (in bytes) of the 'write' buffer to be used in LBL injection
     */
    private int                 m_writeBufferSize = DEFAULT_INJECTION_WRITE_SIZE;

    /**
     * Size (in bytes) of the buffer used in the LBL injection
     */
    private int                 m_LBLInjectionBufferSize = DEFAULT_INJECTION_BUFFER_SIZE;

    /**
     * Holds the max line size
     */
    private int                 m_maxLineSize = DEFAULT_MAX_LINE_SIZE;

    /**
     * Holds synchronous prompt timeout
     */
    private long                m_syncPromptTimeout = DEFAULT_SYNC_PROMPT_TIMEOUT;

    private long                m_syncPromptPostLoginTimeout = DEFAULT_SYNC_PROMPT_POST_LOGIN_TIMEOUT;

    /**
     * Holds the time to sleep after a carriage return character is sent when executing a command
     */
    private long                m_sendCommandSleepTime = DEFAULT_SEND_COMMAND_SLEEP_TIME;

    /**
     * Holds the time to sleep between two consecutive iterations in the "InputStream to OutputStream"
     * copy operation of the LBL injector
     */
    private long                m_LBLSleepInterval = DEFAULT_INJECTION_LBL_SLEEP_INTERVAL;

    // SSH Specific settings

    private int                 m_sshPort=DEFAULT_SSH_PORT;

    /**
     * Holds the ssh connection timeout
     */
    private long                m_sshConnectionTimeout = DEFAULT_SSH_CONNECTION_TIMEOUT;

    /**
     * Emulated Terminal types
     */
    private String              m_sshTerminalTerm = DEFAULT_SSH_TERMINAL_TERM;
    private int                 m_sshTerminalRows = DEFAULT_SSH_TERMINAL_ROWS;
    private int                 m_sshTerminalCols = DEFAULT_SSH_TERMINAL_COLS;
    private long                m_sshPostLoginTimeout = DEFAULT_SSH_POST_LOGIN_TIMEOUT;


    private String              m_sshLoggerLevel = DEFAULT_SSH_LOGGER_LEVEL;
    
    
    // TELNET Specific settings
    /**
     * Telnet Port
     */
    private int                 m_telnetDefaultPort=DEFAULT_TELNET_PORT;

    /**
     * Holds the connection timeout
     */
    private long                m_telnetConnectionTimeout= DEFAULT_TELNET_CONNECTION_TIMEOUT;

    /**
     * Holds the socket timeout.
     */
    private long                m_telnetSocketTimeout=DEFAULT_TELNET_SOCKET_TIMEOUT;

    /**
     * Holds the timeout for the login prompt.
     */
    private long                m_telnetLoginTimeout=DEFAULT_TELNET_LOGIN_TIMEOUT;

    /**
     * Holds the timeout for the password prompt.
     */
    private long                m_telnetPasswordTimeout=DEFAULT_TELNET_PASSWORD_TIMEOUT;

    /**
     * Holds the timeout for post login
     */
    private long                 m_telnetPostLoginTimeout = DEFAULT_TELNET_POST_LOGIN_TIMEOUT;

    /**
     * Holds the number of input retries after login.
     */
    private int                 m_telnetPostLoginRetries=DEFAULT_TELNET_POST_LOGIN_INPUT_RETRIES;

    /**
     * Holds the login prompt.
     */
    private String              m_telnetLoginPrompt = DEFAULT_TELNET_LOGIN_PROMPT;

    /**
     * Holds the password prompt.
     */
    private String              m_telnetPasswordPrompt = DEFAULT_TELNET_LOGIN_PASSWORD;

    public final static String  ENTRY_ROOT = "sessionConfiguration";

    public final static String  ENTRY_SESSSIONS = "sessions";

    public final static String  ENTRY_SESSSION = "session";

    public final static String  ENTRY_FILE_INJECTOR = "fileInjector";

    public final static String  ENTRY_INJECTORS = "fileInjectors";

    /**
     * xml entry for default port number
     */
    public final static String  ENTRY_DEFAULT_PORT = "defaultPort";

    /**
     * xml entry for default  connection timeout
     */
    public final static String  ENTRY_DEFAULT_CONNECTION_TIMEOUT = "defaultConnectionTimeout";

    /**
     * xml entry for default post login timeout
     */
    public final static String  ENTRY_DEFAULT_POST_LOGIN_TIMEOUT= "postLoginTimeout";

    /**
     * xml entry for default post login retries
     */
    public final static String  ENTRY_DEFAULT_POST_LOGIN_RETRIES= "getInputPostLoginRetry";


    public final static String  ENTRY_SSH = "ssh";

    public final static String  ENTRY_SSH_TERMINAL = "terminal";

    public final static String  ENTRY_SSH_TERMINAL_TERM = "term";

    public final static String  ENTRY_SSH_TERMINAL_ROWS = "rows";

    public final static String  ENTRY_SSH_TERMINAL_COLS = "cols";
   
    public final static String  ENTRY_SSH_LOG_LEVEL ="logLevel";

    public final static String  ENTRY_TELNET = "telnet";


    /**
     * xml entry for default socket timeout
     */
    public final static String  ENTRY_TELNET_DEFAULT_SOCKET_TIMEOUT = "defaultSocketTimeout";

    /**
     * xml entry for  login timeout
     */
    public final static String  ENTRY_TELNET_DEFAULT_LOGIN_TIMEOUT = "waitForLoginTimeout";

    /**
     * xml entry for password timeout
     */
    public final static String  ENTRY_TELNET_DEFAULT_PASSWORD_TIMEOUT = "waitForPasswordTimeout";

    /**
     * xml entry for prompting login.
     */
    public final static String  ENTRY_TELNET_LOGIN_PROMPT = "loginPrompt";

    /**
     * xml entry for type login .
     */
    public final static String  ENTRY_TELNET_LOGIN = "login";

    /**
     * xml entry for type password.
     */
    public final static String  ENTRY_TELNET_PASSWORD_PROMPT = "passwordPrompt";

    public final static String  ENTRY_PRIMARY_PROMPT = "primaryPrompt";

    public final static String  ENTRY_SECONDARY_PROMPT = "secondaryPrompt";

    public final static String  ENTRY_ENCODING = "encoding";

    public final static String  ENTRY_END_INPUTSTREAM_TIMEOUT = "endInputStreamTimeout";

    public final static String  ENTRY_LBL_INJECTION_BUFFER_SIZE = "LBLinjectionBufferSize";

    public final static String  ENTRY_LBL_ENABLE_CLEANUP = "LBLenableCleanupInjection";

    public final static String  ENTRY_EOF = "eof";

    /**
     * Entry root of the injection element.
     */
    public final static String  ENTRY_INJECTION = "injection";

    /**
     * Xml entry for the injection run command timeout.
     */
    public final static String  ENTRY_INJECT_DECODER_TIMEOUT = "injectionRunCommandTimeout";

    /**
     * Entry of the FTP injection element.
     */
    public final static String  ENTRY_INJECTION_FTP = "FTP";


    public final static String  ENTRY_FTP_PORT = "ftpPort";

    public final static String  ENTRY_READER_THREAD_BUFFER_SIZE = "readerThreadBufferSize";

    public final static String  ENTRY_MAX_LINE_SIZE = "maxLineSize";

    public final static String  ENTRY_SYNC_PROMPT_TIMEOUT = "syncPromptTimeout";

    public final static String  ENTRY_SYNC_PROMPT_POST_LOGIN_TIMEOUT = "syncPromptPostLoginTimeout";

    public final static String  ENTRY_SEND_COMMAND_SLEEP_TIME = "sendCommandSleepTime";

    public final static String  ENTRY_DEFAULT_LOCAL_TEMP_FOLDER_WINDOWS = "localTempFolderWindows";

    public final static String  ENTRY_DEFAULT_LOCAL_TEMP_FOLDER_UNIX = "localTempFolderUnix";

    public final static String  ENTRY_DEFAULT_UNIX_REMOTE_INJECT_FOLDER = "defaultUnixRemoteInjectFolder";

    public final static String  ENTRY_DEFAULT_WINDOWS_REMOTE_INJECT_FOLDER = "defaultWindowsRemoteInjectFolder";

    /**
     * Xml entry for the run command timeout.
     */
    public final static String  ENTRY_INJECTION_RUN_COMMAND_TIMEOUT = "injectionRunCommandTimeout";

    /**
     * Xml entry for the LBL injection element
     */
    public final static String  ENTRY_INJECTION_LBL = "LBL";

    /**
     * Xml entry for the injection read buffer size attribute
     */
    public final static String  ENTRY_INJECTION_LBL_READ_SIZE = "readBufferSize";

    /**
     * Xml entry for the injection write buffer size attribute
     */
    public final static String  ENTRY_INJECTION_LBL_WRITE_SIZE = "writeBufferSize";

    /**
     * Xml entry for the LBL decode operation timeout
     */
    public final static String  ENTRY_DECODE_TIMEOUT = "LBLdecodeTimeout";

    /**
     * Xml entry for the LBL injection sleep interval
     */
    public final static String  ENTRY_INJECTION_LBL_SLEEP_INTERVAL = "sleepInterval";

    /**
     * List of commands to be executed after login has completed.
     */
    public final static String  ENTRY_POST_LOGIN_COMMANDS = "postLogin";

    public final static String  ATTRIBUTE_CLASS_NAME = "class";

    public final static String  ATTRIBUTE_SESSION_TYPE = "sessionType";

    public final static String  ATTRIBUTE_OS_TYPE = "osType";

    /**
     * attribute for the isSecured flag
     */
    public final static String  ATTRIBUTE_IS_SECURED = "isSecured";

    /**
     * Cached class for UnixLineByLineFileInjector Class object
     */
    private static Class unixLineByLineFileInjectorClass;

    /**
     * Cached class for SCPFileInjector Class object
     */
    private static Class scpFileInjectorClass;

    /**
     * Cached class for SSHSession Class object
     */
    private static Class sshSessionClass;

    /**
     * Cached class for FTPFileInjector Class object
     */
    private static Class ftpFileInjectorClass;

    /**
     * Cached class for CPPSession Class object
     */
    private static Class cppSessionClass;

    /**
     * Cached class for telnet session Class object
     */
    private static Class telnetSessionClass;

    /**
     * Default constructor
     */
    public SessionConfig() {
        // Reads "." as a file path. That is a directory that exists, so the XML load is attempted
        // and its failure leaves every setting at its default.
        this(".",false);
    }




    /**
     * Load the configuration.
     *
     * @param relativeFileLocation the relative location of the session configuration file
     * @param isFromRegistry indicates of the relativeFileLocation is a location files or a registry Key.
     */
    public SessionConfig(String relativeFileLocation, boolean isFromRegistry) {


        // Stays null when loading fails. The failure is only logged, and the object is then built
        // from the defaults below, so construction never fails on a bad or missing config.
        Element sessionConfigRootElement=null;
        /*
         * Load session-config.xml as normal file or from registry.
         */
        try {
            if (isFromRegistry ) {
                sessionConfigRootElement=getRootElementFromRegistry(relativeFileLocation) ;
                ADLogger.sharedlogger.log(Level.FINE, "1005024", new Object[]{ "Registry", relativeFileLocation});


            } else {
                sessionConfigRootElement=getRootElementFromFile(relativeFileLocation);
                ADLogger.sharedlogger.log(Level.FINE, "1005024", new Object[]{ "File", relativeFileLocation});
            }

        } catch (JDOMException ex) {
            // Parse, file and registry errors are logged at CONFIG level and not rethrown, so
            // callers cannot tell a defaulted config from a loaded one.
            ADLogger.sharedlogger.log(Level.CONFIG,"1005005",new Object[]{relativeFileLocation,"Error in the xml structure"},ex);
        } catch (IOException ex) {
            ADLogger.sharedlogger.log(Level.CONFIG,"1005005",new Object[]{relativeFileLocation,"Error reading the file from the filesystem."},ex);
        } catch (PssInternalException ex) {
            ADLogger.sharedlogger.log(Level.CONFIG,"1005005",new Object[]{relativeFileLocation,"Error reading the file from I3Registry"},ex);
        }

        if ( sessionConfigRootElement != null) {
            loadConfiguration(sessionConfigRootElement);
        } else {
            ADLogger.sharedlogger.log(Level.FINE, "1005024", new Object[]{ "Default Values", ""});
        }

        // Runs whether or not a file was loaded, so a config with no sessions block still gets the
        // built-in unix and windows defaults. A sessions block that yields no entries is treated
        // the same way and replaced by the defaults.
        if ( m_sessionsByOs.size() == 0 ) {
            loadAvailableSessions(null);
        }

        // Injectors follow the same rule: an empty map after loading means the built-in ssh and
        // telnet injector lists are installed.
        if ( m_fileInjectorsBySessionType.size() == 0 ) {
            loadAvailableInjectors(null);
        }

        // Post-login commands fall back to the default shell setup only when none were loaded. An
        // empty postLogin element therefore still ends up with the defaults rather than with no
        // commands.
        if ( m_postLoginCommands.size() == 0 ) {
            loadPostLoginCommands(null);
        }
    }

    /**
     * <P>
     * Get the root element of xml documetn name and the specified file.
     * </P>
     *
     * @param configPath the relative path to the session configuration file
     * @throws IOException if an I/O occurs.
     * @throws JDOMException if an parsing error occurs.
     * @return Element the xml dcoument root Element
     */
    private  Element getRootElementFromFile(String configPath) throws JDOMException, IOException {

        String  sessionFileName = getSessionConfigFileName(configPath);

        return XMLUtils.loadElementFromFile(sessionFileName);
    }

    /**
     *  <P>
     *   Gets the XML document root element from the I3 registry.
     *  </P>
     * @param relativeFileLocation the I3 registry path
     * @return the Root Element for the XML document
     * @throws PssInternalException if reading from the registry fails.
     */
    private  Element getRootElementFromRegistry(String relativeFileLocation) throws PssInternalException {

        return I3Util.loadElementFromRegistry(relativeFileLocation,ENTRY_ROOT);
    }
    /**
     * Loads the configuration from the given root element.
     */
    private void loadConfiguration(Element transportRootElement) {

        m_primaryPrompt = ConfigUtils.getStringValue(transportRootElement,ENTRY_PRIMARY_PROMPT,DEFAULT_PRIMARY_PROMPT);

        m_encoding = ConfigUtils.getStringValue(transportRootElement,ENTRY_ENCODING,DEFAULT_ENCODING);

        m_endInputStreamTimeout = ConfigUtils.getLongValue(transportRootElement,ENTRY_END_INPUTSTREAM_TIMEOUT,DEFAULT_END_INPUTSTREAM_TIMEOUT);

        m_localTempFolderWindows = ConfigUtils.getStringValue(transportRootElement,ENTRY_DEFAULT_LOCAL_TEMP_FOLDER_WINDOWS,DEFAULT_LOCAL_TEMP_FOLDER_WINDOWS);

        m_localTempFolderUnix = ConfigUtils.getStringValue(transportRootElement,ENTRY_DEFAULT_LOCAL_TEMP_FOLDER_UNIX,DEFAULT_LOCAL_TEMP_FOLDER_UNIX);

        m_readerThreadBufferSize = ConfigUtils.getIntValue(transportRootElement,ENTRY_READER_THREAD_BUFFER_SIZE,DEFAULT_READER_THREAD_BUFFER_SIZE);

        // Expected Argument is EOF in Decimal Format .  (i.e. 4 = Ctrl +D)
        m_eof = new String (new byte[]{ Byte.parseByte(ConfigUtils.getStringValue(transportRootElement,ENTRY_EOF,DEFAULT_EOF)) });

        m_maxLineSize = ConfigUtils.getIntValue(transportRootElement,ENTRY_MAX_LINE_SIZE,DEFAULT_MAX_LINE_SIZE);

        m_syncPromptTimeout =  ConfigUtils.getLongValue(transportRootElement, ENTRY_SYNC_PROMPT_TIMEOUT,  DEFAULT_SYNC_PROMPT_TIMEOUT);
        m_syncPromptPostLoginTimeout =  ConfigUtils.getLongValue(transportRootElement, ENTRY_SYNC_PROMPT_POST_LOGIN_TIMEOUT,  DEFAULT_SYNC_PROMPT_POST_LOGIN_TIMEOUT);

        m_sendCommandSleepTime = ConfigUtils.getLongValue(transportRootElement,ENTRY_SEND_COMMAND_SLEEP_TIME, DEFAULT_SEND_COMMAND_SLEEP_TIME);

        // Locate Blocks of session configuration
        Element telnetElement = transportRootElement.getChild(ENTRY_TELNET);
        Element sshElement = transportRootElement.getChild(ENTRY_SSH);
        Element sessionsElement = transportRootElement.getChild(ENTRY_SESSSIONS);
        Element injectorsElement = transportRootElement.getChild(ENTRY_INJECTORS);
        Element postLoginCommandsElement = transportRootElement.getChild(ENTRY_POST_LOGIN_COMMANDS);
        Element injectionElement = transportRootElement.getChild(ENTRY_INJECTION);

        //Telnet configuration
        m_telnetDefaultPort = ConfigUtils.getIntValue(telnetElement, ENTRY_DEFAULT_PORT,  DEFAULT_TELNET_PORT);
        m_telnetConnectionTimeout =  ConfigUtils.getLongValue(telnetElement, ENTRY_DEFAULT_CONNECTION_TIMEOUT,  DEFAULT_TELNET_CONNECTION_TIMEOUT);
        m_telnetSocketTimeout =  ConfigUtils.getLongValue(telnetElement, ENTRY_TELNET_DEFAULT_SOCKET_TIMEOUT,  DEFAULT_TELNET_SOCKET_TIMEOUT);

        // A config file without a telnet element leaves the login settings at their defaults.
        // The same holds for ssh below.
        Element telnetLoginElement =   telnetElement == null ? null : telnetElement.getChild(ENTRY_TELNET_LOGIN);
        m_telnetLoginTimeout =  ConfigUtils.getLongValue(telnetLoginElement, ENTRY_TELNET_DEFAULT_LOGIN_TIMEOUT,  DEFAULT_TELNET_LOGIN_TIMEOUT);
        m_telnetPasswordTimeout =  ConfigUtils.getLongValue(telnetLoginElement, ENTRY_TELNET_DEFAULT_PASSWORD_TIMEOUT,  DEFAULT_TELNET_PASSWORD_TIMEOUT);
        m_telnetPostLoginTimeout =  ConfigUtils.getLongValue(telnetLoginElement, ENTRY_DEFAULT_POST_LOGIN_TIMEOUT,  DEFAULT_TELNET_POST_LOGIN_TIMEOUT);
        m_telnetPostLoginRetries =  ConfigUtils.getIntValue(telnetLoginElement, ENTRY_DEFAULT_POST_LOGIN_RETRIES,  DEFAULT_TELNET_POST_LOGIN_INPUT_RETRIES);
        m_telnetLoginPrompt = ConfigUtils.getStringValue(telnetLoginElement,ENTRY_TELNET_LOGIN_PROMPT,DEFAULT_TELNET_LOGIN_PROMPT);
        m_telnetPasswordPrompt = ConfigUtils.getStringValue(telnetLoginElement,ENTRY_TELNET_PASSWORD_PROMPT,DEFAULT_TELNET_LOGIN_PASSWORD);

        // SSH Configuration
        m_sshPort = ConfigUtils.getIntValue(sshElement, ENTRY_DEFAULT_PORT,  DEFAULT_SSH_PORT);
        m_sshConnectionTimeout =  ConfigUtils.getLongValue(sshElement, ENTRY_DEFAULT_CONNECTION_TIMEOUT,  DEFAULT_SSH_CONNECTION_TIMEOUT);
        m_sshPostLoginTimeout =  ConfigUtils.getLongValue(sshElement, ENTRY_DEFAULT_POST_LOGIN_TIMEOUT,  DEFAULT_SSH_POST_LOGIN_TIMEOUT);

        m_sshLoggerLevel = ConfigUtils.getStringValue(sshElement, ENTRY_SSH_LOG_LEVEL, DEFAULT_SSH_LOGGER_LEVEL);
        
        // SSH Terminal Emulation Configuration
        Element sshTerminalElement =   sshElement == null ? null : sshElement.getChild(ENTRY_SSH_TERMINAL);
        m_sshTerminalTerm = ConfigUtils.getStringValue(sshTerminalElement, ENTRY_SSH_TERMINAL_TERM, DEFAULT_SSH_TERMINAL_TERM);
        m_sshTerminalRows = ConfigUtils.getIntValue(sshTerminalElement, ENTRY_SSH_TERMINAL_ROWS, DEFAULT_SSH_TERMINAL_ROWS);
        m_sshTerminalCols = ConfigUtils.getIntValue(sshTerminalElement, ENTRY_SSH_TERMINAL_COLS, DEFAULT_SSH_TERMINAL_COLS);

        // Injection
        loadInjection(injectionElement);

        // List of available sessions
        loadAvailableSessions(sessionsElement);

        // List of available injectors
        loadAvailableInjectors(injectorsElement);

        // Commands to be executed after login has completed
        loadPostLoginCommands(postLoginCommandsElement);

    }

    /**
     * Loads the injection configuration.
     *
     * @param injectionElement the xml element holding the injection settings.
     */
    private void loadInjection(Element injectionElement) {

        m_unixRemoteInjectFolder = ConfigUtils.getStringValue(injectionElement, ENTRY_DEFAULT_UNIX_REMOTE_INJECT_FOLDER, DEFAULT_UNIX_REMOTE_INJECT_FOLDER);
        m_windowsRemoteInjectFolder = ConfigUtils.getStringValue(injectionElement, ENTRY_DEFAULT_WINDOWS_REMOTE_INJECT_FOLDER, DEFAULT_WINDOWS_REMOTE_INJECT_FOLDER);

        // FTP Specific settings
        Element ftpElement = injectionElement == null ? null : injectionElement.getChild(ENTRY_INJECTION_FTP);
        m_ftpDefaultPort=ConfigUtils.getIntValue(ftpElement,ENTRY_FTP_PORT,DEFAULT_FTP_PORT);

        // Lbl injection driver Specific settings
        Element lblElement = injectionElement == null ? null : injectionElement.getChild(ENTRY_INJECTION_LBL);
        m_LBLInjectionBufferSize =  ConfigUtils.getIntValue(lblElement, ENTRY_LBL_INJECTION_BUFFER_SIZE, DEFAULT_INJECTION_BUFFER_SIZE);
        // Reads the run command timeout from the LBL block using
        // ENTRY_INJECTION_RUN_COMMAND_TIMEOUT. ENTRY_INJECT_DECODER_TIMEOUT holds the same key
        // string.
        m_injectionRunCommandTimeout =  ConfigUtils.getLongValue(lblElement, ENTRY_INJECTION_RUN_COMMAND_TIMEOUT,  DEFAULT_INJECTION_RUN_COMMAND_TIMEOUT);
        m_LBLenableCleanup = ConfigUtils.getBooleanValue(lblElement, ENTRY_LBL_ENABLE_CLEANUP, DEFAULT_LBL_ENABLE_CLEANUP);
        m_LBLdecodeTimeout = ConfigUtils.getLongValue(lblElement, ENTRY_DECODE_TIMEOUT, DEFAULT_DECODE_TIMEOUT);
        m_readBufferSize = ConfigUtils.getIntValue(lblElement, ENTRY_INJECTION_LBL_READ_SIZE, DEFAULT_INJECTION_READ_SIZE);
        m_writeBufferSize = ConfigUtils.getIntValue(lblElement, ENTRY_INJECTION_LBL_WRITE_SIZE, DEFAULT_INJECTION_WRITE_SIZE);
        m_LBLSleepInterval = ConfigUtils.getLongValue(lblElement, ENTRY_INJECTION_LBL_SLEEP_INTERVAL, DEFAULT_INJECTION_LBL_SLEEP_INTERVAL);
    }

    /**
     * Verify if the session configuration file exists on the filesystem.
     *
     * @param relativeFileName a String representing the relative path to the session config file.
     * @return a String representing the absolute path to the session config file.
     * @throws IOException
     */
    private  String getSessionConfigFileName(String relativeFileName) throws IOException {
        String configFileAbsolutePath = "";

        File sessionFile = new File(relativeFileName);
        if( sessionFile.exists() ) {
            configFileAbsolutePath = sessionFile.getAbsolutePath();
        } else {
            // getRootElementFromFile relies on this throw, so a missing file takes the IOException
            // path in the constructor.
            throw new IOException("File " + relativeFileName + " does not exists.");
        }

        return configFileAbsolutePath;
    }

    /**
     * Loads the list of available sessions
     *
     * @param sessionsElement the xml element containing the list of available sessions.
     */
    private void loadAvailableSessions(Element sessionsElement) {

        // With XML present, sessions are keyed by osType in file order, and that order is the
        // priority order. Without XML, the built-in lists are used.
        if ( sessionsElement != null ) {
            loadList(sessionsElement, ENTRY_SESSSION, ATTRIBUTE_OS_TYPE, ATTRIBUTE_CLASS_NAME, m_sessionsByOs);
        } else {

            List<Protocol> tempList = new ArrayList<Protocol>();
            Protocol  protocol;

            // Default Unix Sessions (SSH,Telnet) when available

            Class c=sshSessionClass;
            if (c==null) {
                // Gets the Class object through an empty array's component type. The result is
                // cached in a static field, so later instances reuse it.
                c=(new SSHSession[0]).getClass().getComponentType();
                sshSessionClass=c;
            }

            // SSH is the only default unix session flagged as secured, so enforceSecuredSession
            // leaves unix with SSH alone and windows with no sessions.
            protocol = new Protocol(c.getName(),true);
            tempList.add(protocol);

            c=telnetSessionClass;
            if (c==null) {
                c=(new TelnetSession[0]).getClass().getComponentType();
                telnetSessionClass=c;
            }

            protocol = new Protocol(c.getName(),false);
            tempList.add(protocol);


            // The map keys "unix" and "windows" must match the osType values that callers pass to
            // getAvailableSessions.
            m_sessionsByOs.put("unix",tempList);

            // Default Windows Sessions  (CPP)
            tempList = new ArrayList<Protocol>();

            c=cppSessionClass;
            if (c==null) {
                c=(new CPPSession[0]).getClass().getComponentType();
                cppSessionClass=c;
            }

            protocol = new Protocol(c.getName(),false);
            tempList.add(protocol);

            m_sessionsByOs.put("windows",tempList);

        }
    }

    /**
     * Loads the list of available file injectors
     *
     * @param injectorsElement the xml element containing the list of available file injectors.
     */
    private void loadAvailableInjectors(Element injectorsElement) {

        if ( injectorsElement != null ) {
            loadList(injectorsElement, ENTRY_FILE_INJECTOR, ATTRIBUTE_SESSION_TYPE, ATTRIBUTE_CLASS_NAME, m_fileInjectorsBySessionType);
        } else {

            List<Protocol> tempList = new ArrayList<Protocol>();
            Protocol protocol;

            // Default SSH Injectors (SCP, FTP, LBL)   when available
            Class c = scpFileInjectorClass;
            if (c==null ) {
                c=(new SCPFileInjector[0]).getClass().getComponentType();
                scpFileInjectorClass=c;
            }

            // SCP is listed first, so it has the highest default priority for ssh. All three ssh
            // injectors are flagged secured, while the telnet ones are not.
            protocol = new Protocol(c.getName(),true);

            tempList.add(protocol);
            c = ftpFileInjectorClass;
            if (c==null) {
                c=(new FTPFileInjector[0]).getClass().getComponentType();
                ftpFileInjectorClass=c;
            }

            protocol = new Protocol(c.getName(),true);

            tempList.add(protocol);

            c = unixLineByLineFileInjectorClass;
            if (c==null) {
                c=(new UnixLineByLineFileInjector[0]).getClass().getComponentType();
                unixLineByLineFileInjectorClass=c;
            }

            protocol = new Protocol(c.getName(),true);
            tempList.add(protocol);

            m_fileInjectorsBySessionType.put("ssh",tempList);

            tempList = new ArrayList<Protocol>();

            // Default TELNET Injectors (FTP, LBL)
            c = ftpFileInjectorClass;
            if (c==null) {
                c=(new FTPFileInjector[0]).getClass().getComponentType();
                ftpFileInjectorClass=c;
            }

            // The same FTP and line-by-line classes are registered again for telnet, but here they
            // are marked not secured. The secured flag belongs to the pairing of injector and
            // session type, not to the class itself.
            protocol = new Protocol(c.getName(),false);

            tempList.add(protocol);

            c = unixLineByLineFileInjectorClass;
            if (c==null) {
                c=(new UnixLineByLineFileInjector[0]).getClass().getComponentType();
                unixLineByLineFileInjectorClass=c;
            }

            protocol = new Protocol(c.getName(),false);
            tempList.add(protocol);

            m_fileInjectorsBySessionType.put("telnet",tempList);

        }
    }

    /**
     * Loads any list from the xml documet.
     *
     * @param element the xml Element from which to load data
     * @param childElementName the name that identifies the child element that actually contains the data item to load
     * @param keyName the data item name of the load operation
     * @param valueName  the data item value of the load operation
     * @param map the map that stores the result of the load operation
     */
    private static void loadList(Element element, String childElementName, String keyName, String valueName,  Map<String, List<Protocol>> map) {
        List<?> childList=element.getChildren(childElementName);

        Iterator<?> iter=childList.iterator();

        List<Protocol> valuesPerKey=null;
        String key="";
        String value = "";
        Element rowElement=null;
        String isSecured="";

        while (iter.hasNext()) {
            rowElement=(Element)iter.next();

            // Rows that share a key add to one list in document order. A row without the key
            // attribute is stored under a null key, which Hashtable.put rejects with a
            // NullPointerException.
            key=rowElement.getAttributeValue(keyName);
            valuesPerKey = map.get(key);

            if ( valuesPerKey == null ) {
                valuesPerKey = new ArrayList<Protocol>();
            }

            // If the class attribute is missing, the Protocol gets a null class name. If isSecured
            // is missing or is anything other than "true" (in any case), it counts as false.
            value = rowElement.getAttributeValue(valueName);
            isSecured = rowElement.getAttributeValue(ATTRIBUTE_IS_SECURED);
            Protocol protocol = new Protocol (value, Boolean.valueOf(isSecured));

            valuesPerKey.add(protocol);

            // Putting the list back is needed only the first time a key appears; after that it
            // re-stores the same list.
            map.put(key, valuesPerKey);
        }
    }

    /**
     * Loads the list of commands to be executed during post login.
     *
     * @param postLoginCommandsElement the element containing the list of commands
     */
    private void loadPostLoginCommands(Element postLoginCommandsElement) {

        if ( postLoginCommandsElement != null ) {
            final String commandNodeName = "cmd";

            List<?> commandList = postLoginCommandsElement.getChildren(commandNodeName);
            Element commandElement = null;
            Iterator<?> iter=commandList.iterator();
            while (iter.hasNext()) {

                commandElement=(Element)iter.next();

                // Store current command
                m_postLoginCommands.add(commandElement.getText());
            }
        } else {
            // Set default Post Login Commands (for unix environments only)
            m_postLoginCommands.add("sh");
            // Applied only when no postLogin element is given. It switches to sh and sets the
            // terminal to no echo, with Ctrl-D as the end-of-file character and Ctrl-C as
            // interrupt.
            m_postLoginCommands.add("stty -echo kill '^-' erase '^-' eol '^-' eol2 '^-' eof '^D' intr '^C'");
        }

    }

    /**
     * Gets a Map representing the list of available sessions. The keys are plateform type while the values are list
     * of session class names.
     *
     * @return a Map representing the list of available sessions.
     */
    public synchronized Map<String, List<Protocol>> getAvailableSessions() {
        // Returns the live internal map, not a copy. Changes made by callers affect every later
        // lookup.
        return m_sessionsByOs;
    }

    /**
     * Gets a list representing the list of available sessions for a platform sorted by priority. The first entry in this
     * list has the highest priority.
     *
     * @param osType a String representing the plateform type
     * @param serverId the server id
     * @param hostName a String representing the hostname or ip
     * @return a list representing the list of available sessions for a specified plateform type and sorted by priority
     */
    public synchronized List<String> getAvailableSessions(String osType, Integer serverId, String hostName, boolean enforceSecuredSession) {

        List<String> returnedSessions=new ArrayList<String>();
        List<Protocol> configProtocols = m_sessionsByOs.get(osType);

        if( configProtocols != null) {
            List<String> configSessions = getProtocols(configProtocols, enforceSecuredSession);

            if ( configSessions != null ) {
                returnedSessions.addAll(configSessions);

                // Only when secured sessions are not enforced is the session cached for this
                // server and host moved to the front. This applies even if the config does not
                // list that session, and no duplicate entry is created.
                String actualSession = HostsTransportCache.getSessionFromCache(serverId, hostName);
                if ( actualSession != null && !enforceSecuredSession) {

                    // Example: with the list [SSH, Telnet] and Telnet cached, the result is
                    // [Telnet, SSH]. With an empty list, the cached session becomes the only
                    // entry.
                    if (returnedSessions.size()>0) {

                        String  sessionType = returnedSessions.get(0);

                        if ( !sessionType.equals(actualSession)) {
                            returnedSessions.remove(actualSession);
                            returnedSessions.add(0,actualSession);
                        }
                    } else {
                        returnedSessions.add(0,actualSession);
                    }
                }
            }
        }

        return returnedSessions;
    }

    /**
     * Retrieves only protocols whose isSecured flags are set to true if enforceSecuredSession is set to true.
     * All supported protocols will be retrieved otherwise.
     */
    private synchronized List<String> getProtocols(List<Protocol> configProtocols, boolean enforceSecuredSession) {
        List<String> returnedProtocols=new ArrayList<String>();
        Iterator<Protocol> iter=configProtocols.iterator();
        Protocol protocol=null;
        while (iter.hasNext()) {
            protocol=iter.next();
            // With enforcement on, protocols not flagged as secured are dropped, and the order of
            // the rest is kept. With enforcement off, every protocol is returned in config order.
            if ( enforceSecuredSession ) {
                if ( protocol.isSecured() ) {
                    returnedProtocols.add(protocol.getProtocolClassName());
                }
            } else {
                returnedProtocols.add(protocol.getProtocolClassName());
            }
        }

        return returnedProtocols;
    }

    /**
     * Gets a list representing the list of available file injectors for a platform sorted by priority. The first entry in this
     * list has the highest priority.
     *
     * @param sessionType a String representing the session type
     * @return a list representing the list of available file injectors for a specified plateform type and sorted by priority
     */
    public synchronized List<String> getAvailableFileInjectors(String sessionType, Integer serverId,String hostName, boolean enforceSecuredSession) {
        List<String> returnedFileInjectors=new ArrayList<String>();

        List<Protocol> injectorsProtocols = m_fileInjectorsBySessionType.get(sessionType);

        // Unlike getAvailableSessions, there is no null check here. An unknown sessionType gives a
        // null list, and getProtocols fails when it iterates it.
        List<String> configFileInjectors = getProtocols(injectorsProtocols, enforceSecuredSession);

        returnedFileInjectors.addAll(configFileInjectors);

        String actualInjector = HostsTransportCache.getFileInjectorFromCache(serverId, hostName);
        // Uses the same reordering as sessions: the cached injector is moved to the front, and
        // only when secured sessions are not enforced.
        if ( actualInjector != null && !enforceSecuredSession ) {
            if (returnedFileInjectors.size()>0) {

                String  injector = returnedFileInjectors.get(0);
                if ( !injector.equals(actualInjector)) {
                    returnedFileInjectors.remove(actualInjector);
                    returnedFileInjectors.add(0,actualInjector);
                }
            } else {
                returnedFileInjectors.add(0,actualInjector);
            }
        }

        return returnedFileInjectors;
    }

    /**
     * Get the Default Telnet Port
     *
     * @return Telnet port
     */
    public int                 getTelnetPort() {
        return m_telnetDefaultPort;
    }

     /**
     * Get the Default Telnet Connection Timeout
     *
     * @return connection timeout
     */
    public   long                getTelnetConnectionTimeout(){
        return m_telnetConnectionTimeout;
    }

     /**
     * Get the Default Telnet Socket Timeout
     *
     * @return socket timeout
     */
    public   long                getTelnetSoTimeout(){
        return m_telnetSocketTimeout;
    }

     /**
     * Get the Default Telnet Login Timeout
     *
     * @return login timeout
     */
    public   long                getTelnetLoginTimeout(){
        return m_telnetLoginTimeout;
    }

     /**
     * Get the Default Telnet Password  Timeout
     *
     * @return password timeout
     */
    public   long                getTelnetPasswordTimeout(){
        return m_telnetPasswordTimeout;
    }


     /**
     * Gets the timeout for the Post Login on the Telnet session
     *
     * @return Post Login Timeout .
     */
    public long                getTelnetPostLoginTimeout(){
        return m_telnetPostLoginTimeout;
    }

    /**
     * Gets Telnet Login  troughput getInputStream. Retries.
     * @return number of reties for telnet log-in
     */
    public int                getTelnetPoslLoginRetries(){
        return m_telnetPostLoginRetries;
    }

    /**
     * Get the Default Telnet Login Prompt
     *
     * @return login prompt
     */
    public   String              getTelnetLoginPrompt(){
        return m_telnetLoginPrompt;
    }

    /**
     * Get the Default Telnet Password Prompt
     *
     * @return password prompt
     */
    public   String              getTelnetPasswordPrompt(){
        return m_telnetPasswordPrompt;
    }

    /**
     * Get the Primary Prompt
     *
     * @return primary prompt
     */
    public   String              getPrimaryPrompt(){
        return m_primaryPrompt;
    }

    /**
     * Get the Secondary Prompt
     *
     * @return secondary prompt
     */
    public   String              getSecondaryPrompt(){
        return m_secondaryPrompt;
    }

    /**
     * Get the Encoding Scheme
     *
     * @return encoding scheme
     */
    public   String              getEncoding(){
        return m_encoding;
    }

    /**
     * Get the EOF char as configured
     *
     * @return EOF character
     */
    public   String              getEOF(){
        // Returns a new String each call. The value is the same single-byte EOF built at load
        // time.
        return new String (m_eof);
    }

    /**
     * Gets the end input stream timeout value.
     *
     * @return the end input stream timeout value.
     */
    public long getEndInputStreamTimeout() {
        return m_endInputStreamTimeout;
    }

    /**
     * Gets the LBL injection buffer size.
     *
     * @return the LBL injection buffer size.
     */
    public int   getLBLInjectionBufferSize() {
        return m_LBLInjectionBufferSize;
    }


    /**
     * Get the Default Ftp Port
     *
     * @return ftp port
     */
    public   int                 getFtpPort(){
        return m_ftpDefaultPort;
    }


    /**
     * Gets the Local Temp folder
     *
     * @return local folder for temp files
     */
    public   String              getLocalTempFolder(){

       // Env.getLocalOsType() returning 1 selects the unix folder. Any other value selects the
       // windows folder.
       String localFolder = Env.getLocalOsType() == 1 ? m_localTempFolderUnix : m_localTempFolderWindows;

        // The existence check and the folder creation run once per instance. Later calls return
        // the path without looking at the filesystem again.
        if ( !m_localTempFolderExists ) {

            File tmpDir = new File(localFolder);
            if ( !tmpDir.exists() ) {

                // A folder that cannot be created is reported as an unchecked RuntimeException,
                // not an IOException, so callers get no compile-time warning.
                if(!FileUtils.createFolder(localFolder)) {
                    throw new RuntimeException("Error loading session configuration. Unable to create local temp folder: " + localFolder);
                }
            }
            // Set only after the folder is known to exist or was created. If the throw above
            // happens, the next call tries again.
            m_localTempFolderExists = true;
        }
        return localFolder;

    }

    /**
     * Gets the Unix Remote Inject Folder
     *
     * @return unix remote inject folder
     */
    public   String             getUnixRemoteInjectFolder(){
        return m_unixRemoteInjectFolder;
    }

    /**
     * Gets the SSH Connection Timeout
     *
     * @return ssh connection timeout
     */
    public   long                getSSHConnectionTimeout(){
        return m_sshConnectionTimeout;
    }

    /**
     * Gets the SSH Port
     *
     * @return ssh port
     */
    public   int                getSSHPort(){
        return m_sshPort;
    }


    /**
     * Gets the SSH Terminal  Term type
     *
     * @return ssh terminal term
     */
    public   String                getSSHTerminalTerm(){
        return m_sshTerminalTerm;
    }


    /**
     * Gets the SSH Terminal  Rows
     *
     * @return ssh terminal rows
     */
    public   int                getSSHTerminalRows(){
        return m_sshTerminalRows;
    }


    /**
     * Gets the SSH Terminal  Col
     *
     * @return ssh terminal col
     */
    public   int                getSSHTerminalCols(){
        return m_sshTerminalCols;
    }

    /**
     * Gets the list of post login commands
     *
     * @return list of post login commands.
     */
    public   List<String>       getPostLoginCommands() {
        // Returns the live list, so callers that change it change the commands used for later
        // logins.
        return m_postLoginCommands;
    }

    /**
     * Gets the SSH Post Login Timeout
     *
     * @return  ssh post login timeout
     */
    public   long                        getSSHPostLoginTimeout(){
        return m_sshPostLoginTimeout;
    }
    
    /**
     * Gets the SSH logger Level.
     * @return string with logger level, WARNING is default  
     */
    public String getSSHLoggerLevel(){
        return m_sshLoggerLevel;
    }

    /**
     * Gets the Reader Thread Buffer Size
     *
     * @return Reader Thread Buffer Size
     */
    public   int                getReaderThreadBufferSize(){
        return m_readerThreadBufferSize;
    }

    /**
     * Gets the run command timeout.
     *
     * @return the run command timeout.
     */
    public long getInjectionRunCommandTimeout() {
        return m_injectionRunCommandTimeout;
    }

    /**
     * Gets a value indicating if enable/disable LBL cleanup procedure
     *
     * @return true if LBL cleanup procedure must be performed, false otherwise
     */
    public boolean getLBLenableCleanup() {
        return m_LBLenableCleanup;
    }

    /**
     * Gets timeout for decompression in a LBL injection.
     * @return the decompression timeout for the LBL injection
     */
    public long getLBLdecodeTimeout() {
        return m_LBLdecodeTimeout;
    }

    /**
     * Gets the size (in bytes) of the read buffer for a LBL injection
     * @return the size (in bytes) of the read buffer
     */
    public int getLBLReadBufferSize() {
        return m_readBufferSize;
    }

    /**
     * Gets the size (in bytes) of the write buffer for a LBL injection
     * @return the size (in bytes) of the write buffer
     */
    public int getLBLWriteBufferSize() {
        return m_writeBufferSize;
    }

    /**
     * Gets the sleep time (in ms) between two consecutive iterations in the "Inputstream to OutputStream" copy operation
     * of the LBL injector
     * @return the sleep time (in ms) between two consecutive iterations in the "Inputstream to OutputStream" copy operation
     * of the LBL injector
     */
    public long getLBLSleepInterval() {
        return m_LBLSleepInterval;
    }

    /**
     * Gets the currently configured maximum line size.
     * @return the currently configured maximum line size.
     */
    public int getMaxLineSize() {
        return m_maxLineSize;
    }

    /**
     * Gets the currently configured synchronous prompt timeout.
     * @return the synchronous prompt timeout.
     */
    public long getSyncPromptTimeout() {
        return m_syncPromptTimeout;
    }


    public long getSyncPromptPostLoginTimeout() {
        return m_syncPromptPostLoginTimeout;
    }

    /**
     * Gets the time to sleep after sending a command to an OutputStream
     * @return the time to sleep after sending a command to an OutputStream
     */
    public long getSendCommandSleepTime() {
        return m_sendCommandSleepTime;
    }


    /**
     * Replaces the host name variable in the configured folder. With the default value, that is
     * the $localHostName part of ".\auto-discovery_$localHostName".
     */
    public String getWindowsRemoteInjectFolder(String hostName) {
        // The substitution runs on every call and returns a new path for each host name. The
        // stored template is left unchanged.
        String remoteInjectFolder = ConfigUtils.replaceHostNameVariable(m_windowsRemoteInjectFolder, hostName);

        return remoteInjectFolder;
    }
}
