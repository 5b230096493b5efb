/*
 * Holds the logger class, the begin and end logger method names and an enabled flag used when
 * instrumenting a called method, and answers per-method questions about them.
 * loadLoggerConfiguration layers the logger names: defaults first, then the instrumenter-wide
 * LoggerConfig, then a subclass hook, with each later layer replacing only the names it actually
 * supplies. The getters take a MethodPlan, but the base versions ignore it and return the shared
 * fields. Invocation and client types prefer a value the caller passes in and fall back to
 * defaults otherwise.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;

public abstract class CalleePlanner extends AbstractNGPlanner implements Configurable, ConfigurationListener, Planner, Serializable {

	private static final long serialVersionUID = 1L;

	protected CalleePlanner() {
	}

	/**
	 * Returns the planner to its unconfigured state: no logger names and disabled.
	 */
	protected void reset() {
		loggerClassName = null;
		logBeginMethodName = null;
		logEndMethodName = null;
		enabled = false;
	}

	/**
	 * Order matters, because each step overwrites only the fields its source supplies, so the last
	 * layer wins. Example: the defaults set nothing, the global config supplies only a logger
	 * class, and the custom layer supplies only an end method; the result has that class, a null
	 * begin name and the custom end name.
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
	 * A missing configuration or instrumenter config leaves the defaults untouched.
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
	 * Each name is trimmed; when the trimmed value is null, the field keeps whatever an earlier
	 * layer set instead of being cleared.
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
	 * Two planners match when their three logger names are equal; the enabled flag is not
	 * compared, and a null argument never matches.
	 */
	public boolean matches(CalleePlanner that) {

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

	public abstract LoggerType getLoggerType(MethodPlan methodPlan);

	public String getLoggerClassName(MethodPlan methodPlan) {
		return loggerClassName;
	}

	public String getLogBeginMethodName(MethodPlan methodPlan) {
		return logBeginMethodName;
	}

	public String getLogEndMethodName(MethodPlan methodPlan) {
		return logEndMethodName;
	}

	/**
	 * A non-null invocation type from the client always wins; otherwise the resolver's answer is
	 * used, or null when there is no resolver.
	 */
	public String getInvocationType(MethodPlan methodPlan, String clientInvocationType) {

		if (clientInvocationType != null) {
			return clientInvocationType;
		}

		return getDefaultInvocationType(methodPlan);
	}

	protected String getDefaultInvocationType(MethodPlan methodPlan) {

		InvocationTypeResolver invocationTypeResolver = getInvocationTypeResolver();

		if (invocationTypeResolver != null) {
			return invocationTypeResolver.resolveInvocationType(methodPlan);
		}

		return null;
	}

	/**
	 * Same precedence as getInvocationType: the passed clientType if non-null, else the default,
	 * which is null in this class.
	 */
	public ClientType getClientType(MethodPlan methodPlan, ClientType clientType) {

		if (clientType != null) {
			return clientType;
		}

		return getDefaultClientType(methodPlan);
	}

	protected ClientType getDefaultClientType(MethodPlan methodPlan) {
		return null;
	}

	/**
	 * Returns true for any plan and conditional type unless a subclass overrides it.
	 */
	public boolean getDefaultCalleeConditional(MethodPlan methodPlan, CalleeConditionalType calleeConditionalType) {
		return true;
	}

	@Override
	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(out, "");
		return out.toString();
	}

	/**
	 * Dumps into the caller's buffer at the given indentation instead of the fresh buffer that
	 * toString() uses.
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

	protected boolean enabled;

}
