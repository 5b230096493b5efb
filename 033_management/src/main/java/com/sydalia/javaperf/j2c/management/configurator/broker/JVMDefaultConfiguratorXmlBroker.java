/*
 * Converts the general agent settings of a JVMDefaultConfigurator, including its nested learn-mode
 * settings, between an XML string, the fields of a Jvm, and a new JVMDefaultConfiguratorImpl.
 * getXml and populateCastorObject read the configurator's getters, while createObject reads the
 * Jvm's getters back into the impl's setters. getLearnModeConfig turns the Jvm's LearnMode into a
 * LearnModeConfiguration for that step. The string form of createObject unmarshals the text into a
 * Jvm and delegates to the Jvm form; all methods are static and share no state.
 */
package com.sydalia.javaperf.j2c.management.configurator.broker;

import com.sydalia.javaperf.j2c.management.configurator.JVMDefaultConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.impl.JVMDefaultConfiguratorImpl;
import com.sydalia.javaperf.lib.config.LearnModeConfiguration;
import com.sydalia.javaperf.xml.objects.Jvm;
import com.sydalia.javaperf.xml.objects.LearnMode;

import java.io.StringReader;

public class JVMDefaultConfiguratorXmlBroker {
    /**
     * Returns an empty string for a null configurator. Otherwise the result is a run of sibling
     * elements with no single enclosing element, ending in a learn-mode element. That element's
     * children come from getLearnModeConfiguration, so that method must not return null here.
     */
    public static String getXml(JVMDefaultConfigurator admin) {
        String retval = "";
        
        if(admin != null) {
            // Each value is written through StringBuffer.append, so a boolean appears as true or
            // false and a number in decimal form; for example, an aggregation interval of 60 gives
            // <agginterval>60</agginterval>.
            retval = new StringBuffer("<agginterval>")
                    .append(admin.getAggregationInterval())
                    .append("</agginterval>")

                    .append("<loggerEnabled>")
                    .append(admin.isDataCollectionEnabled())
                    .append("</loggerEnabled>")

                    .append("<memloginterval>")
                    .append(admin.getMemoryCollectionInterval())
                    .append("</memloginterval>")

                    .append("<topnsql>")
                    .append(admin.getTopNSQL())
                    .append("</topnsql>")

                    .append("<minSQLThreshold>")
                    .append(admin.getMinSQLThreshold())
                    .append("</minSQLThreshold>")

                    .append("<dirconnenabled>")
                    .append(admin.isIXPDirectConnectEnabled())
                    .append("</dirconnenabled>")

                    .append("<dirconnport>")
                    .append(admin.getIXPDirectConnectPort())
                    .append("</dirconnport>")

                    .append("<exceptionFilterByName>")
                    .append(admin.getExceptionFilterByName())
                    .append("</exceptionFilterByName>")

                    .append("<writeActiveTransactions>")
                    .append(admin.getWriteActiveTransactions())
                    .append("</writeActiveTransactions>")

                    .append("<filteringEnabled>")
                    .append(admin.isFilteringEnabled())
                    .append("</filteringEnabled>")

                    .append("<filteringMaxInvocationTrees>")
                    .append(admin.getFilteringMaxInvocationTrees())
                    .append("</filteringMaxInvocationTrees>")

                    .append("<filteringPercent>")
                    .append(admin.getFilteringPercent())
                    .append("</filteringPercent>")

                    .append("<filteringThreshold>")
                    .append(admin.getFilteringThreshold())
                    .append("</filteringThreshold>")

                    .append("<useStartupClass>")
                    .append(admin.getUseStartupClass())
                    .append("</useStartupClass>")
                    
                    .append("<vendor>")
                    .append(admin.getVendor())
                    .append("</vendor>")
                    
                    .append("<slaSettings>")
                    .append(admin.getSlaSettings())
                    .append("</slaSettings>")
                    
                    .append("<sendContextToDatabase>")
                    .append(admin.getSendContextToDatabase())
                    .append("</sendContextToDatabase>")
                    
                    .append("<dbRefreshInterval>")
                    .append(admin.getDbRefreshInterval())
                    .append("</dbRefreshInterval>")
                    
                    .append("<learn-mode>")
                    .append("<isEnabled>").append(admin.getLearnModeConfiguration().isEnabled()).append("</isEnabled>")
                    .append("<samplingIntervalMS>").append(admin.getLearnModeConfiguration().getSamplingIntervalMS()).append("</samplingIntervalMS>")
                    .append("<samplingDurationSec>").append(admin.getLearnModeConfiguration().getSamplingDurationSec()).append("</samplingDurationSec>")
                    .append("<restDurationSec>").append(admin.getLearnModeConfiguration().getRestDurationSec()).append("</restDurationSec>")
                    .append("<startUpDelaySec>").append(admin.getLearnModeConfiguration().getStartUpDelaySec()).append("</startUpDelaySec>")
                    .append("<methodMinSamplesCount>").append(admin.getLearnModeConfiguration().getMethodMinSamplesCount()).append("</methodMinSamplesCount>")
                    .append("<methodMinPercent>").append(admin.getLearnModeConfiguration().getMethodMinPercent()).append("</methodMinPercent>")
                    .append("<topNMethods>").append(admin.getLearnModeConfiguration().getTopNMethods()).append("</topNMethods>")                                                            
                    .append("<topNMethods>").append(admin.getLearnModeConfiguration().getTopNMethods()).append("</topNMethods>")
                    .append("<oipFilterMinInvocationsCount>").append(admin.getLearnModeConfiguration().getOipFilterMinInvocationsCount()).append("</oipFilterMinInvocationsCount>")
                    .append("<oipFilterMaxAvgServiceTime>").append(admin.getLearnModeConfiguration().getOipFilterMaxAvgServiceTime()).append("</oipFilterMaxAvgServiceTime>")
                    .append("</learn-mode>")
                    .toString();
        }
        
        return retval;
    }

