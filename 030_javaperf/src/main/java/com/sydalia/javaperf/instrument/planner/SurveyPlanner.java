package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.NGConditionalInstrumentationEngine;
import com.sydalia.javaperf.instrument.NGInstrumentationEngine;
import com.sydalia.javaperf.instrument.NGInstrumentationEngineFactory;
import com.sydalia.javaperf.instrument.conf.CalleeSideConfig;
import com.sydalia.javaperf.instrument.conf.CallerSideConfig;
import com.sydalia.javaperf.instrument.conf.ConditionalConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;
import com.sydalia.javaperf.instrument.conf.SurveyConfig;
import com.sydalia.javaperf.instrument.conf.SurveyRule;
import com.sydalia.javaperf.instrument.conf.SurveyRuleConditional;
import com.sydalia.javaperf.instrument.conf.SurveyRules;
import com.sydalia.javaperf.instrument.conf.SynchronizedConfig;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.ClassHandle;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.PackageHandle;
import com.sydalia.javaperf.runtime.Tier;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.SystemConfiguration;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Instrumentation planner for data collection.
 */
public class SurveyPlanner extends CalleePlanner implements Configurable, ConfigurationListener, Planner, Serializable, NGInstrumentationEngineFactory {

	private static final long serialVersionUID = 1L;

	/**
	 * Flag indicating that this configurable is enabled.
	 */
	protected boolean enabled;

	/**
	 * Configuration.
	 */
	private SurveyConfig surveyConfig;

	/**
	 * Configuration for caller-side conditional collection.
	 */
	private CallerSideConfig callerSideConfig;

	/**
	 * Serial version UID instrumentation.
	 */
	private SurveyClassInstrumentationPlan surveyClassInstrumentationPlan = new SurveyClassInstrumentationPlan(this, ClientType.CONFIGURATION);

	/**
	 * Invocation instrumentation.
	 */
	private SurveyInvokeInstrumentationPlan surveyInvokeInstrumentationPlan = new SurveyInvokeInstrumentationPlan(this, ClientType.CONFIGURATION);

	/**
	 * Instrumentation info when callee-side conditional collection is enabled.
	 */
	private CalleeMethodInstrumentationPlan calleeMethodInstrumentationPlan;

	/**
	 * Invocation type, applicable to callee-side conditional logging only.
	 */
	private String invocationType;

	/**
	 * How big a method code can be.
	 */
	private int codeLengthLimit = -1;

	/**
	 * How much will the method body bloat due to instrumentation.
	 */
	private int methodBloatFactor = 64;

	/**
	 * How much will each invocation body bloat  due to instrumentation.
	 */
	private int invokeBloatFactor = 64;

	/**
	 * Tracer.
	 */
	private final static Trace trace = Trace.getInstance(SurveyPlanner.class);

	/**
	 * Constructor.
	 */
	public SurveyPlanner() {
		SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
		// The listener ignores the configuration it is passed and re-reads the SystemConfiguration
		// singleton. Failures are printed so they do not propagate into the notifier.
		systemConfiguration.addConfigurationListener(new ConfigurationListener() {
			public void configurationChanged(Configuration configuration) {
				try {
					SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
					SurveyPlanner.this.configurationChanged(systemConfiguration);
				} catch (Throwable cause) {
					cause.printStackTrace();
				}
			}
		});
		// The constructor loads the system limits once and also registers a listener, so later
		// system configuration changes refresh them.
		configurationChanged(systemConfiguration);
	}

	/**
	 * System configuration changed.
	 */
	private void configurationChanged(SystemConfiguration systemConfiguration) {
		// A negative limit, the default -1, turns off the code length check in updateClassPlan.
		codeLengthLimit = systemConfiguration.getInteger("indepth.j2ee.instrument.survey.codeLengthLimit", -1);
		methodBloatFactor = systemConfiguration.getInteger("indepth.j2ee.instrument.survey.methodBloatFactor", 64);
		invokeBloatFactor = systemConfiguration.getInteger("indepth.j2ee.instrument.survey.invokeBloatFactor", 64);
	}

	/**
	 * Whether of not only specific users will have their data collected.
	 */
	public boolean isConditionalLoggingEnabled() {
		if (surveyConfig == null) {
			return false;
		}
		ConditionalConfig conditionalConfig = surveyConfig.getConditionalConfig();
		if (conditionalConfig == null) {
			return false;
		}
		return conditionalConfig.hasEnabled() && conditionalConfig.getEnabled();
	}

	/**
	 * Is this invocation instrumented, default value.
	 */
	public boolean getDefaultCalleeConditional(MethodPlan methodPlan, CalleeConditionalType type) {
		//No default.
		return false;
	}

	/**
	 * Is the given method instrumented for culumating counts, default value.
	 */
	public boolean isInvocationCounterEnabled(MethodPlan methodPlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyCountersEnabled();
	}

	/**
	 * Is the given method instrumented for culumating execution times, default value.
	 */
	public boolean isExecutionTimerEnabled(MethodPlan methodPlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyTimersEnabled();
	}

	/**
	 * Is the given method instrumented for data collection of storing counts, default value.
	 */
	public boolean isDataCollectionCounterEnabled(MethodPlan methodPlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyCountersEnabled();
	}

	/**
	 * Is the given method instrumented for data collection of storing method execution time, default value.
	 */
	public boolean isDataCollectionTimerEnabled(MethodPlan methodPlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyTimersEnabled();
	}

