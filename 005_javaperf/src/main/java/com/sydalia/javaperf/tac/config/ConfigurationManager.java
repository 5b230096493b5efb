package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.SslUtil;

import java.util.ArrayList;

/****************************************************************************************
 * Holds the TAC configuration loaded through the ConfigurationLoader and provides
 * methods to be used to get TAC configuration information.
 *
 ***************************************************************************************/
public class ConfigurationManager {
    
    /**
     * Built from a bootstrap property rather than File.separator, so a missing property puts
     * "null" into the default log location.
     */
    private static final String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");
    private static final String TAC_LOG_DELIMITER_DEFAULT = "#~#";
    private static final String TAC_LOG_DELIMITER_SYSTEM_PROPERTY = "indepth.j2ee.tac.debuglog.delimiter";
    private static final String TAC_LOG_LOCATION_DEFAULT = "products" + FILE_SEPARATOR + "insight" + FILE_SEPARATOR + "tacdebug";
    private static final String TAC_LOG_LOCATION_SYSTEM_PROPERTY = "indepth.j2ee.tac.debuglog.location";
    /**
     * Lazy and unsynchronized, so concurrent first calls can each build an instance and load the
     * configuration more than once.
     */
    private static ConfigurationManager singleton = null;
    private static final Trace trace = Trace.getInstance(ConfigurationManager.class);
    public static final String JR_GD_VERSION = "9.5";
    public static final String JR_SMARTLINK_TYPE = "data-smartlink";
    public static final String JR_GD_TYPE = "data-jr";
    
    private String debugDelimeter = ConfigurationManager.TAC_LOG_DELIMITER_DEFAULT;
    private String tacDebugFilePath;
    private TACDomainMember domainMember;
    private boolean tacPeopleSoftEnabled;
    private boolean tacWebAppsEnabled;
    private boolean tacEjbJVMEnabled;
    private Boolean smartlink2Enabled;
    private boolean trimEnabled = false;
    private ArrayList patternList;
    private ArrayList trimPrefixList;
    private ArrayList trimSuffixList;
    
    /**
     * Create the singleton instance of the ConfigurationManager and load the configuration.
     */
    private ConfigurationManager() {
        reloadConfig();
    }
    
    /**
     * Provide access to the singleton instance.
     *
     */
    public static ConfigurationManager getInstance() {
        // The first call runs reloadConfig, which loads the configuration through
        // ConfigurationLoader.
        if (singleton == null) {
            singleton = new ConfigurationManager();
        }
        return singleton;
    }
    
    /**
     * The delimeter used to seperate fields in the TAC debug log.
     */
    public String getDebugDelimeter() {
        return debugDelimeter;
    }
    
    /**
     * The i3 home directory of the domain member, or an empty string if none is loaded.
     */
    public String getI3Home() {
        String i3Home = "";
        if (domainMember != null) {
            i3Home = domainMember.getI3Home();
        }
        return i3Home;
    }
    
    /**
     * The full path to where the debug log files should reside.
     */
    public String getDebugFileLocation() {
        String i3Home = "";
        if (domainMember != null) {
            i3Home = domainMember.getI3Home();
        }
        // With no domain member, only the relative path is returned; tacDebugFilePath stays null
        // until debug logging has been configured.
        return i3Home+tacDebugFilePath;
    }
    
    /**
     * The debug file name for the J2EE technology code.
     */
    
    public String getDebugFilename() {
        String technologyCode = "JE";
        return getDebugFilename(technologyCode);
    }
    
    /**
     * The <jvm id>_<code>_tac_debug_on file name for the passed in tech code.
     */
    private String getDebugFilename(String code) {
        return getJvmId() + "_" + code + "_tac_debug_on";
    }
    
    public void setDebugPersistenceLogging(boolean enabled) {
        if (domainMember != null) {
            domainMember.setDebugPersistenceLogging(enabled);
        }
    }
    
    public boolean isDebugPersistenceLogging() {
        boolean isDebugPersistenceLogging = false;
        if (domainMember != null) {
            isDebugPersistenceLogging = domainMember.isDebugPersistenceLogging();
        }
        return isDebugPersistenceLogging;
    }
    
    public String getJvmId() {
        // SSL mode takes precedence over the domain member; null when neither source supplies an
        // id.
        String jvmID = null;
        if(ConfigManager.isSslMode()){
            jvmID = SslUtil.getInstanceId();
        } else if (domainMember != null) {
            jvmID = domainMember.getJvmId();
        }
        return jvmID;
    }
    
