/*
 * Caller-side counterpart of the callee planner. It holds the logger class, the begin and end
 * method names, an invocation type, a client type and an enabled flag, all used when instrumenting
 * calls made from a method. loadLoggerConfiguration layers the logger names in this order:
 * defaults, the instrumenter-wide LoggerConfig, then a subclass hook, with each layer overwriting
 * only the names it supplies. Most getters come in MethodPlan and InvokePlan pairs; the base
 * versions ignore the plan and return the shared fields, so subclasses can answer per method or
 * per call site.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;

abstract class CallerPlanner extends AbstractNGPlanner implements Configurable, ConfigurationListener, Planner, Serializable {

	private static final long serialVersionUID = 1L;

	protected CallerPlanner() {
	}

	/**
	 * Clears the logger names and disables the planner; invocationType and clientType are not
	 * touched here.
	 */
	protected void reset() {
		loggerClassName = null;
		logBeginMethodName = null;
		logEndMethodName = null;
		enabled = false;
	}

	/**
	 * Later steps override earlier ones only for the names they supply. Example: with a subclass
	 * default begin name of "loggerBeginCustom" and a global config giving only a logger class,
	 * the result keeps "loggerBeginCustom" and gains that class.
	 */
	protected void loadLoggerConfiguration(InstrumentConfiguration configuration) {
		loadDefaultLoggerConfiguration(configuration);
		loadGlobalLoggerConfiguration(configuration);
		loadCustomLoggerConfiguration(configuration);
	}

	protected void loadDefaultLoggerConfiguration(InstrumentConfiguration configuration) {
		loggerClassName = null;
		logBeginMethodName = null;
		logEndMethodName = null;
	}

	/**
	 * A missing configuration or instrumenter config leaves the defaults as they are.
	 */
	protected void loadGlobalLoggerConfiguration(InstrumentConfiguration configuration) {

		if (configuration == null) {
			return;
		}

		InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();

		if (instrumenterConfig == null) {
			return;
		}

		loadLoggerConfiguration(instrumenterConfig.getLoggerConfig());
	}

	protected void loadCustomLoggerConfiguration(InstrumentConfiguration configuration) {
	}

	/**
	 * Trimmed values that come back null are skipped, which leaves the field from an earlier layer
	 * in place.
	 */
	protected void loadLoggerConfiguration(LoggerConfig loggerConfig) {

		if (loggerConfig == null) {
			return;
		}

		String loggerClassName = Utilities.trim(loggerConfig.getLoggerClass());
		if (loggerClassName != null) {
			this.loggerClassName = loggerClassName;
		}

		String logBeginMethodName = Utilities.trim(loggerConfig.getLogBeginMethod());
		if (logBeginMethodName != null) {
			this.logBeginMethodName = logBeginMethodName;
		}

		String logEndMethodName = Utilities.trim(loggerConfig.getLogEndMethod());
		if (logEndMethodName != null) {
			this.logEndMethodName = logEndMethodName;
		}
	}

	/**
	 * Matches on the three logger names only; invocationType, clientType and enabled are ignored,
	 * and null never matches.
	 */
	public boolean matches(CallerPlanner that) {

		if (that == this) {
			return true;
		}

		if (that == null) {
			return false;
		}

		return Utilities.equals(this.loggerClassName, that.loggerClassName)
				&& Utilities.equals(this.logBeginMethodName, that.logBeginMethodName)
				&& Utilities.equals(this.logEndMethodName, that.logEndMethodName);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public String getLoggerClassName(MethodPlan methodPlan) {
		return loggerClassName;
	}

	public String getLoggerClassName(InvokePlan invokePlan) {
		return loggerClassName;
	}

	public String getLogBeginMethodName(MethodPlan methodPlan) {
		return logBeginMethodName;
	}

	public String getLogBeginMethodName(InvokePlan invokePlan) {
		return logBeginMethodName;
	}

	public String getLogEndMethodName(MethodPlan methodPlan) {
		return logEndMethodName;
	}

	public String getLogEndMethodName(InvokePlan invokePlan) {
		return logEndMethodName;
	}

	/**
	 * The planner's own invocationType, when set, takes precedence over the resolver for every
	 * method; otherwise the resolver decides, and with no resolver the result is null.
	 */
	public String getInvocationType(MethodPlan methodPlan) {

		if (invocationType != null) {
			return invocationType;
		}

		InvocationTypeResolver invocationTypeResolver = getInvocationTypeResolver();

		if (invocationTypeResolver != null) {
			return invocationTypeResolver.resolveInvocationType(methodPlan);
		}

		return null;
	}

	/**
	 * Same precedence as the MethodPlan overload, but the resolver is asked about the call site
	 * instead.
	 */
	public String getInvocationType(InvokePlan invokePlan) {

		if (invocationType != null) {
			return invocationType;
		}

		InvocationTypeResolver invocationTypeResolver = getInvocationTypeResolver();

		if (invocationTypeResolver != null) {
			return invocationTypeResolver.resolveInvocationType(invokePlan);
		}

		return null;
	}

	/**
	 * Yields the planner-wide clientType, or null when none is set; the plan is not consulted.
	 */
	public ClientType getClientType(MethodPlan methodPlan) {

		if (clientType != null) {
			return clientType;
		}

		return null;
	}

	public ClientType getClientType(InvokePlan invokePlan) {

		if (clientType != null) {
			return clientType;
		}

		return null;
	}

	/**
	 * Returns true for every call site and conditional type unless a subclass overrides it.
	 */
	public boolean getDefaultCallerConditional(InvokePlan invokePlan, CallerConditionalType callerConditionalType) {
		return true;
	}

	@Override
	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(out, "");
		return out.toString();
	}

	/**
	 * Dumps into the caller's buffer at the given indentation rather than into a fresh one.
	 */
	public String toString(StringBuffer stringBuffer, String indentation) {
		StringBufferWriter out = new StringBufferWriter(stringBuffer);
		dumpOn(out, indentation);
		return out.toString();
	}

	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}

	public abstract void dumpOn(PrintWriter out, String indentation);

	protected String loggerClassName;

	protected String logBeginMethodName;

	protected String logEndMethodName;

	protected String invocationType;

	protected ClientType clientType;

	protected boolean enabled;

}
