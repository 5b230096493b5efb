/*
 * Rewrites the bytecode of selected classes so that each object or array allocation hands the new
 * reference and a "Class.method" site string to static methods of a LeakSeeker logger class.
 * configurationChanged copies the LeakSeeker tracking flags and the three rule sets from the
 * instrument configuration. updateClassPlan then uses matches and computeTier to attach the one
 * shared class plan to application-tier classes only. instrument walks each method's allocation
 * instructions, pairs each NEW with its constructor call on a stack, and adds epilogue code after
 * them. Type handles for Collection, Map and StringBuffer, and the statistics counters, live in
 * fields shared across every class this instance instruments.
 */
package com.sydalia.javaperf.leakseeker.plugin;

import com.sydalia.javaperf.instrument.AbstractInstructionFilter;
import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Opcode;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.LeakseekerConfig;
import com.sydalia.javaperf.instrument.conf.LeakseekerRule;
import com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional;
import com.sydalia.javaperf.instrument.conf.LeakseekerRules;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Phase 1 instrumenter that adds LeakSeeker tracking calls after object
 * allocation sites (NEW / constructor call pairs) and array allocations
 * in application-tier classes.
*/
public class LeakSeekerInstrumenter implements Phase1ClassInstrumenter, Planner{
 	private static final long serialVersionUID = 1L;
	
	/**
	 * Upper bound on the length of the site string that is pushed as a constant into instrumented
	 * code; longer "Class.method" strings are cut to their first 99 characters.
	 */
	private final int siteMaxLength = 99;
	/**
	 * Counts instrumented NEW/constructor sites across all classes; array sites are not counted.
	 * Every 1000th site writes a statistics trace line.
	 */
	private int allocationSiteNumber = 0;
	/**
	 * Each of these three counters grows only when its kind of allocation was actually
	 * instrumented, which means tracking was enabled for it. The counters feed the periodic
	 * statistics line.
	 */
	private int instrumentedCollections = 0;
	private int instrumentedMaps = 0;
	private int instrumentedStringBuffers = 0;
	/**
	 * Resolved lazily by the first instrument call that gets a class handle, then reused for every
	 * later class. If any of the three lookups returns null, leakSeekerEnabled is switched off.
	 */
	private ClassInstanceHandle collectionClassHandle = null;
	private ClassInstanceHandle mapClassHandle = null;
	private ClassInstanceHandle stringBufferClassHandle = null;
	/**
	 * Once set to false by instrument, every later instrument call returns at once. It is
	 * independent of the configured enabled field.
	 */
	private boolean leakSeekerEnabled = true;
	/**
	 * A single plan instance, built with this instrumenter, is added to the class plan of every
	 * class that matches.
	 */
	private ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan = new ClassInstrumenterClassInstrumentationPlan(this, ClientType.CONFIGURATION);
    protected static Trace trace = Trace.getInstance(LeakSeekerInstrumenter.class);

    /**
     * Stays null until a configuration carrying a LeakSeeker section arrives. While it is null,
     * matches accepts every class and the three filter getters return null.
     */
    private LeakseekerConfig leakSeekerConfig;
    /**
     * Copied from the LeakSeeker section by configurationChanged. The four track flags choose
     * which allocation kinds instrument handles and which opcodes the instruction filter lets
     * through. All are false until a configuration sets them.
     */
    boolean enabled;
    boolean trackCollectionsEnabled;
    boolean trackArraysEnabled;
    boolean trackStringBuffersEnabled;
    boolean trackObjectsEnabled;