    public int getMaxDataFiles() {
        int result = 0;
        if (domainMember != null) {
            result = domainMember.getMaxDataFiles();
        }
        return result;
    }
    
    /**
     * The data directory.
     */
    public String getTacDataDirectory() {
        // The bootstrap property overrides the member's data directory.
        if (BootstrapProperties.getInstance().getProperty("tac.data.dir") != null) {
            return BootstrapProperties.getInstance().getProperty("tac.data.dir");
        } else {
            if (domainMember != null) {
                return domainMember.getDataDirectory();
            } else {
                return null;
            }
        }
    }
    
    /**
     * The loaded domain member, saved for central access.
     */
    public TACDomainMember getTacDomainMember() {
        return domainMember;
    }
    
    /**
     * Set the TAC-PeopleSoft enabled status.
     */
    public void setTacPeopleSoftEnabled(boolean enabled) {
        tacPeopleSoftEnabled = enabled;
    }
    
    public void setTacWebAppsEnabled(boolean enabled) {
        tacWebAppsEnabled = enabled;
    }
    
    /**
     * Set the TAC-EJB JVM enabled status.
     */
    public void setTacEjbJVMEnabled(boolean enabled) {
        tacEjbJVMEnabled = enabled;
    }
    
    public static void main(String[] args) {
        try {
            // Calls the private constructor directly, bypassing the singleton.
            ConfigurationManager mgr = new ConfigurationManager();
            mgr.getTacDomainMember();
            System.out.println("ConfigurationManager created.");
        } catch (Throwable t) {
            System.out.println("ERROR: ");
            t.printStackTrace();
        }
    }
    
    /**
     * Is SmartLink 2 enabled?
     */
    public Boolean smartlink2Enabled() {
        // Can be null in SSL mode when SslUtil supplies no value, and before any reload has set
        // it.
        return smartlink2Enabled;
    }
    
    /**
     * Return the TAC-PeopleSoft enabled status.
     */
    public boolean tacPeopleSoftEnabled() {
        return tacPeopleSoftEnabled;
    }
    
    /**
     * Return the TAC-WebApplications enabled status.
     */
    public boolean tacWebAppsEnabled() {
        return tacWebAppsEnabled;
    }
    
    /**
     * Return the TAC-EJB JVM enabled status.
     */
    public boolean tacEjbJVMEnabled() {
        return tacEjbJVMEnabled;
    }
    
    /**
     * Return the trimEnabled, which just means that there is something in its list.
     */
    public boolean trimEnabled() {
        return trimEnabled;
    }
    
    /**
     * Return the list of URL patterns and associated display names that are configured
     * for transaction naming.
     */
    public ArrayList getPatternList() {
        return patternList;
    }
    
    /**
     * Return the list of URI prefixes to be processed.
     */
    public ArrayList getPrefixList() {
        return trimPrefixList;
    }
    
    /**
     * Return the list of URI suffixes to be processed.
     */
    public ArrayList getSuffixList() {
        return trimSuffixList;
    }
    
    /**
     * Configure the debug logging file path and delimiter.
     */
    private void configureDebugLogging() {
        // A non-null property wins even when empty; otherwise the default path is used.
        if (BootstrapProperties.getInstance().getProperty(TAC_LOG_LOCATION_SYSTEM_PROPERTY) != null) {
            tacDebugFilePath = BootstrapProperties.getInstance().getProperty(TAC_LOG_LOCATION_SYSTEM_PROPERTY);
        } else {
            tacDebugFilePath = TAC_LOG_LOCATION_DEFAULT;
            
        }
        trace.log(TraceLevel.VERBOSE, "Set the TAC debug file path to: " + tacDebugFilePath);
        if (BootstrapProperties.getInstance().getProperty(TAC_LOG_DELIMITER_SYSTEM_PROPERTY) != null) {
            debugDelimeter = BootstrapProperties.getInstance().getProperty(TAC_LOG_DELIMITER_SYSTEM_PROPERTY);
        } else {
            debugDelimeter = TAC_LOG_DELIMITER_DEFAULT;
        }
        trace.log(TraceLevel.VERBOSE, "Set the TAC debug delimiter to: " + debugDelimeter);
    }
    
