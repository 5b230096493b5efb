/*
 * Rewrites the method plans built by the servlet and JDBC callee planners so that TAC logger
 * methods mark the start and end of each HTTP request and JDBC call. updateClassPlan walks each
 * method plan of a class and looks up its callee instrumentation plan. For servlet or JDBC
 * planners it adds an HTTP or JDBC plan from one of four inner classes. Those plans take their
 * begin and end logger method names from this instance's fields. The constructor and reset keep
 * the instrumenter enabled. dumpOn and both toString methods print that state.
 */
package com.sydalia.javaperf.tac.plugin;

import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.planner.ArgumentPropagationMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleePlanner;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.JDBCPlanner;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.instrument.planner.ServletPlanner;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.tac.TACLogger;
import com.sydalia.javaperf.tac.TACManagerFactory;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * The TAC class instrumenter to instrument ServletPlanner and JDBCPlanner
 * target class methods.
 * 
 */
public class TACWebAppsInstrumenter extends CalleePlanner
implements Phase1ClassInstrumenter, Planner
{
	private static final long serialVersionUID = 1L;
	/**
	 * Used only for the verbose entry trace in updateClassPlan.
	 */
	private static Trace trace = Trace.getInstance(TACWebAppsInstrumenter.class);

	/**
	 * Cache for the CalleeMethodInstrumentationPlan class, filled on first use inside
	 * updateClassPlan; it is static, so all instances share it.
	 */
	static Class calleeMethodInstrumentationPlanClass = null;

	/**
	 * These four names are what the inner HTTP and JDBC plans return as their begin and end logger
	 * methods; nothing in this class changes them after construction.
	 */
	private String logBeginHTTPMethodName = "loggerBeginHttp";
	private String logBeginJDBCMethodName = "loggerBeginJdbc";
	private String logEndHTTPMethodName = "loggerEndHttp";
	private String logEndJDBCMethodName = "loggerEndJdbc";


	/**
	 * Constructs the instrumenter and installs the TAC JDBC logger wrapper
	 */
	public TACWebAppsInstrumenter() {
		// Same default that setLoggerClassName falls back to when given null.
		loggerClassName = "com.sydalia.javaperf.tac.TACLogger";
		enabled = true;
		// The returned manager is discarded, and any exception is swallowed, so a failure here
		// does not stop construction.
		try {
			TACManagerFactory.getTACManager();
		} catch (Exception ex) {
			// ignore
		}
		// Each construction registers a new TACLogger.JDBCLoggerWrapper under index 4, replacing
		// whatever wrapper that call had stored there before.
		Logger.setLoggerWrapper(4,
				new TACLogger.JDBCLoggerWrapper());

	}

	/**
	 * Set the JavaPerf configuration
	 *
	 * @param configuration the JavaPerf configuration
	 */
	public void setConfiguration(Configuration configuration) {
		// Routes through configurationChanged(Configuration), so defaults are restored before the
		// new configuration is applied.
		configurationChanged(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public LoggerType getLoggerType(MethodPlan methodPlan) {
		// The plan is ignored; every method gets the servlet logger type.
		return LoggerType.SERVLET;
	}

	/**
	 * Returns the default logging start method when not specified at the
	 * method plan level
	 *
	 * @param methodPlan the method plan
	 * @return always null
	 */
	public String getLogBeginMethodName(MethodPlan methodPlan) {
		return null;
	}

	/**
	 * Returns the default logging stop method when not specified at the
	 * method plan level
	 *
	 * @param methodPlan the method plan
	 * @return always null
	 */
	public String getLogEndMethodName(MethodPlan methodPlan) {
		return null;
	}

	/**
	 * Set the logger class name
	 *
	 * @param loggerClassName the name of the logger class
	 */
	public void setLoggerClassName(String loggerClassName) {
		// A non-null name is trimmed, so " a.B " becomes "a.B"; null falls back to TACLogger.
		if (loggerClassName != null) {
			loggerClassName = loggerClassName.trim();
		} else {
			loggerClassName = "com.sydalia.javaperf.tac.TACLogger";
		}
		this.loggerClassName = loggerClassName;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param configuration the JavaPerf configuration
	 */
	public void configurationChanged(Configuration configuration) {
		// Reset runs first so the reload starts from defaults, with enabled back to true.
		reset();
		InstrumentConfiguration instrumentConfiguration = null;
		// A Configuration of any other type becomes null for the overload, whose hook here ignores
		// its argument.
		if (configuration instanceof InstrumentConfiguration) {
			instrumentConfiguration = (InstrumentConfiguration) configuration;
		}
		configurationChanged(instrumentConfiguration);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param configuration the JavaPerf configuration
	 */
	public void configurationChanged(InstrumentConfiguration configuration) {
		loadLoggerConfiguration(configuration);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param out the output writer
	 */
	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param out      the output writer
	 * @param indent   the indent string
	 */
	public void dumpOn(PrintWriter out, String indent) {
		// Fields are indented two spaces past the caller's indent, and the closing brace uses the
		// caller's indent without a trailing newline. With indent "" the output starts
		// "TACWebAppsInstrumenter {" and continues "  enabled = true;".
		String nindent = "  " + indent;
		String className = getClass().getName();
		// Prints the simple class name. With no dot in the name, lastIndexOf returns -1 and the
		// whole name is kept.
		out.print(className.substring(className.lastIndexOf(".") + 1));
		out.println(" {");
		out.print(nindent);
		out.print("enabled = ");
		out.print(enabled);
		out.println(";");
		out.print(nindent);
		out.print("loggerClassName = ");
		out.print(loggerClassName);
		out.println(";");
		out.print(nindent);
		out.print("logBeginHTTPMethodName = ");
		out.print(logBeginHTTPMethodName);
		out.println(";");
		out.print(nindent);
		out.print("logEndHTTPMethodName = ");
		out.print(logEndHTTPMethodName);
		out.println(";");
		out.print(nindent);
		out.print("logBeginJDBCMethodName = ");
		out.print(logBeginJDBCMethodName);
		out.println(";");
		out.print(nindent);
		out.print("logEndJDBCMethodName = ");
		out.print(logEndJDBCMethodName);
		out.println(";");
		out.print(indent);
		out.print("}");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param context The instrumentation context
	 */
	public void instrument(ClassInstrumenterContext context) {

	}

	/**
	 * Prints only content relevant to this instrumenter
	 * 
	 * @return the configuration as a string
	 */
	public String toString() {
	  // Captures the dumpOn output with no indent in a fresh buffer.
	  StringBufferWriter out = new StringBufferWriter();
	  dumpOn(out, "");
	  return out.toString();
	}


	/**
	 * Prints only content relevant to this instrumenter
	 *
	 * @param strb   the string buffer
	 * @param indent the common prefix for the print lines
	 */
	public String toString(StringBuffer strb, String indent) {
	  // Same output as toString(), but written through a writer wrapped around the caller's buffer
	  // with the given indent.
	  StringBufferWriter out = new StringBufferWriter(strb);
	  dumpOn(out, indent);
	  return out.toString();
	}


	public boolean updateClassPlan(InstrumenterContext instrumenterContext, ClassInstanceHandle hConfiguration ) {
		// Only classes that already have a class plan are handled; getClassPlan(false) returning
		// null leaves the class alone and yields false.
		trace.log(TraceLevel.VERBOSE, this, "updateClassPlan", instrumenterContext.getClassName());
		ClassPlan classPlan = instrumenterContext.getClassPlan(false);
		if (classPlan == null) {
			return false;
		}
		boolean updated = false;
		for (Iterator methodPlanIt = classPlan.getMethodPlans().iterator(); methodPlanIt.hasNext();) {
			MethodPlan methodPlan = (MethodPlan) methodPlanIt.next();
			// Null entries in the method plan collection are skipped rather than failing the loop.
			if (methodPlan == null) {
				continue;
			}
			// Finds the method's callee instrumentation plan, keyed by class, which is loaded and
			// cached on the first pass. Methods without such a plan are left untouched.
			CalleeMethodInstrumentationPlan cmip = (CalleeMethodInstrumentationPlan) methodPlan.getMethodInstrumentationPlan( calleeMethodInstrumentationPlanClass == null ? calleeMethodInstrumentationPlanClass = loadClassByName( ("com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan") ) : calleeMethodInstrumentationPlanClass );
			if (cmip == null) {
				continue;
			}
			// For servlet-planned methods, the conditional status is cleared and an HTTP plan is
			// added. The argument-propagating variant is picked when the original plan propagates
			// an argument, so its argument index carries over.
			if (cmip.getCalleePlanner() instanceof ServletPlanner) {
				methodPlan.setConditionalStatus(false);
				if (cmip instanceof ArgumentPropagationMethodInstrumentationPlan) {
					methodPlan.addMethodInstrumentationPlan(new HTTPArgumentPropagationMethodInstrumentationPlan(methodPlan, (ArgumentPropagationMethodInstrumentationPlan) cmip), true);
				} else {
					methodPlan.addMethodInstrumentationPlan(new HTTPCalleeMethodInstrumentationPlan(methodPlan, cmip), true);
				}
				// The method's full name, e.g. class plan "a.B", method "doGet" and signature
				// "(X)V" give "a.B.doGet(X)V".
				String className = classPlan.getClassName() + "." +  methodPlan.getMethodName() + methodPlan.getSignature();
				TACAdminInterface tacPlugIn = null;
				// When no TAC manager is available, the method is still instrumented but not added
				// as an adaptive exclude.
				tacPlugIn = TACManagerFactory.getTACManager();
				if (tacPlugIn != null) {
					tacPlugIn.addAdaptiveExclude(className);
				}
			} else if (cmip.getCalleePlanner() instanceof JDBCPlanner) {
				// JDBC-planned methods get the same treatment with JDBC plans, but are never
				// registered as adaptive excludes. Plans from any other planner are left as they
				// were.
				methodPlan.setConditionalStatus(false);
				if (cmip instanceof ArgumentPropagationMethodInstrumentationPlan) {
					methodPlan.addMethodInstrumentationPlan(new JDBCArgumentPropagationMethodInstrumentationPlan(methodPlan, (ArgumentPropagationMethodInstrumentationPlan) cmip), true);
				} else {
					methodPlan.addMethodInstrumentationPlan(new JDBCCalleeMethodInstrumentationPlan(methodPlan, cmip), true);
				}
			}
		}
		return updated;
	}

	/**
	 * Plan typed "HTTP" with this instrumenter as its planner. It returns the outer instance's
	 * HTTP logger names whatever caller plan is passed.
	 */
	private class HTTPCalleeMethodInstrumentationPlan extends CalleeMethodInstrumentationPlan {
		private static final long serialVersionUID = 1L;

		HTTPCalleeMethodInstrumentationPlan(MethodPlan callee, CalleeMethodInstrumentationPlan cmip) {
			super("HTTP", null, TACWebAppsInstrumenter.this, ClientType.CONFIGURATION);
		}

		public String getLogBeginMethodName(MethodPlan callerPlan) {
			return logBeginHTTPMethodName;
		}
		public String getLogEndMethodName(MethodPlan callerPlan) {
			return logEndHTTPMethodName;
		}

	}
	/**
	 * Copies the argument index the original plan computes for the callee method, then behaves
	 * like the plain HTTP plan.
	 */
	private class HTTPArgumentPropagationMethodInstrumentationPlan extends ArgumentPropagationMethodInstrumentationPlan {
		private static final long serialVersionUID = 1L;

		HTTPArgumentPropagationMethodInstrumentationPlan(MethodPlan callee, ArgumentPropagationMethodInstrumentationPlan argumentPropagationMethodInstrumentationPlan) {

			super(argumentPropagationMethodInstrumentationPlan.getArgumentIndex(callee), "HTTP", null, TACWebAppsInstrumenter.this, ClientType.CONFIGURATION);
		}

		public String getLogBeginMethodName(MethodPlan callerPlan) {
			return logBeginHTTPMethodName;
		}
		public String getLogEndMethodName(MethodPlan callerPlan) {
			return logEndHTTPMethodName;
		}

	}
	/**
	 * Plan typed "JDBC" with this instrumenter as its planner. It returns the outer instance's
	 * JDBC logger names for every caller plan.
	 */
	private class JDBCCalleeMethodInstrumentationPlan extends CalleeMethodInstrumentationPlan {
		private static final long serialVersionUID = 1L;

		JDBCCalleeMethodInstrumentationPlan(MethodPlan callee, CalleeMethodInstrumentationPlan cmip) {
			super("JDBC", null, TACWebAppsInstrumenter.this, ClientType.CONFIGURATION);
		}

		public String getLogBeginMethodName(MethodPlan callerPlan) {
			return logBeginJDBCMethodName;
		}
		public String getLogEndMethodName(MethodPlan callerPlan) {
			return logEndJDBCMethodName;
		}

	}
	/**
	 * JDBC counterpart of the argument-propagating HTTP plan, keeping the original plan's argument
	 * index for the callee method.
	 */
	private class JDBCArgumentPropagationMethodInstrumentationPlan extends ArgumentPropagationMethodInstrumentationPlan {
		private static final long serialVersionUID = 1L;

		JDBCArgumentPropagationMethodInstrumentationPlan(MethodPlan callee, ArgumentPropagationMethodInstrumentationPlan argumentPropagationMethodInstrumentationPlan) {

			super(argumentPropagationMethodInstrumentationPlan.getArgumentIndex(callee), "JDBC", null, TACWebAppsInstrumenter.this, ClientType.CONFIGURATION);
		}
		public String getLogBeginMethodName(MethodPlan callerPlan) {
			return logBeginJDBCMethodName;
		}
		public String getLogEndMethodName(MethodPlan callerPlan) {
			return logEndJDBCMethodName;
		}

	}
	/**
	 * Reset all values to default
	 */
	protected void reset() {
		// enabled is set to true after the inherited reset, whatever the superclass leaves in it.
		super.reset();
		enabled = true;
	}

	/**
	 * Hook for loading logger configuration; does nothing here
	 *
	 * @param configuration the JavaPerf configuration
	 */
	protected void loadLoggerConfiguration(InstrumentConfiguration configuration) {

	}

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 *
	 * @param name Class to load
	 * @return the loaded class
	 */
	static Class loadClassByName(final String name) {
		try {
			// Class.forName resolves through this class's own loader.
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			// Wrapping the checked exception in an Error, with the cause kept, lets
			// updateClassPlan load a class inline without declaring ClassNotFoundException.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
		}
	}

}
