/*
 * Finds classes that call JDBC statement execute, executeQuery and executeUpdate methods,
 * connection prepareCall and prepareStatement methods and, when enabled, data-source getConnection
 * methods, then wraps each such call site in generated bytecode that calls static PreInvoke and
 * PostInvoke methods on a configurable logger class. Configuration enters through the constructor
 * and configurationChanged. These set the JDBC class names and return-type descriptors, pass
 * database and URL mapping tables to DatabaseInfos, and read the survey and
 * over-instrumentation-protection flags. updateClassPlan scans a class's constant pool for
 * matching method references and, on a hit, attaches this instrumenter's class plan and possibly
 * survey method plans. instrument then walks each method's invoke instructions against the same
 * match table and hands each hit to execute, prepare or getConnection, which share per-method
 * local-variable slot fields.
 */
package com.sydalia.javaperf.sql.plugin;

import com.sydalia.javaperf.instrument.AbstractInstructionFilter;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Opcode;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.conf.DatabaseConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JdbcConfig;
import com.sydalia.javaperf.instrument.conf.JdbcUrlMapping;
import com.sydalia.javaperf.instrument.conf.PlannerConfig;
import com.sydalia.javaperf.instrument.conf.SurveyConfig;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.OverInstrumentationProtectionPlanner;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.sql.DatabaseConfigRuntime;
import com.sydalia.javaperf.sql.DatabaseInfos;
import com.sydalia.javaperf.sql.JdbcUrlMappingRuntime;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Plug-in that instruments calls to JDBC statements, connections and, optionally, data sources
 * so that the calls are logged. When survey or over-instrumentation protection is enabled, the
 * calling methods also get survey instrumentation plans.
 */
public class CallsToJDBCInstrumenter implements Phase1ClassInstrumenter, ConfigurationListener, Planner {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set from SurveyConfig.getSurveyEnabled in configurationChanged and cleared by reset;
	 * together with oipEnabled it decides whether updateClassPlan adds survey method plans to the
	 * calling methods.
	 */
	private boolean	surveyEnabled;
	/**
	 * Becomes true when any configured planner's trimmed class name equals the name of
	 * OverInstrumentationProtectionPlanner; reset clears it.
	 */
	private boolean	oipEnabled;	
	
    /**
     * Dotted package prefix including its trailing dot, for example "java.sql.". The dotted and
     * slash-separated JDBC type names below are built from it by plain concatenation, so the
     * prefix must end with the separator.
     */
    private String sqlPackage;
    /**
     * The same prefix with dots replaced by slashes, as JVM type descriptors need, for example
     * "java/sql/".
     */
    private String sqlPackageInternal;
    /**
     * Dotted type names such as this one are passed to isAssignableTo when matching call owners.
     * The Internal variants only serve to build descriptors.
     */
    private String sqlConnection;
    private String sqlConnectionInternal;
    private String sqlStatement;
    private String sqlStatementInternal;
    private String sqlPreparedStatement;
    private String sqlPreparedStatementInternal;
    /**
     * Only the slash form is kept for CallableStatement and ResultSet, because these types appear
     * solely as return types inside prepareCall and executeQuery descriptors.
     */
    private String sqlCallableStatementInternal;
    private String sqlResultSetInternal;
    /**
     * Dotted extensions prefix, "javax.sql." by default; only the DataSource name derived from it
     * is used in matching.
     */
    private String sqlextPackage;
    private String sqlextDataSource;
    /**
     * False by default. While false, the getConnection branch is skipped in updateClassPlan, in
     * instrument and in the instruction filter.
     */
    private boolean instrumentDataSource;
    /**
     * Class whose static methods the generated code calls, named as the invoke name plus PreInvoke
     * or PostInvoke, for example executeQueryPreInvoke.
     */
    private String loggerClassName;

    /**
     * Local-variable slots in the method currently being rewritten; -1 means not allocated yet.
     * instrument resets them per method and getLocalVariable allocates on first use, so every JDBC
     * call site in one method reuses the same slots.
     */
    private int statementLocalVariable;
    private int loggingLocalVariable;
    private int sqlLocalVariable;
    private int connectionLocalVariable;
    /**
     * One slot per extra argument after the SQL string. Three entries cover the longest option
     * list used, optionsIII.
     */
    private int[] optionLocalVariable = new int[3];
    /**
     * Filled from the instruction context instead of being allocated here; the exception handler
     * code reads the caught exception from it.
     */
    private int exceptionLocalVariable;
    /**
     * Holds the Clock.time value read before the call. It is passed to PostInvoke when survey or
     * OIP accounting is emitted.
     */
    private int startLocalVariable;
    
    /** Class instrumentation plan added to classes that call JDBC. */
    private final ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan = new ClassInstrumenterClassInstrumentationPlan(this, ClientType.CONFIGURATION);
    
    /** Instruction filter instance. */
    private final InstructionFilterImpl filter = new InstructionFilterImpl();

    /** Trace instance. */
    private static Trace trace = Trace.getInstance( CallsToJDBCInstrumenter.class );
    
    /**
     * Default contructor.
     */
    public CallsToJDBCInstrumenter() {
        // The configuration below is statically typed InstrumentConfiguration, so Java overload
        // resolution calls the typed configurationChanged directly, and that overload does not
        // reset. This explicit reset is therefore what installs the defaults.
        reset();

        InstrumentConfiguration configuration = InstrumentConfiguration.getInstance();
        configurationChanged(configuration);
    }
    
    /**
     * Sets the logger classname. By default "com.sydalia.javaperf.sql.SQLLogger" will be used.
     *
     * @param className Class name for logger to use.
     */
    public void setLoggerClassName(String className) {
        // Null restores the default logger class; otherwise the name is trimmed and stored without
        // further checks.
        if(className != null) {
            className = className.trim();
        }
        else {
            className = "com.sydalia.javaperf.sql.SQLLogger";
        }
        loggerClassName = className;
    }

    /**
     * Sets the SQL package. By default "java.sql." will be used.
     *
     * @param sqlPackage SQL package to instrument.
     */
    public void setSQLPackage(String sqlPackage) {
        // Null restores "java.sql."; otherwise the value is trimmed and every derived name and
        // descriptor is rebuilt from it.
        if(sqlPackage != null) {
            sqlPackage = sqlPackage.trim();
        }
        else {
            sqlPackage = "java.sql.";
        }
        this.sqlPackage = sqlPackage;

        // For "java.sql." this gives "java/sql/", so sqlConnectionInternal becomes
        // "java/sql/Connection".
        sqlPackageInternal = sqlPackage.replace('.', '/');
        sqlConnection = sqlPackage + "Connection";
        sqlConnectionInternal = sqlPackageInternal + "Connection";
        sqlStatement = sqlPackage + "Statement";
        sqlStatementInternal = sqlPackageInternal + "Statement";
        sqlPreparedStatement = sqlPackage + "PreparedStatement";
        sqlPreparedStatementInternal = sqlPackageInternal + "PreparedStatement";

        // The prepare and query descriptors embed the JDBC return type, so they must be rebuilt
        // whenever the package changes. With "java.sql.", mod_PS_SIGN2 becomes
        // "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;". These fields are static, so the
        // values from the most recent call apply to every instance.
        mod_PS_SIGN1 = "(Ljava/lang/String;)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN2 = "(Ljava/lang/String;I)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN3 = "(Ljava/lang/String;II)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN4 = "(Ljava/lang/String;III)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN5 = "(Ljava/lang/String;[I)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN6 = "(Ljava/lang/String;[Ljava/lang/String;)L" + sqlPreparedStatementInternal + ";";
        // The CallableStatement name is needed only for the three prepareCall descriptors built
        // right after it.
        sqlCallableStatementInternal = sqlPackageInternal + "CallableStatement";
        mod_PC_SIGN1 = "(Ljava/lang/String;)L" + sqlCallableStatementInternal + ";";
        mod_PC_SIGN2 = "(Ljava/lang/String;II)L" + sqlCallableStatementInternal + ";";
        mod_PC_SIGN3 = "(Ljava/lang/String;III)L" + sqlCallableStatementInternal + ";";

        // executeQuery returns a ResultSet, so both executeQuery descriptors depend on the package
        // as well.
        sqlResultSetInternal = sqlPackageInternal + "ResultSet";
        mod_EQ_SIGN1 = "(Ljava/lang/String;)L" + sqlResultSetInternal + ";";
        mod_EQ_SIGN2 = "()L" + sqlResultSetInternal + ";";
    }

    /**
     * Sets the SQL extensions package. By default "javax.sql." will be used.
     *
     * @param sqlPackage SQL extension package to instrument.
     */
    public void setSQLExtensionsPackage(String sqlPackage) {
        // No descriptor depends on this package, because getConnection is matched with a null
        // descriptor that accepts every overload. Only the DataSource type name is rebuilt.
        if(sqlPackage != null) {
            sqlPackage = sqlPackage.trim();
        }
        else {
            sqlPackage = "javax.sql.";
        }
        sqlextPackage = sqlPackage;
        // For example "javax.sql.DataSource"; call owners are tested for assignability to this
        // name only while instrumentDataSource is true.
        sqlextDataSource = sqlextPackage + "DataSource";
    }

    /**
     * Sets flag to indicate whether or not to instrument DataSource implementors.
     *
     * @param enabled Flag value.
     */
    public void setInstrumentDataSource(boolean enabled) {
        instrumentDataSource = enabled;
    }

    /**
     * Indicates whether the phase 1 instrumenter is to be loaded.
     *
     * @return Value indicating whether loading is enabled. <code>true</code> if enabled;
     * <code>false</code> if otherwise.
     */
    public boolean isEnabled() {
        // Loading does not depend on configuration. Configuration only decides which calls match
        // and whether survey plans are added.
        return true;
    }

    // ConfiguratonListener
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.util.ConfigurationListener#setConfiguration(com.sydalia.javaperf.util.Configuration)
     */
    public void setConfiguration(Configuration configuration) {
    	// Initial configuration and later changes go through the same reset-and-apply path.
    	configurationChanged(configuration);
    }

    /* (non-Javadoc)
     * @see com.sydalia.javaperf.util.ConfigurationListener#configurationChanged(com.sydalia.javaperf.util.Configuration)
     */
    public void configurationChanged(Configuration configuration) {
        // Resetting first makes any setting absent from the new configuration fall back to its
        // default instead of keeping its previous value.
        reset();
        InstrumentConfiguration instrumentConfiguration = null;
        // A configuration of any other type becomes null, which the typed overload treats as
        // nothing to apply, so only the defaults remain.
        if(configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration)configuration;
        }
        configurationChanged(instrumentConfiguration);
    }

