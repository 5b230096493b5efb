/*
 * Chooses which classes receive exception logging, then inserts a call before each athrow
 * instruction in their methods that passes the thrown object, the class name and the method name
 * to a static logger method. The constructor and configurationChanged cache the exception-seeker
 * config and its enabled flag. matches reads that cache and sorts the class into a tier using the
 * global, container and application rule filters, and updateClassPlan adds this object's shared
 * plan entry to matching classes. instrument then rewrites the athrow sites of those classes. Each
 * rule is tested in a fixed order: exact class, superclass, interface, then package.
 */
package com.sydalia.javaperf.exceptionseeker.plugin;

import com.sydalia.javaperf.instrument.AbstractInstructionFilter;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Opcode;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerConfig;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRule;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRules;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.Tier;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * ExceptionSeeker class instrumenter.
 */
public class ExceptionSeekerInstrumenter implements Phase1ClassInstrumenter, Planner {

	private static final long serialVersionUID = 1L;

	protected static Trace trace = Trace.getInstance(ExceptionSeekerInstrumenter.class);

	/**
	 * One plan entry per instrumenter, added to the class plan of every class that matches.
	 */
	private ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan =
		new ClassInstrumenterClassInstrumentationPlan(this, ClientType.CONFIGURATION);

	/**
	 * Default constructor.
	 */
	public ExceptionSeekerInstrumenter() {
		// Loads the global instrument configuration at construction, so the filters are in place
		// before the first call to matches.
		InstrumentConfiguration instrumentConfiguration = InstrumentConfiguration.getInstance();
		configurationChanged(instrumentConfiguration);
	}

	/*
	 * Apply the given configuration.
	 */
	public void setConfiguration(Configuration configuration) {
		configurationChanged(configuration);
	}

	/*
	 * Always enabled.
	 */
	public boolean isEnabled() {
		return true;
	}

	/*
	 * @see com.sydalia.javaperf.instrument.planner.Planner#configurationChanged(com.sydalia.javaperf.util.Configuration)
	 */
	public void configurationChanged(Configuration configuration) {

		// Clearing first means that a new configuration without an exception-seeker section leaves
		// the cache null, and matches then accepts every class.
		reset();

		InstrumentConfiguration instrumentConfiguration = null;
		// Any other Configuration type leaves this null, so the overload below returns at once and
		// the cache stays cleared.
		if (configuration instanceof InstrumentConfiguration) {
			instrumentConfiguration = (InstrumentConfiguration) configuration;
		}

		configurationChanged(instrumentConfiguration);
	}

	/**
	 * Reset local cache(s).
	 */
	public void reset() {
		exceptionSeekerConfig = null;
	}

	/**
	 * @see com.sydalia.javaperf.instrument.planner.Planner#configurationChanged(com.sydalia.javaperf.instrument.InstrumentConfiguration)
	 */
	public void configurationChanged(InstrumentConfiguration configuration) {

		// Returns without touching enabled; matches reads that flag only while a config is cached.
		if (configuration == null) {
			return;
		}

		InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
		if (instrumenterConfig == null) {
			// Disabled ?
			return;
		}

		// Assigns the field directly, so a null here leaves the cache null. Whenever it is
		// non-null, enabled is set from it on the next statement, so the two stay in step.
		exceptionSeekerConfig = instrumenterConfig.getExceptionseekerConfig();
		if (exceptionSeekerConfig == null) {
			// Disabled ?
			return;
		}

		// isEnabled() still returns true; matches() reads this flag to reject every class.
		enabled = exceptionSeekerConfig.getExceptionseekerEnabled();

	}

