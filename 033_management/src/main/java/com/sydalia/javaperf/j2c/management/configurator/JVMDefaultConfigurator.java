/*
 * Declares a JVM's default settings, which JVMConfiguratorFactory copies from a JVMConfiguration
 * on creation and back to one on commit.
 */
package com.sydalia.javaperf.j2c.management.configurator;

import com.sydalia.javaperf.lib.config.LearnModeConfiguration;

/**
 * Interface representing a JVM's default configuration settings.
 */
public interface JVMDefaultConfigurator extends Configurator
{
    /**
     * Names the subdirectory of the config directory whose collector.xml is written on commit.
     */
    String getJvmId();

    /**
     * A null vendor leaves the stored vendor unchanged on commit.
     */
    String getVendor();
    void setVendor( String vendor );

    /**
     * On commit, a value of -1 or lower for this setting leaves the file's stored value in place.
     * The same holds for the memory interval, top N SQL, minimum SQL threshold and direct-connect
     * port.
     */
    int getAggregationInterval();
    void setAggregationInterval( int interval );

    int getMemoryCollectionInterval();
    void setMemoryCollectionInterval( int interval );

    int getTopNSQL();
    void setTopNSQL( int topN );

    long getMinSQLThreshold();
    void setMinSQLThreshold( long millis );

    boolean isDataCollectionEnabled();
    void setDataCollectionEnabled( boolean isEnabled );

    boolean isIXPDirectConnectEnabled();
    void setIXPDirectConnectEnabled( boolean isEnabled );

    int getIXPDirectConnectPort();
    void setIXPDirectConnectPort( int port );

    String getExceptionFilterByName();
    void setExceptionFilterByName( String value );

    void setWriteActiveTransactions( boolean value );
    boolean getWriteActiveTransactions();

    boolean isFilteringEnabled();
    void setFilteringEnabled( boolean value );

    int getFilteringMaxInvocationTrees();
    void setFilteringMaxInvocationTrees( int value );

    int getFilteringPercent();
    void setFilteringPercent( int value );

    int getFilteringThreshold();
    void setFilteringThreshold( int value );

    boolean getUseStartupClass();
    void setUseStartupClass( boolean value );
    
    String getSlaSettings();
    void setSlaSettings( String value );
   	
    boolean getSendContextToDatabase();
    void setSendContextToDatabase( boolean value );
    
    public void setDbRefreshInterval( int refreshInterval);
    public int getDbRefreshInterval();
    
    public LearnModeConfiguration getLearnModeConfiguration();
    public void setLearnModeconfiguration( LearnModeConfiguration lmc);
}
