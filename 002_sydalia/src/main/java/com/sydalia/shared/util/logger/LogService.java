/*
 * Resolves named loggers. Each loadLogger variant builds a dotted registry name from the base
 * name, server, technology and instance. It returns the logger already registered under that name
 * in LogManager, otherwise it gets one from LoggerUpdate, or a DummyLogger in JUNIT_MODE or
 * NO_LOGGER_MODE. When I3Time.isThin() is true, the eight-argument loadLogger goes through
 * loadLoggerLocal, which differs only in passing true as LoggerUpdate's local flag. Shared static
 * state is the mode, the default configuration path set on class load, and the server sub-folder
 * switch that LoggerOperations reads when expanding %q.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Handler;
import com.javelin.util.logging.LogManager;
import com.sydalia.infra.logger.core.FileHandlerExt;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.time.I3Time;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public class LogService {

    static final String LOGGER_PROPERTIES = "logging.properties";
    /**
     * Joins the name parts, so registered names look like base.server or
     * base.server.technology.instance.
     */
    static final char LOGER_NAME_DELIMITER = '.';
    
    //Logger Modes
    public static final int REGULAR_MODE = 0;
    public static final int JUNIT_MODE = 1;
    public static final int NO_LOGGER_MODE = 3;
    
    /**
     * Public and mutable: set it to JUNIT_MODE or NO_LOGGER_MODE before loading and loggers not
     * yet registered come back as DummyLogger; loggers already registered are returned whatever
     * the mode.
     */
    public static int loggerMode = REGULAR_MODE;
    
    /**
     * Volatile so a change made on one thread is seen by threads expanding %q paths.
     */
    private static volatile boolean m_useServerSubFolder = true;
    
    /**
     * Runs once on class load; the default path is set only when the property has no value, so a
     * value given on the command line or set earlier is kept.
     */
    static
    {
      if( System.getProperty(LOGGER_PROPERTIES) == null )
      {
        System.setProperty(LOGGER_PROPERTIES, "./java/3rd_party/jlogger.jar/com/javelin/util/logging/logging.properties");
      }
    }
   
    
    /**
     * Passes null for every qualifier, so the name becomes loggerName followed by the local server
     * name.
     */
    public static Logger loadLogger(String loggerName) {
        return LogService.loadLogger(loggerName, null, null,
                                     null, null, null, false, null);
    }
    
    public static Logger loadLogger(String loggerName, String serverName,
            String productCode, String installationCode, String instanceName,
            String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias) {
        if (I3Time.isThin()) {
            return loadLoggerLocal(loggerName, serverName, productCode, installationCode, 
                    instanceName, technologyCode, useSubFoldersPerInstance, loggerAlias);
        }
        String newLoggerName = getLoggerName(loggerName, serverName, productCode,
                installationCode, instanceName, technologyCode,
                useSubFoldersPerInstance);        
        
        // Checking the registry first keeps one instance per name, so repeated calls with the same
        // arguments never build a second logger.
        if (isLoggerExist(newLoggerName)) {
            return (Logger)PssLogger.getLogger(newLoggerName);
        }

        if ((loggerMode != LogService.JUNIT_MODE) && (loggerMode != LogService.NO_LOGGER_MODE)) {
            return new LoggerUpdate().getUpdatedLogger(newLoggerName, serverName, productCode,
                    installationCode, instanceName, technologyCode,
                    useSubFoldersPerInstance, loggerAlias, false, null);
        } else {
            return new DummyLogger(newLoggerName);
        }        
    }
    
    /**
     * Same naming, lookup and mode steps as the eight-argument overload, but hands
     * instanceNameTranslator to LoggerUpdate and does not branch on I3Time.isThin().
     */
    public static Logger loadLogger(String loggerName, String serverName,
            String productCode, String installationCode, String instanceName,
            String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias,
            InstanceNameTranslator instanceNameTranslator) {
        String newLoggerName = getLoggerName(loggerName, serverName, productCode,
                installationCode, instanceName, technologyCode,
                useSubFoldersPerInstance);        
        
        if (isLoggerExist(newLoggerName)) {
            return (Logger)PssLogger.getLogger(newLoggerName);
        }

        if ((loggerMode != LogService.JUNIT_MODE) && (loggerMode != LogService.NO_LOGGER_MODE)) {
            return new LoggerUpdate().getUpdatedLogger(newLoggerName, serverName, productCode,
                    installationCode, instanceName, technologyCode,
                    useSubFoldersPerInstance, loggerAlias, false, instanceNameTranslator);
        } else {
            return new DummyLogger(newLoggerName);
        }        
    }

    public static Logger loadLogger(String loggerName, String serverName,
            String productCode, String installationCode, String instanceName,
            String technologyCode, boolean useSubFoldersPerInstance) {
      return loadLogger(loggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance, null);
    }       
        
    /**
     * With instanceName null the technology code does not enter the name, which is only loggerName
     * and the server, though the code still goes to LoggerUpdate.
     */
    public static Logger loadLoggerUniqueComponent(String loggerName, String productCode,
            String installationCode, String technologyCode) {        
        return loadLogger(loggerName, null, productCode, installationCode, null, technologyCode, false, null);
    }
    
    public static Logger loadLoggerLocal(String loggerName) {
        return loadLoggerLocal(loggerName, null, null, null, null, null, false, null);
    }    
    
    public static Logger loadLoggerLocal(String loggerName, String serverName,
            String productCode, String installationCode, String instanceName,
            String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias) {
        loggerName = getLoggerName(loggerName, serverName, productCode,
                installationCode, instanceName, technologyCode,
                useSubFoldersPerInstance);
        
        if (isLoggerExist(loggerName)) {
            return (Logger)PssLogger.getLogger(loggerName);
        }

        if ((loggerMode != LogService.JUNIT_MODE) && (loggerMode != LogService.NO_LOGGER_MODE)) {
            return new LoggerUpdate().getUpdatedLogger(loggerName, serverName, productCode,
                    installationCode, instanceName, technologyCode,
                    useSubFoldersPerInstance, loggerAlias, true, null);
        } else {
            return new DummyLogger(loggerName);
        }        
    }     
    
    /**
     * Example: app, serverName srv1, technologyCode j2, instanceName i1 gives app.srv1.j2.i1; if
     * either instanceName or technologyCode is null the result is app.srv1.
     */
    private static String getLoggerName(String loggerName, String serverName,
        String productCode, String installationCode, String instanceName,
        String technologyCode, boolean useSubFoldersPerInstance) {

    	// A null server becomes local in thin mode; otherwise the site configuration's local name
    	// is used, and if that lookup throws CommunicationException the value stays local.
    	if( serverName == null ) {
    		serverName = "local";
    		
    		if( !I3Time.isThin() ) {
                try {                                        
                    serverName = new SiteConfigParms().getLocalName();
                } catch( CommunicationException e ) {                
                }    			    
    		}
    	}
    	
        if ((instanceName != null) && (technologyCode != null)) {
            return new StringBuffer().append(loggerName).append(LOGER_NAME_DELIMITER).append(serverName)
            .append(LOGER_NAME_DELIMITER).append(technologyCode)
            .append(LOGER_NAME_DELIMITER).append(instanceName).toString();
        } else {
            return new StringBuffer().append(loggerName).append(LOGER_NAME_DELIMITER).append(serverName).toString();
        }
    }        

    /**
     * Scans every registered logger name with exact, case-sensitive equality.
     */
    private static boolean isLoggerExist(String name) {
        Enumeration<?> e = LogManager.getLogManager().getLoggerNames();
        while (e.hasMoreElements()) {
            String strTmp = (String)e.nextElement();            
            if (name.equals(strTmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces LogManager's configuration with the file's properties; a missing file raises
     * FileNotFoundException before LogManager is touched.
     */
    public static void initLogConfiguration(String configurationFilename) throws FileNotFoundException {
        FileInputStream inputStream = new FileInputStream(configurationFilename);
        LogManager.getLogManager().readConfiguration(inputStream);
    }

    public static void updateRegistryLoggers() throws Exception {
        new LoggerUpdate().updateLoggers(true);
    }
    
    /**
     * Collects the file names of the logger's FileHandlerExt handlers and skips other handler
     * types. The logger must be a javelin Logger or the cast throws ClassCastException, and with
     * no such handlers the list is empty.
     */
    static Collection<String> getLoggerDirectories(Logger logger) throws Exception {
        Collection<String> dirList = new ArrayList<String>();
        
        Handler[] handlers = ((com.javelin.util.logging.Logger)logger).getHandlers();
        for(int i = 0 ; i < handlers.length ; ++i) {
        	if (handlers[i] instanceof FileHandlerExt) {
        		dirList.add(((FileHandlerExt)handlers[i]).getFileName());
            }
        }    
        return dirList;
    }
    
    /**
     * Only turns the flag off: true leaves it as is, so once cleared it stays cleared for the life
     * of the class.
     */
    public static void setUseServerSubFolder(boolean use) {
      if( use == false)
        m_useServerSubFolder = false;
    }
    
    public static boolean getUseServerSubFolder() {
      return m_useServerSubFolder;
    }
}