	/**
	 * @see com.sydalia.javaperf.instrument.planner.Planner#updateClassPlan(com.sydalia.javaperf.instrument.InstrumenterContext, com.sydalia.javaperf.runtime.ClassInstanceHandle)
	 */
	@Override
	public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {

		// Ignored contexts and unresolved classes are never planned.
		if ((context == null) || context.isIgnored() || (classInstanceHandle == null)) {
			return false;
		}

		// When this instrumenter does not match, the result still reports true if the class
		// already carries plan entries. That way a class planned by another instrumenter keeps
		// being reported as planned.
		if (matches(context) == false) {
			ClassPlan classPlan = context.getClassPlan(false);
			if (classPlan == null) {
				return false;
			}
			if (classPlan.getClassInstrumentationPlans().size() != 0) {
				return true;
			}
			// Do nothing ...
			return false;
		}

		// Passing true expects a plan to be returned that the shared entry can be added to.
		ClassPlan classPlan = context.getClassPlan(true);
		classPlan.addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);

		return true;
	}

	/**
	 * @see com.sydalia.javaperf.instrument.planner.Planner#matches(com.sydalia.javaperf.instrument.InstrumenterContext)
	 */
	public boolean matches(InstrumenterContext context) {

		if (context == null) {
			trace.log(TraceLevel.ERROR, this, "null", "context");
			return false;
		}

		// The order matters: with no cached config, every class matches, and the enabled flag is
		// never consulted.
		if (exceptionSeekerConfig == null) {
			// No config provided -> consider it is enabled ...
			return true;
		}

		if (enabled == false) {
			return false;
		}

		// A class that cannot be resolved cannot be tested against extends or implements rules, so
		// it is rejected.
		ClassInstanceHandle classInstanceHandle = context.getClassInstanceHandle(true);

		if (classInstanceHandle == null) {
			// Not resolved
			trace.log(TraceLevel.DEBUG, this, "class_not_found", context.getClassName());
			return false;
		}

		// Compute tier :

		Tier tier = computeTier(classInstanceHandle);
		// Both the container tier and a null tier reject the class.
		return Tier.APPLICATION_TIER.equals(tier);

	}

	/**
	 * Compute tier for given class using exceptionseeker configuration filters.
	 * 
	 * @param classInstanceHandle Instrumented class.
	 * 
	 * @return null when class must not be instrumented.
	 */
	private Tier computeTier(ClassInstanceHandle classInstanceHandle) {

		if (classInstanceHandle == null) {
			return null;
		}

		// Each getter yields null when no config is cached; the helpers below treat null rules as
		// no hit.
		ExceptionseekerRules global = getGlobalExceptionseekerFilter();
		ExceptionseekerRules container = getContainerExceptionseekerFilter();
		ExceptionseekerRules application = getApplicationExceptionseekerFilter();

		// Take care of global filter first :

		Tier tier = null;
		// A global exclude hit is classed as container tier, which matches rejects. Because of
		// this, no container or application rule can bring the class back.
		if (isExcluded(global, classInstanceHandle) != null) {
			// Global exclude filter shortcut :
			tier = Tier.CONTAINER_TIER;
		} else if (isEnabled(container)) {
			// Example: the container includes package com.x with no excludes, and the application
			// includes class com.x.Foo with no excludes. For com.x.Foo, c_inc is set, c_exc is
			// null, a_inc is set and a_exc is null. The container test fails because the
			// application also claims the class, so it falls through to the application tier.
			ExceptionseekerRuleConditional c_inc = isIncluded(container, classInstanceHandle);
			ExceptionseekerRuleConditional c_exc = isExcluded(container, classInstanceHandle);
			ExceptionseekerRuleConditional a_inc = isIncluded(application, classInstanceHandle);
			ExceptionseekerRuleConditional a_exc = isExcluded(application, classInstanceHandle);
			if ((c_inc != null) && (c_exc == null) && ((a_inc == null) || (a_exc != null))) {
				// Container hit.
				tier = Tier.CONTAINER_TIER;
			} else if (isEnabled(application) && (a_exc == null)) {
				tier = Tier.APPLICATION_TIER;
			}
		} else if (isEnabled(application) && (isExcluded(application, classInstanceHandle) == null)) {
			tier = Tier.APPLICATION_TIER;
		}

		// The guard avoids building the argument array when verbose tracing is off.
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)) {
			trace.log(TraceLevel.VERBOSE, this, "tier",
				new Object[] { classInstanceHandle.getClassName(), tier });
		}

		return tier;
	}

	/**
	 * @param rules Rule filter.
	 * 
	 * @return true if provided rules can be applied (enabled).
	 */
	private boolean isEnabled(ExceptionseekerRules rules) {
		// Even no filter enabled flag is considered as true ...
		return (rules != null) && ((rules.hasExceptionseekerFilterEnabled() == false) || rules.getExceptionseekerFilterEnabled());
	}

	/**
	 * @return Global exceptionseeker rule filter.
	 */
	public ExceptionseekerRules getGlobalExceptionseekerFilter() {
		// All three getters return null until a config is cached.
		ExceptionseekerRules globalExceptionseekerFilter = null;
		if (exceptionSeekerConfig != null) {
			globalExceptionseekerFilter = exceptionSeekerConfig.getGlobalExceptionseekerFilter();
		}
		return globalExceptionseekerFilter;
	}

	/**
	 * @return Container exceptionseeker rule filter.
	 */
	public ExceptionseekerRules getContainerExceptionseekerFilter() {
		ExceptionseekerRules containerExceptionseekerFilter = null;
		if (exceptionSeekerConfig != null) {
			containerExceptionseekerFilter = exceptionSeekerConfig.getContainerExceptionseekerFilter();
		}
		return containerExceptionseekerFilter;
	}

	/**
	 * @return Application exceptionseeker rule filter.
	 */
	public ExceptionseekerRules getApplicationExceptionseekerFilter() {
		ExceptionseekerRules applicationExceptionseekerFilter = null;
		if (exceptionSeekerConfig != null) {
			applicationExceptionseekerFilter = exceptionSeekerConfig.getApplicationExceptionseekerFilter();
		}
		return applicationExceptionseekerFilter;
	}

	/**
	 * Compute if given class is included by exceptionseeker rule filter.
	 * 
	 * @param rules Exceptionseeker rule filter.
	 * @param classInstanceHandle Class handle (cannot be null).
	 * 
	 * @return Conditional.
	 */
	private static ExceptionseekerRuleConditional isIncluded(ExceptionseekerRules rules, ClassInstanceHandle classInstanceHandle) {
		// Null rules or a false enabled flag give null, meaning no hit. Unlike isEnabled, this
		// reads getExceptionseekerFilterEnabled() without consulting
		// hasExceptionseekerFilterEnabled().
		return ((rules == null) || (rules.getExceptionseekerFilterEnabled() == false))
			? null : isIncludedOrExcluded(rules.getExceptionseekerIncludeFilter(), classInstanceHandle);
	}

	/**
	 * Compute if given class is included by exceptionseeker rule filter.
	 * 
	 * @param rules Exceptionseeker rule filter.
	 * @param className Class name (cannot be null).
	 * 
	 * @return Conditional.
	 */
	public static ExceptionseekerRuleConditional isIncluded(ExceptionseekerRules rules, String className) {
		// The name-only variant can apply only class and package rules, since hierarchy tests need
		// a resolved handle.
		return ((rules == null) || (rules.getExceptionseekerFilterEnabled() == false))
			? null : isIncludedOrExcluded(rules.getExceptionseekerIncludeFilter(), className);
	}

	/**
	 * Compute if given class is excluded by exceptionseeker rule filter.
	 * 
	 * @param rules Exceptionseeker rule filter.
	 * @param classInstanceHandle Class handle (cannot be null).
	 * 
	 * @return Conditional, null when not matched.
	 */
	public static ExceptionseekerRuleConditional isExcluded(ExceptionseekerRules rules, ClassInstanceHandle classInstanceHandle) {
		// Mirrors isIncluded but reads the exclude rule of the same filter.
		return ((rules == null) || (rules.getExceptionseekerFilterEnabled() == false))
			? null : isIncludedOrExcluded(rules.getExceptionseekerExcludeFilter(), classInstanceHandle);
	}

	/**
	 * Compute if given class is excluded by exceptionseeker rule filter.
	 * 
	 * @param rules Exceptionseeker rule filter.
	 * @param className Class name (cannot be null).
	 * 
	 * @return Conditional, null when not matched.
	 */
	public static ExceptionseekerRuleConditional isExcluded(ExceptionseekerRules rules, String className) {
		return ((rules == null) || (rules.getExceptionseekerFilterEnabled() == false))
			? null : isIncludedOrExcluded(rules.getExceptionseekerExcludeFilter(), className);
	}

	/**
	 * Compute if given class is included or excluded by given exceptionseeker rule filter.
	 * 
	 * @param rule Exceptionseeker rule filter.
	 * @param classInstanceHandle Class handle (cannot be null).
	 * 
	 * @return Conditional.
	 */
	private static ExceptionseekerRuleConditional isIncludedOrExcluded(ExceptionseekerRule rule, ClassInstanceHandle classInstanceHandle) {
		// A missing include or exclude rule yields no hit.
		if (rule == null) {
			return null;
		}
		// The first non-null conditional wins, so an exact class rule takes precedence over
		// hierarchy and package rules within the same filter.
		ExceptionseekerRuleConditional ruleConditional = null;
		// ordered test ...
		ruleConditional = testIfClass(rule.enumerateExceptionseekerIfClass(), classInstanceHandle);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		// The extends and implements tests run the same assignability check and differ only in the
		// enumeration they read.
		ruleConditional = testIfExtends(rule.enumerateExceptionseekerIfExtends(), classInstanceHandle);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		ruleConditional = testIfImplements(rule.enumerateExceptionseekerIfImplements(), classInstanceHandle);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		ruleConditional = testIfPackage(rule.enumerateExceptionseekerIfPackage(), classInstanceHandle);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		return null;
	}

	/**
	 * Compute if given class is included or excluded by given exceptionseeker rule filter.
	 * 
	 * @param rule Exceptionseeker rule filter.
	 * @param className Class name (cannot be null).
	 * 
	 * @return Conditional.
	 */
	private static ExceptionseekerRuleConditional isIncludedOrExcluded(ExceptionseekerRule rule, String className) {
		if (rule == null) {
			return null;
		}
		ExceptionseekerRuleConditional ruleConditional = null;
		// ordered test ...
		ruleConditional = testIfClass(rule.enumerateExceptionseekerIfClass(), className);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		// The handle-free path skips the extends and implements checks.
		ruleConditional = testIfPackage(rule.enumerateExceptionseekerIfPackage(), className);
		if (ruleConditional != null) {
			return ruleConditional;
		}
		return null;
	}

	private static ExceptionseekerRuleConditional testIfClass(Enumeration enume, ClassInstanceHandle classInstanceHandle) {
		// Class rules compare names only, so the handle is reduced to its name.
		return (classInstanceHandle == null) ? null : testIfClass(enume, classInstanceHandle.getClassName());
	}

	/**
	 * Each call consumes the enumeration it is given, and the first conditional whose content
	 * equals the class name exactly is returned.
	 */
	private static ExceptionseekerRuleConditional testIfClass(Enumeration enume, String className) {
		if (enume == null) {
			return null;
		}
		while (enume.hasMoreElements()) {
			ExceptionseekerRuleConditional ruleConditional = (ExceptionseekerRuleConditional) enume.nextElement();
			String filterClassName = ruleConditional.getContent();
			if ((filterClassName != null) && filterClassName.equals(className)) {
				return ruleConditional;
			}
		}
		return null;
	}

	private static ExceptionseekerRuleConditional testIfExtends(Enumeration enume, ClassInstanceHandle classInstanceHandle) {
		if ((enume == null) || (classInstanceHandle == null)) {
			return null;
		}
		String className = classInstanceHandle.getClassName();
		while (enume.hasMoreElements()) {
			ExceptionseekerRuleConditional ruleConditional = (ExceptionseekerRuleConditional) enume.nextElement();
			String filterClassName = ruleConditional.getContent();
			// A rule naming the class itself is skipped, so a class never matches as its own
			// supertype. Other names are passed to the handle's isAssignableTo0.
			if ((filterClassName != null) && (filterClassName.equals(className) == false)) {
				if (classInstanceHandle.isAssignableTo0(filterClassName)) {
					return ruleConditional;
				}
			}
		}
		return null;
	}

	private static ExceptionseekerRuleConditional testIfImplements(Enumeration enume, ClassInstanceHandle classInstanceHandle) {
		if ((enume == null) || (classInstanceHandle == null)) {
			return null;
		}
		String className = classInstanceHandle.getClassName();
		while (enume.hasMoreElements()) {
			ExceptionseekerRuleConditional ruleConditional = (ExceptionseekerRuleConditional) enume.nextElement();
			String filterInterfaceName = ruleConditional.getContent();
			// Same self-name skip as the extends test, applied to interface names.
			if ((filterInterfaceName != null) && (filterInterfaceName.equals(className) == false)) {
				if (classInstanceHandle.isAssignableTo0(filterInterfaceName)) {
					return ruleConditional;
				}
			}
		}
		return null;
	}

	private static ExceptionseekerRuleConditional testIfPackage(Enumeration enume, ClassInstanceHandle classInstanceHandle) {
		return (classInstanceHandle == null) ? null : testIfPackage(enume, classInstanceHandle.getClassName());
	}

	/**
	 * Returns the first conditional whose content is a package prefix of the class name.
	 */
	private static ExceptionseekerRuleConditional testIfPackage(Enumeration enume, String className) {
		if (enume == null) {
			return null;
		}
		while (enume.hasMoreElements()) {
			ExceptionseekerRuleConditional ruleConditional = (ExceptionseekerRuleConditional) enume.nextElement();
			String filterPackageName = ruleConditional.getContent();
			if (testIfPackage(filterPackageName, className)) {
				return ruleConditional;
			}
		}
		return null;
	}

	/**
	 * The second argument receives a class name; it must not be null, or length() throws.
	 */
	private static boolean testIfPackage(String filterPackageName, String methodFullName) {

		if (filterPackageName == null) {
			return false;
		}

		int len = filterPackageName.length();
		int mlen = methodFullName.length();
		// Example: filter com.a against com.a.B gives len 5 and mlen 7. The region matches and
		// charAt(5) is '.', so the result is true. Against com.ab.C, charAt(5) is 'b', giving
		// false. Against com.a.b.C, subpackages match too. An equal-length name gives false.
		if (len >= mlen) {
			return false;
		} else if (filterPackageName.regionMatches(0, methodFullName, 0, len)) {
			return (methodFullName.charAt(len) == '.');
		} else {
			return false;
		}

	}

	/*
	 * @see com.sydalia.javaperf.instrument.Phase1ClassInstrumenter#instrument(com.sydalia.javaperf.instrument.ClassInstrumenterContext)
	 */
	public void instrument(ClassInstrumenterContext classInstrumenterContext) {

		// The trace level is read once and reused.
		boolean verbose = trace.isTraceLevelEnabled(TraceLevel.DEBUG, this);

		try {

			InstrumenterContext instrumenterContext = classInstrumenterContext.getInstrumenterContext();
			if (verbose) {
				trace.log(TraceLevel.DEBUG, this, "instrumented ", instrumenterContext.getClassName());
			}

			// An unresolved class is left unchanged.
			ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);
			if (classInstanceHandle == null) {
				return;
			}

			// Reuses the class's existing instrumented handle or requests one from the context; it
			// is attached to the class only if some method is modified.
			InstrumentedClassInstanceHandle instrumentedClassInstanceHandle =
				classInstanceHandle.getInstrumentedClassInstanceHandle();
			if (instrumentedClassInstanceHandle == null) {
				instrumentedClassInstanceHandle = classInstrumenterContext.getInstrumenterContext().getInstrumentedClassInstanceHandle(true);
			}

			for (Iterator imethod = classInstrumenterContext.getMethodInstrumenterContexts(); imethod.hasNext();) {
				MethodInstrumenterContext methodInstrumenterContext = (MethodInstrumenterContext) imethod.next();

				// A marker tagged EXCEPTION-SEEKER; methods that already report it are skipped, so
				// running this again does not insert a second logging call.
				Custom instrumentation = new Custom("EXCEPTION-SEEKER");
				if (methodInstrumenterContext.isInstrumented(instrumentation)) {
					continue;
				}

				boolean modified = false;

				String fullMethodName = new StringBuffer()
					.append(instrumenterContext.getClassName()).append(".").append(methodInstrumenterContext.getMethodName())
					.toString();

				// The filter yields only athrow instructions.
				InstructionFilterImpl instructionFilter = new InstructionFilterImpl();
				for (Iterator iinstruction = methodInstrumenterContext.getInstructionInstrumenterContexts(instructionFilter); iinstruction.hasNext();) {
					InstructionInstrumenterContext instructionInstrumenterContext = (InstructionInstrumenterContext) iinstruction.next();

					// The prologue runs just before athrow, with the throwable on top of the
					// stack. dup makes a copy, the two pushes add the class and method names, and
					// invokestatic consumes those three values. For example, the stack goes from
					// [t] to [t, t, cls, m] and back to [t], so athrow still has its operand.
					CodeBuilder codeBuilder = instructionInstrumenterContext.getPrologueCodeBuilder();

					// Call logger.
					codeBuilder.dup();
					codeBuilder.push(instrumenterContext.getClassName());
					codeBuilder.push(methodInstrumenterContext.getMethodName());
					codeBuilder.invokestatic("com/sydalia/javaperf/log/Logger", "loggerRegisterException", "(Ljava/lang/Throwable;Ljava/lang/String;Ljava/lang/String;)V");

					// Commits each athrow site as soon as it is built.
					instructionInstrumenterContext.commit();
					modified = true;
				}

				// Methods without athrow stay untouched and unmarked, and only modified methods
				// attach the instrumented handle, record the marker and commit.
				if (modified) {

					classInstanceHandle.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);

					methodInstrumenterContext.addInstrumentation(instrumentation);

					methodInstrumenterContext.commit();
				}

			}

		} catch (Throwable t) {
			// Any failure is printed to standard error and not rethrown, so the caller sees a
			// normal return and the remaining methods of this class are not processed.
			t.printStackTrace();
		}

	}

	/**
	 * Instruction filter Impl.
	 * 
	 */
	private class InstructionFilterImpl extends AbstractInstructionFilter {

		/**
		 * Registers ATHROW with the base filter, and acceptOpcode below also rejects every other
		 * opcode.
		 */
		InstructionFilterImpl() {
			// Accept athrow
			addOpcode(Opcode.ATHROW);
		}

		/**
		 * Holds no per-method state, so there is nothing to clear between methods.
		 */
		public void reset() {
			// Nothing here (non cumulative filter)
		}

		@Override
		public boolean acceptOpcode(Opcode opcode) {
			if (Opcode.ATHROW.equals(opcode) == false) {
				return false;
			}
			return true;
		}

	}

	public void dumpOn(PrintWriter output) {
		dumpOn(output, "");
	}

	public void dumpOn(PrintWriter output, String indent) {

		String className = getClass().getName();
		// lastIndexOf gives -1 when there is no dot, so adding 1 yields 0 and the whole name is
		// printed. The output here is the simple name, followed by an empty pair of braces.
		output.print(className.substring(className.lastIndexOf(".") + 1));
		output.println(" {");

		output.print("}");
	}

	public String toString() {
		// Text comes from dumpOn written into a string-backed writer.
		StringBufferWriter sw = new StringBufferWriter();
		dumpOn(sw, "");
		return sw.toString();
	}

	public String toString(StringBuffer sb, String indent) {
		// Writes into the caller's buffer, appending after whatever it already holds.
		StringBufferWriter sw = new StringBufferWriter(sb);
		dumpOn(sw, indent);
		return sw.toString();
	}

	/**
	 * Null means no config, which makes matches accept every class. It is set only by
	 * configurationChanged and cleared by reset.
	 */
	private ExceptionseekerConfig exceptionSeekerConfig;
	/**
	 * Defaults to false, but it is read only while a config is cached, and it is always set from
	 * that config.
	 */
	boolean enabled;

}