	/**
	 * Reads the singleton instrument configuration, then publishes the four tracking flags as JVM
	 * system properties so that code in the same process can read them. If the configuration lacks
	 * a LeakSeeker section, every flag stays false and each property is "false".
	 */
	public LeakSeekerInstrumenter() {
        InstrumentConfiguration instrumentConfiguration = InstrumentConfiguration.getInstance();
        configurationChanged(instrumentConfiguration);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackCollectionsEnabled=" + trackCollectionsEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackArraysEnabled=" + trackArraysEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackStringBuffersEnabled=" + trackStringBuffersEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackObjectsEnabled=" + trackObjectsEnabled);
	    // Concatenating "" with a boolean yields the text "true" or "false".
	    System.setProperty("leakseeker.runtime.trackCollections.enabled", "" + trackCollectionsEnabled);
	    System.setProperty("leakseeker.runtime.trackArrays.enabled", "" + trackArraysEnabled);
	    System.setProperty("leakseeker.runtime.trackStringBuffers.enabled", "" + trackStringBuffersEnabled);
	    System.setProperty("leakseeker.runtime.trackObjects.enabled", "" + trackObjectsEnabled);
	}
    
    public void setConfiguration(Configuration configuration) {
        configurationChanged(configuration);
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Clears the stored section first. So a null argument, or any Configuration that is not an
     * InstrumentConfiguration, leaves leakSeekerConfig null, and matches then accepts every class.
     */
    public void configurationChanged(Configuration configuration) {
        reset();
        InstrumentConfiguration instrumentConfiguration = null;
        if (configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration)configuration;
        }
        configurationChanged(instrumentConfiguration);
    }

    /**
     * Only the stored section is cleared. The enabled and track flags keep whatever values they
     * last received.
     */
    public void reset() {
        leakSeekerConfig = null;
    }
    /**
     * Each missing level ends the update early. leakSeekerConfig is assigned before its own null
     * test, so a configuration without a LeakSeeker section leaves it null. Unlike the
     * constructor, this path does not refresh the system properties.
     */
    public void configurationChanged(InstrumentConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
        if (instrumenterConfig == null) {
            return;
        }
        leakSeekerConfig = instrumenterConfig.getLeakseekerConfig();
        if (leakSeekerConfig == null) {
            return;
        }
        enabled = leakSeekerConfig.getLeakseekerEnabled();
        trackCollectionsEnabled = leakSeekerConfig.getLeakseekerTrackCollections();
        trackArraysEnabled = leakSeekerConfig.getLeakseekerTrackArrays();
        trackStringBuffersEnabled = leakSeekerConfig.getLeakseekerTrackStringbuffers();
        trackObjectsEnabled = leakSeekerConfig.getLeakseekerTrackObjects();
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackCollectionsEnabled=" + trackCollectionsEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackArraysEnabled=" + trackArraysEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackStringBuffersEnabled=" + trackStringBuffersEnabled);
	    trace.log(TraceLevel.DEBUG, "LeakSeeker: trackObjectsEnabled=" + trackObjectsEnabled);
    }

	/**
	 * Returns whether the class ends up with any class instrumentation plan. Null arguments and
	 * ignored contexts yield false.
	 */
	public boolean updateClassPlan(InstrumenterContext instrumenterContext, ClassInstanceHandle classInstanceHandle) {
		if (instrumenterContext == null || classInstanceHandle == null) {
			return false;
		} else if (instrumenterContext.isIgnored()) {
			return false;
		} else if (!matches(instrumenterContext)) { // enable leakseeker only for application classes.
			// For a class this instrumenter does not want, the existing class plan is read with
			// false. If another instrumenter has already added plans to it, the answer is still
			// true, so this refusal does not hide them.
			ClassPlan classPlan = instrumenterContext.getClassPlan(false);

            if (classPlan == null) {
                return false;
            } else {
                return classPlan.getClassInstrumentationPlans().size() != 0;
            }
		} else {
			// A matching class gets its plan fetched with true, and this instrumenter's shared
			// plan is added to it.
			instrumenterContext.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
	
			return true;
		}
	}



    /**
     *
     * If the class should be instrumented.
     <p>
     * @param instrumenterContext instrumenter context.
     <p>
     * @return true if no LeakSeeker configuration is set or the class belongs to the application tier, false otherwise.
     */

    public boolean matches(InstrumenterContext instrumenterContext){
        if (instrumenterContext == null) {
            trace.log(TraceLevel.ERROR, this, "null", "context");
            return false;
        }
        
        // With no LeakSeeker section configured, the tier filters are skipped and every class is
        // accepted.
        if (leakSeekerConfig == null) {
        	return true;
        }

        ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);
        
        // A class whose handle can't be obtained is never instrumented, because its tier can't be
        // computed.
        if (classInstanceHandle == null) {
            trace.log(TraceLevel.DEBUG, this, "class_not_found", instrumenterContext.getClassName());

            return false;
        }
        // A null tier, meaning no filter placed the class, also gives false here.
        Tier tier = computeTier(classInstanceHandle);
        //only application tier classes are instrumented
        return Tier.APPLICATION_TIER.equals(tier);
    }

    /**
     * Computes the tier from the global, container and application filters.
     * A class excluded by the global filter belongs to the container tier.
     * A filter set that is not enabled is ignored.
     * <p>
     * @param handle represents the target class to be transformed; if null, null is returned.
     <p>
     * @return the tier the handle belongs to; null if no tier applies or handle is null.
     */
    private Tier computeTier(ClassInstanceHandle handle){
        if (handle == null) {
            return null;
        }

        LeakseekerRules globalLeakseekerFilter = getGlobalLeakseekerFilter();
        LeakseekerRules containerLeakseekerFilter = getContainerLeakseekerFilter();
        LeakseekerRules applicationLeakseekerFilter = getApplicationLeakseekerFilter();

        Tier tier = null;
        // The global exclude test wins over everything else. A class excluded there is container
        // tier, whatever the other two filters say.
        LeakseekerRuleConditional globalExclude = isExcluded(globalLeakseekerFilter, handle);
        if (globalExclude != null) {
            tier = Tier.CONTAINER_TIER;
        } else if (isEnabled(containerLeakseekerFilter)) {
            // All four lookups use the rule sets' own enabled flag. Example: container filter
            // includes package a.b, and application filter includes class a.b.C with no exclusion.
            // For a.b.C, container_include is set but app_include is non-null and app_exclude is
            // null, so the first test fails. Since the application filter is enabled with no
            // exclusion, a.b.C becomes application tier.
            LeakseekerRuleConditional container_include = isIncluded(containerLeakseekerFilter, handle);
            LeakseekerRuleConditional container_exclude = isExcluded(containerLeakseekerFilter, handle);
            LeakseekerRuleConditional app_include = isIncluded(applicationLeakseekerFilter, handle);
            LeakseekerRuleConditional app_exclude = isExcluded(applicationLeakseekerFilter, handle);

            //Included (and not excluded) by the container filter and not claimed by the application filter.
            if (container_include != null && container_exclude == null && (app_include == null || app_exclude != null)) {
                tier = Tier.CONTAINER_TIER;
            } else if (isEnabled(applicationLeakseekerFilter) && app_exclude == null) {
                tier = Tier.APPLICATION_TIER;
            }
        } else if (isEnabled(applicationLeakseekerFilter) && isExcluded(applicationLeakseekerFilter, handle) == null) {
            tier = Tier.APPLICATION_TIER;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)){
            trace.log(TraceLevel.VERBOSE, this, "tier", new Object[]{handle.getClassName(), tier});
        }
        return tier;
    }

    /**
     * A rule set counts as enabled when it exists and either carries no explicit enabled flag or
     * that flag is true. An unset flag therefore means enabled.
     */
    private boolean isEnabled(LeakseekerRules rules) {
        return rules != null && (!rules.hasLeakseekerFilterEnabled() || rules.getLeakseekerFilterEnabled());
    }

    /**
     * Each of these three getters returns null when no LeakSeeker section is configured.
     */
    public LeakseekerRules getGlobalLeakseekerFilter() {
        LeakseekerRules rules = null;
        if (leakSeekerConfig != null) {
            rules = leakSeekerConfig.getGlobalLeakseekerFilter();
        }
        return rules;
    }
    
	public LeakseekerRules getContainerLeakseekerFilter() {
        LeakseekerRules rules = null;
        if (leakSeekerConfig != null) {
            rules = leakSeekerConfig.getContainerLeakseekerFilter();
        }
        return rules;
    }
	public LeakseekerRules getApplicationLeakseekerFilter() {
        LeakseekerRules rules = null;
        if (leakSeekerConfig != null) {
            rules = leakSeekerConfig.getApplicationLeakseekerFilter();
        }
        return rules;
    }

    /**
     * Returns the first matching include conditional. It returns null when the rules are null, the
     * rules report their filter as not enabled, or nothing matches.
     */
    private static LeakseekerRuleConditional isIncluded(LeakseekerRules rules, ClassInstanceHandle handle){
        if (rules == null || !rules.getLeakseekerFilterEnabled()) {
            return null;
        }
        return isIncludedOrExcluded(rules.getLeakseekerIncludeFilter(), handle);
    }

    /**
     * The String form can test only exact class and package rules. The extends and implements
     * rules need a class handle to check the hierarchy.
     */
    public static LeakseekerRuleConditional isIncluded(LeakseekerRules rules, String className) {
        if (rules == null || !rules.getLeakseekerFilterEnabled()) {
            return null;
        }
        return isIncludedOrExcluded(rules.getLeakseekerIncludeFilter(), className);
    }

    /**
     * Same contract as isIncluded, but applied to the exclude rule of the set.
     */
    public static LeakseekerRuleConditional isExcluded(LeakseekerRules rules, ClassInstanceHandle handle){
        if (rules == null || !rules.getLeakseekerFilterEnabled()) {
            return null;
        }
        return isIncludedOrExcluded(rules.getLeakseekerExcludeFilter(), handle);
    }
    public static LeakseekerRuleConditional isExcluded(LeakseekerRules rules, String className){
        if (rules == null || !rules.getLeakseekerFilterEnabled()) {
            return null;
        }
        return isIncludedOrExcluded(rules.getLeakseekerExcludeFilter(), className);
    }

    /**
     * Tests run in a fixed order: exact class, superclass, interface, then package. The first
     * non-null conditional is returned. computeTier only checks for null, so the order matters
     * only for which rule is reported.
     */
    private static LeakseekerRuleConditional isIncludedOrExcluded(LeakseekerRule filter, ClassInstanceHandle handle){
        if (filter == null) {
            return null;
        }

        LeakseekerRuleConditional match = testIfClass(filter.enumerateLeakseekerIfClass(), handle);
        if (match != null) {
            return match;
        }

        match = testIfExtends(filter.enumerateLeakseekerIfExtends(), handle);
        if (match != null) {
            return match;
        }

        match = testIfImplements(filter.enumerateLeakseekerIfImplements(), handle);
        if (match != null) {
            return match;
        }

        match = testIfPackage(filter.enumerateLeakseekerIfPackage(), handle);
        if (match != null) {
            return match;
        }

        return null;
    }

    private static LeakseekerRuleConditional isIncludedOrExcluded(LeakseekerRule filter, String className){
        if (filter == null) {
            return null;
        }

        LeakseekerRuleConditional match = testIfClass(filter.enumerateLeakseekerIfClass(), className);
        if (match != null) {
            return match;
        }

        match = testIfPackage(filter.enumerateLeakseekerIfPackage(), className);
        if (match != null) {
            return match;
        }

        return null;
    }

    private static LeakseekerRuleConditional testIfClass(Enumeration enume, ClassInstanceHandle handle){
        if (handle == null) {
            return null;
        }
        return testIfClass(enume, handle.getClassName());
    }

    /**
     * Exact, case-sensitive comparison of the full class name. Entries with null content are
     * skipped. Each element is cast to LeakseekerRuleConditional, so any other element type throws
     * ClassCastException.
     */
    private static LeakseekerRuleConditional testIfClass(Enumeration enume, String className){
        if (enume == null) {
            return null;
        }

        while (enume.hasMoreElements()) {
            Object o = enume.nextElement();
            LeakseekerRuleConditional conditional = (LeakseekerRuleConditional) o;
            String filterClassName = conditional.getContent();
            if (filterClassName != null && filterClassName.equals(className)) {
                return conditional;
            }
        }

        return null;
    }

    /**
     * A rule naming the class itself is not honoured. An extends rule for X therefore matches
     * subclasses of X but never X. handle.isAssignableTo0 decides the hierarchy test.
     */
    private static LeakseekerRuleConditional testIfExtends(Enumeration enume, ClassInstanceHandle handle){
        if (enume == null || handle == null) {
            return null;
        }

        String className = handle.getClassName();
        while (enume.hasMoreElements()) {
            LeakseekerRuleConditional conditional = (LeakseekerRuleConditional) enume.nextElement();
            String filterClassName = conditional.getContent();
            //We are never going to honor filter classes that are identical to className.
            if (filterClassName != null && !filterClassName.equals(className) && handle.isAssignableTo0(filterClassName)) {
                return conditional;
            }
        }
        return null;
    }

    /**
     * Same logic as testIfExtends for interface rules, so an interface rule never matches the
     * interface itself.
     */
    private static LeakseekerRuleConditional testIfImplements(Enumeration enume, ClassInstanceHandle handle){
        if (enume == null || handle == null) {
            return null;
        }

        String className = handle.getClassName();
        while (enume.hasMoreElements()) {
            LeakseekerRuleConditional conditional = (LeakseekerRuleConditional) enume.nextElement();
            String filterInterfaceName = conditional.getContent();
            //We are never going to honor filter classes that are identical to className.
            if (filterInterfaceName != null && !filterInterfaceName.equals(className) && handle.isAssignableTo0(filterInterfaceName)) {
                return conditional;
            }
        }
        return null;
    }

    private static LeakseekerRuleConditional testIfPackage(Enumeration enume, ClassInstanceHandle handle){
        if (handle == null) {
            return null;
        }
        return testIfPackage(enume, handle.getClassName());
    }
    /**
     * Returns the first package rule whose content is a dot-terminated prefix of the class name.
     */
    private static LeakseekerRuleConditional testIfPackage(Enumeration enume, String className){
        if (enume == null) {
            return null;
        }

        while (enume.hasMoreElements()) {
            LeakseekerRuleConditional conditional = (LeakseekerRuleConditional) enume.nextElement();
            String filterPackageName = conditional.getContent();
            if (testIfPackage(filterPackageName, className)) {
                return conditional;
            }
        }
        return null;
    }

    /**
     * The filter must be a strict prefix followed by a dot. Filter "a.b" with class "a.b.C":
     * length 3 is less than 5, the region matches, and charAt(3) is '.', so true. Subpackages such
     * as "a.b.c.D" also match. "a.bc.D" fails because charAt(3) is 'c'. A filter with a trailing
     * dot, "a.b.", fails for "a.b.C" because charAt(4) is 'C'.
     */
    private static boolean testIfPackage(String filterPackageName, String className){
        if (filterPackageName == null) {
            return false;
        }

        int length = filterPackageName.length();
        int lengthOfClassName = className.length();

        if (length < lengthOfClassName && filterPackageName.regionMatches(0, className, 0, length)) {
            return className.charAt(length) == '.';
        }

        return false;
    }

	/**
	 * Runs per class, after updateClassPlan has added the plan. Every method not yet carrying the
	 * CLASS-LOADER marker is scanned on its own. A method whose NEW/constructor pairing fails is
	 * skipped as a whole, while other methods are still instrumented.
	 */
	public void instrument(ClassInstrumenterContext classInstrumenterContext) {
		if (!leakSeekerEnabled) {
			return;
		}
		// The DEBUG check is done once per class and reused for every per-site trace below.
		boolean verbose = trace.isTraceLevelEnabled(TraceLevel.DEBUG, this);

        try {
            InstrumenterContext instrumenterContext = classInstrumenterContext.getInstrumenterContext();
            if (verbose) {
                trace.log(TraceLevel.DEBUG, this, "instrumented ", instrumenterContext.getClassName());
            }
            ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);
            if (classInstanceHandle == null) {
            	return;
            }
            // The three lookups go through the first class's context and are stored in shared
            // fields. A failed lookup turns LeakSeeker off for all later calls.
            if (collectionClassHandle == null) {
            	collectionClassHandle = classInstrumenterContext.getInstrumenterContext().getClassInstanceHandle("java.util.Collection");
            	mapClassHandle = classInstrumenterContext.getInstrumenterContext().getClassInstanceHandle("java.util.Map");
            	stringBufferClassHandle = classInstrumenterContext.getInstrumenterContext().getClassInstanceHandle("java.lang.StringBuffer");
            	if (collectionClassHandle == null || mapClassHandle == null || stringBufferClassHandle == null) {
            		trace.log(TraceLevel.ERROR, "LeakSeekerInstrumenter.instrument. Cannot get collection class handles. Disabling LeakSeeker");
            		leakSeekerEnabled = false;
            	}
            }
            // This handle is attached back to the class handle only if at least one method is
            // modified.
            InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
            if (instrumentedClassInstanceHandle == null) {
            	instrumentedClassInstanceHandle = classInstrumenterContext.getInstrumenterContext().getInstrumentedClassInstanceHandle(true);
            }
            for (Iterator imethod = classInstrumenterContext.getMethodInstrumenterContexts(); imethod.hasNext();) {
                MethodInstrumenterContext methodInstrumenterContext = (MethodInstrumenterContext) imethod.next();
                // The same marker is checked with isInstrumented before a method is scanned and
                // added with addInstrumentation after it was changed. A second pass over the class
                // therefore leaves marked methods alone.
                Custom instrumentation = new Custom("CLASS-LOADER");
                if (!methodInstrumenterContext.isInstrumented(instrumentation)) {
                	boolean modified = false;
                	boolean errorInMatch = false;
                	// construct a string identifying the allocation site (class and method),
                	//  passed to the LeakSeeker logger.
                	String site = instrumenterContext.getClassName() + "." + methodInstrumenterContext.getMethodName();
                	int lenSite = site.length();
                	if (lenSite > siteMaxLength) {
                		site = site.substring(0, 99);
                	}
                	
                	// A fresh filter per method makes firstLoadInstructionPassed start false, so
                	// the leading aload_0 of each method can be seen.
                	InstructionFilterImpl filter = new InstructionFilterImpl(trackCollectionsEnabled, trackArraysEnabled, trackStringBuffersEnabled, trackObjectsEnabled);
                    //Wait till you find a sure match of new/invoke.
                    //List of NewSite unmatched.
                    List stackNewSites = new ArrayList();
                    //List of NewSite. Each object represent NEW/INVOKESPECIAL matching pair.
                    List matchingNewSites = new ArrayList();
                    //List of NewArraySite.
                    List newArraySites = new ArrayList(); 

        	        // Look for the bytecode sequence that corresponds to an allocation site.
                    //For that we use a filter that accepts only allocation related bytecodes.
        	        for (Iterator iinstruction = methodInstrumenterContext.getInstructionInstrumenterContexts(filter); iinstruction.hasNext();) {
        	            // Only opcodes registered in the filter and accepted by one of its accept
        	            // methods reach this loop, in code order.
        	            InstructionInstrumenterContext instructionInstrumenterContext = (InstructionInstrumenterContext) iinstruction.next();
                        Opcode opcode = instructionInstrumenterContext.getOpcode();
                        // A NEW opens a pending site that waits for its constructor call. The
                        // stack order allows nested allocations in constructor arguments.
                        if (Opcode.NEW.equals(opcode)) {
                            NewSite newSite = new NewSite();
                            newSite.opcode = opcode;
                            newSite.newInstructionContext = instructionInstrumenterContext;
                            newSite.initInstructionContext = null;
                            newSite.className = instructionInstrumenterContext.getClassName();
                            stackNewSites.add(newSite);
                        } else if (Opcode.INVOKESPECIAL.equals(opcode)) {
                            //Pop the last newSite.
                            if (stackNewSites.size() == 0) {
                            	// A constructor call with nothing pending means the pairing can't
                            	// be trusted, so the method is left uninstrumented.
                            	String msg = "No matching new/aload_0 record. with invoke";
                                trace.log(TraceLevel.DEBUG, msg + site);
                                errorInMatch = true;
                                break;
                            }

                            // Pairs the call with the most recent pending entry. Example: for new
                            // A(new B()) the order is NEW A, NEW B, <init> B, <init> A. <init> B
                            // pops B and <init> A pops A.
                            NewSite newSite = (NewSite)stackNewSites.remove(stackNewSites.size() - 1);
                            // An aload_0 entry has a null class name, so this check is skipped for
                            // it.
                            if (newSite.className != null && !newSite.className.equals(instructionInstrumenterContext.getClassName())) {
                                trace.log(TraceLevel.DEBUG, "LeakSeekerInstrumenter: Classes do not match " + newSite.className + " and " + instructionInstrumenterContext.getClassName());
                                errorInMatch = true;
                            	break;
                            }
                            // A popped aload_0 entry is the this/super constructor call of a
                            // constructor. It is consumed here but never becomes an allocation
                            // site.
                            if (Opcode.NEW.equals(newSite.opcode)) {
                                newSite.initInstructionContext = instructionInstrumenterContext;
                                newSite.className = instructionInstrumenterContext.getClassName();
		                        matchingNewSites.add(newSite);
		                    }
                        } else if (Opcode.ALOAD_0.equals(opcode)) {
                            //The aload_0 of a this/super constructor call is only tracked
                            //while no NEW/<init> pair has been matched yet.
                            if (matchingNewSites.size() == 0) {
                                NewSite newSite = new NewSite();
                                newSite.opcode = opcode;
                                newSite.newInstructionContext = instructionInstrumenterContext;
                                newSite.initInstructionContext = null;
                                newSite.className = null;
                                stackNewSites.add(newSite);
                            }

                        } else if (Opcode.NEWARRAY.equals(opcode) || Opcode.ANEWARRAY.equals(opcode) || Opcode.MULTIANEWARRAY.equals(opcode)) {
                        	// Array allocations need no pairing. Each one is recorded with its
                        	// element class name and dimension count.
                        	NewArraySite newArraySite = new NewArraySite();
                        	newArraySite.opcode = opcode;
                        	newArraySite.newArrayInstructionContext = instructionInstrumenterContext;
                        	newArraySite.className = instructionInstrumenterContext.getClassName();
                        	newArraySite.dimensions = instructionInstrumenterContext.getDimensions();
                        	newArraySites.add(newArraySite);
                        }
                    }
                    //A single leftover aload_0 without a matching constructor call is not
                    //treated as a match error.
		            if (stackNewSites.size() == 1) {
                        // Example: a constructor whose only accepted instructions are its leading
                        // aload_0 and a super <init> call leaves the stack empty. A method whose
                        // leading aload_0 is never matched by a constructor call leaves exactly
                        // this one entry behind.
                        NewSite newSite = (NewSite)stackNewSites.get(0);
                        if (Opcode.ALOAD_0.equals(newSite.opcode)) {
                            stackNewSites.remove(0);
                        }
		            }
		            // Any other leftover entry means a NEW without a constructor call. The method
		            // is then skipped.
		            if (stackNewSites.size() > 0) {
		                String msg = "LeakSeekerInstrumenter: Items remain in NEW match stack";
                        trace.log(TraceLevel.DEBUG, msg + site);
                        errorInMatch = true;
		            }
		            if (errorInMatch) {
                        trace.log(TraceLevel.DEBUG, "LeakSeekerInstrumenter: Not instrumented: " + site);
		                // Nothing from a skipped method is committed: neither its object sites nor
		                // its array sites.
		                continue;
		            }

        	        // Iterate through all potential allocation sites and
		            //  instrument, if needed.
        	        for (Iterator imatchingNewSites = matchingNewSites.iterator(); imatchingNewSites.hasNext();) {
                        NewSite newSite = (NewSite)imatchingNewSites.next();
            	        boolean shouldInstrument = false;
            	        boolean instrumentRuntimeCheckTracking = false;
            	        boolean instrumentCollectionTracking = false;
            	        boolean instrumentStringBufferTracking = false;
            	        boolean instrumentObjectTracking = false;
            	        String className = "";
            			try {
                            className = newSite.newInstructionContext.getClassName();
                            if (className != null) {
    	            			// A type that can't be resolved now is registered through
    	            			// registerChecked, leaving the decision to runtime. This happens
    	            			// only when collection or string-buffer tracking is on.
    	            			ClassInstanceHandle h = classInstrumenterContext.getInstrumenterContext().getClassInstanceHandle(className);
    	            			if (h == null) {
    	            				// the class is not found to be of one type or the other, so
    	            				// we need to record if it is a collection or a string-buffer at runtime
    	                        	if (trackCollectionsEnabled || trackStringBuffersEnabled) {
                                        instrumentRuntimeCheckTracking = true;
    		                            shouldInstrument = true;
    	                        	}
                                } else if (h.isAssignableTo(collectionClassHandle))
        	            		{
            	                    if (trackCollectionsEnabled) {
                                        instrumentCollectionTracking = true;
        	                            shouldInstrument = true;
                                        instrumentedCollections++;
            	                    }
                                } else if (h.isAssignableTo(mapClassHandle))
	            				{
                                    if (trackCollectionsEnabled) {
                                        instrumentCollectionTracking = true;
	                            		shouldInstrument = true;
	                            		instrumentedMaps++;
            	                    }
                                } else if (h.isAssignableTo(stringBufferClassHandle))
	            				{
                                    if (trackStringBuffersEnabled) {
                                        instrumentStringBufferTracking = true;
    	                            	shouldInstrument = true;
    	                            	instrumentedStringBuffers++;
            	                    }
                                } else {
                                    if (trackObjectsEnabled) {
        	                            instrumentObjectTracking = true;
        	                            shouldInstrument = true;
        	                        }
                                }
                            }
            			} catch (Exception e) {
		                	String msg = "LeakSeekerInstrumenter: Can't determine if it is a collection: ";
                            trace.log(TraceLevel.WARNING, msg + site);
		                	e.printStackTrace();
		                }
        	            if (shouldInstrument) {
                            // After the NEW, a dup and an astore keep a copy of the reference in a
                            // new local. After the constructor call, the local is loaded and the
                            // site is pushed for a static register call. The reference is read
                            // back only once the constructor has run, however the original copy
                            // was used.
                            CodeBuilder epilogueCodeBuilder = newSite.newInstructionContext.getEpilogueCodeBuilder();
                            // Each instrumented site gets its own Object-typed local.
                            int newTmpRef = methodInstrumenterContext.addLocalVariable("allocated", "Ljava/lang/Object;");
                            epilogueCodeBuilder.dup();
                            epilogueCodeBuilder.astore(newTmpRef);
                            newSite.newInstructionContext.commit();
                            epilogueCodeBuilder = newSite.initInstructionContext.getEpilogueCodeBuilder();
                            epilogueCodeBuilder.aload(newTmpRef);
                            epilogueCodeBuilder.push(site);
        	        		String instrumentedType = "";
	            			// At most one kind is set per site. The final else leaves the whole
	            			// instrument call.
	            			if (instrumentCollectionTracking) {
	            				epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerCollection", "(Ljava/lang/Object;Ljava/lang/String;)V");
	            				instrumentedType = "Collection";
	            			} else if (instrumentStringBufferTracking) {
	            				epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerStringBuffer", "(Ljava/lang/Object;Ljava/lang/String;)V");
	            				instrumentedType = "StringBuffer";
	            			} else if (instrumentObjectTracking) {
	            				epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerObject", "(Ljava/lang/Object;Ljava/lang/String;)V");
	            				instrumentedType = "Object";
	            			} else if (instrumentRuntimeCheckTracking) {
	            				epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerChecked", "(Ljava/lang/Object;Ljava/lang/String;)V");
	            				instrumentedType = "Checking at Run time";
	            			} else {
	                            trace.log(TraceLevel.ERROR, this, "unknown type of instrumentation: " + instrumentedType + " " + site);
	            				return;
	            			}
	            			if (verbose) {
                                trace.log(TraceLevel.DEBUG, this, "instrumented tracking " + instrumentedType + site);
	                        }

                            // Only NEW/constructor sites are counted. Object and runtime-checked
                            // sites add to the total but have no counter of their own in the stats
                            // line.
                            allocationSiteNumber++;
                            if (allocationSiteNumber % 1000 == 0) {
                                trace.log(TraceLevel.DEBUG, "LeakSeeker Stats: "
                                        + "#Collections="+instrumentedCollections+" "
                                        + "#Maps="+instrumentedMaps+" "
                                        + "#StringBuffers="+instrumentedStringBuffers
                                        );
                            }
                            modified = true;
                            newSite.initInstructionContext.commit();
                        }
		            }
        	        // Every recorded array site is instrumented. The filter lets array opcodes
        	        // through only when array tracking is on.
        	        for (Iterator iNewArraySites = newArraySites.iterator(); iNewArraySites.hasNext();) {
			            NewArraySite newArraySite = (NewArraySite)iNewArraySites.next();
                        CodeBuilder epilogueCodeBuilder = newArraySite.newArrayInstructionContext.getEpilogueCodeBuilder();
                        // The array reference is duplicated and passed with the site and element
                        // class name. Example: a MULTIANEWARRAY creating a two-dimensional array
                        // also pushes 2 and calls registerMultiArray. Since the call returns void,
                        // the original reference stays on the stack.
                        epilogueCodeBuilder.dup();
        	            epilogueCodeBuilder.push(site);
        	            epilogueCodeBuilder.push(newArraySite.className);
        	            if (newArraySite.dimensions == 1) {
	    					epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerArray", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
        	            } else {
        	            	epilogueCodeBuilder.push(newArraySite.dimensions);
	    					epilogueCodeBuilder.invokestatic("com/sydalia/javaperf/leakseeker/LeakSeekerLogger", "registerMultiArray", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V");
            			}
                        modified = true;
                        newArraySite.newArrayInstructionContext.commit();
            		}
                	// Only a changed method gets the handle attached, the CLASS-LOADER marker
                	// added and a method-level commit.
                	if (modified) {
                		classInstanceHandle.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
                        methodInstrumenterContext.addInstrumentation(instrumentation);
                		methodInstrumenterContext.commit();
                	}
        	    }
            }
        } catch (Throwable e) {
        	// Any Throwable ends the scan of the remaining methods of this class and is only
        	// printed.
        	e.printStackTrace();
        }
	}

	/**
	 * A pending or matched allocation. opcode is NEW or ALOAD_0. initInstructionContext is filled
	 * in only when the constructor call is paired.
	 */
	private class NewSite {
		public Opcode opcode;
		public InstructionInstrumenterContext newInstructionContext;
		public InstructionInstrumenterContext initInstructionContext;
		public String className;
	}
	
	/**
	 * One array allocation instruction. dimensions comes from the instruction context and decides
	 * between registerArray and registerMultiArray.
	 */
	private class NewArraySite {
		public Opcode opcode;
		public InstructionInstrumenterContext newArrayInstructionContext;
		public String className;
		public int dimensions;
	}

	/**
	 * Instruction filter whose opcode set depends on the track flags. Object-related opcodes are
	 * added when collections, string buffers or objects are tracked, and array opcodes when arrays
	 * are tracked. Each accept overload handles one instruction shape.
	 */
	private class InstructionFilterImpl extends AbstractInstructionFilter {

	    /**
	     * Becomes true on the first instruction seen by any accept method. From then on, aload_0
	     * is rejected for the rest of the method.
	     */
	    private boolean firstLoadInstructionPassed;
        InstructionFilterImpl(boolean trackCollectionsEnabled, boolean trackArraysEnabled, boolean trackStringBuffersEnabled, boolean trackObjects) {
        	if (trackCollectionsEnabled || trackStringBuffersEnabled || trackObjects) {
        		addOpcode(Opcode.INVOKESPECIAL);
		        addOpcode(Opcode.NEW);
		        addOpcode(Opcode.ALOAD_0);
            }
            if (trackArraysEnabled) {
                addOpcode(Opcode.NEWARRAY);
                addOpcode(Opcode.ANEWARRAY);
                addOpcode(Opcode.MULTIANEWARRAY);
            }
            firstLoadInstructionPassed = false;
        }
        
        public void reset() {
        	firstLoadInstructionPassed = false;  
        }

		/**
		 * For method-call instructions, only an INVOKESPECIAL of a constructor named <init> is
		 * accepted. Any call seen here sets the flag.
		 */
		public boolean accept(Opcode opcode, InstrumenterContext context, MethodInstrumenterContext methodContext, String owner, String name, String desc) {
		    //Once another instruction has been seen, later aload_0 instructions are skipped.
		    firstLoadInstructionPassed = true;
	        if (Opcode.INVOKESPECIAL.equals(opcode) && name.equals("<init>")) {
	            return true;
	        }
	        return false;  
		}
		


		/**
		 * For type instructions, the result is true when the opcode is NEW, NEWARRAY or ANEWARRAY,
		 * and the flag is set.
		 */
		public boolean accept(Opcode opcode, InstrumenterContext context, MethodInstrumenterContext methodContext, String className) {
		    firstLoadInstructionPassed = true;
	        return Opcode.NEW.equals(opcode) || Opcode.NEWARRAY.equals(opcode)
	        || Opcode.ANEWARRAY.equals(opcode) || Opcode.NEW.equals(opcode);
		}


		/**
		 * For plain instructions, only the first aload_0 is accepted, and only if no other
		 * instruction has already set the flag.
		 */
		public boolean accept(Opcode opcode, InstrumenterContext context, MethodInstrumenterContext methodContext) {
	        if (Opcode.ALOAD_0.equals(opcode)) {
	            if (firstLoadInstructionPassed) {
	                return false;
	            }
	            firstLoadInstructionPassed = true;
	            return true;
		     } 
	        return false;
		}
	}

    public void dumpOn(PrintWriter writer) {
        dumpOn(writer, "");
    }

    /**
     * Prints the simple class name followed by empty braces, giving "LeakSeekerInstrumenter {" and
     * "}" on two lines. The indent argument is not used.
     */
    public void dumpOn(PrintWriter writer, String indent) {
        String name = getClass().getName();
        writer.print(name.substring(name.lastIndexOf(".") + 1));
        writer.println(" {");
        writer.print("}");
    }

    /**
     * Builds the same brace dump through a fresh StringBufferWriter and returns its text.
     */
    public String toString(){
        StringBufferWriter writer = new StringBufferWriter();
        dumpOn(writer, "");

        return writer.toString();
    }

    /**
     * Writes the dump through a StringBufferWriter built on the given buffer, passing the indent
     * through to dumpOn.
     */
    public String toString(StringBuffer buffer, String indent){
        StringBufferWriter writer = new StringBufferWriter(buffer);
        dumpOn(writer, indent);
        return writer.toString();
    }

}