	/**
	 * Whether or not to correlate the given method.
	 */
	public boolean isCorrelationEnabled(MethodPlan methodPlan) {
		if (methodPlan == null) {
			return false;
		}
		InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = methodPlan.getInstrumentedClassInstanceHandle();
		if (instrumentedClassInstanceHandle == null) {
			return false;
		}
		// isCorrelatedTarget needs a non-null method plan, which the checks above guarantee.
		if (isCorrelatedTarget(methodPlan)) {//Requires instrumented class instance handle!
			return true;
		}
		// Correlation is enabled when the method itself is a correlated target or any of its
		// callees is a correlating class.
		int calleeCount = instrumentedClassInstanceHandle.getCalleeCount(methodPlan.method);
		for (int callee = 0; callee < calleeCount; callee++) {
			if (isCorrelatingCallee(methodPlan, callee)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is the given invocation instrumented for culumating counts, default value.
	 */
	public boolean isInvocationCounterEnabled(InvokePlan invokePlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyCountersPerCallEnabled();
	}

	/**
	 * Is the given invocation instrumented for culumating execution times, default value.
	 */
	public boolean isExecutionTimerEnabled(InvokePlan invokePlan) {
		return (surveyConfig != null) && surveyConfig.getSurveyTimersPerCallEnabled();
	}

	/**
	 * Set the configuration for this planner.
	 *
	 * @param configuration The configuration for this planner
	 */
	public void setConfiguration(Configuration configuration) {
		configurationChanged(configuration);
	}

	/**
	 * Inform the configuration listener that a change on a monitored configuration parameter has occurred.
	 *
	 * @param configuration The configuration that changed
	 */
	public void configurationChanged(Configuration configuration) {
		// All state is cleared first. A configuration that is not an InstrumentConfiguration
		// therefore leaves the planner reset and disabled.
		reset();
		InstrumentConfiguration instrumentConfiguration = null;
		if (configuration instanceof InstrumentConfiguration) {
			instrumentConfiguration = (InstrumentConfiguration)configuration;
		}
		configurationChanged(instrumentConfiguration);
	}

	/**
	 * Inform the configuration listener that a change on a monitored configuration parameter has occurred.
	 *
	 * @param configuration The configuration that changed
	 */
	public void configurationChanged(InstrumentConfiguration configuration) {
		// An early return here leaves the defaults set by reset(), with enabled false.
		if (configuration == null) return;
		InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
		if (instrumenterConfig == null) return;

		// The logger configuration is loaded before surveyConfig is set.
		// loadCustomLoggerConfiguration reads the survey configuration directly from the
		// instrument configuration, not from the field.
		loadLoggerConfiguration(configuration);

		//Load configuration for data collection.
		surveyConfig = instrumenterConfig.getSurveyConfig();
		// Without a survey section, enabled stays false and callerSideConfig stays null.
		if (surveyConfig == null) return;
		//Does this plan included caller-side conditional collection?
		ConditionalConfig conditionalConfig = surveyConfig.getConditionalConfig();
		if (conditionalConfig != null) {
			callerSideConfig = conditionalConfig.getCallerSideConfig();
		}
		//Is this planner enabled?
		enabled = surveyConfig.getSurveyEnabled();
	}

	/**
	 * Clear out all configuration and restore to default.
	 */
	public void reset() {
		super.reset();
		surveyConfig = null;
		invocationType = null;
		calleeMethodInstrumentationPlan = null;
		callerSideConfig = null;
		enabled = false;
	}

	/**
	 * Set the set of default values for data collection.
	 */
	protected void loadDefaultLoggerConfiguration(InstrumentConfiguration instrumentConfiguration) {
		super.loadDefaultLoggerConfiguration(instrumentConfiguration);
		// These override the method names from the superclass defaults. The custom logger
		// configuration may replace them again.
		logBeginMethodName = "loggerBeginCustom";
		logEndMethodName = "loggerEndCustom";
	}

	/**
	 * Set the custom data collection configuration.
	 */
	protected void loadCustomLoggerConfiguration(InstrumentConfiguration instrumentConfiguration) {
		InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
		if (instrumenterConfig == null) return;
		SurveyConfig surveyConfig = instrumenterConfig.getSurveyConfig();
		if (surveyConfig == null) return;
		ConditionalConfig conditionalConfig = surveyConfig.getConditionalConfig();
		if (conditionalConfig == null) return;
		CalleeSideConfig calleeSideConfig = conditionalConfig.getCalleeSideConfig();
		if (calleeSideConfig == null) return;
		loadLoggerConfiguration(calleeSideConfig.getLoggerConfig());
		invocationType = calleeSideConfig.getInvocationType();
		// Configured names are trimmed, so surrounding whitespace in the configuration does not
		// reach the generated calls.
		if (invocationType != null) {
			invocationType = invocationType.trim();
		}
		// The plan is rebuilt on every load that has a callee-side section. It stays null when
		// this section is absent, because reset() clears it.
		calleeMethodInstrumentationPlan = new CalleeMethodInstrumentationPlan(invocationType, null, this, ClientType.CONFIGURATION);
	}

	/**
	 * Get the logger type for the given method.
	 */
	public LoggerType getLoggerType(MethodPlan methodPlan) {
		return LoggerType.CUSTOM;
	}

	/**
	 * Get the call logger class name, if null use the default.
	 */
	public String getLoggerClassName(InvokePlan invokePlan) {
		// Caller-side logger settings take precedence. Each missing piece falls back to the
		// method-level value of the enclosing method plan, or to the null-plan default.
		if (callerSideConfig != null) {
			LoggerConfig loggerConfig = callerSideConfig.getLoggerConfig();
			if (loggerConfig == null) {
				return getLoggerClassName(invokePlan != null ? invokePlan.getMethodPlan() : null);
			}
			String loggerClassName = loggerConfig.getLoggerClass();
			if (loggerClassName == null) {
				MethodPlan methodPlan = null;
				if (invokePlan != null) {
					methodPlan = invokePlan.getMethodPlan();
				}
				return getLoggerClassName(methodPlan);
			}
			return loggerClassName.trim();
		} else if (invokePlan == null) {
			return getLoggerClassName((MethodPlan)null);
		} else {
			return getLoggerClassName(invokePlan.getMethodPlan());
		}
	}

	/**
	 * Get the begin call logging method name, if null use the default.
	 */
	public String getLogBeginMethodName(InvokePlan invokePlan) {
		if (callerSideConfig != null) {
			LoggerConfig loggerConfig = callerSideConfig.getLoggerConfig();
			if (loggerConfig == null) {
				return getLogBeginMethodName(invokePlan != null ? invokePlan.getMethodPlan() : null);
			}
			String logBeginMethodName = loggerConfig.getLogBeginMethod();
			if (logBeginMethodName == null) {
				MethodPlan methodPlan = null;
				if (invokePlan != null) {
					methodPlan = invokePlan.getMethodPlan();
				}
				return getLogBeginMethodName(methodPlan);
			}
			return logBeginMethodName.trim();
		} else if (invokePlan == null) {
			return getLogBeginMethodName((MethodPlan)null);
		} else {
			return getLogBeginMethodName(invokePlan.getMethodPlan());
		}
	}

	/**
	 * Get the end call logging method name, if null use the default.
	 */
	public String getLogEndMethodName(InvokePlan invokePlan) {
		if (callerSideConfig != null) {
			LoggerConfig loggerConfig = callerSideConfig.getLoggerConfig();
			if (loggerConfig == null) {
				return getLogEndMethodName(invokePlan != null ? invokePlan.getMethodPlan() : null);
			}
			String logEndMethodName = loggerConfig.getLogEndMethod();
			if (logEndMethodName == null) {
				MethodPlan methodPlan = null;
				if (invokePlan != null) {
					methodPlan = invokePlan.getMethodPlan();
				}
				return getLogEndMethodName(methodPlan);
			}
			return logEndMethodName.trim();
		} else if (invokePlan == null) {
			return getLogEndMethodName((MethodPlan)null);
		} else {
			return getLogEndMethodName(invokePlan.getMethodPlan());
		}
	}

	/**
	 * Get the invocation type for the given class.
	 */
	public String getInvocationType(InvokePlan invokePlan) {
		// The caller-side invocation type, when present, overrides the callee-side one. The
		// resolver is consulted only when neither is set.
		String invocationType = this.invocationType;
		if (callerSideConfig != null) {
			String callerInvocationType = callerSideConfig.getInvocationType();
			if (callerInvocationType != null) {
				return callerInvocationType.trim();
			}
		}
		if (invocationType == null) {
			InvocationTypeResolver invocationTypeResolver = getInvocationTypeResolver();
			if (invocationTypeResolver != null) {
				return invocationTypeResolver.resolveInvocationType(invokePlan);
			}
		}
		return invocationType;
	}

	/**
	 * The context matches the include/exclude criteria.
	 */
	public boolean matches(InstrumenterContext context) {
		if (context == null) {
			trace.log(TraceLevel.ERROR, this, "null", "context");
			return false;
		}
		if (surveyConfig == null) return false;
		// The class handle is requested with creation allowed; a null result means the class could
		// not be resolved.
		ClassInstanceHandle currentClassInstanceHandle = context.getClassInstanceHandle(true);
		if (currentClassInstanceHandle == null) {
			trace.log(TraceLevel.DEBUG, this, "class_not_found", context.getClassName());
			return false;
		}
		// Only classes whose computed tier is APPLICATION_TIER match. Container, ignored and
		// unresolved classes do not.
		Tier tier = computeTier(currentClassInstanceHandle);
		return Tier.APPLICATION_TIER.equals(tier);
	}

	/**
	 * Get the configured tier.
	 */
	private Tier computeTier(ClassInstanceHandle currentClassInstanceHandle) {
		if (currentClassInstanceHandle == null) return null;
		SurveyRules globalSurveyFilter = getGlobalSurveyFilter();
		SurveyRules containerSurveyFilter = getContainerSurveyFilter();
		SurveyRules applicationSurveyFilter = getApplicationSurveyFilter();
		Tier tier = getTier(currentClassInstanceHandle.getClassHandle());
		boolean extendToPackage = false;
		// A class already in the application tier is demoted to ignored when the global or
		// application exclude filter matches it.
		if (tier == Tier.APPLICATION_TIER) {

			if (isExcluded(globalSurveyFilter, currentClassInstanceHandle) != null) {
				tier = Tier.IGNORED_TIER;
			} else if (isExcluded(applicationSurveyFilter, currentClassInstanceHandle) != null) {
				tier = Tier.IGNORED_TIER;
			}

		} else if (tier == Tier.CONTAINER_TIER) {
			if (isExcluded(globalSurveyFilter, currentClassInstanceHandle) != null) {
				tier = Tier.IGNORED_TIER;
			} else {
				//Can't be included in app, use container.
				if (isIncluded(applicationSurveyFilter, currentClassInstanceHandle) != null && isExcluded(applicationSurveyFilter, currentClassInstanceHandle) == null) {
					tier = Tier.APPLICATION_TIER;
				}
			}

		} else if (tier == null) {

			// A global exclusion leaves the tier null, so the class is not treated as application
			// tier.
			if (isExcluded(globalSurveyFilter, currentClassInstanceHandle) != null) {
				extendToPackage = false;
			} else if (isEnabled(containerSurveyFilter)) {
				SurveyRuleConditional includedInContainer = isIncluded(containerSurveyFilter, currentClassInstanceHandle);
				SurveyRuleConditional excludedFromContainer = isExcluded(containerSurveyFilter, currentClassInstanceHandle);
				SurveyRuleConditional includedInApplication = isIncluded(applicationSurveyFilter, currentClassInstanceHandle);
				SurveyRuleConditional excludedFromApplication = isExcluded(applicationSurveyFilter, currentClassInstanceHandle);
				// The container tier wins only if the container filter includes the class, does
				// not exclude it, and the application filter does not claim it cleanly.
				if (includedInContainer != null && excludedFromContainer == null && (includedInApplication == null || excludedFromApplication != null)) {
					// extendToPackage defaults to true when the rule does not set it.
					extendToPackage = includedInContainer.hasExtendToPackage()?includedInContainer.getExtendToPackage():true;
					tier = Tier.CONTAINER_TIER;
				} else if (isEnabled(applicationSurveyFilter) && excludedFromApplication == null) {
					if (includedInApplication != null) {
						extendToPackage = includedInApplication.hasExtendToPackage()?includedInApplication.getExtendToPackage():true;
					}
					tier = Tier.APPLICATION_TIER;
				}
			} else if (isEnabled(applicationSurveyFilter) && isExcluded(applicationSurveyFilter, currentClassInstanceHandle) == null) {
				SurveyRuleConditional includedInApplication = isIncluded(applicationSurveyFilter, currentClassInstanceHandle);
				if (includedInApplication != null) {
					extendToPackage = includedInApplication.hasExtendToPackage()?includedInApplication.getExtendToPackage():true;
				}
				tier = Tier.APPLICATION_TIER;
			}
		}

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)) {
			trace.log(TraceLevel.VERBOSE, this, "tier", new Object[]{currentClassInstanceHandle.getClassName(), tier});
		}

		// The computed tier, even null or IGNORED_TIER, is stored on the class handle. Later
		// getTier calls then return it without re-running the filters.
		currentClassInstanceHandle.getClassHandle().setTier(tier);
		if (tier != null && tier != Tier.IGNORED_TIER) {
			//Set package.

			if (extendToPackage) {
				PackageHandle packageHandle = currentClassInstanceHandle.getClassHandle().getContainingPackageHandle();
				// The unnamed package ("") is never tagged. A package that already has a tier
				// keeps it, so the first class to reach it decides, and later ones cannot override
				// it.
				if (packageHandle != null && !packageHandle.getPackageName().equals("") && packageHandle.getTier() == null) {
					packageHandle.setTier(tier);
				}
			}
		}

		return tier;
	}

	/**
	 * Get class tier, inherited from the containing packages if not set.
	 */
	private Tier getTier(ClassHandle classHandle) {
		if (classHandle == null) return null;
		Tier tier = classHandle.getTier();
		if (tier != null) return tier;
		PackageHandle containingPackageHandle = classHandle.getContainingPackageHandle();
		if (containingPackageHandle != null) {
			tier = getTier(containingPackageHandle);
			if (tier != null) {
				classHandle.setTier(tier);
			}
		}
		return tier;
	}

	/**
	 * Get package tier.
	 */
	private Tier getTier(PackageHandle packageHandle) {
		if (packageHandle == null) return null;
		Tier tier = packageHandle.getTier();
		if (tier != null) return tier;
		PackageHandle containingPackageHandle = packageHandle.getContainingPackageHandle();
		if (containingPackageHandle != null) {
			tier = getTier(containingPackageHandle);
			if (tier != null) {
				packageHandle.setTier(tier);
			}
		}
		return tier;
	}

	/**
	 * Is the filter enabled?
	 */
	private boolean isEnabled(SurveyRules survey) {
		// A filter with no explicit enabled flag counts as enabled. isIncluded and isExcluded, by
		// contrast, call getSurveyFilterEnabled directly.
		return survey != null && (!survey.hasSurveyFilterEnabled() || survey.getSurveyFilterEnabled());
	}

	/**
	 * This instrumentation planner is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Update the class plan.
	 */
	public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
		boolean instrumentClassic = false;
		// A class outside the survey filters is still handled when some other planner already
		// planned instrumentation for it. In that mode only the already planned methods and calls
		// are extended.
		if (!matches(context)) {
			instrumentClassic = isClassExtensionInstrumentationEnabled(context, classInstanceHandle);
			if (!instrumentClassic) {
				return false;
			}
			trace.log(TraceLevel.DEBUG, this, "classic_override", classInstanceHandle.getClassName());
		}

		String className = context.getClassName();
		InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = context.getInstrumentedClassInstanceHandle(true);
		if (instrumentedClassInstanceHandle == null) {
			trace.log(TraceLevel.DEBUG, this, "class_not_found", className);
			return false;
		}

		if (instrumentedClassInstanceHandle.getClassInstanceHandle().isInterface()) {
			//Interfaces are not instrumented.
			return false;
		}

		boolean callerSideClassic = false;
		// Caller-side instrumentation is on when per-call counters or per-call timers are enabled.
		boolean callerSide = isCallerSideEnabled();
		if (!callerSide) {
			callerSideClassic = isClassExtensionInstrumentationEnabled(context, classInstanceHandle);
		}

		ClassPlan classPlan = null;
		ByteCode byteCode = null;
		// The class bytes are fetched only when the length limit is active. byteCode is used only
		// under the same condition below.
		if (codeLengthLimit >= 0) {
			byteCode = context.getByteCode();
		}

		//Extend methods.
		int methodCount = instrumentedClassInstanceHandle.getMethodCount();
		for (int method = 0; method < methodCount; method++) {

			MethodPlan methodPlan = null;

			// In classic mode the class plan must already exist. A missing plan aborts the whole
			// class, and the existing method plan is looked up without creating one.
			if (instrumentClassic) {
				if (classPlan == null) {
					classPlan = context.getClassPlan(true);
					if (classPlan == null) {
						trace.log(TraceLevel.WARNING, this, "class_not_found", className);
						return false;
					}
				}
				methodPlan = classPlan.getMethodPlan(method, false);
			}

			// A synthetic method without an existing plan is never surveyed.
			if (methodPlan == null && classInstanceHandle.isSynthetic(method)) {
				continue;
			} else if (methodPlan == null && isSurveyComplexityFilterEnabled()) {
				if (instrumentedClassInstanceHandle.getInstructionCount(method) <= 0 ||
				    (instrumentedClassInstanceHandle.getBackwardBranchInstructionCount(method) < 1 &&
				     instrumentedClassInstanceHandle.getInvokeInstructionCount(method) < 1)) {
					continue;
				}
			}

			// The class plan is created only once some method survives the filters. A class with
			// no eligible method returns true with no class-wide plans added.
			if (classPlan == null) {
				classPlan = context.getClassPlan(true);
				if (classPlan == null) {
					trace.log(TraceLevel.DEBUG, this, "class_not_found", className);
					return false;
				}
			}

			// In classic mode only methods that already carry instrumentation are extended.
			// Otherwise a method plan is created on demand.
			if (instrumentClassic) {
				if (methodPlan == null || !isClassicInstrumentationPlanned(methodPlan)) {
					continue; //Skip it.
				}
			} else {
				methodPlan = classPlan.getMethodPlan(method, true);
			}

			if (methodPlan == null) {
				trace.log(TraceLevel.WARNING, this, "null", new Object[]{"methodPlan", className, instrumentedClassInstanceHandle.getMethodName(method), instrumentedClassInstanceHandle.getSignature(method)});
				continue;
			}

			//Skip methods whose predicted instrumented code length reaches the limit.
			if (codeLengthLimit >= 0) {
				// A method that cannot be located in the bytecode is skipped rather than risk
				// exceeding the limit.
				int methodInByteCode = getMethod(byteCode, method, instrumentedClassInstanceHandle.getMethodName(method), instrumentedClassInstanceHandle.getSignature(method));
				if (methodInByteCode < 0) {
					continue;
				}
				int codeLength = byteCode.getMethodCodeLength(methodInByteCode);
				// Worked example of the size estimate: a 1000-byte method with 3 invoke
				// instructions, at the default factors of 64, is predicted at 1000 + 64 + 3*64 =
				// 1256 bytes. The method is skipped when that prediction is equal to or greater
				// than codeLengthLimit.
				int instrumentedCodeLength = codeLength + methodBloatFactor + instrumentedClassInstanceHandle.getInvokeInstructionCount(method)*invokeBloatFactor;
				if (instrumentedCodeLength >= codeLengthLimit) {
					trace.log(TraceLevel.WARNING, this, "code_length_limit_exceeded", new Object[]{instrumentedClassInstanceHandle.getClassName(), instrumentedClassInstanceHandle.getMethodName(method), instrumentedClassInstanceHandle.getSignature(method), new Integer(instrumentedCodeLength), new Integer(codeLengthLimit), new Integer(codeLength), new Integer(instrumentedClassInstanceHandle.getInvokeInstructionCount(method))});
					continue;
				}
			}

			//Add method instrumentation plan for data collection.
			methodPlan.addMethodInstrumentationPlan(getSurveyMethodInstrumentationPlan());

			if (isConditionalLoggingExtensionEnabled()) {
				//Add method instrumentation plan for callee conditional logging.
				CalleeMethodInstrumentationPlan existingCalleeMethodInstrumentationPlan = (CalleeMethodInstrumentationPlan)methodPlan.getMethodInstrumentationPlan(CalleeMethodInstrumentationPlan.class);
				// An existing callee conditional plan is kept, so a plan set earlier is not
				// duplicated or replaced.
				if (existingCalleeMethodInstrumentationPlan == null && calleeMethodInstrumentationPlan != null) {
					methodPlan.addMethodInstrumentationPlan(calleeMethodInstrumentationPlan);
				}
			}

			//Search call instructions
			int calleeCount = instrumentedClassInstanceHandle.getCalleeCount(method);
			for (int callee = 0; callee < calleeCount; callee++) {

				//Get the call.
				ClassHandle classHandleOfCallee = instrumentedClassInstanceHandle.getClassHandle(method, callee);
				int methodOfCallee = instrumentedClassInstanceHandle.getMethodInClassHandle(method, callee);

				// The lookup does not create an invoke plan. One is created only when caller-side
				// instrumentation applies to this call.
				InvokePlan invokePlan = methodPlan.getInvokePlan(classHandleOfCallee, methodOfCallee, false);
				if (callerSide || (callerSideClassic && (invokePlan != null || isClassicInstrumentationPlanned(invokePlan)))) {
					//Add call instrumentation plan.
					if (invokePlan == null) {
						invokePlan = methodPlan.getInvokePlan(classHandleOfCallee, methodOfCallee, true);
						if (invokePlan == null) {
							continue;
						}
					}
					invokePlan.addInvokeInstrumentationPlan(surveyInvokeInstrumentationPlan);
				}
			}
		}

		// Class-wide plans are added only when at least one method produced a class plan.
		if (classPlan != null) {
			//Add classwide instrumentation plan for serial version UID access.
			classPlan.addClassInstrumentationPlan(surveyClassInstrumentationPlan);
			//Add classwide instrumentation plan for serial version UID property.
			classPlan.addClassInstrumentationPlan(
				new SerialVersionUIDClassInstrumentationPlan(context.getSUID(), ClientType.CONFIGURATION));
		}

		return true;
	}