    /**
     * Does nothing for a null configurator; otherwise it overwrites eighteen top-level Jvm fields
     * with the configurator's values. Both jvm and the configurator's learn-mode configuration are
     * dereferenced, so both must be non-null here.
     */
    public static void populateCastorObject(JVMDefaultConfigurator admin, Jvm jvm) {
        if(admin != null) {
            jvm.setAgginterval(admin.getAggregationInterval());
            jvm.setLoggerEnabled(admin.isDataCollectionEnabled());
            jvm.setMemloginterval(admin.getMemoryCollectionInterval());
            jvm.setTopnsql(admin.getTopNSQL());
            jvm.setMinSQLThreshold(admin.getMinSQLThreshold());
            jvm.setVendor(admin.getVendor());
            jvm.setDirconnenabled(admin.isIXPDirectConnectEnabled());
            jvm.setDirconnport(admin.getIXPDirectConnectPort());
            jvm.setExceptionFilterByName(admin.getExceptionFilterByName());
            jvm.setWriteActiveTransactions(admin.getWriteActiveTransactions());
            jvm.setFilteringEnabled(admin.isFilteringEnabled());
            jvm.setFilteringMaxInvocationTrees(admin.getFilteringMaxInvocationTrees());
            jvm.setFilteringPercent(admin.getFilteringPercent());
            jvm.setFilteringThreshold(admin.getFilteringThreshold());
            jvm.setUseStartupClass(admin.getUseStartupClass());
            jvm.setSlaSettings(admin.getSlaSettings());
            jvm.setSendContextToDatabase(admin.getSendContextToDatabase());
            jvm.setDbRefreshInterval(admin.getDbRefreshInterval());
            
            // Unlike the heat-seeker copy in the adaptive broker, a fresh LearnMode is built on
            // each call and replaces whatever learn mode the Jvm held, so no value from an earlier
            // LearnMode survives.
            LearnMode lm = new LearnMode();

            // getLearnModeConfiguration is called once per field. The ten values copied here are
            // the same ten that getLearnModeConfig reads back, so a round trip through a Jvm keeps
            // the whole learn-mode configuration.
            lm.setIsEnabled(admin.getLearnModeConfiguration().isEnabled());
            lm.setSamplingIntervalMS(admin.getLearnModeConfiguration().getSamplingIntervalMS());
            lm.setSamplingDurationSec(admin.getLearnModeConfiguration().getSamplingDurationSec());
            lm.setRestDurationSec(admin.getLearnModeConfiguration().getRestDurationSec());
            lm.setStartUpDelaySec(admin.getLearnModeConfiguration().getStartUpDelaySec());
            lm.setMethodMinSamplesCount(admin.getLearnModeConfiguration().getMethodMinSamplesCount());
            lm.setMethodMinPercent(admin.getLearnModeConfiguration().getMethodMinPercent());
            lm.setTopNMethods(admin.getLearnModeConfiguration().getTopNMethods());
            lm.setOipFilterMinInvocationsCount(admin.getLearnModeConfiguration().getOipFilterMinInvocationsCount());
            lm.setOipFilterMaxAvgServiceTime(admin.getLearnModeConfiguration().getOipFilterMaxAvgServiceTime());
            jvm.setLearnMode(lm);
        }
    }