    /**
     * Reloads the configuration and updates the properties related to configuration.
     */
    public void reloadConfig() {
        // Only regular and SSL mode set anything; in other modes every field keeps its previous
        // value.
        if (ConfigManager.isRegularMode()) {
            //declare all configuration values
            TACDomainMember localMember = null;
            // Values are collected in locals and assigned together in finally, so a failure
            // partway through never leaves a mix of old and new fields.
            boolean localTWAEnabled = false;
            boolean localTPSEnabled = false;
            boolean localStcEnabled = false;
            ArrayList localPatternList = null;
            ArrayList localSuffixList = null;
            ArrayList localPrefixList = null;
            
            //get the configuration
            try {
                localMember = ConfigurationLoader.loadTacConfiguration();
                // Throws a NullPointerException if the TAC type is null; the catch below then
                // disables everything.
                if (localMember != null && (localMember.getTacType()).equals("SMT")) {
                    localStcEnabled = true;
                    trace.log(TraceLevel.INFO, "Smartlink 2.0 is enabled.");
                }
                // PeopleSoft and Web Applications are mutually exclusive, with PS1 checked first.
                if (localMember != null && (localMember.getTacApplication()).equals("PS1")) {
                    localTPSEnabled = true;
                    trace.log(TraceLevel.INFO, "TAC for PeopleSoft is enabled.");
                } else if (localMember != null && (localMember.getTacApplication()).equals("WW1")) {
                    localTWAEnabled = true;
                    trace.log(TraceLevel.INFO, "TAC for Web Applications is enabled.");
                } else if (localMember != null && !localTPSEnabled && !localTWAEnabled) {
                    trace.log(TraceLevel.INFO, "TAC_TYPE = " + localMember.getTacType() + ".  Disabling TAC.");
                } else {
                    trace.log(TraceLevel.INFO, "PeopleSoft/WebApps Smartlink disabled or config invalid... disabling.");
                    trace.log(TraceLevel.INFO, "PeopleSoft/WebApps Smartlink is turned off");
                }
                
                if (localMember != null) {
                    localPatternList = localMember.getPatternList();
                    if (localTPSEnabled || localTWAEnabled) {
                        localPrefixList = localMember.getTrimPrefix();
                        localSuffixList = localMember.getTrimSuffix();
                        // Debug logging is configured only when one of the two applications is
                        // enabled.
                        configureDebugLogging();
                    }
                }
            } catch (Exception e) {
                //Got an exception, turn all off and log the exception
                trace.log(TraceLevel.ERROR, "Failed to initialize ConfigurationManager.  Disabling TAC.", e);
                // The lists are not reset here, so a pattern list read before the failure is still
                // assigned in finally.
                localMember = null;
                localTWAEnabled = false;
                localTPSEnabled = false;
                localStcEnabled = false;
            } finally {
                //assign all configuration values
                domainMember = localMember;
                tacPeopleSoftEnabled = localTPSEnabled;
                tacWebAppsEnabled = localTWAEnabled;
                // A new wrapper object on every reload; compare its value, not the reference.
                smartlink2Enabled = new Boolean(localStcEnabled);
                // Mirrored into a static Logger flag so logging code can read it without this
                // manager.
                Logger.isSmartlinkEnabled = localStcEnabled;
                
                patternList = localPatternList;
                trimSuffixList = localSuffixList;
                trimPrefixList = localPrefixList;
                
                // tac trim is enabled only if there is something in its prefix or suffix lists
                trimEnabled = ((trimSuffixList != null && !trimSuffixList.isEmpty())
                || (trimPrefixList != null) && !trimPrefixList.isEmpty());
                trace.log(TraceLevel.VERBOSE ,"tacTrimEnabled = " + trimEnabled);
            
                if (domainMember != null && domainMember.getJvmId() != null && domainMember.getDataDirectory() != null) {
                    trace.log(TraceLevel.VERBOSE, "new jvmID : " + domainMember.getJvmId());
                    trace.log(TraceLevel.VERBOSE, "new dataDir : " + domainMember.getDataDirectory());
                }
            }// we now have the configuration values
        } else if(ConfigManager.isSslMode()) {
            // The method name is used as it stands on SslUtil.
            smartlink2Enabled = SslUtil.isSmartlingUsedSslMode();
            // A null result counts as false for the Logger flag.
            Logger.isSmartlinkEnabled = smartlink2Enabled==null?false:smartlink2Enabled.booleanValue();
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "smartlink2Enabled for ssl mode: " + smartlink2Enabled);
            }
        }
    } //********End reloadConfig**********
}