	/**
	 * Whether caller-side calls will be instrumented.
	 */
	protected boolean isCallerSideEnabled() {
		return isInvocationCounterEnabled((InvokePlan)null) || isExecutionTimerEnabled((InvokePlan)null);
	}

	/**
	 * Whether to filter out methods by cyclomatic complexity.
	 */
	protected boolean isSurveyComplexityFilterEnabled() {
		// With no configuration, the complexity filter counts as on, so only non-trivial methods
		// qualify.
		if (surveyConfig == null) {
			return true;
		}
		return surveyConfig.getSurveyComplexityFilterEnabled();
	}

	/**
	 * Whether to survey synchronized statements, default value.
	 */
	public boolean isSynchronizedEnabled(MethodPlan methodPlan) {
		if (surveyConfig == null) {
			return false;
		}
		SynchronizedConfig synchronizedConfig = surveyConfig.getSynchronizedConfig();
		if (synchronizedConfig == null) {
			return false;
		}
		return synchronizedConfig.getSynchronizedMethodsEnabled();
	}

	/**
	 * Whether to survey synchronized statements, default value.
	 */
	public boolean isSynchronizedEnabled(InvokePlan invokePlan) {
		if (surveyConfig == null) {
			return false;
		}
		SynchronizedConfig synchronizedConfig = surveyConfig.getSynchronizedConfig();
		if (synchronizedConfig == null) {
			return false;
		}
		return synchronizedConfig.getSynchronizedBlocksEnabled();
	}