    /**
     * Resets plugin state to defaults.
     */
    protected void reset() {
    	// Restores every setting to its default. The class name literals here must stay in step
    	// with the defaults used by the setters.
    	loggerClassName = "com.sydalia.javaperf.sql.SQLLogger";
        sqlPackage = "java.sql.";
        sqlPackageInternal = "java/sql/";
        sqlConnection = sqlPackage + "Connection";
        sqlConnectionInternal = sqlPackageInternal + "Connection";
        sqlStatement = sqlPackage + "Statement";
        sqlStatementInternal = sqlPackageInternal + "Statement";
        sqlPreparedStatement = sqlPackage + "PreparedStatement";
        sqlPreparedStatementInternal = sqlPackageInternal + "PreparedStatement";
        sqlCallableStatementInternal = sqlPackageInternal + "CallableStatement";
        sqlResultSetInternal = sqlPackageInternal + "ResultSet";
        sqlextPackage = "javax.sql.";
        sqlextDataSource = sqlextPackage + "DataSource";
        // Data-source instrumentation and both survey flags start off.
        instrumentDataSource = false;
        surveyEnabled = false;
        oipEnabled = false;

        // The static descriptors are rebuilt from the default package so that a previous
        // setSQLPackage call no longer affects matching.
        mod_PS_SIGN1 = "(Ljava/lang/String;)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN2 = "(Ljava/lang/String;I)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN3 = "(Ljava/lang/String;II)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN4 = "(Ljava/lang/String;III)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN5 = "(Ljava/lang/String;[I)L" + sqlPreparedStatementInternal + ";";
        mod_PS_SIGN6 = "(Ljava/lang/String;[Ljava/lang/String;)L" + sqlPreparedStatementInternal + ";";
        mod_PC_SIGN1 = "(Ljava/lang/String;)L" + sqlCallableStatementInternal + ";";
        mod_PC_SIGN2 = "(Ljava/lang/String;II)L" + sqlCallableStatementInternal + ";";
        mod_PC_SIGN3 = "(Ljava/lang/String;III)L" + sqlCallableStatementInternal + ";";
        mod_EQ_SIGN1 = "(Ljava/lang/String;)L" + sqlResultSetInternal + ";";
        mod_EQ_SIGN2 = "()L" + sqlResultSetInternal + ";";

    }
    
    /**
     * Setup the plugin using the given instrument configuration.
     *
     * @param configuration Configuration to use.
     */
    public void configurationChanged(InstrumentConfiguration configuration) {    	
        // This overload does not reset anything itself; callers that need defaults must call reset
        // first, as the constructor and the Configuration overload do.
        trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter configurationChanged ");

    	// A null configuration or a missing InstrumenterConfig returns after tracing and changes
    	// nothing.
    	if( configuration == null ) return;
    	
    	InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
    	if( instrumenterConfig == null ) return;
    	
        trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter configurationChanged configuration.getInstrumenterConfig() ");

        // the databases and URL mappings of the JDBC configuration go to the runtime's DatabaseInfos
        JdbcConfig jdbcConfig = instrumenterConfig.getJdbcConfig();
        // Each DatabaseConfig and JdbcUrlMapping is copied field by field into its runtime
        // counterpart in array order, and both arrays go to DatabaseInfos in one call. This block
        // runs before the survey checks, so it is applied even when the configuration has no
        // SurveyConfig.
        if (jdbcConfig != null) {
            DatabaseConfig[] databases = jdbcConfig.getDatabaseConfig();
            DatabaseConfigRuntime[] databasesRuntime = new DatabaseConfigRuntime[databases.length];
            for (int i = 0; i < databases.length; i++) {
                databasesRuntime[i] = new DatabaseConfigRuntime(databases[i].getProductName(),
                        databases[i].getDatabaseProductName(), databases[i].getProductCode(), databases[i].getQuery());
            }
            JdbcUrlMapping[] mappings = jdbcConfig.getJdbcUrlMapping();
            JdbcUrlMappingRuntime[] mappingsRuntime = new JdbcUrlMappingRuntime[mappings.length];
            for (int i = 0; i < mappings.length; i++) {
                mappingsRuntime[i] = new JdbcUrlMappingRuntime(mappings[i].getJdbcUrl(), mappings[i].getProductName(),
                        mappings[i].getDatabaseServer(), mappings[i].getDatabaseName());
            }
            DatabaseInfos.setConfiguration(databasesRuntime, mappingsRuntime);
        }

    	
    	SurveyConfig surveyConfig = instrumenterConfig.getSurveyConfig();
    	// Without a SurveyConfig the planner list is not read, so surveyEnabled and oipEnabled
    	// keep their current values.
    	if( surveyConfig == null ) return;

    	surveyEnabled = surveyConfig.getSurveyEnabled();
        trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter configurationChanged surveyConfig.getSurveyEnabled()== " + surveyEnabled);
    	
    	PlannerConfig[] plannerConfig = instrumenterConfig.getPlannerConfig();
    	if( plannerConfig == null ) return;

    	// Stops at the first planner whose trimmed class name equals
    	// OverInstrumentationProtectionPlanner's name; trimming lets surrounding whitespace in the
    	// configuration still match. This method only ever sets oipEnabled to true, so a true
    	// value survives until the next reset.
    	for (int i = 0; i < plannerConfig.length; i++) {
            if( oipEnabled ) break;
            trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter found plannerConfig = "+plannerConfig[i].getClassName().trim());
            if(OverInstrumentationProtectionPlanner.class.getName().equals(plannerConfig[i].getClassName().trim())) {
            	oipEnabled=true;
            }
		}
        trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter configurationChanged oipEnabled== " + oipEnabled);
    	
    }

