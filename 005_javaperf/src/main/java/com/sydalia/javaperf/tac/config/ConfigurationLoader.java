/*
 * Builds a TACDomainMember by chaining loaders: HSQLLoader looks up the member by configuration
 * directory and JVM name, TACXMLLoader fills it from the same directory, the i3 and J2EE homes are
 * set on it, and TACTrimLoader adds trim settings from the trim directory. All paths are static
 * fields computed once by init() when the class is initialized, so every load call shares them.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.ClassPreLoader;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

import java.io.File;

public class ConfigurationLoader {
    
    /**
     * The five path fields are set only by init(), which the static block at the end of the class
     * runs.
     */
    private static String configDir;
    private static String tacTrimDir;
    private static String jvmName;
    private static String j2eeHome;
    private static String i3Home;
    
    /**
     * Declared before the static block, so it is already assigned when init() logs; static
     * initializers run in text order.
     */
    private static Trace trace = Trace.getInstance(ConfigurationLoader.class);
    private ConfigurationLoader() {
    }
    
    /**
     *  This method will load the TAC Domain member information from the local datastore.
     *
     *  @return Domain member.
     */
    public static TACDomainMember loadTacConfiguration() throws TACException {
        TACDomainMember member = null;
        checkForDynamicInstrumentation();
        trace.log(TraceLevel.VERBOSE, "ConfigurationLoader.loadTacConfiguration()...");
        trace.log(TraceLevel.VERBOSE, "Calling HSQLLoader.load()");
        // HSQLLoader returns null when no implementation has been registered, and a null member
        // skips every later loader and is returned as is.
        member = HSQLLoader.load(configDir, jvmName);
        if (member != null) {
            // The member from the database is passed on, and the homes are set before the trim
            // loader runs, so that loader sees them.
            member = TACXMLLoader.load(configDir, member);
            member.setI3Home(i3Home);
            member.setJ2eeHome(j2eeHome);
            trace.log(TraceLevel.DEBUG, "Calling TACTrimLoader.load().");
            member = TACTrimLoader.load(tacTrimDir, member);
            trace.log(TraceLevel.DEBUG, "Calling EventWriter.cleanupDataDirectory().");
        } else {
            trace.log(TraceLevel.INFO, "Failed to initialize TAC domain member.");
        }
        return member;
    }
    
    public static void main(String[] args) {
        try {
            System.out.println("*******  ConfigurationLoader.main()");
            // If loading returns null, toString() throws and the catch block prints the trace.
            TACDomainMember member = loadTacConfiguration();
            System.out.println("***********************************************");
            System.out.println(member.toString());
            System.out.println("***********************************************");
            System.out.println("*******  Completed loading configuration!");
        } catch (Exception e) {
            System.out.println("ConfigurationLoader.main: ");
            e.printStackTrace();
        }
    }
    
    /**
     * Only logs a warning; loading goes on whether or not ClassPreLoader reports itself
     * initialized.
     */
    private static void checkForDynamicInstrumentation() {
        boolean dynamicInstrumentaitonEnabled = ClassPreLoader.isInitialized();
        if (dynamicInstrumentaitonEnabled) {
            trace.log(TraceLevel.ERROR, "******* Unsupported environment warning *******");
            trace.log(TraceLevel.ERROR, "TAC has determined that this JVM is configured to use dynamic instrumentation.  This is an unsupported environment and the proper function of TAC in this situation is not guaranteed.  Please refer to the user guide for information on how to configure this JVM using AppLauncher.");
        }
    }
    
    /**
     *
     *  Derives the configuration directory, jvm name, i3 home, j2ee home and
     *  TAC trim directory from the indepth.j2ee.server bootstrap property.
     *
     */
    private static void init() {
        // A missing property makes temp null, and the first substring call then throws while the
        // class is being initialized.
        String temp = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
        
        trace.log(TraceLevel.VERBOSE, "indepth.j2ee.server = " + temp);
        
        // Adding one keeps the character at the returned index in configDir.
        configDir = temp.substring(0, (Utilities.getLastIndexOfFileSeparatorInDirectoryPath(temp))+1);
        trace.log(TraceLevel.VERBOSE, "configDir = " + configDir);
        jvmName = ConfigManager.getFullyQualifiedServerId();
        trace.log(TraceLevel.VERBOSE, "jvmName = " + jvmName);
        // indexOf finds the first match. For "/i3/products/j2ee/config/s.xml", i3Home is "/i3/"
        // and j2eeHome is "/i3/products/j2ee/"; with no match, substring gets -1 and throws.
        i3Home = temp.substring(0, temp.indexOf("products"));
        trace.log(TraceLevel.VERBOSE, "i3Home = " + i3Home);
        j2eeHome = temp.substring(0, temp.indexOf("config"));
        trace.log(TraceLevel.VERBOSE, "j2eeHome = " + j2eeHome);
        // j2eeHome keeps the character just before "config", so with "/" this gives
        // "/i3/products/j2ee/tac/tac_trim".
        tacTrimDir = j2eeHome + "tac" + File.separator + "tac_trim";
        trace.log(TraceLevel.VERBOSE, "tacTrimDir = " + tacTrimDir);
    }
    
    static {
        init();
    }
}
