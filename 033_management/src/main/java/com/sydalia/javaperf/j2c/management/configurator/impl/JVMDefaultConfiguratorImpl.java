/*
 * Holds one JVM's data-collection, SQL, filtering, direct-connect and learn-mode settings, with
 * defaults set in the constructor. The setters store any value without checks. validate tests five
 * numeric settings against the inclusive bounds declared as constants and throws a
 * ValidationException naming the first setting that fails. commit then passes the object to
 * JVMConfiguratorFactory. The learn-mode settings pass through clone() on the way in and on the
 * way out, so the stored reference is never handed out directly.
 */
package com.sydalia.javaperf.j2c.management.configurator.impl;

import com.sydalia.javaperf.j2c.management.configurator.JVMConfiguratorFactory;
import com.sydalia.javaperf.j2c.management.configurator.JVMDefaultConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.ValidationException;
import com.sydalia.javaperf.lib.config.LearnModeConfiguration;

import java.io.File;

public class JVMDefaultConfiguratorImpl
    extends ConfiguratorImpl
    implements JVMDefaultConfigurator
{
        /**
         * Each MIN/MAX pair is an inclusive range for validate. For example, a memory interval of
         * 100 or 1000 passes, while 99 or 1001 throws "memloginterval".
         */
        public static final int MEMINT_MIN = 100;
        public static final int MEMINT_MAX = 1000;
        public static final int AGGINT_MIN = 30;
        public static final int AGGINT_MAX = 3600;
        public static final int TOPNSQL_MIN = 0;
        public static final int TOPNSQL_MAX = 100;
        public static final long MINSQLTHRESHOLD_MIN = 0L;
        public static final long MINSQLTHRESHOLD_MAX = 3600000L;
        public static final int DIRECTCONNECTPORT_MIN = 0;
        public static final int DIRECTCONNECTPORT_MAX = 65536;

        protected String vendor;
        protected int aggInterval;
        protected int memCollInterval;
        private int topNSql;
        private long minSQLThreshold;
        private boolean dataCollEnabled;
        private boolean directConnectEnabled;
        private int directConnectPort;
        protected String exceptionsFilter;
        protected boolean writeActiveTransactions;
        
        protected boolean filteringEnabled;
        protected int filteringMaxInvocationTrees;
        protected int filteringPercent;
        protected int filteringThreshold;
        
        protected boolean useStartupClass;
        protected String slaSettings;
        protected boolean sendContextToDatabase;
        protected int dbRefreshInterval;
        
        protected LearnModeConfiguration learnModeConfiguration;

        /**
         * The four -1 defaults all fall below their minimums, so a new instance fails validate
         * until they are set. Because memory is checked first, it throws "memloginterval". The
         * direct-connect port default of 20764 is already inside 0..65536. The filtering, SLA and
         * database settings have defaults but no bounds, so validate never rejects them.
         */
        public JVMDefaultConfiguratorImpl(String host, String port){
            super(host, port);
            vendor = null;
            aggInterval = -1;
            memCollInterval = -1;
            topNSql = -1;
            minSQLThreshold = -1L;
            dataCollEnabled = true;
            directConnectEnabled = false;
            directConnectPort = 20764;
            exceptionsFilter = ".*";
            writeActiveTransactions = true;
            
            filteringEnabled = true;
            filteringMaxInvocationTrees = 100;
            filteringPercent = 1;
            filteringThreshold = 5;
            useStartupClass = false;
            slaSettings = "";
            sendContextToDatabase = true;
            dbRefreshInterval = 3600;

            learnModeConfiguration = new LearnModeConfiguration();
        }

        /**
         * Returns the port string given to the constructor, so the port also serves as the JVM
         * identifier.
         */
        public String getJvmId() {
            return super.getPort();
        }

        /**
         * addConfigurator uses this key, and getDefaultConfigurator looks up the same "default"
         * string, so that lookup returns an instance of this class.
         */
        public String getType() {
            return "default";
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public int getAggregationInterval() {
            return aggInterval;
        }

        /**
         * Like every setter here, this stores the value without checking it; only validate or the
         * factory sees a value that is out of range.
         */
        public void setAggregationInterval(int aggInterval) {
            this.aggInterval = aggInterval;
        }

        public int getMemoryCollectionInterval() {
            return memCollInterval;
        }

        public void setMemoryCollectionInterval(int memCollInterval) {
            this.memCollInterval = memCollInterval;
        }

        public int getTopNSQL() {
            return topNSql;
        }

        public void setTopNSQL(int topNSql) {
            this.topNSql = topNSql;
        }

        public long getMinSQLThreshold() {
            return minSQLThreshold;
        }

        public void setMinSQLThreshold(long minSQLThreshold) {
            this.minSQLThreshold = minSQLThreshold;
        }

        public boolean isDataCollectionEnabled() {
            return dataCollEnabled;
        }

        public void setDataCollectionEnabled(boolean dataCollEnabled) {
            this.dataCollEnabled = dataCollEnabled;
        }

        public boolean isIXPDirectConnectEnabled() {
            return directConnectEnabled;
        }

        public void setIXPDirectConnectEnabled(boolean directConnectEnabled) {
            this.directConnectEnabled = directConnectEnabled;
        }

        public int getIXPDirectConnectPort() {
            return directConnectPort;
        }

        /**
         * Any int is stored; validate accepts 0 through 65536 inclusive.
         */
        public void setIXPDirectConnectPort(int directConnectPort) {
            this.directConnectPort = directConnectPort;
        }

        public String getExceptionFilterByName() {
            return exceptionsFilter;
        }

        public void setExceptionFilterByName(String filter) {
            exceptionsFilter = filter;
        }

        public boolean isFilteringEnabled() {
            return filteringEnabled;
        }

        public void setFilteringEnabled(boolean filteringEnabled) {
            this.filteringEnabled = filteringEnabled;
        }

        public int getFilteringMaxInvocationTrees() {
            return filteringMaxInvocationTrees;
        }

        public void setFilteringMaxInvocationTrees(int filteringMaxInvocationTrees) {
            this.filteringMaxInvocationTrees = filteringMaxInvocationTrees;
        }

        public int getFilteringPercent() {
            return filteringPercent;
        }

        public void setFilteringPercent(int fp) {
            filteringPercent = fp;
        }

        public int getFilteringThreshold() {
            return filteringThreshold;
        }

        public void setFilteringThreshold(int ft) {
            filteringThreshold = ft;
        }

        public boolean getUseStartupClass() {
            return useStartupClass;
        }

        public void setUseStartupClass(boolean us) {
            useStartupClass = us;
        }

        public String getSlaSettings() {
            return slaSettings;
        }

        public void setSlaSettings(String slaStrings) {
            slaSettings = slaStrings;
        }

        public boolean getWriteActiveTransactions() {
            return writeActiveTransactions;
        }

        public void setWriteActiveTransactions(boolean write) {
            writeActiveTransactions = write;
        }

        public void setSendContextToDatabase(boolean sendContextToDatabase) {
            this.sendContextToDatabase = sendContextToDatabase;
        }

        public boolean getSendContextToDatabase() {
            return this.sendContextToDatabase;
        }

        public int getDbRefreshInterval() {
            return dbRefreshInterval;
        }

        public void setDbRefreshInterval(int dbRefreshInterval) {
            this.dbRefreshInterval = dbRefreshInterval;
        }
        /**
         * Returns the result of clone() instead of the stored reference. Callers that edit the
         * returned object must pass it back through setLearnModeconfiguration.
         */
        public LearnModeConfiguration getLearnModeConfiguration() {
            return (LearnModeConfiguration) this.learnModeConfiguration.clone();
        }
        
        /**
         * Stores value.clone(), so a null argument throws NullPointerException and leaves the
         * current settings unchanged.
         */
        public void setLearnModeconfiguration(LearnModeConfiguration value) {
            this.learnModeConfiguration = (LearnModeConfiguration) value.clone();
        }

        /**
         * The checks run in a fixed order: memory interval, aggregation interval, top-N SQL,
         * minimum SQL threshold, then port. Only the first failure is reported. For example, with
         * memory 50 and aggregation 10 the exception carries "memloginterval", and the aggregation
         * value is never examined.
         */
        public void validate()
            throws ValidationException
        {
            if(getMemoryCollectionInterval() < MEMINT_MIN || getMemoryCollectionInterval() > MEMINT_MAX)
                throw new ValidationException("memloginterval");
            if(getAggregationInterval() < AGGINT_MIN || getAggregationInterval() > AGGINT_MAX)
                throw new ValidationException("agginterval");
            if(getTopNSQL() < TOPNSQL_MIN || getTopNSQL() > TOPNSQL_MAX)
                throw new ValidationException("topnsql");
            if(getMinSQLThreshold() < MINSQLTHRESHOLD_MIN || getMinSQLThreshold() > MINSQLTHRESHOLD_MAX)
                throw new ValidationException("minSQLThreshold");
            if(getIXPDirectConnectPort() < DIRECTCONNECTPORT_MIN || getIXPDirectConnectPort() > DIRECTCONNECTPORT_MAX)
                throw new ValidationException("directconnectport");
            else
                return;
        }

        /**
         * Does not call validate itself. Only HostProcessAdminObjectImpl.commit runs the
         * validation pass first, so a direct call can pass values that are out of range to the
         * factory.
         */
        public void commit(File configDir)
            throws Exception
        {
            JVMConfiguratorFactory.commitDefaultConfigurator(configDir, this);
        }
}