    /**
     * Planner step that decides, from the constant pool alone, whether a class references any
     * targeted JDBC method. On a hit it attaches the class instrumentation plan and returns true;
     * otherwise it returns false with no plan changes.
     */
    public boolean updateClassPlan(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle) {    
    	ByteCode byteCode;
    	ClassPlan classPlan;
    	
    	
    	// Ignored classes, a missing class handle or missing bytecode all give false before any
    	// scanning.
    	if(instrumenterContext.isIgnored()) return false;
    	if (classInstanceHandle == null) return false;

		byteCode = instrumenterContext.getByteCode();
		if( byteCode == null ) return false;
    	
    	// Classes that are themselves assignable to Connection or Statement are never planned, so
    	// calls these implementations make on their own types are not wrapped.
    	boolean matches = classInstanceHandle.isAssignableTo(sqlConnection);
    	matches = matches || classInstanceHandle.isAssignableTo(sqlStatement);
    	if (matches) return false;
    	
    	matches = false;

        // Constant pool indexes run from 1 to count-1, since index 0 is unused in the class file
        // format. The loop keeps scanning after a hit, but matches is only ever set to true inside
        // it, so one matching reference is enough.
        int count = byteCode.getConstantPoolCount();
        for(int index = 1; index < count; index++) {
            int type = byteCode.getConstantTag(index);
            switch(type) {
                // CONSTANT_Methodref and CONSTANT_InterfaceMethodref
                case 10: 
                case 11: {
                    // cls comes from the constant pool in slash form; matches converts it to dots
                    // before resolving it.
                    String cls = byteCode.getClass(index);
                    int ntindex = byteCode.getNameAndTypeIndex(index);
                    String method = byteCode.getName(ntindex);
                    String sig = byteCode.getDescriptor(ntindex);
                    // Each test compares the method name and descriptor as text, then resolves the
                    // owner class and tests assignability. A call through a subclass or
                    // implementation of Statement therefore also counts, not only calls naming the
                    // interface.
                    if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE, E_SIGN1 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE, E_SIGN2 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE, E_SIGN3 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE, E_SIGN4 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE_QUERY,mod_EQ_SIGN1 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE_UPDATE,EU_SIGN1 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE_UPDATE,EU_SIGN2 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE_UPDATE,EU_SIGN3 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlStatement, EXECUTE_UPDATE,EU_SIGN4 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlPreparedStatement, EXECUTE, E_SIGN5)) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlPreparedStatement, EXECUTE_QUERY, mod_EQ_SIGN2)) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlPreparedStatement, EXECUTE_UPDATE, EU_SIGN5)) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_CALL,mod_PC_SIGN1 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_CALL,mod_PC_SIGN2 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_CALL,mod_PC_SIGN3 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN1 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN2 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN3 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN4 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN5 )) {
                        matches = true;
                    }
                    else if (matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN6 )) {
                        matches = true;
                    }
                    else if (instrumentDataSource && matches(instrumenterContext, classInstanceHandle, cls, method, sig, sqlextDataSource, GET_CONNECTION, null )) {
                        matches = true;
                    }
                    break;
                }
            }

        }
        // The class plan is created if needed, and the same plan instance, held in a field, is
        // added to every matching class.
        if( matches ) {
            classPlan = instrumenterContext.getClassPlan(true);
            classPlan.addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
            // Survey method plans are added only when survey or OIP was configured; the number
            // added is traced at diagnostic level.
            if( surveyEnabled || oipEnabled ) {
                int cnt = addSurveyCalleeMethodPlanToCalleeMethodOfJDBCCall(byteCode, instrumenterContext , classInstanceHandle);
                if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                    trace.log(TraceLevel.DIAGNOSTIC, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                    trace.log(TraceLevel.DIAGNOSTIC, "CallsToJDBCInstrumenter added "+cnt+" Callee SurveyPlan(s) to class="+instrumenterContext.getClassName());
            }
            
        }
    	
        return matches;
    }
    
    
    /**
     * Walks the instructions of every method in the class. Each method with at least one invoke
     * that the filter accepts gets a survey plan through the helper. Returns the number of plans
     * added.
     */
    private int addSurveyCalleeMethodPlanToCalleeMethodOfJDBCCall(ByteCode byteCode, InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle) {
        int methodcount = byteCode.getMethodCount();
    	int retval = 0;
        String cls = null;
        String mth = null;
        String sig = null;
        ByteCode.InstructionIterator bci;
        // A fresh filter instance; it reads this instrumenter's current package names and
        // data-source flag, so it accepts the same calls that instrument later rewrites.
        InstructionFilterImpl filter = new InstructionFilterImpl();

        String className = instrumenterContext.getClassName();
        String method    = null;
        String signature = null;
        for (int i = 0; i < methodcount; i++) {
        	method = byteCode.getMethodName(i);
        	signature = byteCode.getMethodDescriptor(i);
        	String calleemth = className+"."+method+signature;
        	
        	bci = byteCode.getInstructionIterator(i);
        	
        	// Methods for which no instruction iterator is available are skipped.
        	if (bci == null) continue;

        	boolean instrument = false;
        	// The do-while inspects the current instruction before advancing. continue jumps to
        	// the loop condition, so instructions without an invoke class just advance. The loop
        	// ends at the first accepted invoke, so at most one plan is requested per method.
        	do {
                cls = bci.getInvokeClassName();
                if (cls == null) continue;
                mth = bci.getInvokeMethodName();
                sig = bci.getInvokeSignature();
                // The filter is given a null opcode and method context and a dotted class name;
                // its accept method reads only the instrumenter context and the names.
                if (filter.accept(null, instrumenterContext, null, cls.replace('/', '.'), mth, sig)) {
                	instrument = true; 
                }
        	} while (bci.next() && !instrument);
        	if (instrument) {
            	// Passes indexValid true with index i, so only the method at that index gets a
            	// plan. This relies on the bytecode's method order matching the instrumented
            	// handle's method order.
            	retval += addSurveyCalleeMethodPlanToOneOrMoreCalleeMethodOfJDBCCall(instrumenterContext, classInstanceHandle, true, i);
            }
         
        }

        return retval;
    	
	}

    /**
     * With indexValid false every method of the class receives a survey plan; with true only the
     * method whose index equals indexValue does. The loop still visits every method, and it
     * returns the count added, which is 0 or 1 when indexValid is true.
     */
    private int addSurveyCalleeMethodPlanToOneOrMoreCalleeMethodOfJDBCCall(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle, boolean indexValid, int indexValue) {
    	int retval = 0;
        MethodPlan methodPlan = null;
        
        String className = instrumenterContext.getClassName();
        InstrumentedClassInstanceHandle icihandle = instrumenterContext.getInstrumentedClassInstanceHandle(true);
        // Without an instrumented class handle there are no method indexes to plan, so a warning
        // is logged and 0 is returned.
        if( icihandle == null ) {
            trace.log(TraceLevel.WARNING, this, "class_not_found", className);
            return retval;
        }
        
        
        ClassPlan classPlan = null;
        
        int methodCount = icihandle.getMethodCount();
        
        for (int index = 0; index < methodCount; ++index) {
            methodPlan = null;
            // The class plan is fetched once, on the first iteration, and reused. If it is
            // unavailable the method returns before any plan is added.
            if( classPlan == null ) {
                classPlan = instrumenterContext.getClassPlan(true);
                if( classPlan == null ) {
                    trace.log(TraceLevel.WARNING, this, "class_not_found", className);
                    return retval;
                }
            }
            
            methodPlan = classPlan.getMethodPlan(index, true);
            // A null method plan is only logged at warning level, and the loop moves on to the
            // next index.
            if( methodPlan == null ) {
                trace.log(TraceLevel.WARNING, this, "null", new Object[] { "methodPlan", className, icihandle.getMethodName(index), icihandle.getSignature(index) });
            }
            else 
                if( !indexValid ) {
                    methodPlan.addMethodInstrumentationPlan(getSurveyMethodInstrumentationPlan());
                    ++retval;
                }
                else 
                    if( indexValid && indexValue == index ) {
                        methodPlan.addMethodInstrumentationPlan(getSurveyMethodInstrumentationPlan());
                        ++retval;
                    }
        }

        return retval;
    }
    
    /**
     * Each survey plan gets its own OverInstrumentationProtectionPlanner instance and is tagged as
     * owned by the configuration client.
     */
    private SurveyMethodInstrumentationPlan getSurveyMethodInstrumentationPlan() {
        OverInstrumentationProtectionPlanner sp = new OverInstrumentationProtectionPlanner();
        return new SurveyMethodInstrumentationPlan(sp, ClientType.CONFIGURATION);
    }
    
    /**
     * Constant-pool form of the match test: method name first, then the descriptor (a null target
     * accepts any), then the owner class, resolved by dotted name and tested with isAssignableTo.
     * An owner that cannot be resolved is logged as an error and counts as no match.
     */
    private boolean matches(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle, 
         String cls, String mth, String sig, String classnameTargeted, String methodTargeted, String signatureTargeted) 
    {
        if (!methodTargeted.equals(mth))
            return false;

        if (signatureTargeted == null || signatureTargeted.equals(sig)) {
        	// Constant pool class names use slashes, while class handles are looked up by dotted
        	// name.
        	cls = cls.replace('/', '.');
        	ClassInstanceHandle cih = instrumenterContext.getClassInstanceHandle(cls, true);
        	if( cih == null ) {
                trace.log(TraceLevel.ERROR, this, "class_not_found", cls);
                return false;
        	}
        	else 
        	    return cih.isAssignableTo(classnameTargeted);
        } else {
            return false;
        }
    }

    /**
     * Synchronized because the slot fields are shared scratch state for the method being
     * rewritten; concurrent calls would overwrite each other's slot indexes.
     */
    public synchronized void instrument(ClassInstrumenterContext context) {
        // Get instrumented class instance handle.
        InstrumenterContext instrumenterContext = context.getInstrumenterContext();
        ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);

        // Nothing is done when the class handle is unavailable.
        if( classInstanceHandle == null ) return;
        
        trace.log(TraceLevel.DEBUG, this, "instrument classInstanceHandle = "+classInstanceHandle.getClassName() + " -> " + classInstanceHandle.toString());

        // Uses the instrumented handle already attached to the class if there is one, otherwise
        // obtains one from the context. It is attached back to the class only after a method has
        // been modified.
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = 
                classInstanceHandle.getInstrumentedClassInstanceHandle();
        
        if( instrumentedClassInstanceHandle == null ) {
        	instrumentedClassInstanceHandle = context.getInstrumenterContext().getInstrumentedClassInstanceHandle(true);
        }

        trace.log(TraceLevel.DEBUG, this, "instrument instrumentedClassInstanceHandle = "+instrumentedClassInstanceHandle);
        	
        // Iterate through methods.
        Iterator methodIterator = context.getMethodInstrumenterContexts();
        while(methodIterator.hasNext()) {
            MethodInstrumenterContext method = (MethodInstrumenterContext)methodIterator.next();

            // A new JDBC marker is created for each method. Methods for which isInstrumented
            // already reports it are skipped, and the marker is recorded only once a method has
            // actually been modified.
            Custom instrumentation = new Custom("JDBC");
            if(method == null || method.isInstrumented(instrumentation)) {
                continue;
            }

            boolean modified = false;
            trace.log(TraceLevel.DEBUG, this, "instrument method = "+method.getMethodName()+" "+method.getSignature());

            // Reset local variable handles.
            statementLocalVariable = -1;
            // Every slot handle returns to -1 so that getLocalVariable allocates fresh locals in
            // this method instead of reusing slot numbers that belong to the previous method.
            loggingLocalVariable = -1;
            sqlLocalVariable = -1;
            connectionLocalVariable = -1;
            for(int index = 0; index < optionLocalVariable.length; index++) {
                optionLocalVariable[index] = -1;
            }
            exceptionLocalVariable = -1;
            startLocalVariable = -1;

            // Iterate through invoke instructions.
            Iterator instructionIterator = method.getInvokeInstructionInstrumenterContexts(new InstructionFilterImpl());
            // The iterator is given a new filter, so the instructions it yields are the accepted
            // invokes. The chain below repeats the same table to pick the builder, the invoke name
            // and the extra argument types.
            while(instructionIterator.hasNext()) {
                InstructionInstrumenterContext instruction =
                    (InstructionInstrumenterContext)instructionIterator.next();

                // A failure while rewriting one call site is logged and the loop continues.
                // modified is set only after a builder returns, so earlier successful call sites
                // in the same method are still committed.
                try {
                    // Handle invoke instructions.
                    if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE, E_SIGN1)) {
                        // hasArguments true means the SQL string sits on the stack below any
                        // options; null options means the invoke has no arguments after the SQL.
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE, true, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE, E_SIGN2)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE, true, optionsI);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE, E_SIGN3)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE, true, options$I);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE, E_SIGN4)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE, true, options$String);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE_QUERY, mod_EQ_SIGN1)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_QUERY, true, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE_UPDATE, EU_SIGN1)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_UPDATE, true, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE_UPDATE, EU_SIGN2)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_UPDATE, true, optionsI);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE_UPDATE, EU_SIGN3)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_UPDATE, true, options$I);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlStatement, EXECUTE_UPDATE, EU_SIGN4)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_UPDATE, true, options$String);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlPreparedStatement, EXECUTE, E_SIGN5)) {
                        // PreparedStatement's no-argument forms pass hasArguments false, so no SQL
                        // local is allocated or stored and the logger receives only the class name
                        // and the statement.
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE, false, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlPreparedStatement, EXECUTE_QUERY, mod_EQ_SIGN2)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_QUERY, false, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlPreparedStatement, EXECUTE_UPDATE, EU_SIGN5)) {
                        execute(instrumentedClassInstanceHandle, method, instruction, EXECUTE_UPDATE, false, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_CALL,mod_PC_SIGN1)) {
                        // prepare handles the Connection methods; the options arrays give the ints
                        // or arrays that follow the SQL string, for example optionsII for
                        // prepareCall(String, int, int).
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_CALL, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_CALL,mod_PC_SIGN2)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_CALL, optionsII);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_CALL,mod_PC_SIGN3)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_CALL, optionsIII);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN1)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, null);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN2)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, optionsI);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN3)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, optionsII);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN4)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, optionsIII);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN5)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, options$I);
                        modified = true;
                    }
                    else if(matches(instrumenterContext, instruction,
                            sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN6)) {
                        prepare(instrumentedClassInstanceHandle, method, instruction, PREPARE_STATEMENT, options$String);
                        modified = true;
                    }
                    else if(instrumentDataSource && matches(instrumenterContext, instruction,
                        sqlextDataSource, GET_CONNECTION, null)) {
                        // getConnection needs no option types because the original arguments stay
                        // on the stack while the logger is called.
                        getConnection(instrumentedClassInstanceHandle, method, instruction);
                        modified = true;
                    }
                }
                catch(Throwable t) {
                    // The error message names the rewritten method and the invoked method so the
                    // failing call site can be found; only the first stack frame is logged
                    // separately.
                    String classMethod = classInstanceHandle.getClassName()+"."+method.getMethodName()+" "+method.getSignature();
                    String invokeStr = instruction.getClassName()+"."+instruction.getMethodName();
                    trace.log(TraceLevel.ERROR, "Exception occurred in JDBC instrumentation of "+classMethod+" invoking "+invokeStr, t);
                    trace.log(TraceLevel.ERROR, t.toString()+"\n"+(t.getStackTrace())[0].toString(), t);
                }
            }


            // Commit instrumentation.
            if(modified) {
                // Attaches the handle, records the JDBC marker, then commits. A method with no
                // matched call sites is left untouched.
                classInstanceHandle.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
                method.addInstrumentation(instrumentation);
                method.commit();
            }

        }

    }

    /**
     * Handles instrumentation of execute(...), executeQuery(...) and executeUpdate(...) methods.
     *
     * @param instrumentedClassInstanceHandle Instrumented class instance handle.
     * @param methodInstrumenterContext Method instrumenter context.
     * @param instructionInstrumenterContext Instruction instrumenter context.
     * @param type Type of invoke.
     * @param hasArguments Whether the invoke takes an SQL string.
     * @param arguments Types of the further arguments.
     */
    private void execute(
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
        MethodInstrumenterContext methodInstrumenterContext,
        InstructionInstrumenterContext instructionInstrumenterContext,
        String type, boolean hasArguments, String[] arguments) {

        // Get local variables.

        statementLocalVariable = getLocalVariable(methodInstrumenterContext, statementLocalVariable,
            "statement", "Ljava/lang/Object;");

        // The call's arguments are popped into locals so they can be passed to the logger and then
        // pushed again for the real call. The statement slot is allocated just above; the SQL slot
        // is allocated only when the invoke takes a String.
        if( hasArguments ) {
            sqlLocalVariable = getLocalVariable(methodInstrumenterContext, sqlLocalVariable, "sql",
                "Ljava/lang/String;");
        }

        // length is 0 when there are no options. Each option slot is typed by its descriptor, for
        // example "I" or "[I", and optionLocalVariable has room for three.
        int length = arguments == null ? 0 : arguments.length;
        for(int index = 0; index < length; index++) {
            optionLocalVariable[index] =
                getLocalVariable(methodInstrumenterContext, optionLocalVariable[index],
                  "option"+index, arguments[index]);
        }

        // Byte local for the flag returned by PreInvoke. It is allocated even when no flag is
        // produced, because allocation happens before the OIP and logging checks.
        loggingLocalVariable = getLocalVariable(methodInstrumenterContext, loggingLocalVariable,
            "logging", "B");

        // The caught exception is read from the local that the instruction context supplies for
        // its handler.
        exceptionLocalVariable = instructionInstrumenterContext.getExceptionLocalVariable();

        // Start instrumentation.

        StringBuffer signature = new StringBuffer();
        signature.setLength(0);
        // PreInvoke returns a byte flag when OIP or conditional logging is enabled, and void
        // otherwise. The flag is stored and handed to both PostInvoke calls so they receive the
        // value PreInvoke produced.
        String returnType = "V";
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            returnType = "B";
        }
        
        CodeBuilder prologue = instructionInstrumenterContext.getPrologueCodeBuilder();

        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            // Survey timing is emitted only while the instruction context is not yet marked
            // survey-instrumented. That mark is set near the end of this method, so all three
            // survey blocks in this call agree.
            startLocalVariable = getLocalVariable(methodInstrumenterContext, startLocalVariable, "start", "I");

            // Reads Clock.time into the start local before the call; both PostInvoke calls receive
            // it as their last int argument.
            prologue.getstatic("com.sydalia.javaperf.runtime.Clock", "time", "I");
            prologue.istore(startLocalVariable);
            
            // With correlation enabled, the callee index is written into the call field of the
            // method's CallCorrelation object before the call.
            if( instructionInstrumenterContext.isCorrelationEnabled() ) {
                prologue.aload(instructionInstrumenterContext.getCallCorrelationLocalVariable());
                prologue.push(instructionInstrumenterContext.getCalleeIndex());
                prologue.putfield("com.sydalia.javaperf.runtime.CallCorrelation", "call", "I");
            }
        }
        // At the call site the stack holds the statement, then the SQL, then the options with the
        // last one on top, so stores run from the last option back to the statement. For
        // execute(String, int) the order is istore option0, astore sql, astore statement.
        for(int index = length - 1; index >= 0; index--) {
            char c = arguments[index].charAt(0);
            if(c == '[' || c == 'L') {
                prologue.astore(optionLocalVariable[index]);
            }
            else {
                prologue.istore(optionLocalVariable[index]);
            }
        }
        if( hasArguments ) {
            prologue.astore(sqlLocalVariable);
        }
        prologue.astore(statementLocalVariable);

        // The PreInvoke arguments and their descriptor are built in step, one append per push.
        // With nothing enabled and a SQL string, the call is executePreInvoke with
        // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V".
        prologue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        prologue.aload(statementLocalVariable);
        signature.append("Ljava/lang/Object;");

        if( hasArguments ) {
            prologue.aload(sqlLocalVariable);
            signature.append("Ljava/lang/String;");
        }

        // OIP -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ) {
            // OIP alone adds the metrics handle plus method and callee indexes. With every option
            // on, the descriptor grows to
            // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Lcom/sydalia/javaperf/runtime/MetricsClassHandle;II[BI[II)B".
            prologue.getstatic(instructionInstrumenterContext.getMetricsClassHandleFieldref());
            signature.append("Lcom/sydalia/javaperf/runtime/MetricsClassHandle;");

            // The method index and callee index identify this call site to the logger.
            prologue.push(instructionInstrumenterContext.getMethodIndex());
            signature.append("I");

            prologue.push(instructionInstrumenterContext.getCalleeIndex());
            signature.append("I");
        }

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // The conditionals byte array and its base offset let the logger read this call site's
            // switches.
            prologue.aload(instructionInstrumenterContext.getConditionalsLocalVariable());
            signature.append("[B");
  
            prologue.push(instructionInstrumenterContext.getConditionalBaseOffset());
            signature.append("I");
        }
        
        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            // The accumulators int array and its base offset receive survey counts for this call
            // site.
            prologue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");

            prologue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");
        }

        // The logger class must declare a static method with exactly this name and descriptor;
        // otherwise the rewritten call throws NoSuchMethodError when it is reached.
        prologue.invokestatic(loggerClassName, type+"PreInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // The flag returned by PreInvoke is kept so that both PostInvoke paths can pass it on.
            prologue.istore(loggingLocalVariable);
        }

        // The original arguments are pushed again in their original order, so the invoke that
        // follows the prologue finds its operands exactly as before.
        prologue.aload(statementLocalVariable);
        if( hasArguments ) {
            prologue.aload(sqlLocalVariable);
        }
        for(int index = 0; index < length; index++) {
            char c = arguments[index].charAt(0);
            if(c == '[' || c == 'L') {
                prologue.aload(optionLocalVariable[index]);
            }
            else {
                prologue.iload(optionLocalVariable[index]);
            }
        }

        // ... on exit ...
        signature.setLength(0);
        // The epilogue runs after a normal return. The invoke's result stays on the stack under
        // the logger's arguments, and the void PostInvoke consumes only what is pushed here.
        returnType = "V";

        CodeBuilder epilogue = instructionInstrumenterContext.getEpilogueCodeBuilder();

        epilogue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        epilogue.aload(statementLocalVariable);
        signature.append("Ljava/lang/Object;");

        if( hasArguments ) {
            epilogue.aload(sqlLocalVariable);
            signature.append("Ljava/lang/String;");
        }

        // OIP / Logging ... on exit
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // PostInvoke receives the flag that PreInvoke returned for this call.
            epilogue.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exit
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            epilogue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
            
            epilogue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            // With survey only, the normal-exit descriptor is
            // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;[III)V", the last int being
            // the start time.
            epilogue.iload(startLocalVariable);
            signature.append("I");
        }

        epilogue.invokestatic(loggerClassName, type+"PostInvoke",
            "("+signature+")"+returnType);

        // ... on exception ...
        signature.setLength(0);
        returnType = "V";

        // The handler calls the same PostInvoke name with a Throwable after the SQL string, so the
        // logger needs an overload such as
        // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Throwable;)V".
        CodeBuilder handler = instructionInstrumenterContext.getExceptionHandlerCodeBuilder();

        handler.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        handler.aload(statementLocalVariable);
        signature.append("Ljava/lang/Object;");

        if( hasArguments ) {
            handler.aload(sqlLocalVariable);
            signature.append("Ljava/lang/String;");
        }

        handler.aload(exceptionLocalVariable);
        signature.append("Ljava/lang/Throwable;");
        
        // OIP / Logging ... on exception
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            handler.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exception
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {

            handler.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
                
            handler.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            handler.iload(startLocalVariable);
            signature.append("I");
        }

        handler.invokestatic(loggerClassName, type+"PostInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging
        if( !instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() &&
            !instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // Records how this callee is logged: a FixedCaller when PreInvoke returns void, a
            // ConditionalCaller when it returns the flag. Both describe the same logger methods.
            methodInstrumenterContext.addInstrumentation(new FixedCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, type+"PreInvoke", type+"PostInvoke", "JDBC")));
        }
        else {
            methodInstrumenterContext.addInstrumentation(new ConditionalCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, type+"PreInvoke", type+"PostInvoke", "JDBC")));            
        }

        // The context is marked only after all three builders have emitted survey code, so later
        // passes over the same context skip the timing and accumulator arguments.
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            instructionInstrumenterContext.setSurveyInstrumented();
        }

        // The instruction is committed before the conditionals are set, so the callee index
        // already refers to emitted code.
        instructionInstrumenterContext.commit();

        // Enable logging for this callee by default.
        instrumentedClassInstanceHandle.setDefaultCallerConditional(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);

        // Logging for this call site is both defaulted and enabled as a configuration-owned
        // conditional, keyed by method index and callee index.
        instrumentedClassInstanceHandle.setConditionalEnabled(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);
    }

    /**
     * Handles instrumentation of prepareCall(...) and prepareStatement(...) methods.
     *
     * @param instrumentedClassInstanceHandle Instrumented class instance handle.
     * @param methodInstrumenterContext Method instrumenter context.
     * @param instructionInstrumenterContext Instruction instrumenter context.
     * @param type Type of invoke.
     * @param arguments Types of arguments.
     */
    private void prepare(
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
        MethodInstrumenterContext methodInstrumenterContext,
        InstructionInstrumenterContext instructionInstrumenterContext,
        String type, String[] arguments) {

        // Get local variables.

        connectionLocalVariable =
            getLocalVariable(methodInstrumenterContext, connectionLocalVariable, "connection",
                "Ljava/lang/Object;");
        // Every prepare form takes a SQL string, so the SQL slot is allocated unconditionally. The
        // statement slot receives the returned PreparedStatement or CallableStatement in the
        // epilogue.
        sqlLocalVariable = getLocalVariable(methodInstrumenterContext, sqlLocalVariable, "sql",
            "Ljava/lang/String;");

        statementLocalVariable = getLocalVariable(methodInstrumenterContext, statementLocalVariable,
            "statement", "Ljava/lang/Object;");

        // Up to three option slots, for forms such as prepareStatement(String, int, int, int).
        int length = arguments == null ? 0 : arguments.length;
        for(int index = 0; index < length; index++) {
            optionLocalVariable[index] =
                getLocalVariable(methodInstrumenterContext, optionLocalVariable[index],
                  "option"+index, arguments[index]);
        }

        loggingLocalVariable = getLocalVariable(methodInstrumenterContext, loggingLocalVariable,
            "logging", "B");

        exceptionLocalVariable = instructionInstrumenterContext.getExceptionLocalVariable();

        // Start instrumentation.

        StringBuffer signature = new StringBuffer();
        signature.setLength(0);
        String returnType = "V";
        // Same return-type rule as in execute: a byte flag only with OIP or conditional logging.
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            returnType = "B";
        }

        CodeBuilder prologue = instructionInstrumenterContext.getPrologueCodeBuilder();

        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            // Same survey timing and correlation setup as in execute, guarded by the same
            // survey-instrumented check.
            startLocalVariable = getLocalVariable(methodInstrumenterContext, startLocalVariable, "start", "I");

            prologue.getstatic("com.sydalia.javaperf.runtime.Clock", "time", "I");
            prologue.istore(startLocalVariable);
            
            if( instructionInstrumenterContext.isCorrelationEnabled() ) {
                prologue.aload(instructionInstrumenterContext.getCallCorrelationLocalVariable());
                prologue.push(instructionInstrumenterContext.getCalleeIndex());
                prologue.putfield("com.sydalia.javaperf.runtime.CallCorrelation", "call", "I");
            }
        }
        // For prepareStatement(String, int, int) the stores are istore option1, istore option0,
        // astore sql, astore connection, undoing the stack from the top.
        for(int index = length - 1; index >= 0; index--) {
            char c = arguments[index].charAt(0);
            if(c == '[' || c == 'L') {
                prologue.astore(optionLocalVariable[index]);
            }
            else {
                prologue.istore(optionLocalVariable[index]);
            }
        }
        prologue.astore(sqlLocalVariable);
        prologue.astore(connectionLocalVariable);

        // PreInvoke receives the class name, connection and SQL. With nothing enabled the call is
        // prepareStatementPreInvoke with
        // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V".
        prologue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        prologue.aload(connectionLocalVariable);
        signature.append("Ljava/lang/Object;");

        prologue.aload(sqlLocalVariable);
        signature.append("Ljava/lang/String;");

        // OIP -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ) {
            prologue.getstatic(instructionInstrumenterContext.getMetricsClassHandleFieldref());
            signature.append("Lcom/sydalia/javaperf/runtime/MetricsClassHandle;");

            prologue.push(instructionInstrumenterContext.getMethodIndex());
            signature.append("I");

            prologue.push(instructionInstrumenterContext.getCalleeIndex());
            signature.append("I");
        }

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            prologue.aload(instructionInstrumenterContext.getConditionalsLocalVariable());
            signature.append("[B");
  
            prologue.push(instructionInstrumenterContext.getConditionalBaseOffset());
            signature.append("I");
        }
        
        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            prologue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");

            prologue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");
        }

        prologue.invokestatic(loggerClassName, type+"PreInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            prologue.istore(loggingLocalVariable);
        }

        // Connection, SQL and options are pushed again in their original order for the real
        // prepare call.
        prologue.aload(connectionLocalVariable);
        prologue.aload(sqlLocalVariable);
        for(int index = 0; index < length; index++) {
            char c = arguments[index].charAt(0);
            if(c == '[' || c == 'L') {
                prologue.aload(optionLocalVariable[index]);
            }
            else {
                prologue.iload(optionLocalVariable[index]);
            }
        }

        // ... on exit ...
        signature.setLength(0);
        returnType = "V";

        CodeBuilder epilogue = instructionInstrumenterContext.getEpilogueCodeBuilder();

        // On normal return the new statement is on top of the stack. It is stored so it can be
        // passed to the logger, then reloaded at the end, which leaves the stack as the original
        // call left it.
        epilogue.astore(statementLocalVariable);

        epilogue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        epilogue.aload(connectionLocalVariable);
        signature.append("Ljava/lang/Object;");

        // PostInvoke gets the statement between the connection and the SQL, for example
        // "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V" with
        // nothing enabled.
        epilogue.aload(statementLocalVariable);
        signature.append("Ljava/lang/Object;");

        epilogue.aload(sqlLocalVariable);
        signature.append("Ljava/lang/String;");

        // OIP / Logging ... on exit
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            epilogue.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exit
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            epilogue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
            
            epilogue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            epilogue.iload(startLocalVariable);
            signature.append("I");
        }

        epilogue.invokestatic(loggerClassName, type+"PostInvoke",
            "("+signature+")"+returnType);

        // Pushes the returned statement back, so the code after the call still finds it on the
        // stack.
        epilogue.aload(statementLocalVariable);

        // ... on exception ...
        signature.setLength(0);
        returnType = "V";

        CodeBuilder handler = instructionInstrumenterContext.getExceptionHandlerCodeBuilder();

        // On exception no statement was returned, so the handler passes the class name,
        // connection, SQL and the caught Throwable.
        handler.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        handler.aload(connectionLocalVariable);
        signature.append("Ljava/lang/Object;");

        handler.aload(sqlLocalVariable);
        signature.append("Ljava/lang/String;");

        handler.aload(exceptionLocalVariable);
        signature.append("Ljava/lang/Throwable;");
        
        // OIP / Logging ... on exception
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            handler.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exception
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {

            handler.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
            
            handler.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            handler.iload(startLocalVariable);
            signature.append("I");
        }

        handler.invokestatic(loggerClassName, type+"PostInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging
        if( !instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() &&
            !instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // FixedCaller or ConditionalCaller, chosen by the same rule as in execute.
            methodInstrumenterContext.addInstrumentation(new FixedCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, type+"PreInvoke", type+"PostInvoke", "JDBC")));
        }
        else {
            methodInstrumenterContext.addInstrumentation(new ConditionalCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, type+"PreInvoke", type+"PostInvoke", "JDBC")));            
        }

        // Marks the context after all three builders have used the survey check.
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
               instructionInstrumenterContext.isSurveyEnabled() ) &&
               (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
             instructionInstrumenterContext.setSurveyInstrumented();
        }

        instructionInstrumenterContext.commit();

        // Enable logging for this callee by default.
        instrumentedClassInstanceHandle.setDefaultCallerConditional(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);

        // Logging for this prepare call site is defaulted and enabled as a configuration-owned
        // conditional.
        instrumentedClassInstanceHandle.setConditionalEnabled(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);
    }
    /**
     * Handles instrumentation of DataSource.getConnection() methods.
     *
     * @param instrumentedClassInstanceHandle Instrumented class instance handle.
     * @param methodInstrumenterContext Method instrumenter context.
     * @param instructionInstrumenterContext Instruction instrumenter context.
     */
    private void getConnection(
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
        MethodInstrumenterContext methodInstrumenterContext,
        InstructionInstrumenterContext instructionInstrumenterContext) {

        // Get local variables.

        connectionLocalVariable =
            getLocalVariable(methodInstrumenterContext, connectionLocalVariable, "connection",
                "Ljava/lang/Object;");
        // Connection, SQL and statement slots are allocated as in prepare. In the code below the
        // statement slot holds the Connection returned by getConnection.
        sqlLocalVariable = getLocalVariable(methodInstrumenterContext, sqlLocalVariable, "sql",
            "Ljava/lang/String;");

        statementLocalVariable = getLocalVariable(methodInstrumenterContext, statementLocalVariable,
            "statement", "Ljava/lang/Object;");

        loggingLocalVariable = getLocalVariable(methodInstrumenterContext, loggingLocalVariable,
            "logging", "B");

        exceptionLocalVariable = instructionInstrumenterContext.getExceptionLocalVariable();

        // Start instrumentation.

        StringBuffer signature = new StringBuffer();
        signature.setLength(0);
        String returnType = "V";
        // Same return-type rule: a byte flag only with OIP or conditional logging.
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            returnType = "B";
        }

        CodeBuilder prologue = instructionInstrumenterContext.getPrologueCodeBuilder();

        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            startLocalVariable = getLocalVariable(methodInstrumenterContext, startLocalVariable, "start", "I");

            prologue.getstatic("com.sydalia.javaperf.runtime.Clock", "time", "I");
            prologue.istore(startLocalVariable);
            
            if( instructionInstrumenterContext.isCorrelationEnabled() ) {
                prologue.aload(instructionInstrumenterContext.getCallCorrelationLocalVariable());
                prologue.push(instructionInstrumenterContext.getCalleeIndex());
                prologue.putfield("com.sydalia.javaperf.runtime.CallCorrelation", "call", "I");
            }
        }

        // The getConnection arguments are not stored. PreInvoke's arguments are pushed above them
        // and consumed by the call, so getConnection() and getConnection(user, password) both keep
        // their operands.
        prologue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        // OIP -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ) {
            prologue.getstatic(instructionInstrumenterContext.getMetricsClassHandleFieldref());
            signature.append("Lcom/sydalia/javaperf/runtime/MetricsClassHandle;");

            prologue.push(instructionInstrumenterContext.getMethodIndex());
            signature.append("I");

            prologue.push(instructionInstrumenterContext.getCalleeIndex());
            signature.append("I");
        }

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            prologue.aload(instructionInstrumenterContext.getConditionalsLocalVariable());
            signature.append("[B");
  
            prologue.push(instructionInstrumenterContext.getConditionalBaseOffset());
            signature.append("I");
        }
        
        // OIP -
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            prologue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");

            prologue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");
        }

        // The name is fixed; with nothing enabled the descriptor is "(Ljava/lang/String;)V".
        prologue.invokestatic(loggerClassName, "getConnectionPreInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging -
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            prologue.istore(loggingLocalVariable);
        }

        // ... on exit ...
        signature.setLength(0);
        returnType = "V";

        CodeBuilder epilogue = instructionInstrumenterContext.getEpilogueCodeBuilder();

        // The returned Connection is stored so that it can be pushed back after the logger call.
        epilogue.astore(statementLocalVariable);

        // PostInvoke receives only the class name, the flag and the survey arguments, not the
        // returned connection.
        epilogue.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        // OIP / Logging ... on exit
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            epilogue.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exit
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            
            epilogue.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
            
            epilogue.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            epilogue.iload(startLocalVariable);
            signature.append("I");
        }

        epilogue.invokestatic(loggerClassName, "getConnectionPostInvoke",
            "("+signature+")"+returnType);

        // Restores the returned Connection to the stack for the caller's code.
        epilogue.aload(statementLocalVariable);

        // ... on exception ...
        signature.setLength(0);
        returnType = "V";

        CodeBuilder handler = instructionInstrumenterContext.getExceptionHandlerCodeBuilder();

        // The handler passes the class name and the caught Throwable, followed by the flag and
        // survey arguments when enabled.
        handler.push(instructionInstrumenterContext.getClassName());
        signature.append("Ljava/lang/String;");

        handler.aload(exceptionLocalVariable);
        signature.append("Ljava/lang/Throwable;");
        
        // OIP / Logging ... on exception
        if( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
            instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            handler.iload(loggingLocalVariable);
            signature.append("B");
        }

        // OIP ... on exception
        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {

            handler.aload(instructionInstrumenterContext.getAccumulatorsLocalVariable());
            signature.append("[I");
            
            handler.push(instructionInstrumenterContext.getAccumulatorBaseOffset());
            signature.append("I");

            handler.iload(startLocalVariable);
            signature.append("I");
        }

        handler.invokestatic(loggerClassName, "getConnectionPostInvoke",
            "("+signature+")"+returnType);

        // OIP / Logging
        if( !instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() &&
            !instructionInstrumenterContext.isConditionalLoggingEnabled() ) {
            // FixedCaller or ConditionalCaller, by the same rule as the other builders.
            methodInstrumenterContext.addInstrumentation(new FixedCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, "getConnectionPreInvoke", "getConnectionPostInvoke", "JDBC")));
        }
        else {
            methodInstrumenterContext.addInstrumentation(new ConditionalCaller(
                instructionInstrumenterContext.getCalleeIndex(), new LoggerDescriptor(
                LoggerType.JDBC, loggerClassName, "getConnectionPreInvoke", "getConnectionPostInvoke", "JDBC")));            
        }

        if( ( instructionInstrumenterContext.isOverInstrumentationProtectionEnabled() ||
              instructionInstrumenterContext.isSurveyEnabled() ) &&
              (!instructionInstrumenterContext.isSurveyInstrumented()) ) {
            instructionInstrumenterContext.setSurveyInstrumented();
        }

        instructionInstrumenterContext.commit();

        // Enable logging for this callee by default.
        instrumentedClassInstanceHandle.setDefaultCallerConditional(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);

        // Logging for this getConnection call site is defaulted and enabled as a
        // configuration-owned conditional.
        instrumentedClassInstanceHandle.setConditionalEnabled(instructionInstrumenterContext.getMethodIndex(),
            instructionInstrumenterContext.getCalleeIndex(), CallerConditionalType.LOGGING, true,
            ClientType.CONFIGURATION);
    }

    /**
     * Determines whether the invoke calls the targeted method of the targeted class.
     *
     * @param instrumenterContext Instrumenter context.
     * @param instructionInstrumenterContext Instruction instrumenter context.
     * @param classnameTargeted Classname to match.
     * @param methodTargeted Method name to match.
     * @param signatureTargeted Method signature to match.
     *
     * @return Value indicating whether the invoke should be instrumented. <code>true</code> if the
     * invoke should be instrumented; <code>false</code> if otherwise.
     */
    private boolean matches(InstrumenterContext instrumenterContext, 
        InstructionInstrumenterContext instructionInstrumenterContext, 
        String classnameTargeted, String methodTargeted, String signatureTargeted) {

        // Check method.
        if(!methodTargeted.equals(instructionInstrumenterContext.getMethodName())) {
            // The cheap name test runs first, then the descriptor, and only then is the owner
            // class handle resolved.
            return false;
        }

        // Check signature.
        if(signatureTargeted == null ||
            signatureTargeted.equals(instructionInstrumenterContext.getSignature())) {

            // Check class.
            String className = instructionInstrumenterContext.getClassName();
            // An owner that cannot be resolved is logged as an error and counts as no match, so
            // that call site is left unwrapped.
            ClassInstanceHandle cih = instrumenterContext.getClassInstanceHandle(className, true);
            if(cih == null ) {
                trace.log(TraceLevel.ERROR, this, "class_not_found", className);
                return false;
            }
            else {
                return cih.isAssignableTo(classnameTargeted);
            }
        }
        else {
            return false;
        }
    }

    /**
     * Gets or creates the local variable for the given type and name.
     *
     * @param methodInstrumenterContext Context to create the local variable in.
     * @param localVariable Index of the local variable. If it is not -1 it is returned as is;
     * otherwise a new local variable is added to the context and its index returned.
     * @param name Name of the local variable.
     * @param type Type of the local variable.
     *
     * @return Returns the local variable for the given type and name.
     */
    private int getLocalVariable(MethodInstrumenterContext methodInstrumenterContext,
        int localVariable, String name, String type) {

        // Return local variable if already created.
        if(localVariable != -1) {
            // The first call site in a method creates the local, and later ones reuse its index
            // because instrument resets these fields only between methods.
            return localVariable;
        }

        // Create local variable.
        localVariable =
            methodInstrumenterContext.addLocalVariable(name, type);
        // The index comes from the method context's addLocalVariable and is stored by the caller
        // in the matching slot field.
        return localVariable;
    }
    
    
    /** Accepts the invoke instructions of the JDBC methods this instrumenter handles. */
    private class InstructionFilterImpl extends AbstractInstructionFilter {

        /** Instance initializer. */
        {
            // Registers the four invoke opcodes with the base filter; accept below does not
            // consult the opcode itself.
            addOpcode(Opcode.INVOKEINTERFACE);
            addOpcode(Opcode.INVOKESPECIAL);
            addOpcode(Opcode.INVOKESTATIC);
            addOpcode(Opcode.INVOKEVIRTUAL);
        }

        /**
         * Accepts instructions that match what the instrumenter is looking for and rejects all
         * others.
         *
         * @param opcode Instruction opcode.
         * @param instrumenterContext Instrumenter context.
         * @param methodInstrumenterContext Method instrumenter context.
         * @param className Instruction's invoke class name.
         * @param methodName Instruction's invoked method name.
         * @param signature Invoked method's signature.
         * 
         * @return <code>true</code> if the instruction is accepted, <code>false</code> if
         * rejected.
         */
        public boolean accept(Opcode opcode, InstrumenterContext instrumenterContext,
            MethodInstrumenterContext methodInstrumenterContext, String className,
            String methodName, String signature) {
            // Applies the same name, descriptor and owner table as updateClassPlan and instrument,
            // using the enclosing instance's current fields. The opcode and method context are
            // ignored, which is why the survey scan can pass null for them.
            boolean accept = false;
            if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE, E_SIGN1)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE, E_SIGN2)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE, E_SIGN3)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE, E_SIGN4)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE_QUERY, mod_EQ_SIGN1)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE_UPDATE, EU_SIGN1)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE_UPDATE, EU_SIGN2)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE_UPDATE, EU_SIGN3)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlStatement, EXECUTE_UPDATE, EU_SIGN4)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlPreparedStatement, EXECUTE, E_SIGN5)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlPreparedStatement, EXECUTE_QUERY, mod_EQ_SIGN2)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlPreparedStatement, EXECUTE_UPDATE, EU_SIGN5)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_CALL,mod_PC_SIGN1)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_CALL,mod_PC_SIGN2)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_CALL,mod_PC_SIGN3)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN1)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN2)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN3)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN4)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN5)) {
                accept = true;
            }
            else if (matches(instrumenterContext, className, methodName, signature,
                    sqlConnection, PREPARE_STATEMENT,mod_PS_SIGN6)) {
                accept = true;
            }
            else if (instrumentDataSource && matches(instrumenterContext, className, methodName, signature,
                    sqlextDataSource, GET_CONNECTION, null)) {
                accept = true;
            }
            return accept;
        }


        /**
         * Same three-step test as the outer matches methods: name, then descriptor (null accepts
         * any), then owner assignability.
         */
        private boolean matches(InstrumenterContext instrumenterContext, String className,
                String methodName, String signature, String classnameTargeted, String methodTargeted,
                String signatureTargeted) {
            // Check method.
            if(!methodTargeted.equals(methodName)) {
                return false;
            }

            // Check signature.
            if(signatureTargeted == null ||
                signatureTargeted.equals(signature) ) {

                // Check class.
                ClassInstanceHandle handleOfCallee = instrumenterContext.getClassInstanceHandle(className, true);
                // An unresolved owner is logged and rejected rather than raising an error.
                if( handleOfCallee == null ) {
                    trace.log(TraceLevel.ERROR, this, "class_not_found", className);
                    return false;
                }
                else {
                    return handleOfCallee.isAssignableTo(classnameTargeted);
                }
            }
            else {
                return false;
            }
        }


    }

    
    //
    // StringBuffer toString() method
    //

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Both toString forms delegate to dumpOn, so the text lists the two packages, the
        // data-source flag and the logger name.
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }

    /**
     * Creates a <code>String</code> representation of this object.
     *
     * @param stringBuffer String buffer to use.
     * @param indent Initial indent value.
     *
     * @return Returns <code>stringBuffer</code> with this object's data appended to it.
     */
    public String toString(StringBuffer stringBuffer, String indent) {
        // Writes into the given buffer through a StringBufferWriter and returns the writer's text.
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }

    /**
     * Dumps the data contained by this object.
     *
     * @param out where the information is dumped.
     */
    public void dumpOn(PrintWriter out) {
        // Starts with an empty indent.
        dumpOn(out, "");
    }

    /**
     * Dumps a detailed description of this object to print writer.
     *
     * @param out Output stream to use.
     * @param indent Spaces to append to structure identification for readability.
     */
    public void dumpOn(PrintWriter out, String indent) {
        // Prints the simple class name, then one "name = value;" line per setting with two extra
        // spaces of indent, and closes with the original indent and no trailing newline. By
        // default the second line reads "  sqlPackage = java.sql.;".
        String nindent = "  "+indent;
        String className = getClass().getName();
        // lastIndexOf returns -1 for a name without a dot, so adding 1 keeps the whole name.
        out.print(className.substring(className.lastIndexOf(".")+1));
        out.println(" {");
        
        out.print(nindent);
        out.print("sqlPackage = ");
        out.print(sqlPackage);
        out.println(";");

        out.print(nindent);
        out.print("sqlextPackage = ");
        out.print(sqlextPackage);
        out.println(";");

        out.print(nindent);
        out.print("instrumentDataSource = ");
        out.print(instrumentDataSource);
        out.println(";");

        out.print(nindent);
        out.print("loggerClassName = ");
        out.print(loggerClassName);
        out.println(";");

        out.print(indent);
        out.print("}");
        
    }
    

    //
    // Constants
    //

    private static final String[] optionsI = new String[] { "I" };
    /**
     * Descriptors of the extra arguments after the SQL string, in call order. The first character
     * decides the instruction: '[' or 'L' use astore and aload, anything else uses istore and
     * iload.
     */
    private static final String[] optionsII = new String[] { "I", "I" };
    private static final String[] optionsIII = new String[] { "I", "I", "I" };
    private static final String[] options$I = new String[] { "[I" };
    private static final String[] options$String = new String[] { "[Ljava/lang/String;" };

    /**
     * Invoke names to match; the builders also append PreInvoke or PostInvoke to them to name the
     * logger methods, for example executeUpdatePreInvoke.
     */
    private static final String EXECUTE = "execute";
    private static final String EXECUTE_QUERY = "executeQuery";
    private static final String EXECUTE_UPDATE = "executeUpdate";
    private static final String PREPARE_CALL = "prepareCall";
    private static final String PREPARE_STATEMENT = "prepareStatement";
    private static final String GET_CONNECTION = "getConnection";

    /**
     * execute returns boolean, hence Z; E_SIGN5 is the no-argument PreparedStatement form.
     */
    private static final String E_SIGN1 = "(Ljava/lang/String;)Z";
    private static final String E_SIGN2 = "(Ljava/lang/String;I)Z";
    private static final String E_SIGN3 = "(Ljava/lang/String;[I)Z";
    private static final String E_SIGN4 = "(Ljava/lang/String;[Ljava/lang/String;)Z";
    private static final String E_SIGN5 = "()Z";
    /**
     * These end at "L" without a type name; they serve only as initial values for the mod_ fields
     * below, which reset and setSQLPackage replace with complete descriptors.
     */
    private static final String EQ_SIGN1 = "(Ljava/lang/String;)L";
    private static final String EQ_SIGN2 = "()L";
    /**
     * executeUpdate returns int, hence I; EU_SIGN5 is the no-argument PreparedStatement form.
     */
    private static final String EU_SIGN1 = "(Ljava/lang/String;)I";
    private static final String EU_SIGN2 = "(Ljava/lang/String;I)I";
    private static final String EU_SIGN3 = "(Ljava/lang/String;[I)I";
    private static final String EU_SIGN4 = "(Ljava/lang/String;[Ljava/lang/String;)I";
    private static final String EU_SIGN5 = "()I";
    private static final String PC_SIGN1 = "(Ljava/lang/String;)L";
    private static final String PC_SIGN2 = "(Ljava/lang/String;II)L";
    private static final String PC_SIGN3 = "(Ljava/lang/String;III)L";
    private static final String PS_SIGN1 = "(Ljava/lang/String;)L";
    private static final String PS_SIGN2 = "(Ljava/lang/String;I)L";
    private static final String PS_SIGN3 = "(Ljava/lang/String;II)L";
    private static final String PS_SIGN4 = "(Ljava/lang/String;III)L";
    private static final String PS_SIGN5 = "(Ljava/lang/String;[I)L";
    private static final String PS_SIGN6 = "(Ljava/lang/String;[Ljava/lang/String;)L";

    /**
     * Static initial values that the constructor's reset overwrites with full descriptors before
     * any matching. Because they are static, every instance sees the values from the most recent
     * reset or setSQLPackage call.
     */
    private static String mod_EQ_SIGN1 = EQ_SIGN1;
    private static String mod_EQ_SIGN2 = EQ_SIGN2;
    private static String mod_PC_SIGN1 = PC_SIGN1;
    private static String mod_PC_SIGN2 = PC_SIGN2;
    private static String mod_PC_SIGN3 = PC_SIGN3;
    private static String mod_PS_SIGN1 = PS_SIGN1;
    private static String mod_PS_SIGN2 = PS_SIGN2;
    private static String mod_PS_SIGN3 = PS_SIGN3;
    private static String mod_PS_SIGN4 = PS_SIGN4;
    private static String mod_PS_SIGN5 = PS_SIGN5;
    private static String mod_PS_SIGN6 = PS_SIGN6;

} // class CallsToJDBCInstrumenter
