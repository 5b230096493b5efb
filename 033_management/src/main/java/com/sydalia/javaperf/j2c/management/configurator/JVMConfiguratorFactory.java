/*
 * Moves JVM settings between configuration storage and configurator objects. Default settings come
 * from a per-JVM collector.xml loaded through ConfigPlugIn and cached by JVM id in configMap.
 * Committing writes the file and replaces the cached entry, so later creations see the new values.
 * Adaptive settings are read from and written to an InstrumentationListManagerImpl, and errors
 * there are printed rather than thrown. Every public method is static synchronized on the class,
 * so creations and commits run one at a time.
 */
package com.sydalia.javaperf.j2c.management.configurator;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.management.configurator.impl.JVMAdaptiveConfiguratorImpl;
import com.sydalia.javaperf.j2c.management.configurator.impl.JVMDefaultConfiguratorImpl;
import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.HashMap;

/**
 * Utility facility for creating, validating, and committing configurators.
 */
public class JVMConfiguratorFactory
{
    public static final String AGG_INTERVAL = "agginterval";
    public static final String TOP_N_SQL = "topnsql";
    public static final String MEM_INTERVAL = "memloginterval";

    /**
     * Cache of JVMConfiguration objects keyed by JVM id; each access in this class also locks the
     * map itself.
     */
    public static final HashMap configMap = new HashMap();


    /**
     * Creates a JVM default configurator.
     */
    public static synchronized JVMDefaultConfigurator createDefaultConfigurator( File configDir, String id )
    {
        JVMConfiguration jvmconfig;
        synchronized ( configMap )
        {
            // The file is loaded only on the first request for an id. Later calls reuse the cached
            // configuration, even if the file has changed on disk since, until a commit replaces
            // it.
            jvmconfig = ( JVMConfiguration ) configMap.get( id );

            if ( jvmconfig == null )
            {
                // The path is the id's subdirectory under configDir; for example, configDir conf
                // and id jvm1 give conf/jvm1/collector.xml.
                jvmconfig = ConfigPlugIn.getInstance().createJVMConfiguration( new File( configDir, id + File.separatorChar + "collector.xml" ), id );
                configMap.put( id, jvmconfig );
            }
        }

        // The configurator's host is the configuration's host name, and its second argument is the
        // JVM id.
        JVMDefaultConfiguratorImpl jdc = new JVMDefaultConfiguratorImpl(
            jvmconfig.getHostName(), id
        );

        jdc.setVendor( jvmconfig.getVendor() );
        jdc.setAggregationInterval( jvmconfig.getAggInterval() );
        jdc.setDataCollectionEnabled( jvmconfig.getDataCollEnabled() );
        jdc.setMemoryCollectionInterval( jvmconfig.getMemCollInterval() );
        jdc.setTopNSQL( jvmconfig.getTopNSql() );
        jdc.setMinSQLThreshold( jvmconfig.getMinSQLThreshold() );
        jdc.setIXPDirectConnectEnabled( jvmconfig.getIXPDirectConnectEnabled() );
        jdc.setIXPDirectConnectPort( jvmconfig.getIXPDirectConnectPort() );
        jdc.setExceptionFilterByName( jvmconfig.getExceptionFilterByName() );
        jdc.setWriteActiveTransactions( jvmconfig.getWriteActiveTransactions() );
        jdc.setFilteringEnabled( jvmconfig.isFilteringEnabled() );
        jdc.setFilteringMaxInvocationTrees( jvmconfig.getFilteringMaxInvocationTrees() );
        jdc.setFilteringPercent( jvmconfig.getFilteringPercent() );
        jdc.setFilteringThreshold( jvmconfig.getFilteringThreshold() );
        jdc.setUseStartupClass( jvmconfig.getUseStartupClass() );
        jdc.setSlaSettings( jvmconfig.getSlaSettings() );
        jdc.setSendContextToDatabase( jvmconfig.getSendContextToDatabase() );
        jdc.setDbRefreshInterval( jvmconfig.getDbRefreshInterval() );
        jdc.setLearnModeconfiguration( jvmconfig.getLearnModeConfiguration() );

        return jdc;
    }