	/**
	 * Whether a class not matching the survey filters already has classic instrumentation planned.
	 */
	protected boolean isClassExtensionInstrumentationEnabled(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {

		// Returns true only for a class that fails the survey filters yet already has some
		// instrumentation planned.
		boolean instrumentClassic = false;
		if (!matches(context)) {
			if (!isClassicInstrumentationPlanned(context)) {
				return false;
			}
			trace.log(TraceLevel.INFO, this, "classic_override", classInstanceHandle.getClassName());
			instrumentClassic = true;
		}

		return instrumentClassic;
	}

	/**
	 * Whether custom conditional logging has been enabled.
	 */
	protected boolean isConditionalLoggingExtensionEnabled() {
		return isConditionalLoggingEnabled();
	}

	/**
	 * Get method.
	 */
	private int getMethod(ByteCode byteCode, int method, String methodName, String signature) {
		// The index from the instrumented handle is used as a fast guess. It is confirmed by name
		// and descriptor, and a lookup by name and signature is done when it is out of range or
		// points elsewhere. A negative result means the method was not found.
		if (method >= byteCode.getMethodCount()) {
			return byteCode.getMethod(methodName, signature);
		}
		if (Utilities.equals(methodName, byteCode.getMethodName(method)) &&
		    Utilities.equals(signature, byteCode.getMethodDescriptor(method))) {
			return method;
		}
		return byteCode.getMethod(methodName, signature);
	}

	/**
	 * Does the given class have a classic instrumentation already.
	 */
	private boolean isClassicInstrumentationPlanned(InstrumenterContext context) {
		// Any class-wide, method or invoke instrumentation plan counts as a classic plan already
		// present.
		ClassPlan classPlan = context.getClassPlan(false);
		if (classPlan == null) {
			return false;
		}
		if (classPlan.getClassInstrumentationPlans().size() != 0) {
			return true;
		}
		Iterator methodPlanIterator = classPlan.getMethodPlans().iterator();
		while (methodPlanIterator.hasNext()) {
			MethodPlan methodPlan = (MethodPlan)methodPlanIterator.next();
			if (methodPlan.getMethodInstrumentationPlans().size() != 0) {
				return true;
			}
			for (Iterator invokePlanIterator = methodPlan.getInvokePlans().iterator(); invokePlanIterator.hasNext(); ) {
				InvokePlan invokePlan = (InvokePlan)invokePlanIterator.next();
				if (invokePlan.getInvokeInstrumentationPlans().size() != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does the given method have a classic instrumentation already.
	 */
	private boolean isClassicInstrumentationPlanned(MethodPlan methodPlan) {
		if (methodPlan == null) {
			return false;
		}
		if (methodPlan.getMethodInstrumentationPlans().size() != 0) {
			return true;
		}
		for (Iterator invokePlanIterator = methodPlan.getInvokePlans().iterator(); invokePlanIterator.hasNext(); ) {
			InvokePlan invokePlan = (InvokePlan)invokePlanIterator.next();
			if (invokePlan.getInvokeInstrumentationPlans().size() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does the given invocation have a classic instrumentation already.
	 */
	private boolean isClassicInstrumentationPlanned(InvokePlan invokePlan) {
		if (invokePlan == null) {
			return false;
		}
		if (invokePlan.getInvokeInstrumentationPlans().size() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Return the global survey filter for this planner.
	 */
	public SurveyRules getGlobalSurveyFilter() {
		SurveyRules globalSurveyFilter = null;
		if (surveyConfig != null) {
			globalSurveyFilter = surveyConfig.getGlobalSurveyFilter();
		}
		return globalSurveyFilter;
	}

	/**
	 * Return the appropriate survey instrumentation plan.
	 */
	private SurveyMethodInstrumentationPlan getSurveyMethodInstrumentationPlan() {
		return new SurveyMethodInstrumentationPlan(this, ClientType.CONFIGURATION);
	}

	/**
	 * Return the container filter for this planner.
	 */
	public SurveyRules getContainerSurveyFilter() {
		SurveyRules containerSurveyFilter = null;
		if (surveyConfig != null) {
			containerSurveyFilter = surveyConfig.getContainerSurveyFilter();
		}
		return containerSurveyFilter;
	}

	/**
	 * Return the application filter for this planner.
	 */
	public SurveyRules getApplicationSurveyFilter() {
		SurveyRules applicationSurveyFilter = null;
		if (surveyConfig != null) {
			applicationSurveyFilter = surveyConfig.getApplicationSurveyFilter();
		}
		return applicationSurveyFilter;
	}

	/**
	 * Return the correlated filter for this planner.
	 */
	public SurveyRules getCorrelatedSurveyFilter() {
		SurveyRules correlatedSurveyFilter = null;
		if (surveyConfig != null) {
			correlatedSurveyFilter = surveyConfig.getCorrelatedSurveyFilter();
		}
		return correlatedSurveyFilter;
	}

	/**
	 * Return the correlating filter for this planner.
	 */
	public SurveyRules getCorrelatingSurveyFilter() {
		SurveyRules correlatingSurveyFilter = null;
		if (surveyConfig != null) {
			correlatingSurveyFilter = surveyConfig.getCorrelatingSurveyFilter();
		}
		return correlatingSurveyFilter;
	}

	/**
	 * Return the bootstrap filter for this planner.
	 */
	public SurveyRules getBootstrapSurveyFilter() {
		SurveyRules bootstrapSurveyFilter = null;
		if (surveyConfig != null) {
			bootstrapSurveyFilter = surveyConfig.getBootstrapSurveyFilter();
		}
		return bootstrapSurveyFilter;
	}

	/**
	 * Is the given class is bootstrap class.
	 */
	public boolean isBootstrapClass(String className) {
		if (surveyConfig == null) {
			return false;
		}
		SurveyRules bootstrapSurveyFilter = getBootstrapSurveyFilter();
		if (bootstrapSurveyFilter == null) {
			return false;
		}
		// A bootstrap class must be included and not excluded. A disabled bootstrap filter gives
		// null from isIncluded, so nothing is bootstrap.
		return isIncluded(bootstrapSurveyFilter, className) != null && isExcluded(bootstrapSurveyFilter, className) == null;
	}

	/**
	 * Whether or not the given method to correlate.
	 */
	public boolean isCorrelatedTarget(MethodPlan methodPlan) {
		// methodPlan must not be null here. isCorrelationEnabled checks this before calling.
		ClassInstanceHandle classInstanceHandle = methodPlan.getClassInstanceHandle();
		if (classInstanceHandle == null) {
			return false;
		}
		SurveyRules correlatedFilter = getCorrelatedSurveyFilter();
		if (!isEnabled(correlatedFilter)) {
			return false;
		}
		return isIncluded(correlatedFilter, classInstanceHandle) != null && isExcluded(correlatedFilter, classInstanceHandle) == null;
	}

	/**
	 * Whether or not to correlate the given callee, caller is always correlated.
	 */
	public boolean isCorrelatingCallee(MethodPlan methodPlan, int callee) {
		InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = methodPlan.getInstrumentedClassInstanceHandle();
		if (instrumentedClassInstanceHandle == null) {
			return false;
		}
		SurveyRules correlatingFilter = getCorrelatingSurveyFilter();
		if (!isEnabled(correlatingFilter)) {
			return false;
		}
		// The callee class is resolved through the caller's class loader. A callee that loader
		// does not know is not correlating.
		ClassInstanceHandle classInstanceHandle = methodPlan.getClassPlan().getClassLoaderHandle().getClassInstanceHandle(instrumentedClassInstanceHandle.getClassName(methodPlan.method, callee));
		if (classInstanceHandle == null) {
			return false;
		}
		return isIncluded(correlatingFilter, classInstanceHandle) != null && isExcluded(correlatingFilter, classInstanceHandle) == null;
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion semantics
	 * on the given class instance handle.
	 *
	 * @param surveyRules The survey rules
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion semantics on
	 *         the given class instance handle; null if the given
	 *         class instance handle is not included, if the given
	 *         rules are not enabled or if the given rules are null.
	 */
	private static SurveyRuleConditional isIncluded(SurveyRules surveyRules, ClassInstanceHandle classInstanceHandle) {
		if (surveyRules == null) {
			return null;
		}
		if (surveyRules.getSurveyFilterEnabled()) {
			return isIncludedOrExcluded(surveyRules.getSurveyIncludeFilter(), classInstanceHandle);
		} else {
			return null;
		}
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion semantics
	 * on the given class.
	 *
	 * @param surveyRules The survey rules
	 * @param className The class instance name
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion semantics on
	 *         the given class; null if the given class is not
	 *         included, if the given rules are not enabled or if
	 *         the given rules are null.
	 */
	public static SurveyRuleConditional isIncluded(SurveyRules surveyRules, String className) {
		if (surveyRules == null) {
			return null;
		}
		if (surveyRules.getSurveyFilterEnabled()) {
			return isIncludedOrExcluded(surveyRules.getSurveyIncludeFilter(), className);
		} else {
			return null;
		}
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing exclusion semantics
	 * on the given class instance handle.
	 *
	 * @param surveyRules The survey rules
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing exclusion semantics on
	 *         the given class instance handle; null if the given
	 *         class instance handle is not excluded, if the given
	 *         rules are not enabled or if the given rules are null.
	 */
	public static SurveyRuleConditional isExcluded(SurveyRules surveyRules, ClassInstanceHandle classInstanceHandle) {

		if (surveyRules == null) {
			return null;
		}
		if (surveyRules.getSurveyFilterEnabled()) {
			return isIncludedOrExcluded(surveyRules.getSurveyExcludeFilter(), classInstanceHandle);
		} else {
			return null;
		}
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing exclusion semantics
	 * on the given class.
	 *
	 * @param surveyRules The survey rules
	 * @param className The class instance name
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing exclusion semantics on
	 *         the given class; null if the given class is not
	 *         excluded, if the given rules are not enabled or if
	 *         the given rules are null.
	 */
	public static SurveyRuleConditional isExcluded(SurveyRules surveyRules, String className) {

		if (surveyRules == null) {
			return null;
		}
		if (surveyRules.getSurveyFilterEnabled()) {
			return isIncludedOrExcluded(surveyRules.getSurveyExcludeFilter(), className);
		} else {
			return null;
		}
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion or exclusion semantics
	 * on the given class instance handle.
	 *
	 * @param surveyRule The survey rule
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion or exclusion semantics on
	 *         the given class instance handle; null if no
	 *         conditional matches or if the given rule is null.
	 */
	private static SurveyRuleConditional isIncludedOrExcluded(SurveyRule surveyRule, ClassInstanceHandle classInstanceHandle) {
		if (surveyRule == null) {
			return null;
		}

		// The checks run in a fixed order: class name, extends, implements, package. The first
		// matching conditional is returned, so its extendToPackage setting is the one the tier
		// logic sees.
		SurveyRuleConditional surveyRuleConditional = testIfClass(surveyRule.enumerateIfClass(), classInstanceHandle);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		surveyRuleConditional = testIfExtends(surveyRule.enumerateIfExtends(), classInstanceHandle);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		surveyRuleConditional = testIfImplements(surveyRule.enumerateIfImplements(), classInstanceHandle);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		surveyRuleConditional = testIfPackage(surveyRule.enumerateIfPackage(), classInstanceHandle);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		return null;
	}

	/**
	 * Returns the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion or exclusion semantics
	 * on the given class.
	 *
	 * @param surveyRule The survey rule
	 * @param className The class name
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object imposing inclusion or exclusion semantics on
	 *         the given class; null if no conditional matches or
	 *         if the given rule is null.
	 */
	private static SurveyRuleConditional isIncludedOrExcluded(SurveyRule surveyRule, String className) {
		if (surveyRule == null) {
			return null;
		}

		// Name-only variant. Without a class handle, supertypes cannot be checked, so only class
		// and package rules apply.
		SurveyRuleConditional surveyRuleConditional = testIfClass(surveyRule.enumerateIfClass(), className);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		surveyRuleConditional = testIfPackage(surveyRule.enumerateIfPackage(), className);
		if (surveyRuleConditional != null) {
			return surveyRuleConditional;
		}

		return null;
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming the class of
	 * the given class instance handle in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class
	 *         instance handle; null if none exist.
	 */
	private static SurveyRuleConditional testIfClass(Enumeration enumer, ClassInstanceHandle classInstanceHandle) {
		if (classInstanceHandle == null) {
			return null;
		}
		return testIfClass(enumer, classInstanceHandle.getClassName());
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming the given
	 * class in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param className The class name
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class;
	 *         null if none exist.
	 */
	private static SurveyRuleConditional testIfClass(Enumeration enumer, String className) {
		// A null enumeration means the rule has no entries of this kind.
		if (enumer == null) {
			return null;
		}
		while (enumer.hasMoreElements()) {
			SurveyRuleConditional surveyRuleConditional = (SurveyRuleConditional)enumer.nextElement();
			String filterClassName = surveyRuleConditional.getContent();
			// Entries without content are skipped, not treated as matching everything.
			if (filterClassName == null) {
				continue;
			}
			if (filterClassName.equals(className)) {
				return surveyRuleConditional;
			}
		}
		return null;
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming a superclass of
	 * the given class instance handle in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class
	 *         instance handle; null if none exist.
	 */
	private static SurveyRuleConditional testIfExtends(Enumeration enumer, ClassInstanceHandle classInstanceHandle) {
		if (enumer == null || classInstanceHandle == null) {
			return null;
		}
		String className = classInstanceHandle.getClassName();
		while (enumer.hasMoreElements()) {
			SurveyRuleConditional surveyRuleConditional = (SurveyRuleConditional)enumer.nextElement();
			String filterClassName = surveyRuleConditional.getContent();
			if (filterClassName == null) {
				continue;
			}
			// A rule naming the class itself is not an extends/implements match. Only a true
			// supertype counts, so that case is left to the ifClass test.
			if (!filterClassName.equals(className) && classInstanceHandle.isAssignableTo0(filterClassName)) {
				return surveyRuleConditional;
			}
		}
		return null;
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming an interface of
	 * the given class instance handle in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class
	 *         instance handle; null if none exist.
	 */
	private static SurveyRuleConditional testIfImplements(Enumeration enumer, ClassInstanceHandle classInstanceHandle) {
		if (enumer == null || classInstanceHandle == null) {
			return null;
		}
		String className = classInstanceHandle.getClassName();
		while (enumer.hasMoreElements()) {
			SurveyRuleConditional surveyRuleConditional = (SurveyRuleConditional)enumer.nextElement();
			String filterInterfaceName = surveyRuleConditional.getContent();
			if (filterInterfaceName == null) {
				continue;
			}
			// As with extends, a rule naming the class itself does not count as an implements
			// match.
			if (!filterInterfaceName.equals(className) && classInstanceHandle.isAssignableTo0(filterInterfaceName)) {
				return surveyRuleConditional;
			}
		}
		return null;
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming a package of
	 * the given class instance handle in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param classInstanceHandle The class instance handle
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class
	 *         instance handle; null if none exist.
	 */
	private static SurveyRuleConditional testIfPackage(Enumeration enumer, ClassInstanceHandle classInstanceHandle) {
		if (classInstanceHandle == null) {
			return null;
		}
		return testIfPackage(enumer, classInstanceHandle.getClassName());
	}

	/**
	 * Returns the first com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object naming a package of
	 * the given class in the given enumeration.
	 *
	 * @param enumer The enumeration
	 * @param className The class name
	 * @return the com.sydalia.javaperf.instrument.conf.SurveyRuleConditional object from the given enumeration imposing
	 *         inclusion or exclusion semantics on the given class;
	 *         null if none exist.
	 */
	private static SurveyRuleConditional testIfPackage(Enumeration enumer, String className) {
		if (enumer == null) {
			return null;
		}
		while (enumer.hasMoreElements()) {
			SurveyRuleConditional surveyRuleConditional = (SurveyRuleConditional)enumer.nextElement();
			String filterPackageName = surveyRuleConditional.getContent();
			if (testIfPackage(filterPackageName, className)) {
				return surveyRuleConditional;
			}
		}
		return null;
	}

	/**
	 * Is the given class located in the given package or one of its subpackages.
	 *
	 * @param filterPackageName The filter package name
	 * @param className The class name
	 * @return true if the class name starts with the package name followed by a dot; false otherwise
	 *         or if filterPackageName is null.
	 */
	private static boolean testIfPackage(String filterPackageName, String className) {
		// A null package entry never matches.
		if (filterPackageName == null) return false;

		int length = filterPackageName.length();
		int lengthOfClassName = className.length();

		// A package name as long as or longer than the class name cannot be a proper prefix
		// followed by a dot. This check also keeps charAt(length) below in range.
		if (length >= lengthOfClassName) {
			return false;
		}
		// Matches on a whole name segment only. With package "a.b", class "a.b.C" and class
		// "a.b.d.C" match, but "a.bc.C" does not, because the character after the prefix must be
		// '.'.
		if (filterPackageName.regionMatches(0, className, 0, length)) {
			return className.charAt(length) == '.';
		} else {
			return false;
		}
	}

	/**
	 * Return the dump of this object as a string.
	 *
	 * @return This object as a string.
	 */
	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(out, "");
		return out.toString();
	}

	/**
	 * Return the dump of this object as a string.
	 *
	 * @param stringBuffer The string buffer
	 * @param indent The indention
	 * @return This object as a string
	 */
	public String toString(StringBuffer stringBuffer, String indent) {
		StringBufferWriter out = new StringBufferWriter(stringBuffer);
		dumpOn(out, indent);
		return out.toString();
	}

	/**
	 * Dumps this object.
	 *
	 * @param out The print writer
	 */
	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}

	/**
	 * Dumps this object.
	 *
	 * @param out The print writer
	 * @param indent The indention
	 */
	public void dumpOn(PrintWriter out, String indent) {
		try {
			String nindent = new StringBuffer().append("  ").append(indent).toString();
			String className = getClass().getName();
			out.print(className.substring(className.lastIndexOf(".") + 1));
			out.println(" {");
			// Filter details are printed only for an enabled planner. A disabled one prints just
			// its enabled flag.
			boolean enabled = isEnabled();
				out.print(nindent); out.print("enabled = "); out.print(enabled); out.println(";");
				if (enabled) {
					out.print(nindent); out.print("conditionalLoggingEnabled = "); out.print(isConditionalLoggingEnabled()); out.println(";");
					out.print(nindent); out.print("countersEnabled = "); out.print(isInvocationCounterEnabled((MethodPlan)null)); out.println(";");
					out.print(nindent); out.print("countersPerCallEnabled = "); out.print(isInvocationCounterEnabled((InvokePlan)null)); out.println(";");
					out.print(nindent); out.print("timersEnabled = "); out.print(isExecutionTimerEnabled((MethodPlan)null)); out.println(";");
					out.print(nindent); out.print("timersPerCallEnabled = "); out.print(isExecutionTimerEnabled((InvokePlan)null)); out.println(";");
					out.print(nindent); out.print("complexityFilterEnabled = "); out.print(isSurveyComplexityFilterEnabled()); out.println(";");
					out.print(nindent); out.print("loggerClassName[method] = "); out.print(getLoggerClassName((MethodPlan)null)); out.println(";");
					out.print(nindent); out.print("logBeginMethodName[method] = "); out.print(getLogBeginMethodName((MethodPlan)null)); out.println(";");
					out.print(nindent); out.print("logEndMethodName[method] = "); out.print(getLogEndMethodName((MethodPlan)null)); out.println(";");
					out.print(nindent); out.print("invocationType[method] = "); out.print(getInvocationType((MethodPlan)null, null)!=null?getInvocationType((MethodPlan)null, null):"<default>"); out.println(";");

					out.print(nindent); out.print("loggerClassName[call] = "); out.print(getLoggerClassName((InvokePlan)null)); out.println(";");
					out.print(nindent); out.print("logBeginMethodName[call] = "); out.print(getLogBeginMethodName((InvokePlan)null)); out.println(";");
					out.print(nindent); out.print("logEndMethodName[call] = "); out.print(getLogEndMethodName((InvokePlan)null)); out.println(";");
					out.print(nindent); out.print("invocationType[call] = "); out.print(getInvocationType((InvokePlan)null)!=null?getInvocationType((InvokePlan)null):"<default>"); out.println(";");

					if (calleeMethodInstrumentationPlan != null) {
						out.print(nindent); out.print("instrument "); calleeMethodInstrumentationPlan.dumpOn(null, out, nindent); out.println(";");
					}

					if (surveyConfig != null) {
						dump("global", surveyConfig.getGlobalSurveyFilter(), out, nindent);
						dump("container", surveyConfig.getContainerSurveyFilter(), out, nindent);
						dump("application", surveyConfig.getApplicationSurveyFilter(), out, nindent);
						dump("correlated", surveyConfig.getCorrelatedSurveyFilter(), out, nindent);
						dump("correlating", surveyConfig.getCorrelatingSurveyFilter(), out, nindent);
						dump("bootstrap", surveyConfig.getBootstrapSurveyFilter(), out, nindent);
					}
				}
			out.print(indent); out.print("}");
		} catch (Throwable cause) {
			cause.printStackTrace();
		}
	}

	/**
	 * Dumps this object.
	 *
	 * @param type The type
	 * @param surveyRules The rules
	 * @param out The print writer
	 * @param indent The indention level
	 */
	private void dump(String type, SurveyRules surveyRules, PrintWriter out, String indent) {
		String nindent = new StringBuffer().append("  ").append(indent).toString();
		out.print(indent); out.print(type); out.println(" {");
			boolean enabled = surveyRules != null && surveyRules.getSurveyFilterEnabled();
			out.print(nindent); out.print("enabled = "); out.print(enabled); out.println(";");
			if (enabled) {
				dump("include", surveyRules.getSurveyIncludeFilter(), out, nindent);
				dump("exclude", surveyRules.getSurveyExcludeFilter(), out, nindent);
			}
		out.print(indent); out.println("};");
	}

	/**
	 * Dump this object.
	 *
	 * @param type The type
	 * @param surveyRule The rule
	 * @param out The print out writer
	 * @param indent The indention level
	 */
	private void dump(String type, SurveyRule surveyRule, PrintWriter out, String indent) {
		if (surveyRule == null) return;
		// A rule with no entries of any kind prints nothing, not an empty block.
		if (surveyRule.getIfClassCount() == 0 &&
			surveyRule.getIfPackageCount() == 0 &&
			surveyRule.getIfExtendsCount() == 0 &&
			surveyRule.getIfImplementsCount() == 0) {
			return;
		}
		String nindent = new StringBuffer().append("  ").append(indent).toString();
		out.print(indent); out.print(type); out.println(" {");
			dump("package", surveyRule.enumerateIfPackage(), out, nindent);
			dump("class", surveyRule.enumerateIfClass(), out, nindent);
			dump("extends", surveyRule.enumerateIfExtends(), out, nindent);
			dump("implements", surveyRule.enumerateIfImplements(), out, nindent);
		out.print(indent); out.println("};");
	}

	/**
	 * Dump this object.
	 *
	 * @param type The type
	 * @param surveyRuleConditionals The enumeration of conditionals
	 * @param out The print out writer
	 * @param indent The indention level
	 */
	private void dump(String type, Enumeration surveyRuleConditionals, PrintWriter out, String indent) {
		// The enumeration is consumed here and cannot be reused by the caller.
		while (surveyRuleConditionals.hasMoreElements()) {
			SurveyRuleConditional surveyRuleConditional = (SurveyRuleConditional)surveyRuleConditionals.nextElement();
			out.print(indent); out.print(type); out.print(" "); out.print(surveyRuleConditional.getContent()); if (surveyRuleConditional.getExtendToPackage()) { out.print(" (extend to package)"); } out.println(";");
		}
	}

	/**
	 * Create the appropriate instrumentation engine given the context.
	 */
	public NGInstrumentationEngine createInstrumentationEngine(InstrumenterContext instrumenterContext) {

		// An engine is created only when the planner is enabled and conditional logging is on. In
		// every other case the caller gets null.
		if (!enabled) return null;

		if (isConditionalLoggingEnabled()) {
			return new NGConditionalInstrumentationEngine(instrumenterContext);
		}
		return null;
	}
}
