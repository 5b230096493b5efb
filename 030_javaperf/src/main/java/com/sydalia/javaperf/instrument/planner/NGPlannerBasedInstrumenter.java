/*
 * Plans and applies bytecode instrumentation for each class handed to it, driven by an
 * instrumentation configuration. On construction or on a configuration change it hashes the
 * marshalled configuration, creates class instrumenters, system class instrumenters and planners
 * by reflection, and builds ignore and disable filters. instrument0 runs shouldInstrument so that
 * planners and instrumenters fill a class plan. It then walks the plan's class, method and invoke
 * plans, choosing one instrumentation engine per class and recording default conditionals, and
 * applies that engine to the class bytes, noting the instrumented method names in the static
 * instrumentedClasses map. An optional disk cache, keyed by the configuration hash, the class-byte
 * hash and a hash of the plan, lets a later load reuse stored instrumented bytes. At run time the
 * getConditional methods consult the disable filter when conditional logging is on.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.ClassInstrumenter;
import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.Instrumenter;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.NGFixedInstrumentationEngine;
import com.sydalia.javaperf.instrument.NGInstrumentationEngine;
import com.sydalia.javaperf.instrument.NGInstrumentationEngineFactory;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.SystemClassInstrumenter;
import com.sydalia.javaperf.instrument.conf.ClassInstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.DisableConfig;
import com.sydalia.javaperf.instrument.conf.IgnoreConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.PlannerConfig;
import com.sydalia.javaperf.instrument.conf.Property;
import com.sydalia.javaperf.instrument.conf.SystemClassInstrumenterConfig;
import com.sydalia.javaperf.integration.runtime.I3CacheManager;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.log.HTTPLoggerWrapper;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.ByteCodeUtilities;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassContext;
import com.sydalia.javaperf.runtime.SHAOutputStream;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.BaseJ64Codec;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Being a ConfigurationListener lets a registered configuration push changes that rebuild all
 * planners and filters. Being a MetricsClassContext lets HandleManager route run-time conditional
 * queries back to this object, which happens only while conditional logging is enabled.
 */
public final class NGPlannerBasedInstrumenter extends Instrumenter implements Configurable, ConfigurationListener, MetricsClassContext, Serializable {
	   
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Collects what happens to classes and methods during planning (ignored methods, instrumented
	 * methods, JDBC calls found in the audit, finished classes via addToLatest). Both constructors
	 * call its readConfig before any planner is loaded.
	 */
	private LoadedClasses loadedClasses = new LoadedClasses();
	
	// property that specifies the MVC level classnames to log
	private static final String PS_MVC_CLASSNAME_SYSTEM_PROPERTY = "indepth.j2ee.mvc.ps.classnames";						   
	private static final String DEFAULT_MVC_CLASSNAMES = "javax.faces.webapp.FacesServlet,org.apache.struts.action.ActionServlet,org.springframework.web.servlet.DispatcherServlet,org.springframework.web.portlet.DispatcherPortlet";
	/**
	 * Comma-separated class names whose loading switches on HTTP parameter logging in instrument0;
	 * static, so every instance shares it, and setPsClassnames replaces it when the bootstrap
	 * property is set.
	 */
	private static String psMVCClassnames = "javax.faces.webapp.FacesServlet,org.apache.struts.action.ActionServlet,org.springframework.web.servlet.DispatcherServlet,org.springframework.web.portlet.DispatcherPortlet";
	/**
	 * Tokens of psMVCClassnames, built by setPsClassnames in both constructors; it stays null
	 * until an instance has been constructed, so checkIfMVCNameMatches relies on that having
	 * happened first.
	 */
	private static String[] psMVCClassnamesArray;											  	
	/*
	 * Controls whether the instrumented methods of each instrumented class are recorded
	 * in instrumentedClasses.
	 */
	public static final boolean USE_DYNAMIC_INSTRUMENTATION = Boolean.valueOf(System.getProperty("indepth.j2ee.useDynamicInstrumentation", "true")).booleanValue(); 
	 
	/*
	 * Maps the names of instrumented classes to the set of their instrumented method names.
	 * A null value means all methods were instrumented.
	 */
	private static Map instrumentedClasses = new HashMap();
	/**
	 * Hash of the marshalled instrumenter configuration, recomputed by every configurationChanged.
	 * It is the first part of each cache pointer file name and is also written inside the pointer,
	 * so a changed configuration no longer finds the old pointers.
	 */
	private long hashCode0;
	
	/**
	 * Read once from a system property; when false, saveByteCode returns its input at once and
	 * writes nothing.
	 */
	private static final boolean saveInstrumentedByteCode = Boolean.getBoolean("indepth.j2ee.saveInstrumentedByteCode");

	/**
	 * Read once from a system property; gates every cache lookup and write in instrument0.
	 */
	private static final boolean enableByteCodeCaching = Boolean.getBoolean("indepth.j2ee.enableByteCodeCaching");
	/**
	 * One-slot array used both as the lock and as the counter that gives each saveByteCode file a
	 * distinct numeric suffix across all classes and threads.
	 */
	private static final int[] index = new int[1];

	/**
	 * The configuration this object is currently registered with as a listener; setConfiguration
	 * detaches the old one before replacing it.
	 */
	private Configuration configuration;
	/**
	 * Rules for classes, methods and invocations that planning skips. configurationChanged
	 * replaces it with a fresh filter rather than editing it, and the filter is also handed to
	 * planners through the context.
	 */
	private IgnoreFilter ignoreFilter = new IgnoreFilter();
	/**
	 * Disable rules. With conditional logging on, they are checked at run time by the
	 * getConditional methods; otherwise they are chained behind ignoreFilter, so disabled items
	 * are dropped at planning time instead.
	 */
	private IgnoreFilter disableFilter = new IgnoreFilter();
	/**
	 * Every planner created, in load order, whether enabled or not. dumpOn prints all of them,
	 * while planning and engine lookup use only enabledPlanners.
	 */
	private List planners = new ArrayList();
	private List enabledPlanners = new ArrayList();
	/**
	 * The last SurveyPlanner created. While it is null, isBootstrapClass and
	 * isConditionalLoggingEnabled both answer false.
	 */
	private SurveyPlanner surveyPlanner;
	/**
	 * Class instrumenters built from the configuration. Planning and engine lookup both walk this
	 * list from last to first.
	 */
	private List classInstrumenters = new ArrayList();
	/**
	 * This instance's system class instrumenters from the configuration, as opposed to the shared
	 * ones returned by Instrumenter.getSystemClassInstrumenters.
	 */
	private List systemClassInstrumenters = new ArrayList();
	/**
	 * Final and created in each constructor before any planner exists, so planners that ask
	 * getInvocationTypeResolver for it never get null.
	 */
	private final NGInvocationTypeResolver invocationTypeResolver;

	private static boolean showLoggerCalls = Boolean.getBoolean("indepth.j2ee.showLoggerCalls");

	/**
	 * The class object is looked up through class$ on first use and stored in
	 * ngPlannerBasedInstrumenterClass, so later lookups reuse it.
	 */
	private static final Trace trace = Trace.getInstance(NGPlannerBasedInstrumenter.ngPlannerBasedInstrumenterClass == null ? (NGPlannerBasedInstrumenter.ngPlannerBasedInstrumenterClass =class$("com.sydalia.javaperf.instrument.planner.NGPlannerBasedInstrumenter")) : NGPlannerBasedInstrumenter.ngPlannerBasedInstrumenterClass);
	/**
	 * Class objects filled on first use by class$ and reused afterwards; they avoid repeated
	 * Class.forName calls in setProperty and in the fixed-caller enable method.
	 */
	static Class propertiesClass;
	static Class fixedCallerInvokeInstrumentationPlanClass;
	static Class ngPlannerBasedInstrumenterClass;

	/**
	 * Builds an instance with no configuration: the default planners are loaded, but no listener
	 * is registered, no class instrumenters exist and hashCode0 stays 0. enabledPlanners also
	 * stays empty until a configurationChanged call fills it, so until then no configured planner
	 * takes part in shouldInstrument.
	 */
	public NGPlannerBasedInstrumenter() {
	  super();
 
	  invocationTypeResolver = new NGInvocationTypeResolver();
	  loadedClasses.readConfig();
	  // A null configuration makes loadPlanners fall back to the default planner list.
	  loadPlanners(null);
	  // Rebuilds the shared MVC class name array from the bootstrap properties each time an
	  // instance is built.
	  setPsClassnames();
	  // Only logs a diagnostic result; a failure there never stops construction.
	  testI3Cache();
	}
	  
	
	  
	/**
	 * Unlike the no-arg constructor, this one goes through setConfiguration, which registers the
	 * listener and runs configurationChanged. That loads instrumenters, planners, rules and
	 * filters in one pass.
	 */
	public NGPlannerBasedInstrumenter(InstrumentConfiguration configuration) {
	  super();
	  
	  invocationTypeResolver = new NGInvocationTypeResolver();
	  loadedClasses.readConfig();
	  setConfiguration(configuration);
	  setPsClassnames();
	  testI3Cache();
	}

	/**
	 * Replaces any loaded planners with a fixed list of eight planner classes, each created
	 * through createAndAddPlanner, so a class that fails to load is logged and skipped. The
	 * configuration, which may be null, is passed to planners that listen for configuration
	 * changes.
	 */
	private void loadDefaultPlanners(InstrumentConfiguration instrumentConfiguration) {
	  planners.clear();
	  enabledPlanners.clear();

	  trace.log(TraceLevel.DEBUG, this, "using_default_planners");
		  
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.CallsFromMethodToMethodPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.CallsFromPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.CallsToPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.CustomPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.EJBPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.JDBCPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.ServletPlanner");
	  createAndAddPlanner(instrumentConfiguration, "com.sydalia.javaperf.instrument.planner.SurveyPlanner");
	}

	/**
	 * Only InstrumentConfiguration changes are acted on; any other Configuration subtype is
	 * ignored.
	 */
	public void configurationChanged(Configuration configuration) {
	  if (configuration instanceof InstrumentConfiguration){
        configurationChanged((InstrumentConfiguration) configuration);
	  }
	}

