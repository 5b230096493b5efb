/*
 * Starts and stops a background learn-mode thread according to this server's JVM configuration.
 * Setup runs in two stages: initialize checks that the code runs inside a JVM at Java 1.5 or later
 * and registers for installation events. Once onInstallationComplete has loaded the configuration
 * and subscribed to its changes, onConfigEvent applies the settings. The thread, the configuration
 * and the learned-classes configuration are static, so every instance shares them, and
 * onConfigEvent needs jvmConfig to be set by onInstallationComplete first.
 */
package com.sydalia.javaperf.learnmode.plugin;

import com.sydalia.javaperf.launcher.InstallationListener;
import com.sydalia.javaperf.launcher.ServerInstallationHandler;
import com.sydalia.javaperf.learnmode.LearnedClassesConfig;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.lib.config.LearnModeConfiguration;
import com.sydalia.javaperf.lib.config.PersistentObjectListenable;
import com.sydalia.javaperf.lib.config.PersistentObjectListener;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.Utilities;

import java.io.File;

public class LearnModePlugIn extends com.sydalia.javaperf.learnmode.LearnModePlugIn
    implements PersistentObjectListener, InstallationListener
{
    /**
     * Holds the Class object once loadClass has resolved it, so the trace initializer below looks
     * the class up only on first use.
     */
    static Class learnModePlugInClass;

    private static Trace trace =
        Trace.getInstance((learnModePlugInClass == null ? (learnModePlugInClass =
                                                                   loadClass("com.sydalia.javaperf.learnmode.plugin.LearnModePlugIn"))
                                                        : learnModePlugInClass));

    /**
     * Only one learn-mode thread at a time is referenced here. It is null before learn mode is
     * first enabled and after it is disabled.
     */
    private static LearnModeThread learnModeThread = null;

    private static JVMConfiguration jvmConfig = null;

    /**
     * The learned-classes configuration is created once and handed to each new thread; listeners
     * added through addConfigurationListener attach to this same object.
     */
    private static LearnedClassesConfig learnedClassesConfig = new LearnedClassesConfig();

    protected void initialize() throws Exception
    {
        // Returning here skips the listener registration below, so onInstallationComplete is never
        // triggered by this call.
        if (!ConfigManager.isInsideJVM())
        {
            trace.log(TraceLevel.DEBUG, "Not running inside JVM, learn mode plug-in not initialized.");
            return;
        }

        // The version is compared as a number, so for example 1.4 returns here while 1.5 or 1.6
        // continues.
        if (Utilities.getCurrentJvmJavaVersion() < 1.5)
        {
            trace.log(TraceLevel.DEBUG, "Java version not supported: "
                    + Utilities.getCurrentJvmJavaVersion() + ", learn mode plug-in not initialized.");
            return;
        }

        // The rest of the setup is deferred until server installation finishes and
        // onInstallationComplete is called.
        ServerInstallationHandler.getInstance().addInstallationListener(this);
    }

    public void onInstallationComplete()
    {
        try
        {
            String serverId = ConfigManager.getFullyQualifiedServerId();
            // A null or whitespace-only server ID stops setup and leaves jvmConfig null.
            if (serverId == null || serverId.trim().length() == 0)
            {
                trace.log(TraceLevel.DEBUG, "Server ID not found, learn mode plug-in not initialized.");
                return;
            }

            // Reads collector.xml from the config directory, scoped to this server ID.
            jvmConfig =
                ConfigPlugIn.getInstance().createJVMConfiguration(new File(ConfigManager.getConfigDirectoryName(),
                                                                           "collector.xml"), serverId);

            ((PersistentObjectListenable) jvmConfig).addConfigurationListener(this);

            // The listener only fires on later changes, so this call applies the settings that are
            // already in place.
            onConfigEvent();

            trace.log(TraceLevel.DEBUG, "Learn mode plug-in initialized");
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps a setup failure from propagating back into the installation
            // handler.
            trace.log(TraceLevel.ERROR, "Error during learn mode plug-in initialization", t);
        }
    }

    /**
     * Update the learn mode background thread based on configuration changes.
     */
    public void onConfigEvent()
    {
        LearnModeConfiguration config = jvmConfig.getLearnModeConfiguration();
        if (config.isEnabled())
        {
            // A running thread is reconfigured in place instead of a second one being started; a
            // thread that has already finished is replaced by a new one.
            if (learnModeThread != null && learnModeThread.isAlive())
            {
                learnModeThread.setLearnModeConfig(config);
            }
            else
            {
                learnModeThread = new LearnModeThread(config, learnedClassesConfig);
                learnModeThread.start();
            }
            trace.log(TraceLevel.INFO, "Learn mode: enabled");
            trace.log(TraceLevel.INFO, "Learn mode sampling interval MS             : "
                    + config.getSamplingIntervalMS());
            trace.log(TraceLevel.INFO, "Learn mode sampling duration Sec            : "
                    + config.getSamplingDurationSec());
            trace.log(TraceLevel.INFO, "Learn mode rest duration Sec                : " + config.getRestDurationSec());
            trace.log(TraceLevel.INFO, "Learn mode start up delay Sec               : " + config.getStartUpDelaySec());
            trace.log(TraceLevel.INFO, "Learn mode method min samples count         : "
                    + config.getMethodMinSamplesCount());
            trace.log(TraceLevel.INFO, "Learn mode method min percent               : " + config.getMethodMinPercent());
            trace.log(TraceLevel.INFO, "Learn mode top N methods                    : " + config.getTopNMethods());
            trace.log(TraceLevel.INFO, "Learn mode oip filter min invocations count : "
                    + config.getOipFilterMinInvocationsCount());
            trace.log(TraceLevel.INFO, "Learn mode oip filter max avg service time  : "
                    + config.getOipFilterMaxAvgServiceTime());
        }
        else
        {
            // Nulling the reference means a later enabled event starts a fresh thread rather than
            // reusing this one.
            if (learnModeThread != null)
            {
                // Hand the disabled config to the existing thread before
                // dropping the reference to it.
                learnModeThread.setLearnModeConfig(config);
                learnModeThread = null;
            }

            trace.log(TraceLevel.INFO, "Learn mode: disabled");
        }
    }

    /**
     * Add a listener for learned classes configuration events.
     *
     * @param configurationListener the listener to add
     */
    public void addConfigurationListener(ConfigurationListener configurationListener)
    {
        learnedClassesConfig.addConfigurationListener(configurationListener);
    }

    /**
     * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError,
     * keeping the original exception as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    } // end loadClass(...)
}
