package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.JdbcConfig;
import com.sydalia.javaperf.runtime.LoggerType;

/**
 * Instruments the methods related to JDBC type of instrumentation
 */

public final class JDBCPlanner
    extends RuleBasedCalleePlanner
{
    /** The serial version UID. */
	private static final long serialVersionUID = 1L;

    // Constructors:

    /**
     * Default constructor.
     */
    JDBCPlanner ()
    {
        super();
    }
    
    // Plannings:

    /**
     * Loads logger configuration in the absence of any custom configuration.
     * 
     * @param configuration
     *            the instrument configuration.
     */
    protected void loadDefaultLoggerConfiguration (InstrumentConfiguration configuration)
    {
        // The JDBC planner's defaults use the method names "loggerBeginJdbc" and "loggerEndJdbc";
        // custom configuration overrides them.
        logBeginMethodName = "loggerBeginJdbc";
        logEndMethodName = "loggerEndJdbc";
    }
  
    /**
     * Loads custom logger configuration if and only if it exists.
     * <p>
     * Custom configuration must override default configuration.
     * 
     * @param configuration
     *            the instrument configuration.
     */
    protected void loadCustomLoggerConfiguration (InstrumentConfiguration configuration)
    {
    	// Any missing level of the configuration chain leaves the default logger settings in
    	// place.
    	if (configuration == null)
    	{
    		return;
    	}
    	
    	InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
    	
    	if (instrumenterConfig == null)
    	{
    		return;
    	}
    	
    	JdbcConfig jdbcConfig = instrumenterConfig.getJdbcConfig();
    	
    	if (jdbcConfig == null)
    	{
    		return;
    	}
    	
    	// Called only when a JDBC section exists, so its logger settings can override the
    	// defaults.
    	loadLoggerConfiguration(jdbcConfig.getLoggerConfig());
    }
    
    /**
     * Returns the JDBC Java classes
     * 
     * @return JavaClasses or <code>null</code> if not configured.
     */
    protected JavaClasses getJavaClasses (InstrumentConfiguration configuration)
    {
    	// Null at any level means no JDBC classes are configured, and the caller gets null.
    	if (configuration == null)
    	{
    		return null;
    	}
    	
    	InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
    	
    	if (instrumenterConfig == null)
    	{
    		return null;
    	}
    	
    	JdbcConfig jdbcConfig = instrumenterConfig.getJdbcConfig();
    	
    	if (jdbcConfig == null)
    	{
    		return null;
    	}
    	
    	return jdbcConfig.getJavaClasses();
    }

    // Invokes:

    /**
     * Returns the logger type used for plans created by this planner.
     * 
     * @param methodPlan
     *            the method plan.
     * @return the JDBC logger type.
     */
    public LoggerType getLoggerType(MethodPlan methodPlan)
    {
        // Every plan of this planner logs as JDBC whatever the method plan.
        return LoggerType.JDBC;
    }
}