	/**
	 * Rebuilds the whole set-up in a fixed order: configuration hash, instrumenters, planners,
	 * invocation rules, filters, then the enabled-planner subset and the metrics context. Planners
	 * must be loaded and configured before enabledPlanners is recomputed, because isEnabled can
	 * depend on properties set while loading.
	 */
	protected void configurationChanged(InstrumentConfiguration instrumentConfiguration) {
		
	  // Locks on the configuration object, or on this when it is null, so that two change
	  // notifications for the same configuration cannot rebuild the lists at the same time.
	  synchronized (instrumentConfiguration != null ? (Object) instrumentConfiguration : this){
		SHAOutputStream out = new SHAOutputStream();
		PrintWriter printer = new PrintWriter(out);
		try{
		  // A marshalling failure, including the null-configuration case, is swallowed; the hash
		  // then covers whatever output was written before the failure.
		  instrumentConfiguration.getInstrumenterConfig().marshal(printer);
		}catch(Throwable ignored){		
		}
		printer.close();
        hashCode0 = out.getHashCode();
        
		if (instrumentConfiguration != null){
		  // Each configured entry becomes one instance; an entry whose class cannot be created is
		  // logged and left out, so the lists can be shorter than the configuration arrays.
		  loadClassInstrumenters(Arrays.asList(instrumentConfiguration.getInstrumenterConfig().getClassInstrumenterConfig()));
		  loadSystemClassInstrumenters(Arrays.asList(instrumentConfiguration.getInstrumenterConfig().getSystemClassInstrumenterConfig()));
		}else{
		  classInstrumenters.clear();
		  systemClassInstrumenters.clear();
		}

		// Fresh lists rather than clear(): a list already handed to an InstrumenterContext by
		// setEnabledPlanners keeps its old contents while a class is still being planned with it.
		planners = new ArrayList();
		enabledPlanners = new ArrayList();
		loadPlanners(instrumentConfiguration);
		
		loadInvocationTypeRules(instrumentConfiguration);

		// loadPlanners may have left entries here, so the list is emptied before it is rebuilt
		// from isEnabled below.
		enabledPlanners.clear();
        
		// Both filters are built from scratch; a missing configuration at any level gives an empty
		// filter that matches nothing.
		ignoreFilter = loadIgnoreFilter(instrumentConfiguration);

		disableFilter = loadDisableFilter(instrumentConfiguration);

		for (Iterator i = planners.iterator(); i.hasNext(); ) {
          Planner planner = (Planner) i.next();
		  if (planner.isEnabled()){
            enabledPlanners.add(planner);
		  }
		}

		// The dump goes through toString, which calls dumpOn, so it is only built when the debug
		// property or verbose tracing asks for it.
		if (Boolean.getBoolean("indepth.j2ee.debug.instrumenter") || trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)){
          trace.log(TraceLevel.DEBUG, this, "configured", this);
		}
         
        // With conditional logging on, this object becomes the run-time context and disabled items
        // stay instrumented but are switched off per call. Otherwise the disable rules join the
        // ignore rules and the context is cleared. Chaining onto the new ignoreFilter each time
        // avoids piling up old chains.
        if(isConditionalLoggingEnabled()) {
          HandleManager.getInstance().setMetricsClassContext(this);
        }else {
		  ignoreFilter.setChainedIgnoreFilter(disableFilter);
		  HandleManager.getInstance().setMetricsClassContext(null);
		}
	  }
	}

	private void loadInvocationTypeRules(InstrumentConfiguration instrumentConfiguration) {
	  invocationTypeResolver.configurationChanged(instrumentConfiguration);
	}

	/**
	 * Empties the list first, so a configuration with no class instrumenters leaves none behind
	 * from an earlier configuration.
	 */
	private void loadClassInstrumenters(List classInstrumenterConfigs) {
	  classInstrumenters.clear();
	  for (Iterator i = classInstrumenterConfigs.iterator(); i.hasNext(); ) {
		ClassInstrumenterConfig classInstrumenterConfig = (ClassInstrumenterConfig) i.next();
		loadClassInstrumenter(classInstrumenterConfig);
	  }
	}

	/**
	 * Resolves the configured class, creates it through its public no-argument constructor,
	 * applies the configured properties as setter calls, links it back to this object when it is
	 * an NGPlanner, and adds it to classInstrumenters. A null entry returns at once; any failure,
	 * such as an unknown class or a missing constructor, is logged and the instrumenter is left
	 * out.
	 */
	private void loadClassInstrumenter(ClassInstrumenterConfig classInstrumenterConfig) {
	  if (classInstrumenterConfig == null){
        return;
	  }
	    
	  String className = classInstrumenterConfig.getClassName();
	  if (className != null){
        className = className.trim();
	  }

	  try{
		Class type = resolveClass(className);

		// getConstructor finds only a public no-argument constructor; when there is none it
		// throws, and the Throwable handler below logs it.
		Constructor constructor = type.getConstructor();
		if (constructor == null){
		  trace.log(TraceLevel.ERROR, this, "could_not_instantiate", className);
		  return;
		}
		ClassInstrumenter classInstrumenter = (ClassInstrumenter) constructor.newInstance();
		
		// Properties are applied after construction and before the instrumenter joins the list, so
		// planning never sees it half-configured.
		for (Enumeration j = classInstrumenterConfig.enumerateProperty(); j.hasMoreElements(); ) {
		  Property property = (Property) j.nextElement();
		  String name = property.getName();
		  if (name != null){
			name = name.trim();
		  }
		  String value = property.getValue();
		  setProperty(classInstrumenter, name, value);
		}

		if (classInstrumenter instanceof NGPlanner){
		  ((NGPlanner) classInstrumenter).setNGPlannerBasedInstrumenter(this);
		}

		classInstrumenters.add(classInstrumenter);
	  }catch(InvocationTargetException ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex.getTargetException(), className);
	  }catch(Throwable ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex, className);
	  }
	}

	private void loadSystemClassInstrumenters(List systemClassInstrumenterConfigs) {
	  systemClassInstrumenters.clear();
	  for (Iterator i = systemClassInstrumenterConfigs.iterator(); i.hasNext(); ) {
		SystemClassInstrumenterConfig systemClassInstrumenterConfig = (SystemClassInstrumenterConfig) i.next();
		loadSystemClassInstrumenter(systemClassInstrumenterConfig);
	  }
	}

	/**
	 * Same steps as loadClassInstrumenter, but the instance must be a SystemClassInstrumenter and
	 * goes into this instance's systemClassInstrumenters list.
	 */
	private void loadSystemClassInstrumenter(SystemClassInstrumenterConfig systemClassInstrumenterConfig) {
	  if (systemClassInstrumenterConfig == null){
		return;
	  }
	    
	  String className = systemClassInstrumenterConfig.getClassName();
	  if (className != null){
		className = className.trim();
	  }

	  try {
		Class type = resolveClass(className);

		Constructor constructor = type.getConstructor();
		if (constructor == null){
		  trace.log(TraceLevel.ERROR, this, "could_not_instantiate", className);
		  return;
		}

		SystemClassInstrumenter systemClassInstrumenter = (SystemClassInstrumenter) constructor.newInstance();

		for (Enumeration j = systemClassInstrumenterConfig.enumerateProperty(); j.hasMoreElements(); ) {
		  Property property = (Property) j.nextElement();
		  String name = property.getName();
		  if (name != null){
			name = name.trim();
		  }
		  String value = property.getValue();
		  setProperty(systemClassInstrumenter, name, value);
		}

		if (systemClassInstrumenter instanceof NGPlanner){
		  ((NGPlanner) systemClassInstrumenter).setNGPlannerBasedInstrumenter(this);
		}

		systemClassInstrumenters.add(systemClassInstrumenter);
	  }catch (InvocationTargetException ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex.getTargetException(), className);
	  }catch (Throwable ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex, className);
	  }
	}

	/**
	 * Falls back to the default planners when the configuration, its instrumenter section or its
	 * planner list is null or empty. Otherwise only the configured planners are loaded, in
	 * configuration order.
	 */
	private void loadPlanners(InstrumentConfiguration instrumentConfiguration) {
	  if (instrumentConfiguration == null){
		loadDefaultPlanners(instrumentConfiguration);
        return;
	  }

	  InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
	  if (instrumenterConfig == null){
		loadDefaultPlanners(instrumentConfiguration);
        return;  
	  } 

	  PlannerConfig []plannerConfigs = instrumenterConfig.getPlannerConfig();

	  if (plannerConfigs == null || plannerConfigs.length == 0){
		loadDefaultPlanners(instrumentConfiguration);
        return;
	  }

	    
	  // Configured planners replace the defaults entirely; none of the default planner classes are
	  // added alongside them.
	  planners.clear();
	  enabledPlanners.clear();

	  trace.log(TraceLevel.DEBUG, this, "loading_custom_planners");

	  for (Iterator i = Arrays.asList(plannerConfigs).iterator(); i.hasNext(); ) {
		PlannerConfig plannerConfig = (PlannerConfig) i.next();
		loadPlanner(instrumentConfiguration, plannerConfig);
	  }
	}

	/**
	 * The planner is created, added to planners and given configurationChanged before its
	 * properties are set here, so a configured property is applied after any value the planner
	 * took from the configuration.
	 */
	private void loadPlanner(InstrumentConfiguration instrumentConfiguration, PlannerConfig plannerConfig) {
	  if (plannerConfig == null){
        return;  
	  }

	  String className = plannerConfig.getClassName();
	  if (className != null){
		className = className.trim();
	  }

	  Planner planner = createAndAddPlanner(instrumentConfiguration, className);
	  if (planner == null){
		return;  
	  }
	  
	  for (Enumeration i = plannerConfig.enumerateProperty(); i.hasMoreElements(); ) {
		Property property = (Property) i.nextElement();
		String name = property.getName();
		if (name != null){
		  name = name.trim();
		}
		String value = property.getValue();
		setProperty(planner, name, value);
	  }
	}

	/**
	 * Uses getDeclaredConstructor with setAccessible, so, unlike class instrumenters, planners may
	 * have a non-public no-argument constructor. The object must be a Planner or it is rejected. A
	 * SurveyPlanner is remembered, the last one created taking the slot. NGPlanners get a
	 * back-reference, listeners receive the configuration, and the planner is added to planners
	 * before being returned. Any failure is logged and yields null, which loadPlanner treats as
	 * skip.
	 */
	private Planner createAndAddPlanner(InstrumentConfiguration instrumentConfiguration, String className) {
	  try{
		Class type = resolveClass(className);
		Constructor constructor = type.getDeclaredConstructor();
		if (constructor == null){
		  trace.log(TraceLevel.ERROR, this, "could_not_instantiate", className);
		  return null;
		}
		constructor.setAccessible(true);

		Object object = constructor.newInstance();
		if (!(object instanceof Planner)){
		  trace.log(TraceLevel.ERROR, this, "unexpected_type", className);
		  return null;
		}

		if (object instanceof SurveyPlanner){
          surveyPlanner = (SurveyPlanner) object;
		}

		if (object instanceof NGPlanner){
		  ((NGPlanner) object).setNGPlannerBasedInstrumenter(this);
		}

		if (object instanceof ConfigurationListener){
          ((ConfigurationListener) object).configurationChanged(instrumentConfiguration);
		}

		planners.add(object);

		trace.log(TraceLevel.DEBUG, this, "planner_loaded", className);

		return (Planner) object;
	  }catch (InvocationTargetException ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex.getTargetException(), className);
		return null;
	  }catch (Throwable ex){
		trace.log(TraceLevel.ERROR, this, "unexpected", ex, className);
		return null;
	  }
	}

	/**
	 * Asks a ClassResolverExtension first; if none exists, it returns null, or it throws (logged
	 * at debug), the class is loaded through this class's own loader, which throws
	 * ClassNotFoundException when the name is unknown there too.
	 */
	private Class resolveClass(String className) throws ClassNotFoundException {
	  Class type = null;

	  try{
		ClassResolverExtension classResolverExtension = ClassResolverExtensionManager.findClassResolverExtension(className);
		if (classResolverExtension != null){
		  type = classResolverExtension.resolveClass(className);
		}
	  }catch (Throwable ignored){
        trace.log(TraceLevel.DEBUG, this, "ignored1", ignored, className);
	  }

	  if (type == null){
		type = getClass().getClassLoader().loadClass(className);
	  }

      return type;
	}

	/**
	 * Finds a setter by building "set" plus the lower-cased property name and comparing it
	 * case-insensitively with the object's public method names; the first match with exactly one
	 * parameter wins. The string value is converted for boolean, byte, double, float, int, long
	 * and Properties parameters and passed unchanged otherwise. For example, property "Enabled"
	 * with value " true " becomes "setenabled", matches setEnabled(boolean), and is called with
	 * Boolean.TRUE. Conversion or invocation failures are logged as warnings and the property is
	 * skipped.
	 */
	private void setProperty(Object object, String name, String value) {
	  try{
		name = new StringBuffer().append("set").append(StringUtilities.lower(name)).toString();
		Method method = null;
		Class []types = null;
		Method[] methods = object.getClass().getMethods();

		for (int i = 0, length = methods != null ? methods.length : 0; method == null && i < length; ++i) {
		  Method currMethod = methods[i];
		  String currMethodName = currMethod.getName();
		  if (currMethod != null && name.equalsIgnoreCase(currMethodName)) {
			types = currMethod.getParameterTypes();
			if (types != null && types.length == 1) {
			  method = currMethod;
			}
		  }
		}

		// No matching one-argument setter: the property is reported and the object is left
		// unchanged.
		if (method == null){
		  trace.log(TraceLevel.WARNING, this, "property_not_found", new Object[] {name, object});
		  return;
		}

		// types still holds the parameter types of the matched method, because the loop stops as
		// soon as method is set.
		Class type = types[0];
		Object newValue = value;
		// A null value is passed through unconverted.
		if (value != null){
		  if (Boolean.TYPE.equals(type)){
			newValue = Boolean.valueOf(trim(value));
		  }else if (Byte.TYPE.equals(type)){
			newValue = new Byte(trim(value));
		  }else if (Double.TYPE.equals(type)){
			newValue = new Double(trim(value));
		  }else if (Float.TYPE.equals(type)){
			newValue = new Float(trim(value));
		  }else if (Integer.TYPE.equals(type)){
			newValue = new Integer(trim(value));
		  }else if (Long.TYPE.equals(type)){
			newValue = new Long(trim(value));
		  }else if ((propertiesClass == null ? (propertiesClass =class$("java.util.Properties")) : propertiesClass).equals(type)){
            newValue = createProperties(value);
		  }
		}

        method.invoke(object, new Object[] {newValue});
	  }catch (InvocationTargetException ex){
		trace.log(TraceLevel.WARNING, this, "unexpected", ex.getTargetException(), new Object[] {name, object});
	  }catch (Throwable ex){
		trace.log(TraceLevel.WARNING, this, "unexpected", ex, new Object[] {name, object});
	  }
	}

	/**
	 * Parses the string with java.util.Properties.load, so the usual key=value lines, comments and
	 * escapes apply.
	 */
	private Properties createProperties(String string) throws IOException {
	  Properties properties = new Properties();
	  properties.load(new ByteArrayInputStream(string.getBytes()));
      return properties;
	}

	/**
	 * Null-safe wrapper so the numeric conversions above receive the value without surrounding
	 * spaces.
	 */
	private static String trim(String string) {
	  if (string == null){
		return null;
	  }

	  return string.trim();
	}

	/**
	 * Clears only the class rules of the current ignore filter; configurationChanged builds a new
	 * filter anyway.
	 */
	public void reset() {
	  ignoreFilter.removeAllClassRules();
	}

	/**
	 * Moves the listener registration from the old configuration to the new one, clears the ignore
	 * rules, and rebuilds synchronously. A configuration that is not an InstrumentConfiguration is
	 * rebuilt as null, which selects the default planners and empty filters.
	 */
	public void setConfiguration(Configuration configuration) {
      
	  if (this.configuration != null){
		this.configuration.removeConfigurationListener(this);
	  }

	  this.configuration = configuration;

	  if (configuration != null){
        configuration.addConfigurationListener(this);
	  } 


	  reset();

	  InstrumentConfiguration instrumentConfiguration = null;
	  if (configuration instanceof InstrumentConfiguration){
        instrumentConfiguration = (InstrumentConfiguration) configuration;
	  }

	  setConfiguration0(instrumentConfiguration);
		
	  if (this.configuration != null){
		this.configuration.addConfigurationListener(this);
	  }
	    
	}

	/**
	 * The protected overload forwards to the public one, so both entry points share the same
	 * registration and rebuild steps.
	 */
	protected void setConfiguration(InstrumentConfiguration configuration) {
	  setConfiguration((Configuration) configuration);
	}

	/**
	 * Forwards to configurationChanged so the rebuild runs under the same lock as change
	 * notifications.
	 */
	private void setConfiguration0(InstrumentConfiguration configuration) {
	  configurationChanged(configuration);
	}

	/**
	 * Always returns a new filter, empty when the configuration, its instrumenter section or its
	 * ignore section is missing. Rules come from the listed Java classes, the all-calls-to-method
	 * entries and each invocation relationship, in that order.
	 */
	private IgnoreFilter loadIgnoreFilter(InstrumentConfiguration instrumentConfiguration) {
	  IgnoreFilter ignoreFilter = new IgnoreFilter();

	  if (instrumentConfiguration == null){
		return ignoreFilter;
	  }

	  InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
	  if (instrumenterConfig == null){
		return ignoreFilter;
	  }

	  IgnoreConfig ignoreConfig = instrumenterConfig.getIgnoreConfig();
	  if (ignoreConfig == null){
		return ignoreFilter;
	  }

	  if (ignoreConfig == null){
		return ignoreFilter;
	  }

	  ignoreFilter.addClassRules(ignoreConfig.getJavaClasses());
	  ignoreFilter.addClassRules(ignoreConfig.getAllCallsToMethod());

	  for (Enumeration i = ignoreConfig.enumerateInvocationRelationship(); i.hasMoreElements(); ) {
		InvocationRelationship invocationRelationship = (InvocationRelationship) i.nextElement();
		ignoreFilter.addClassRule(invocationRelationship);
	  }

	  return ignoreFilter;
	}

	/**
	 * Same construction as loadIgnoreFilter, but from the disable section; the result feeds either
	 * the run-time conditional checks or the chain behind ignoreFilter.
	 */
	private IgnoreFilter loadDisableFilter(InstrumentConfiguration instrumentConfiguration) {
	  IgnoreFilter ignoreFilter = new IgnoreFilter();

	  if (instrumentConfiguration == null){
		return ignoreFilter;
	  }

	  InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
	  if (instrumenterConfig == null){
		return ignoreFilter;
	  }

	  DisableConfig disableConfig = instrumenterConfig.getDisableConfig();
	  if (disableConfig == null){
		return ignoreFilter;
	  }

	  if (disableConfig == null){
		return ignoreFilter;
	  }

	  ignoreFilter.addClassRules(disableConfig.getJavaClasses());
	  ignoreFilter.addClassRules(disableConfig.getAllCallsToMethod());

	  for (Enumeration i = disableConfig.enumerateInvocationRelationship(); i.hasMoreElements(); ) {
		InvocationRelationship invocationRelationship = (InvocationRelationship) i.nextElement();
		ignoreFilter.addClassRule(invocationRelationship);
	  }

	  return ignoreFilter;
	}

	/**
	 * Instruments one class. It clears the class's earlier record, sets MVC logging flags, and
	 * tries the disk cache. It then plans through shouldInstrument, enables every class, method
	 * and invoke instrumentation plan (which creates the engine on first need), and applies the
	 * engine. Finally it records the instrumented method names and writes the cache. Any exception
	 * is logged and printed rather than thrown, so the caller goes on with whatever bytes the
	 * context holds.
	 */
	protected void instrument0(InstrumenterContext instrumenterContext) throws Exception {
	  long start = System.currentTimeMillis();

	  String cls = instrumenterContext.getClassName();
	  // Names of methods that had at least one method instrumentation plan enabled without
	  // throwing; overloads share one entry.
	  Set instrumentedMethods = new HashSet();
	  synchronized(instrumentedClasses){
		  instrumentedClasses.remove(cls); // blank out anything if it's present. 
	  }

		//check for J2EE MVC Level Logging
		if(checkIfMVCNameMatches(cls)) {
			// The "action" parameter list is created once, and only when URI logging is on;
			// parameter logging is then switched on exactly when some list exists.
			if(HTTPLoggerWrapper.http_param_list == null && HTTPLoggerWrapper.do_log_uri)
	    		HTTPLoggerWrapper.http_param_list = HTTPLoggerWrapper.createHttpParamList("action");
		    HTTPLoggerWrapper.do_http_param_logging = (HTTPLoggerWrapper.http_param_list!=null);
		}
		//Check for Struts 2 MVC Level Logging
		if(cls.equals("org.apache.struts2.dispatcher.FilterDispatcher") || 
				cls.equals("org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter")) {
			// For the two Struts 2 filter classes, action logging is switched on unless the
			// bootstrap property is exactly "false"; a missing property counts as on.
			String logStr2 = BootstrapProperties.getInstance().getProperty("indepth.j2ee.log.action");
			if(!"false".equals(logStr2)) HTTPLoggerWrapper.do_log_mvc_action = true; 
		}
		
		trace.log(TraceLevel.DEBUG, this, "@@@ Got the following class: ", cls);

		try {
			FileHandle cacheDir = null;
			FileHandle cacheFile0 = null;
			int bytes0hashCode = 0;
			// The pointer file name combines the configuration hash and the class-byte hash, so a
			// hit requires both to be unchanged.
			if (enableByteCodeCaching) {
				cacheDir = computeCacheDir(cls);
				
				bytes0hashCode = instrumenterContext.getByteCode().hashCode();
				  
				cacheFile0 = computeCache0(cacheDir, bytes0hashCode);
				// On a hit, checkCache has already placed the cached instrumented bytes and handle
				// into the context, so planning and the engine are skipped entirely.
				if (checkCache0(cacheDir, cacheFile0, bytes0hashCode, instrumenterContext)) {
					return;
				}
			}
				    
		    // The global form also saves the uninstrumented bytes, logs ignored classes and purges
		    // the context when it declines.
		    if (shouldInstrument(instrumenterContext, true)) {
		    	
		    	
		      ClassPlan classPlan = instrumenterContext.getClassPlan();
		      ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(true);

		      // One-slot holder shared by every enable call for this class: the first call that
		      // needs an engine creates it and later calls reuse it. If it is still null
		      // afterwards, no plan asked for an engine and nothing is applied.
		      final NGInstrumentationEngine[] holder = new NGInstrumentationEngine[1];

		      // Class-level plans run before method plans. A failing plan is logged and skipped
		      // without stopping the others.
		      for (Iterator i = classPlan.getClassInstrumentationPlans().iterator(); i.hasNext(); ){
			    ClassInstrumentationPlan currClassInstrumentationPlan = (ClassInstrumentationPlan) i.next();
			    try{
				  enable(instrumenterContext, holder, classPlan, currClassInstrumentationPlan);
			    }catch(Throwable ignored){
				  trace.log(TraceLevel.WARNING, this, "ignored2", ignored, cls);
			    }
		      }

		      // An ignored method skips both its own instrumentation plans and all of its invoke
		      // plans.
		      for (Iterator i = classPlan.getMethodPlans().iterator(); i.hasNext(); ) {
			    MethodPlan currMethodPlan = (MethodPlan) i.next();

			    //Ignore methods.
			    if (isIgnored(instrumenterContext, currMethodPlan.getMethodName(), currMethodPlan.getSignature())){
		          trace.log(TraceLevel.DEBUG, this, "ignored3", new Object[] {classPlan.getClassName(), currMethodPlan.getMethodName(), currMethodPlan.getSignature()});
		          loadedClasses.updateIgnored(currMethodPlan);
				  continue;
			    }

			    for (Iterator j = currMethodPlan.getMethodInstrumentationPlans().iterator(); j.hasNext(); ){
				  MethodInstrumentationPlan currMethodInstrumentationPlan = (MethodInstrumentationPlan) j.next();
				  try{
                    enable(instrumenterContext, holder, currMethodPlan, currMethodInstrumentationPlan);
                    // The method counts as instrumented only if enable returned normally for this
                    // plan.
                    loadedClasses.updateInstrumented(classInstanceHandle, currMethodPlan, currMethodInstrumentationPlan);
					instrumentedMethods.add(currMethodPlan.getMethodName());
				  }catch(Throwable ignored){
					trace.log(TraceLevel.WARNING, this, "ignored4", ignored, cls);
				  }
			    }

			    // An ignored invocation marks its calling method as ignored in loadedClasses but
			    // does not affect the method's other invocations.
			    for (Iterator j = currMethodPlan.getInvokePlans().iterator(); j.hasNext(); ) {
                  InvokePlan currInvokePlan = (InvokePlan) j.next();

				  //Ignore invocations.
				  if (isIgnored(instrumenterContext, currMethodPlan.getMethodName(), currMethodPlan.getSignature(), currInvokePlan.getClassName(), currInvokePlan.getMethodName(), currInvokePlan.getSignature())){
					loadedClasses.updateIgnored(currMethodPlan);
					trace.log(TraceLevel.DEBUG, this, "ignored5", new Object[] {classPlan.getClassName(), currMethodPlan.getMethodName(), currMethodPlan.getSignature(), currInvokePlan.getClassName(), currInvokePlan.getMethodName(), currInvokePlan.getSignature()});
					continue;
				  }

				  for (Iterator k = currInvokePlan.getInvokeInstrumentationPlans().iterator(); k.hasNext(); ) {
					InvokeInstrumentationPlan currInvokeInstrumentationPlan = (InvokeInstrumentationPlan) k.next();
					try{
					  enable(instrumenterContext, holder, currInvokePlan, currInvokeInstrumentationPlan);
					}catch(Throwable ignored){
					  trace.log(TraceLevel.WARNING, this, "ignored6", ignored, cls);
					}
				  }
			    }
		      }

			  long end = System.currentTimeMillis();

			  if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)){
				trace.log(TraceLevel.VERBOSE, this, "planned", new Object[] {new Long(end - start)});
			  }

			  if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)){
				trace.log(TraceLevel.VERBOSE, this, "planned", new Object[] {instrumenterContext.getClassPlan(false)});
			  }

		      // A null holder means shouldInstrument returned true but no plan needed an engine;
		      // the class is then only marked as done.
		      if(holder[0] != null) {
				long bytes1hashCode = 0;
				String cacheId = "";
				// Second cache check, keyed by a hash of the plan and the engine together with the
				// byte hash. It can hit even when the pointer lookup failed, for example after the
				// configuration text changed without changing the resulting plan.
				if (enableByteCodeCaching) {
					bytes1hashCode = computeHashCode(classPlan, holder[0]);
				    cacheId = computeCacheID(bytes1hashCode, bytes0hashCode);
				    if (checkCache(cacheDir, cacheFile0, cacheId, bytes1hashCode, bytes0hashCode, instrumenterContext)) {
					    loadedClasses.addToLatest();
					    return;
				    }
			    }
			
		        applyInstrumentation(instrumenterContext, holder[0]);
		        // Recording happens only after applyInstrumentation returns; if it throws, the
		        // class stays absent from instrumentedClasses because of the removal at the top.
		        if (USE_DYNAMIC_INSTRUMENTATION) {
		                // instrumentedClasses is written here under the same lock that other accesses
		                // take.
		                synchronized (instrumentedClasses) {
		                  instrumentedClasses.put(cls, instrumentedMethods);
		                }
		        }
				loadedClasses.addToLatest();
			
			    if (enableByteCodeCaching) {
				    // Writes the data file first and the pointer file after it, using the plan
				    // hash computed above.
				    cache(cacheDir, cacheFile0, cacheId, bytes1hashCode, bytes0hashCode, instrumenterContext);
			    }
		    }else{
			    // shouldInstrument said yes but no engine was needed, so the class is just marked
			    // as done.
			    loadedClasses.addToLatest();
		    }
		    instrumenterContext.purge();
		    
		    
		  } // shouldInstrument
		  
		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR, this, "Got exception in instrument0: ", ex);
		    ex.printStackTrace();
		}
	}
	
	/**
	 * Decides whether a class needs instrumenting and fills its class plan. The global flag, set
	 * only by instrument0, adds the side effects: saving bytes, logging ignores and purging the
	 * context. It returns true only when a class plan exists and at least one planner or
	 * instrumenter returned true from updateClassPlan.
	 */
	private boolean shouldInstrument(InstrumenterContext instrumenterContext, boolean global) {
		String cls = instrumenterContext.getClassName();
		ByteCode bytes = instrumenterContext.getByteCode();
		// Missing or malformed bytes are never planned; in the global case the class is remembered
		// as ignored.
		if (bytes == null || !bytes.isValidFormat()) {
			trace.log(TraceLevel.DEBUG, this, " got null or invalid byteCode for class:", cls);
			byte[] instrumentedBytes = instrumenterContext.getInstrumentedClassBytes();
			if (global) {
				saveByteCode(cls, instrumentedBytes, false); // save to instrumented folder.
				instrumenterContext.purge();
				loadedClasses.logIgnore(instrumenterContext); //remember bad class. 
			}
			return false;
		}
		
		// The "PreciseInfo" attribute is the one applyInstrumentation adds, so finding it means
		// the bytes were already instrumented. The class is then recorded with a null method set,
		// which isInstrumented reads as all methods.
		int bytesAttribIndex = bytes.getClassAttribute("PreciseInfo"); // do not instrument it if this class is already instrumented
		if (bytesAttribIndex >= 0) { // class is already instrumented. don't instrument. 
		    trace.log(TraceLevel.DEBUG, this, "instrumentation_already_applied", cls);
		    synchronized (instrumentedClasses) {
		      instrumentedClasses.put(cls, null);
		    }
			if (global) {
				byte[] instrumentedBytes = instrumenterContext.getInstrumentedClassBytes();
				saveByteCode(cls, instrumentedBytes, false); // save to instrumented folder.
				instrumenterContext.purge();
			}
		    return false;
		}		
		
		// The uninstrumented bytes are saved here, after the two early rejections and before the
		// ignore check.
		if (global) {
			saveByteCode(cls, instrumenterContext.getInstrumentedClassBytes(), false); // save to instrumented folder.
		}
		// Whole-class ignore rules end planning before any planner runs.
		if (isIgnored(instrumenterContext)) {
			if (global) {
			  loadedClasses.logIgnore(instrumenterContext); //remember bad class. 
			}
		    return false;
		}
		
		boolean shouldInstrument = false;
		ClassInstanceHandle objectHandle = instrumenterContext.getClassInstanceHandle(true);
	    // Planners read the bootstrap flag, the ignore filter and the enabled planner list from
	    // the context instead of from this object.
	    instrumenterContext.getInstrumentedClassInstanceHandleParameters().setBootstrapClass(isBootstrapClass(instrumenterContext));

	    instrumenterContext.setIgnoreFilter(ignoreFilter); // set it into context for the planners
	    instrumenterContext.setIgnored(false);
	    instrumenterContext.setEnabledPlanners(enabledPlanners);

	    if (global) {
	      loadedClasses.logMethods(instrumenterContext, objectHandle);
	    }
	    
	    // Each enabled planner runs in load order. Its result is computed before the OR, so every
	    // planner updates the plan even after an earlier one has returned true. A throwing planner
	    // is logged and counts as false.
	    for (Iterator i = enabledPlanners.iterator(); i.hasNext(); ) {
			Planner planner = (Planner) i.next();
			if (planner != null) {
			  try{
				boolean currShouldInstrument = planner.updateClassPlan(instrumenterContext, objectHandle);
				shouldInstrument = shouldInstrument || currShouldInstrument;
		      }catch(Throwable ex){
				trace.log(TraceLevel.ERROR, this, "unexpected1", ex, planner);
			  }
			}
		}
	    
		// instrumenters are visited in reverse order
		SystemClassInstrumenter[] systemClassInstrumenters = Instrumenter.getSystemClassInstrumenters();
	    // Walks the shared system class instrumenters from last to first, using only those that
	    // are planners and not phase-1.
	    for (int i = systemClassInstrumenters.length; i > 0; --i) {
	      ClassInstrumenter classInstrumenter = systemClassInstrumenters[i - 1];  
		      
	      if (classInstrumenter instanceof Planner && !(classInstrumenter instanceof Phase1ClassInstrumenter)) {
	        try{
			  boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
		      shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected2", ex, classInstrumenter);
			}
	      }
	    }
		
		// Walks this instance's system class instrumenters from last to first, again only
		// non-phase-1 planners.
		for (ListIterator i = this.systemClassInstrumenters.listIterator(this.systemClassInstrumenters.size()); i.hasPrevious(); ) {
		  SystemClassInstrumenter classInstrumenter = (SystemClassInstrumenter) i.previous();
		  if (classInstrumenter instanceof Planner && !(classInstrumenter instanceof Phase1ClassInstrumenter)) {
			try{
			  boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
		      shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected3", ex, classInstrumenter);
			}
		  }
		}
	    
		// Walks the configured class instrumenters from last to first, again only non-phase-1
		// planners.
		for (ListIterator i = classInstrumenters.listIterator(classInstrumenters.size()); i.hasPrevious(); ) {
		  ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.previous();
		  if (classInstrumenter instanceof Planner && !(classInstrumenter instanceof Phase1ClassInstrumenter)) {
		    try{
		      boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
			  shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected4", ex, classInstrumenter);
			}
		  }
		}

		// phase-1 instrumenters
		for (ListIterator i = classInstrumenters.listIterator(classInstrumenters.size()); i.hasPrevious(); ) {
		  // Phase-1 planners run after all non-phase-1 passes, visiting the three groups in the
		  // opposite group order: class instrumenters, then own system instrumenters, then shared
		  // system instrumenters. They therefore see every change the earlier passes made to the
		  // plan.
		  ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.previous();
		  if (classInstrumenter instanceof Planner && classInstrumenter instanceof Phase1ClassInstrumenter) {
		    try{
		      boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
			  shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected5", ex, classInstrumenter);
			}
		  }
		}
	    
		for (ListIterator i = this.systemClassInstrumenters.listIterator(this.systemClassInstrumenters.size()); i.hasPrevious(); ) {
		  SystemClassInstrumenter classInstrumenter = (SystemClassInstrumenter) i.previous();
		  if (classInstrumenter instanceof Planner && classInstrumenter instanceof Phase1ClassInstrumenter) {
	        try{
			  boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
			  shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected6", ex, classInstrumenter);
			}
		  }
		}

	    for (int i = systemClassInstrumenters.length; i > 0; --i) {
	      ClassInstrumenter classInstrumenter = systemClassInstrumenters[i - 1];  
		      
	      if (classInstrumenter instanceof Planner && classInstrumenter instanceof Phase1ClassInstrumenter) {
			try{
			  boolean currShouldInstrument = ((Planner) classInstrumenter).updateClassPlan(instrumenterContext, objectHandle);
	          shouldInstrument = shouldInstrument || currShouldInstrument;
			}catch(Throwable ex){
			  trace.log(TraceLevel.ERROR, this, "unexpected7", ex, classInstrumenter);
			}
		  }
		}
		
 	    // A planner may return true without a plan existing; that combination is still treated as
 	    // no.
 	    ClassPlan classPlan = instrumenterContext.getClassPlan();
	    if (classPlan != null && shouldInstrument) {
	        return true;
	    }
		// The global rejection releases the context and marks the class as done, so a rejected
		// class is still counted as finished.
		if (global) {
			instrumenterContext.purge();
			loadedClasses.addToLatest();
		}
	    return false;
	}
	
	/**
	 * Non-global probe of the same decision. A class already present in instrumentedClasses
	 * answers true without planning, which covers classes instrumented by instrument0 and classes
	 * found already carrying the attribute. Any throwable is logged and answered with false.
	 */
	protected boolean shouldInstrument(InstrumenterContext instrumenterContext) throws Exception {

		String cls = instrumenterContext.getClassName();
		
		// classes already handled need no further planning
		synchronized (instrumentedClasses) {
		  if (instrumentedClasses.containsKey(cls))
		  {
		    trace.log(TraceLevel.DEBUG, this, "instrumentation_was_applied", cls);
		    return true;
		  }
		}
		
		try {
			return shouldInstrument(instrumenterContext, false);
		} catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "Got exception in shouldInstrument: ", ex);
		    ex.printStackTrace();
		    return false;
		}
	}

	/**
	 * Builds home/cache/<serverId>_<serial>/<class path>, with "0" when there is no serial number.
	 * For example, class a.b.C on server s1 with no serial gives home/cache/s1_0/a/b/C, a
	 * directory that holds the pointer and data files for that class.
	 */
	private FileHandle computeCacheDir(String cls) {
		StringBuffer buf = new StringBuffer();
		buf.append(ConfigManager.getHomeDirectoryName());
		buf.append(File.separator);
		buf.append("cache");
		buf.append(File.separator);
		buf.append(ConfigManager.getServerId());
		String serno = ConfigManager.getSerialNumber();
		if (serno == null) {
			serno = "0";
		}
		buf.append("_");
		buf.append(serno.trim());
		buf.append(File.separator);
		buf.append(cls.replace('.', File.separatorChar));
		return new FileHandle(buf.toString());
	}

	/**
	 * The pointer file name is the configuration-hash encoding followed by the class-byte-hash
	 * encoding, both produced by BaseFile64Codec.toFilename.
	 */
	private FileHandle computeCache0(FileHandle cacheDir, int bytes0hashCode) {
		StringBuffer buf = new StringBuffer();
		BaseFile64Codec.toFilename('f', hashCode0, buf); // hash of the configuration
		BaseFile64Codec.toFilename('f', bytes0hashCode, buf); // hash of the class bytes
		return new FileHandle(cacheDir, buf.toString());
	}

	/**
	 * Reads a version-1 pointer file (config hash, byte hash, plan hash) and rejects it when
	 * either of the first two differs from the current values. The stored plan hash then locates
	 * the data file through checkCache. Any read error counts as a miss.
	 */
	private boolean checkCache0(FileHandle cacheDir, FileHandle cacheFile0, int bytes0hashCode, InstrumenterContext instrumenterContext) {
		
		// the pointer file names the cached instrumented class
		if (!cacheFile0.isFile()) {
			return false;
		}

		
		int version;
		long hashCodeCheck;
		int bytes0hashCodeCheck;
		long bytes1hashCodeCheck = 0;
		FileInputStream in = null;
		try {	
	        // A 1 << 20 buffer is 1,048,576 bytes.
	        ObjectInputStream din = new ObjectInputStream(new BufferedInputStream(in = new FileInputStream(cacheFile0), 1 << 20));
	        version = din.readInt();
		    switch (version) {
			case 1: {
				hashCodeCheck = din.readLong();
				bytes0hashCodeCheck = din.readInt();
				bytes1hashCodeCheck = din.readLong();
			    if (hashCodeCheck != hashCode0) {
				    return false;
			    }
			    if (bytes0hashCodeCheck != bytes0hashCode) { 
				    return false;
			    }
		    }
		    }
        } catch (Throwable ex) {
		    trace.log(TraceLevel.DEBUG, this, "ignored7", ex);
		    return false;
		} finally {
		    if (in != null) {
		      try {
			    in.close();
		      } catch (Throwable ignored) {
		      }
		    }
	    }
		// Because the plan hash comes from the pointer, a hit here skips planning entirely.
		String cacheId = computeCacheID(bytes1hashCodeCheck, bytes0hashCode);
		return checkCache(cacheDir, cacheFile0, cacheId, bytes1hashCodeCheck, bytes0hashCode, instrumenterContext);
	}

	/**
	 * The data file name puts the plan hash first and the byte hash second; the pointer file name
	 * instead starts with the configuration hash.
	 */
	private String computeCacheID(long bytes1hashCode, int bytes0hashCode) {
		StringBuffer buf = new StringBuffer();
		BaseFile64Codec.toFilename('f', bytes1hashCode, buf);
		BaseFile64Codec.toFilename('f', bytes0hashCode, buf);
		return buf.toString();
	}

	/**
	 * Reads a version-1 data file in the layout written by cache. It accepts it only if the plan
	 * hash and byte hash match and the stored original bytes equal the current class bytes byte
	 * for byte. The directory, class name, plugin id and id strings are read but not compared. On
	 * success it installs the cached instrumented bytes and handle into the context and rewrites
	 * the pointer.
	 */
	private boolean checkCache(FileHandle cacheDir, FileHandle cacheFile0, String cacheId, long bytes1hashCode, int bytes0hashCode, InstrumenterContext instrumenterContext) {
		FileHandle cacheFile = new FileHandle(cacheDir, cacheId);
		
		if (!cacheFile.isFile()) {
			return false;
		}
		int version;
		String cacheDirCheck;
		String clsCheck;
		String plugInCheck;
		long bytes1hashCodeCheck = 0;
		long bytes0hashCodeCheck = 0;
		String cacheIdCheck;
		byte[] bytes0Check = null;
		byte[] bytes1Check = null;
		InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = null;
		FileInputStream in = null;
		try {
	        ObjectInputStream din = new ObjectInputStream(new BufferedInputStream(in = new FileInputStream(cacheFile), 1 << 20));
	        version = din.readInt();
		    switch (version) {
			case 1: {
				cacheDirCheck = din.readUTF();
				clsCheck = din.readUTF();
				plugInCheck = din.readUTF();
				bytes1hashCodeCheck = din.readLong();
				bytes0hashCodeCheck = din.readInt();
				cacheIdCheck = din.readUTF();
				boolean saved = din.readBoolean();
				if (saved) {
					int length = din.readInt();
					bytes0Check = new byte[length];
					din.readFully(bytes0Check);
				}
				saved = din.readBoolean();
				if (saved) {
					int length = din.readInt();
					bytes1Check = new byte[length];
					din.readFully(bytes1Check);
				}
				// The handle is restored with Java serialization, so its class must still match
				// the one that wrote it.
				instrumentedClassInstanceHandle = (InstrumentedClassInstanceHandle)din.readObject();
			    if (bytes1hashCodeCheck != bytes1hashCode) {
				    return false;
			    }
			    if (bytes0hashCodeCheck != bytes0hashCode) {
				    return false;
			    }
				// The byte-for-byte comparison guards against two different classes sharing the
				// 32-bit byte hash.
				byte[] bytes0 = instrumenterContext.getClassBytes();
				if ((bytes0 == null && bytes0Check != null) ||
					(bytes0 != null && bytes0Check == null)) {
				  return false;
				}
				if (bytes0.length != bytes0Check.length) {
					return false;
				}
				for (int i = 0; i < bytes0.length; ++i) {
					if (bytes0[i] != bytes0Check[i]) {
						return false;
					}
				}
			}
		    }
        }catch (Throwable ex) {
		    trace.log(TraceLevel.DEBUG, this, "ignored8", ex);
		}finally {
		    if (in != null) {
		      try {
			    in.close();
		      } catch (Throwable ignored) {
		      }
		    }
	    }
		// The handle is the last field read, so a failure partway through reading leaves it null
		// and counts as a miss.
		if (instrumentedClassInstanceHandle == null) {
			return false;
		}
		instrumenterContext.setInstrumentedClassBytes(bytes1Check);
		instrumenterContext.setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
		instrumenterContext.getClassInstanceHandle(true).setInstrumentedClassInstanceHandle(instrumentedClassInstanceHandle);
		// Rewriting the pointer makes the next load with this configuration and these bytes find
		// the entry through checkCache0 directly.
		cachePointer(cacheDir, cacheFile0, cacheId, bytes1hashCode, bytes0hashCode, instrumenterContext);
		return true;
	}

	/**
	 * Writes the data file named by cacheId: version 1, directory path, class name, plugin id,
	 * plan hash, byte hash, cache id, then original and instrumented bytes (each as a presence
	 * flag, a length and the bytes), and finally the serialized instrumented handle. The pointer
	 * file is written afterwards.
	 */
	private void cache(FileHandle cacheDir, FileHandle cacheFile0, String cacheId, long bytes1hashCode, int bytes0hashCode, InstrumenterContext instrumenterContext) {
		FileHandle file = new FileHandle(cacheDir, cacheId);
		// Makes sure the class's cache directory exists before the data file is opened.
		if (!file.isDirectory()) {
			cacheDir.mkdirs();
		}
		FileOutputStream out = null;
		try {
	        ObjectOutputStream dout = new ObjectOutputStream(new BufferedOutputStream(out = new FileOutputStream(file), 1 << 20));
		    dout.writeInt(1);
		    dout.writeUTF(cacheDir.getPath());
		    dout.writeUTF(instrumenterContext.getClassName());
		    dout.writeUTF(String.valueOf(PlugInManager.getInstance().getPlugInID(getClass())));
		    dout.writeLong(bytes1hashCode);
		    dout.writeInt(bytes0hashCode);
		    dout.writeUTF(cacheId);
		    byte[] bytes0 = instrumenterContext.getClassBytes();
		    int length = bytes0 != null ? bytes0.length : 0;
		    // The presence flag and length layout here must match the reads in checkCache exactly.
		    dout.writeBoolean(bytes0 != null);
		    dout.writeInt(length);
		    dout.write(bytes0);
		    byte[] bytes1 = instrumenterContext.getInstrumentedClassBytes();
		    length = bytes1 != null ? bytes1.length : 0;
		    dout.writeBoolean(bytes1 != null);
		    dout.writeInt(length);
		    dout.write(bytes1);
		    dout.writeObject(instrumenterContext.getInstrumentedClassInstanceHandle());
		    dout.flush();
        } catch (Throwable ex) {
		    trace.log(TraceLevel.DEBUG, this, "ignored9", ex);
		    // A failed data write returns before the pointer is written, so no new pointer names a
		    // file that was not completely written.
		    return;
		} finally {
		    if (out != null) {
		      try {
			    out.close();
		      } catch (Throwable ignored) {
		      }
		    }
        }
	    cachePointer(cacheDir, cacheFile0, cacheId, bytes1hashCode, bytes0hashCode, instrumenterContext);
	}
	
	/**
	 * Writes exactly the four fields that checkCache0 reads: version 1, configuration hash, byte
	 * hash and plan hash. Failures are only logged, so the data file can exist without a pointer;
	 * it is then found only through the plan-hash check in instrument0.
	 */
	private void cachePointer(FileHandle cacheDir, FileHandle cacheFile0, String cacheId, long bytes1hashCode, int bytes0hashCode, InstrumenterContext instrumenterContext) {
		FileOutputStream out = null;
		try {
	        ObjectOutputStream dout = new ObjectOutputStream(new BufferedOutputStream(out = new FileOutputStream(cacheFile0), 1 << 20));
		    dout.writeInt(1);
		    dout.writeLong(hashCode0);
		    dout.writeInt(bytes0hashCode);
		    dout.writeLong(bytes1hashCode);
		    dout.flush();
        } catch (Throwable ex) {
		    trace.log(TraceLevel.DEBUG, this, "ignored 10", ex);
		} finally {
		    if (out != null) {
		      try {
			    out.close();
		      } catch (Throwable ignored) {
		      }
		    }
        }
	}

	private String justify(String filler, String value) {
		value = filler + value;
		return value.substring(value.length() - filler.length());
	}
	
	/**
	 * SHA-based hash over this class's plugin id, the engine class, the engine's plugin id and a
	 * dump of the class plan. The same plan applied with a different engine or plugin therefore
	 * gets a different cache entry. Any failure yields 0.
	 */
	private long computeHashCode(ClassPlan classPlan, NGInstrumentationEngine ngInstrumentationEngine) {
		long hashCode1 = 0;
		try { 
	        SHAOutputStream out = new SHAOutputStream();
		    PrintWriter printer = new PrintWriter(out);
		    printer.println(PlugInManager.getInstance().getPlugInID(getClass()));
		    printer.println(ngInstrumentationEngine.getClass());
		    printer.println(PlugInManager.getInstance().getPlugInID(ngInstrumentationEngine.getClass()));
            classPlan.dumpOn(printer);
            printer.close();
            hashCode1 = out.getHashCode();
		 }catch(Throwable ex){ 
		    trace.log(TraceLevel.DEBUG, this, "unexpected", ex);
		 }
		 return hashCode1;
	  }
	
	/**
	 * Returns the engine already in the holder, or finds one. Phase-1 class instrumenters that are
	 * engine factories are tried from last to first, then non-phase-1 factories from last to
	 * first, then enabled planners that are factories from last to first. A null result or a
	 * throwing factory moves on to the next candidate, and the fixed engine is the final fallback,
	 * so the result is never null.
	 */
	private NGInstrumentationEngine getInstrumentationEngine(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder) {
	  if (holder[0] != null){
		return holder[0];
	  }

	  for (ListIterator i = classInstrumenters.listIterator(classInstrumenters.size()); i.hasPrevious(); ) {
        ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.previous();

		if (classInstrumenter instanceof NGInstrumentationEngineFactory && classInstrumenter instanceof Phase1ClassInstrumenter) {
		  try{
			NGInstrumentationEngine ngInstrumentationEngine = ((NGInstrumentationEngineFactory) classInstrumenter).createInstrumentationEngine(instrumenterContext);
			if (ngInstrumentationEngine == null){
              continue;
			} 

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
              trace.log(TraceLevel.DEBUG, this, "instrumentation_engine", ngInstrumentationEngine);
			}

			holder[0] = ngInstrumentationEngine;
			return ngInstrumentationEngine;
		  }catch(Throwable ex){
            trace.log(TraceLevel.ERROR, this, "unexpected", ex, classInstrumenter);
		  }
		}
	  }

	  for (ListIterator i = classInstrumenters.listIterator(classInstrumenters.size()); i.hasPrevious(); ) {
        ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.previous();

		if (classInstrumenter instanceof NGInstrumentationEngineFactory && !(classInstrumenter instanceof Phase1ClassInstrumenter)) {
		  try{
			NGInstrumentationEngine ngInstrumentationEngine = ((NGInstrumentationEngineFactory) classInstrumenter).createInstrumentationEngine(instrumenterContext);
			if (ngInstrumentationEngine == null){
              continue;
			}

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
              trace.log(TraceLevel.DEBUG, this, "instrumentation_engine", ngInstrumentationEngine);
			}

			holder[0] = ngInstrumentationEngine;
			return ngInstrumentationEngine;
		  }catch(Throwable ex){
            trace.log(TraceLevel.ERROR, this, "unexpected", ex, classInstrumenter);
		  }
		}
	  }


	  for (ListIterator i = enabledPlanners.listIterator(enabledPlanners.size()); i.hasPrevious(); ) {
        Planner planner = (Planner) i.previous();
		if (planner instanceof NGInstrumentationEngineFactory) {
		  try{
			NGInstrumentationEngine ngInstrumentationEngine = ((NGInstrumentationEngineFactory) planner).createInstrumentationEngine(instrumenterContext);
			if (ngInstrumentationEngine == null){
              continue;
			}

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
              trace.log(TraceLevel.DEBUG, this, "instrumentation_engine", ngInstrumentationEngine);
			}

			holder[0] = ngInstrumentationEngine;
			return ngInstrumentationEngine;
		  }catch(Throwable ex){
            trace.log(TraceLevel.ERROR, this, "unexpected", ex, planner);
		  }
		}
	  }


	  // No factory produced an engine, so the default fixed engine is used and stored for the rest
	  // of this class.
	  holder[0] = new NGFixedInstrumentationEngine(instrumenterContext);

	  if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
        trace.log(TraceLevel.DEBUG, this, "instrumentation_engine", holder[0]);
	  }

	  return holder[0];
	}

	/**
	 * Dispatches on the concrete class-plan type; any other type is skipped and does not create an
	 * engine.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, ClassPlan classPlan,
													  ClassInstrumentationPlan	classInstrumentationPlan) {

	  if (classInstrumentationPlan instanceof ClassInstrumenterClassInstrumentationPlan){
        enable(instrumenterContext, holder, classPlan, (ClassInstrumenterClassInstrumentationPlan) classInstrumentationPlan);
		return;
	  }else	if (classInstrumentationPlan instanceof SurveyClassInstrumentationPlan){
        enable(instrumenterContext, holder, classPlan, (SurveyClassInstrumentationPlan) classInstrumentationPlan);
		return;
	  }else	if (classInstrumentationPlan instanceof SerialVersionUIDClassInstrumentationPlan){
        enable(instrumenterContext, holder, classPlan, (SerialVersionUIDClassInstrumentationPlan) classInstrumentationPlan);
		return;
	  }else	{
	    return;
	  }
	}

	/**
	 * Turns on the plan's class instrumenter inside the chosen engine.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, ClassPlan classPlan,
													  ClassInstrumenterClassInstrumentationPlan	classInstrumentationPlan) {

	  NGInstrumentationEngine ngInstrumentationEngine = getInstrumentationEngine(instrumenterContext, holder);
	  ngInstrumentationEngine.enableClassInstrumenter(classInstrumentationPlan.getClassInstrumenter());
	}

	/**
	 * Attaches the plan's instrumented handle to the class handle only when none is set yet, so
	 * the first survey plan wins. A plan without a handle returns before requesting an engine.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, ClassPlan classPlan,
														  SurveyClassInstrumentationPlan classInstrumentationPlan) {
	  InstrumentedClassInstanceHandle part = classPlan.getInstrumentedClassInstanceHandle();
	  if (part == null){
		return;
	  }	  
      if (classPlan.getClassInstanceHandle().getInstrumentedClassInstanceHandle() == null) {	  
        classPlan.getClassInstanceHandle().setInstrumentedClassInstanceHandle(part);
      }
	  getInstrumentationEngine(instrumenterContext, holder);
	}

	/**
	 * Only makes sure an engine exists, so the class goes through applyInstrumentation.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, ClassPlan classPlan,
														  SerialVersionUIDClassInstrumentationPlan classInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);
	}

	/**
	 * Dispatches on the concrete method-plan type, trying the types in this order; unknown types
	 * are skipped without creating an engine.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														   MethodInstrumentationPlan methodInstrumentationPlan) {
	  if (methodInstrumentationPlan instanceof ArgumentPropagationMethodInstrumentationPlan){
        enable(instrumenterContext, holder, methodPlan, (ArgumentPropagationMethodInstrumentationPlan) methodInstrumentationPlan);
		return;
	  }else if (methodInstrumentationPlan instanceof CalleeMethodInstrumentationPlan){
		enable(instrumenterContext, holder, methodPlan, (CalleeMethodInstrumentationPlan) methodInstrumentationPlan);
		return;
	  }else if (methodInstrumentationPlan instanceof CaptureArgumentMethodInstrumentationPlan){
		enable(instrumenterContext, holder, methodPlan, (CaptureArgumentMethodInstrumentationPlan) methodInstrumentationPlan);
		return;
	  }else if (methodInstrumentationPlan instanceof FixedCallerMethodInstrumentationPlan){
		enable(instrumenterContext, holder, methodPlan, (FixedCallerMethodInstrumentationPlan) methodInstrumentationPlan);
		return;
	  }else if (methodInstrumentationPlan instanceof SurveyMethodInstrumentationPlan){
		enable(instrumenterContext, holder, methodPlan, (SurveyMethodInstrumentationPlan) methodInstrumentationPlan);
		return;
	  }else	{
	    return;
	  }
	}

	/**
	 * Stores the default logging conditional and client type for this method on the instrumented
	 * handle, which the run-time getConditional calls fall back to.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														  CalleeMethodInstrumentationPlan methodInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);

	  instrumenterContext.getInstrumentedClassInstanceHandle(true).setDefaultCalleeConditional(methodPlan.method, CalleeConditionalType.LOGGING,
																							   methodInstrumentationPlan.getDefaultCalleeConditional(methodPlan, CalleeConditionalType.LOGGING),
																							   methodInstrumentationPlan.getClientType());
	}

	/**
	 * Same recording as the callee plan, driven by the argument-propagation plan's own default
	 * conditional and client type.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														  ArgumentPropagationMethodInstrumentationPlan methodInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);

	  instrumenterContext.getInstrumentedClassInstanceHandle(true).setDefaultCalleeConditional(methodPlan.method, CalleeConditionalType.LOGGING,
																							   methodInstrumentationPlan.getDefaultCalleeConditional(methodPlan, CalleeConditionalType.LOGGING),
																							   methodInstrumentationPlan.getClientType());
	}

	/**
	 * Only makes sure an engine exists; no conditional is recorded for argument capture.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														  CaptureArgumentMethodInstrumentationPlan methodInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);
	}

	/**
	 * For every invoke plan that carries a fixed-caller invoke instrumentation plan, stores the
	 * default caller logging conditional for the (method, callee) pair; invoke plans without one
	 * are skipped.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														  FixedCallerMethodInstrumentationPlan methodInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);

	  InstrumentedClassInstanceHandle instrumentedClassInstanceHandlePart = instrumenterContext.getInstrumentedClassInstanceHandle(true);
	  for (Iterator i = methodInstrumentationPlan.getInvokePlans().iterator(); i.hasNext(); ){
		InvokePlan invokePlan = (InvokePlan) i.next();
		FixedCallerInvokeInstrumentationPlan fixedCallerInvokeInstrumentationPlan =
		  (FixedCallerInvokeInstrumentationPlan) invokePlan.getInvokeInstrumentationPlan((fixedCallerInvokeInstrumentationPlanClass == null ? (fixedCallerInvokeInstrumentationPlanClass =class$("com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan")) : fixedCallerInvokeInstrumentationPlanClass));
		if (fixedCallerInvokeInstrumentationPlan != null){
		  instrumentedClassInstanceHandlePart.setDefaultCallerConditional(methodPlan.method, invokePlan.callee, CallerConditionalType.LOGGING,
																				   fixedCallerInvokeInstrumentationPlan.getDefaultCallerConditional(invokePlan, CallerConditionalType.LOGGING),
																				   fixedCallerInvokeInstrumentationPlan.getClientType());
		}
	  }
	}

	/**
	 * Only makes sure an engine exists for survey method plans.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, MethodPlan methodPlan,
														  SurveyMethodInstrumentationPlan methodInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);
	}

	/**
	 * Only survey invoke plans are acted on; every other invoke plan type is skipped.
	 */
	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, InvokePlan parameter,
														   InvokeInstrumentationPlan invokeInstrumentationPlan) {
	  if (invokeInstrumentationPlan instanceof SurveyInvokeInstrumentationPlan){
        enable(instrumenterContext, holder, parameter, (SurveyInvokeInstrumentationPlan) invokeInstrumentationPlan);
		return;
	  }else	{
	    return;
	  }
	}

	private void enable(InstrumenterContext instrumenterContext, NGInstrumentationEngine[] holder, InvokePlan parameter,
														  SurveyInvokeInstrumentationPlan invokeInstrumentationPlan) {
	  getInstrumentationEngine(instrumenterContext, holder);
	}

	/**
	 * Adds the marker attribute, links handles when conditional logging is on, and runs the engine
	 * over the context's current instrumented bytes. It saves the output, walks the per-method
	 * audit map for JDBC detection and tracing, and records the lengths before and after. The
	 * context bytes are replaced and listeners notified only if some audit entry holds a non-empty
	 * instrumentation set; otherwise the engine output is discarded.
	 */
	private void applyInstrumentation(InstrumenterContext instrumenterContext, NGInstrumentationEngine ngInstrumentationEngine)
	throws Exception {

	  ClassInstanceHandle originalObjectHandle = instrumenterContext.getClassInstanceHandle(true);
      
      // The value is the encoded class-handle hash, the unique field name prefix and the unique
      // method name prefix, joined by commas. shouldInstrument looks for this attribute to avoid
      // instrumenting the same bytes twice.
      ngInstrumentationEngine.enableClassAttribute("PreciseInfo", (BaseJ64Codec.toJavaIdentifier('a', originalObjectHandle.hashCode())+
      										         ","+ByteCodeUtilities.getUniqueFieldNamePrefix(instrumenterContext.getByteCode())+","+
										             ByteCodeUtilities.getUniqueMethodNamePrefix(instrumenterContext.getByteCode())).getBytes());

	  if (isConditionalLoggingEnabled()){
	    if (originalObjectHandle.getInstrumentedClassInstanceHandle() == null){
          // Links the instrumented handle into the class handle only if no earlier plan, such as a
          // survey plan, already did.
          originalObjectHandle.setInstrumentedClassInstanceHandle(instrumenterContext.getInstrumentedClassInstanceHandle(true));
	    }
	  }

	  byte[] clsBytes = instrumenterContext.getClassBytes();

	  Map outputAudit = new HashMap();
      // The engine fills outputAudit with one entry per method index, mapped to the
      // instrumentations applied to that method.
      byte[] newClassBytes = ngInstrumentationEngine.apply(instrumenterContext.getInstrumentedClassBytes(), outputAudit);
	  saveByteCode(instrumenterContext.getClassName(), newClassBytes, true);

	  InstrumentedClassInstanceHandle instrumentedClassInstanceHandlePart = instrumenterContext.getInstrumentedClassInstanceHandle(true);
	    
	  boolean instrumented = false;

	  String logClassName = instrumenterContext.getClassName();

	  for (Iterator i = outputAudit.entrySet().iterator(); i.hasNext(); ) {
		Map.Entry currEntry = (Map.Entry) i.next();
		int index = ((Integer) currEntry.getKey()).intValue();
		InstrumentationSet instrumentationChain = (InstrumentationSet) currEntry.getValue();

	    // For example, an audit of {3 -> set of size 2, 5 -> empty set} marks the class as
	    // instrumented because of entry 3.
	    instrumented = instrumented || (instrumentationChain != null && instrumentationChain.size() > 0);
	    
		loadedClasses.lookForJDBCCall(instrumentedClassInstanceHandlePart, index, instrumentationChain);

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)){
		  for (Iterator j = instrumentationChain.iterator(); j.hasNext(); ){
			Instrumentation instrumentation = (Instrumentation) j.next();
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)) {
			  String s = instrumentation.toString(instrumentedClassInstanceHandlePart, index, true);
		      trace.log(TraceLevel.DEBUG, this, "instrumented", new Object[] {s});
			}
		  }
		}

		// Verbose tracing lists, for each callee position of the method, whichever conditional,
		// fixed or survey caller objects exist.
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE, this)){
		  int calleeCount = instrumentedClassInstanceHandlePart.getCalleeCount(index);
		  for (int callee = 0; callee < calleeCount; ++callee) {
			ConditionalCaller conditionalCaller = ConditionalCaller.getConditionalCaller(instrumentedClassInstanceHandlePart, index, callee);
			if (conditionalCaller != null){
              trace.log(TraceLevel.DEBUG, this, "instrumented", new Object[] {conditionalCaller});
			}
			FixedCaller fixedCaller = FixedCaller.getFixedCaller(instrumentedClassInstanceHandlePart, index, callee);
			if (fixedCaller != null){
              trace.log(TraceLevel.DEBUG, this, "instrumented", new Object[] {fixedCaller});
			}
			SurveyCaller surveyCaller = SurveyCaller.getSurveyCaller(instrumentedClassInstanceHandlePart, index, callee);
			if (surveyCaller != null){
              trace.log(TraceLevel.DEBUG, this, "instrumented", new Object[] {surveyCaller});
			}
		  }
		}
	  }

	  if (instrumentedClassInstanceHandlePart != null){
		try{
		  // A failure recording the sizes is logged and does not stop the class from being treated
		  // as instrumented.
		  instrumentedClassInstanceHandlePart.setLengthBeforeInstrumentation(instrumenterContext.getClassBytes().length);
		  instrumentedClassInstanceHandlePart.setLengthAfterInstrumentation(newClassBytes.length);
		}catch (Throwable ignored){
            trace.log(TraceLevel.WARNING, this, "ignored 11", ignored);
		}
	  }

	  if (instrumented) {
	    instrumenterContext.setInstrumentedClassBytes(newClassBytes);
		instrumenterContext.setInstrumented(true);
		
		fireInstrumented(instrumenterContext);
	  }
	}

	/**
	 * Whole-class check against the ignore filter, with the context available to the rules.
	 */
	private boolean isIgnored(InstrumenterContext instrumenterContext) {
	  String className = instrumenterContext.getClassName();

	  boolean ignored = ignoreFilter.matches(className, instrumenterContext);
	  if (ignored && trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)){
        trace.log(TraceLevel.DEBUG, this, "ignored 12", className);
	  }

      return ignored;
	}

	/**
	 * Class-name-only check with no context, for callers outside planning.
	 */
	public boolean isIgnored(String className) {
	  boolean ignored = ignoreFilter.matches(className, (InstrumenterContext) null);
      return ignored;
	}
	
	/**
	 * Method-level check for the class in the context.
	 */
	public boolean isIgnored(InstrumenterContext instrumenterContext, String methodName, String signature) {
	  String className = instrumenterContext.getClassName();

	  boolean ignored = ignoreFilter.matches(className, methodName, signature, instrumenterContext);
	  if (ignored && trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)){
        trace.log(TraceLevel.DEBUG, this, "ignored 13", new Object[] {className, methodName, signature});
	  }

      return ignored;
	}
	
	/**
	 * Method-level check for an explicitly named class, which may differ from the class in the
	 * context.
	 */
	public boolean isIgnored(InstrumenterContext instrumenterContext, String className, String methodName, String signature) {
	  boolean ignored = ignoreFilter.matches(className, methodName, signature, instrumenterContext);
	  if (ignored && trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)){
        trace.log(TraceLevel.DEBUG, this, "ignored 13", new Object[] {className, methodName, signature});
	  }

      return ignored;
	}

	/**
	 * Invocation-level check: the calling method in the context's class, plus the callee's class,
	 * method and signature.
	 */
	public boolean isIgnored(InstrumenterContext instrumenterContext, String methodName, String signature, String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee) {
	  String className = instrumenterContext.getClassName();

	  boolean ignored = ignoreFilter.matches(className, methodName, signature, classNameOfCallee, methodNameOfCallee, signatureOfCallee, instrumenterContext);
	  if (ignored && trace.isTraceLevelEnabled(TraceLevel.DEBUG, this)) {
		trace.log(TraceLevel.DEBUG, this, "ignored 14", new Object[] {className, methodName, signature, classNameOfCallee, methodNameOfCallee, signatureOfCallee});
	  }

      return ignored;
	}

	/**
	 * Delegates to the survey planner; false whenever none was loaded.
	 */
	private boolean isBootstrapClass(InstrumenterContext instrumenterContext) {
	  if (surveyPlanner == null){
        return false;
	  }

	  return surveyPlanner.isBootstrapClass(instrumenterContext.getClassName());
	}

	/**
	 * Delegates to the survey planner; false whenever none was loaded, which keeps disable rules
	 * at planning time.
	 */
	private boolean isConditionalLoggingEnabled() {
	  if (surveyPlanner == null){
        return false;
	  } 

	  return surveyPlanner.isConditionalLoggingEnabled();
	}

	/**
	 * Writes the bytes to <config dir>/instrumented/<class path>.before<n> or .after<n> and
	 * returns them unchanged. n comes from a counter shared by all classes, so the first save of
	 * a.b.C gives a/b/C.before0 and the next save of any class uses 1. Write failures are logged
	 * and ignored.
	 */
	private byte[] saveByteCode(String cls, byte[] bytes, boolean after) {
		if (!saveInstrumentedByteCode) {
			return bytes;
		}
	
		int localIndex;
		
		synchronized(index){
			localIndex = index[0]++;
		}
	
	    StringBuffer s = new StringBuffer();
		s.append("instrumented");
	    s.append(File.separatorChar);
	    s.append(cls.replace('.', File.separatorChar));
	    s.append(".");
	    s.append(after ? "after" : "before");
	    s.append(localIndex);
	    String fileName = s.toString();
	
	    FileOutputStream out = null;
	    try{
		  File file = new File(new File(ConfigManager.getConfigDirectoryName()), fileName);
	
		  File parentFile = file.getParentFile();
		  if (parentFile != null) {
		    parentFile.mkdirs();
		  }
	
		  out = new FileOutputStream(file);
		  out.write(bytes);
		} catch (Throwable ex) {
			trace.log(TraceLevel.ERROR, this, "ignored 15", ex);
		} finally{
		  if (out != null) {
		    try {
			  out.close();
		    } catch (IOException ignored) {
		    }
		  }
		}
	    return bytes;
	}

	/**
	 * Run-time callee check: with conditional logging on, a method matching the disable filter
	 * answers false; otherwise the default recorded during planning decides.
	 */
	public boolean getConditional(InstrumentedClassInstanceHandle objectHandle, int method, CalleeConditionalType type) {
	  if (isConditionalLoggingEnabled()) {
		String cls = objectHandle.getClassName();
		String meth = objectHandle.getMethodName(method);
		String sig = objectHandle.getSignature(method);

		if (disableFilter.matches(cls, meth, sig, (InstrumenterContext) null)){
		  return false;
		}
	  }

	  return objectHandle.getDefaultCalleeConditional(method, type);
	}

	/**
	 * Raw form: a client type from the disable filter overrides the recorded default, and its tag
	 * is returned as a byte.
	 */
	public byte getRawConditional(InstrumentedClassInstanceHandle objectHandle, int method, CalleeConditionalType type) {
	  if (isConditionalLoggingEnabled()) {
		String cls = objectHandle.getClassName();
		String meth = objectHandle.getMethodName(method);
		String sig = objectHandle.getSignature(method);

		ClientType clientType = disableFilter.getClientType(cls, meth, sig, (InstrumenterContext) null);
		if (clientType != null){
		  return (byte) clientType.tag;
		}
	  }

	  return objectHandle.getRawDefaultCalleeConditional(method, type);
	}

	/**
	 * Caller check for one callee position; meth1, sig1 and sig2 hold the callee's class name,
	 * method name and signature, in that order.
	 */
	public boolean getConditional(InstrumentedClassInstanceHandle objectHandle, int method, int calleePosition, CallerConditionalType type) {
	  if (isConditionalLoggingEnabled()) {
		String cls = objectHandle.getClassName();
		String meth = objectHandle.getMethodName(method);
		String sig = objectHandle.getSignature(method);

		String meth1 = objectHandle.getClassName(method, calleePosition);
		String sig1 = objectHandle.getMethodName(method, calleePosition);
		String sig2 = objectHandle.getSignature(method, calleePosition);

		if (disableFilter.matches(cls, meth, sig, meth1, sig1, sig2, (InstrumenterContext) null)){
		  return false;
		}
	  }

	  return objectHandle.getDefaultCallerConditional(method, calleePosition, type);
	}

	/**
	 * Raw caller form: a client type from the disable filter overrides the recorded default caller
	 * conditional.
	 */
	public byte getRawConditional(InstrumentedClassInstanceHandle objectHandle, int method, int calleePosition, CallerConditionalType type) {
	  if (isConditionalLoggingEnabled()) {
		String cls = objectHandle.getClassName();
		String meth = objectHandle.getMethodName(method);
		String sig = objectHandle.getSignature(method);

		String meth1 = objectHandle.getClassName(method, calleePosition);
		String sig1 = objectHandle.getMethodName(method, calleePosition);
		String sig2 = objectHandle.getSignature(method, calleePosition);

		ClientType clientType = disableFilter.getClientType(cls, meth, sig, meth1, sig1, sig2, (InstrumenterContext) null);
		if (clientType != null){
		  return (byte) clientType.tag;
		}
	  }

	  return objectHandle.getRawDefaultCallerConditional(method, calleePosition, type);
	}

	/**
	 * Package-private accessor for the planners linked back to this object.
	 */
	InvocationTypeResolver getInvocationTypeResolver() {
	  return invocationTypeResolver;
	}

	/**
	 * A set bootstrap property replaces the current list; the list is split on commas without
	 * trimming. For example "a.B, c.D" yields " c.D", which does not equal "c.D" in
	 * checkIfMVCNameMatches.
	 */
	private static void setPsClassnames() {
		if(BootstrapProperties.getInstance().getProperty("indepth.j2ee.mvc.ps.classnames") !=null) {
			psMVCClassnames=BootstrapProperties.getInstance().getProperty("indepth.j2ee.mvc.ps.classnames");
		}
		StringTokenizer tok = new StringTokenizer(psMVCClassnames,",");
		psMVCClassnamesArray = new String[tok.countTokens()];
		String classToMatch;
		for(int i = 0; tok.hasMoreTokens();i++) {
			classToMatch=tok.nextToken();
		 	psMVCClassnamesArray[i] = classToMatch;
		}
	}

	/**
	 * @param cls class name being instrumented
	 * @return did the name match
	 */
	private static boolean checkIfMVCNameMatches(String cls) {
		// Exact, case-sensitive comparison against each configured name, returning true on the
		// first match.
		boolean rc=false;
		String classToMatch;
		for(int i = 0; i < psMVCClassnamesArray.length;i++) {
			classToMatch = psMVCClassnamesArray[i];
			if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
		   		trace.log(TraceLevel.DIAGNOSTIC,new StringBuffer().append("Testing a match '").append(classToMatch).append("'='").append(cls).append("'").toString());
			}
			rc = classToMatch.equals(cls);
			if(rc) return rc;
		}
		return rc;
	}
	
	/**
	 * Renders the configuration dump of dumpOn as a string.
	 */
	public String toString() {
	  StringBufferWriter writer = new StringBufferWriter();
	  dumpOn(writer, "");
      return writer.toString();
	}

	/**
	 * Appends the dump to the supplied buffer at the given indentation.
	 */
	public String toString(StringBuffer buffer, String indentation) {
	  StringBufferWriter writer = new StringBufferWriter(buffer);
	  dumpOn(writer, indentation);
      return writer.toString();
	}

	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}

	/**
	 * Prints the simple class name, then each class instrumenter labelled by phase, every loaded
	 * planner (enabled or not), the ignore filter, the disable filter and the invocation type
	 * resolver. Each entry ends with ";", and the closing brace has no line break after it.
	 */
	public void dumpOn(PrintWriter out, String indentation) {
	  String nextIndentation = new StringBuffer().append("  ").append(indentation).toString();
	  String nextNextIndentation = new StringBuffer().append("  ").append(nextIndentation).toString();

	  String canonicalName = getClass().getName();
	  out.print(canonicalName.substring(canonicalName.lastIndexOf(".") + 1));
	  out.println(" {");

	  for (Iterator i = classInstrumenters.iterator(); i.hasNext(); ) {
        ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.next();
		out.print(nextIndentation);
		if (classInstrumenter instanceof Phase1ClassInstrumenter){
          out.print("phase-1-class-instrumenter ");
		}else{
		  out.print("class-instrumenter ");
		}
		classInstrumenter.dumpOn(out, nextIndentation);
		out.println(";");
	  }

	  for (Iterator i = planners.iterator(); i.hasNext(); ) {
        out.print(nextIndentation);
        out.print("planner ");
        ((Planner) i.next()).dumpOn(out, nextIndentation);
		out.println(";");
	  }

	  out.print(nextIndentation);
	  out.print("ignore ");
	  ignoreFilter.dumpOn(out, nextIndentation);
	  out.println(";");

	  out.print(nextIndentation);
	  out.print("disable ");
	  disableFilter.dumpOn(out, nextIndentation);
	  out.println(";");

	  out.print(nextIndentation);
	  invocationTypeResolver.dumpOn(out, nextIndentation);
	  out.println(";");

	  out.print(indentation);
	  out.print("}");
	}

	/**
	 * Diagnostic only: logs the cache directory, loads a test class through this class's loader,
	 * calls its static no-argument test method and logs the returned string. Any failure to load
	 * or invoke is logged at debug and ends the method quietly.
	 */
	public void testI3Cache(){
		Class testI3CacheCls = null;
		Method testMtd = null;
		String result = null;		
		
		File i3CacheDir = I3CacheManager.getI3CacheDir();
		trace.log(TraceLevel.DEBUG, this, new StringBuffer().append("testI3Cache: i3cache direcotry: ").append(i3CacheDir.getAbsolutePath()).toString());
		
		try{
			testI3CacheCls = getClass().getClassLoader().loadClass("com.sydalia.javaperf.j2c.listener.TestI3Cache");
		}catch (Exception e){
			trace.log(TraceLevel.DEBUG, this, new StringBuffer().append("testI3Cache: failed to load test class: ").append(e).toString());
			return;
		}
		
		if(testI3CacheCls != null){
			
			try {
				testMtd =  testI3CacheCls.getMethod("test", null);
			} catch (Exception e) {
				trace.log(TraceLevel.DEBUG, this, new StringBuffer().append("testI3Cache: failed to load test method: ").append(e).toString());
				return;
			}
			
			if(testMtd != null){
				
				try {
					result = (String)testMtd.invoke(null, null);
				} catch (Exception e) {
					trace.log(TraceLevel.DEBUG, this, new StringBuffer().append("testI3Cache: failed to invoke test method: ").append(e).toString());
					return;
				}
				
			}
			
			trace.log(TraceLevel.DEBUG, this, new StringBuffer().append("testI3Cache: invoked test method, result: ").append(result).toString());
		}
	
	}
	
	/*
	 * Tells whether the given method of the given class was instrumented.
	 */
	public boolean isInstrumented(String clazzName, String methodName) throws Exception
	{
	   // An absent class answers false and a null method set answers true; otherwise only the
	   // method name is checked, so any overload of an instrumented method counts.
	   Set instrumentedMethods;
	   synchronized (instrumentedClasses)
	   {
	     if (!instrumentedClasses.containsKey(clazzName))
	     {
	       return false;
	     }
	     instrumentedMethods = (Set)instrumentedClasses.get(clazzName);
	   }
	   if (instrumentedMethods == null)
	   {
	     return true;
	   }
	   return instrumentedMethods.contains(methodName);
	}
	
	/**
	 * Loads a class by name, turning ClassNotFoundException into a NoClassDefFoundError that
	 * carries it as the cause; the result is rethrown unchecked.
	 */
	static Class class$(String binaryName) {
		try{
			try{
				return Class.forName(binaryName);
			}catch(ClassNotFoundException e){
				throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
			}
		}catch(Throwable unexpected){
			throw rethrow(unexpected);
		}
	}

	/**
	 * The cast to T is unchecked and has no effect at run time, so the original throwable is
	 * thrown as-is without being declared. The RuntimeException return type only lets callers
	 * write "throw rethrow(...)"; the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