    /**
     * Errors from unmarshalling reach the caller as the declared Exception; the parsed Jvm then
     * takes the same path as any other Jvm.
     */
    public static JVMDefaultConfigurator createObject(String xml) throws Exception {
        return createObject(Jvm.unmarshal(new StringReader(xml)));
    }

    /**
     * Unlike the adaptive broker, this returns an impl or throws, never null. The impl is built
     * from the Jvm's host and port, and each of the eighteen top-level values is copied without
     * any presence check.
     */
    public static JVMDefaultConfigurator createObject(Jvm jvm) throws Exception {
        // Host and port are the only values given to the constructor; every other setting arrives
        // through a setter afterwards.
        JVMDefaultConfiguratorImpl impl = new JVMDefaultConfiguratorImpl(jvm.getHost(), jvm.getPort());

        impl.setAggregationInterval(jvm.getAgginterval());
        impl.setDataCollectionEnabled(jvm.getLoggerEnabled());
        impl.setMemoryCollectionInterval(jvm.getMemloginterval());
        impl.setTopNSQL(jvm.getTopnsql());
        impl.setMinSQLThreshold(jvm.getMinSQLThreshold());
        impl.setVendor(jvm.getVendor());
        impl.setIXPDirectConnectEnabled(jvm.getDirconnenabled());
        impl.setIXPDirectConnectPort(jvm.getDirconnport());
        impl.setExceptionFilterByName(jvm.getExceptionFilterByName());
        impl.setWriteActiveTransactions(jvm.getWriteActiveTransactions());

        // The filtering flag is read through isFilteringEnabled, while the other boolean values
        // here use get-style accessors such as getLoggerEnabled.
        impl.setFilteringEnabled(jvm.isFilteringEnabled());
        impl.setFilteringMaxInvocationTrees(jvm.getFilteringMaxInvocationTrees());
        impl.setFilteringPercent(jvm.getFilteringPercent());
        impl.setFilteringThreshold(jvm.getFilteringThreshold());
        impl.setUseStartupClass(jvm.getUseStartupClass());
        impl.setSlaSettings(jvm.getSlaSettings());
        impl.setSendContextToDatabase(jvm.getSendContextToDatabase());
        
        impl.setDbRefreshInterval(jvm.getDbRefreshInterval());
        
        // The Jvm's LearnMode is passed straight to getLearnModeConfig, which dereferences it, so
        // the Jvm must carry a learn mode for this call to complete.
        impl.setLearnModeconfiguration(getLearnModeConfig(jvm.getLearnMode()));
        
        return impl;
    }

    
    /**
     * Builds a new LearnModeConfiguration from the ten LearnMode values, mapping getIsEnabled to
     * setEnabled and the others by matching names; lm must be non-null.
     */
    private static LearnModeConfiguration getLearnModeConfig(LearnMode lm) {
        LearnModeConfiguration res = new LearnModeConfiguration();
        
        res.setEnabled(lm.getIsEnabled());
        res.setMethodMinPercent(lm.getMethodMinPercent());
        res.setMethodMinSamplesCount(lm.getMethodMinSamplesCount());
        res.setOipFilterMaxAvgServiceTime(lm.getOipFilterMaxAvgServiceTime());
        res.setOipFilterMinInvocationsCount(lm.getOipFilterMinInvocationsCount());;
        res.setRestDurationSec(lm.getRestDurationSec());
        res.setSamplingDurationSec(lm.getSamplingDurationSec());
        res.setSamplingIntervalMS(lm.getSamplingIntervalMS());
        res.setStartUpDelaySec(lm.getStartUpDelaySec());
        res.setTopNMethods(lm.getTopNMethods());
        
        
        
        return res;
    }
}