    /**
     * Commits a JVM default configurator.
     */
    public static synchronized void commitDefaultConfigurator( File configDir, JVMDefaultConfigurator jdc ) throws Exception
    {
        String jvmid = jdc.getJvmId();

        File configFile = new File( configDir, jvmid + File.separatorChar + "collector.xml" );

        // A fresh configuration is loaded from the file rather than taken from the cache, so the
        // guarded settings below that the configurator leaves unset keep whatever the file holds.
        JVMConfiguration jvmconfig = ConfigPlugIn.getInstance().createJVMConfiguration( configFile, jvmid );

        if ( jdc.getVendor() != null ) jvmconfig.setVendor( jdc.getVendor() );

        // Guarded numeric settings are copied only when above -1: an interval of -1 keeps the
        // stored value, while 0 is written as 0.
        if ( jdc.getAggregationInterval() > -1 ) jvmconfig.setAggInterval( jdc.getAggregationInterval() );

        if ( jdc.getMemoryCollectionInterval() > -1 ) jvmconfig.setMemCollInterval( jdc.getMemoryCollectionInterval() );

        if ( jdc.getTopNSQL() > -1 ) jvmconfig.setTopNSql( jdc.getTopNSQL() );

        if ( jdc.getMinSQLThreshold() > -1 ) jvmconfig.setMinSQLThreshold( jdc.getMinSQLThreshold() );

        if ( jdc.getIXPDirectConnectPort() > -1 ) jvmconfig.setIXPDirectConnectPort( jdc.getIXPDirectConnectPort() );


        // These settings have no guard and always overwrite the stored values with whatever the
        // configurator holds, including the learn-mode configuration.
        jvmconfig.setIXPDirectConnectEnabled( jdc.isIXPDirectConnectEnabled() );
        jvmconfig.setExceptionFilterByName( jdc.getExceptionFilterByName() );
        jvmconfig.setWriteActiveTransactions( jdc.getWriteActiveTransactions() );
        jvmconfig.setFilteringEnabled( jdc.isFilteringEnabled() );
        jvmconfig.setFilteringMaxInvocationTrees( jdc.getFilteringMaxInvocationTrees() );
        jvmconfig.setFilteringPercent( jdc.getFilteringPercent() );
        jvmconfig.setFilteringThreshold( jdc.getFilteringThreshold() );
        jvmconfig.setUseStartupClass( jdc.getUseStartupClass() );
        jvmconfig.setDataCollEnabled( jdc.isDataCollectionEnabled() );
        jvmconfig.setSlaSettings( jdc.getSlaSettings() );
        jvmconfig.setSendContextToDatabase( jdc.getSendContextToDatabase() );
        jvmconfig.setDbRefreshInterval( jdc.getDbRefreshInterval() );
        jvmconfig.setLearnModeconfiguration( jdc.getLearnModeConfiguration() );

        // The cache is updated only after write returns, so a failed write throws and leaves the
        // earlier cached configuration in place.
        jvmconfig.write();

        synchronized ( configMap )
        {
            configMap.put( jvmid, jvmconfig );
        }
    }

    /**
     * Creates a JVM adaptive configurator.
     */
    public static synchronized JVMAdaptiveConfigurator createAdaptiveConfigurator( String host, String id ) throws Exception
    {
        JVMAdaptiveConfiguratorImpl jac = null;

        try
        {
            // If any step throws, the error is printed and the method returns what was built so
            // far. That is null when the failure came before the configurator was constructed, and
            // otherwise a partly filled one.
            InstrumentationListManagerImpl ilman = new InstrumentationListManagerImpl( id );

            jac = new JVMAdaptiveConfiguratorImpl( host, id );

            jac.setSurveyEnabled( ilman.isHSEnabled() );
            jac.setSurveyCallerEnabled( ilman.isSurveyCallerEnabled() );
            jac.setConditionalEnabled( ilman.isSCEnabled() );

            jac.setLeakSeekerCollectionsEnabled( ilman.isLSCollectionsEnabled() );
            jac.setLeakSeekerArraysEnabled( ilman.isLSArraysEnabled() );
            jac.setLeakSeekerStringBuffersEnabled( ilman.isLSStringBuffersEnabled() );
            jac.setLeakSeekerObjectsEnabled( ilman.isLSObjectsEnabled() );
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
            System.err.println( e );
        }

        return jac;
    }

    /**
     * Commits the specified JVM adaptive configurator.
     */
    public static synchronized void commitAdaptiveConfigurator( File configDir, JVMAdaptiveConfigurator jac )
    {
        try
        {
            // The debug trace records only the survey, survey-caller and conditional flags, not
            // the leak-seeker ones.
            Trace.getInstance( JVMConfiguratorFactory.class ).log(
                TraceLevel.DEBUG, "commiting adaptive configurator... survey=" + jac.isSurveyEnabled()
                + ", survey-caller=" + jac.isSurveyCallerEnabled() + ", conditional=" + jac.isConditionalEnabled()
            );

            // Each flag is pushed to the manager in turn; an exception stops the remaining flags,
            // is printed, and is not passed to the caller.
            InstrumentationListManagerImpl ilman = new InstrumentationListManagerImpl( jac.getPort() );

            ilman.enableHeatSeeker( jac.isSurveyEnabled() );

            ilman.enableSurveyCaller( jac.isSurveyCallerEnabled() );

            ilman.enableConditionalLogging( jac.isConditionalEnabled() );

            ilman.enableLeakSeekerCollectionsInstrumentation( jac.isLeakSeekerCollectionsEnabled() );
            ilman.enableLeakSeekerArraysInstrumentation( jac.isLeakSeekerArraysEnabled() );
            ilman.enableLeakSeekerStringBuffersInstrumentation( jac.isLeakSeekerStringBuffersEnabled() );
            ilman.enableLeakSeekerObjectsInstrumentation( jac.isLeakSeekerObjectsEnabled() );
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
            System.err.println( e );
        }
    }

    /**
     * Delegates to the Collector singleton for the given JVM id.
     */
    protected static void enableLogger( String jvmid, boolean enabled ) throws Exception
    {
        Collector collector = Collector.getInstance();
        collector.setLoggerEnabled( jvmid, enabled );
    }
}
