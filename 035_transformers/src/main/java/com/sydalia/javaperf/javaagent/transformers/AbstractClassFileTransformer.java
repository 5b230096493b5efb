package com.sydalia.javaperf.javaagent.transformers;

import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.instrumenter.InstrumenterPlugIn;
import com.sydalia.javaperf.learnmode.LearnModePlugIn;
import com.sydalia.javaperf.learnmode.LearnedClassesConfig;
import com.sydalia.javaperf.log.util.IdentityWeakHashMap;
import com.sydalia.javaperf.plugin.NonInstrumentableClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the base class of all class file transformers. 
 */
public abstract class AbstractClassFileTransformer implements ClassFileTransformer, ConfigurationListener {
   
   /**
    * Defines a property to activate dynamic instrumentation or not.
    * Default is true.
    */
   private static final boolean USE_DYNAMIC_INSTRUMENTATION = Boolean.valueOf(System.getProperty("indepth.j2ee.useDynamicInstrumentation","true")).booleanValue();

   /**
    * Defines a property to activate the dynamic instrumentation cache.
    * When a class is loaded, its original bytecode is cached to be reused later when we need to access it.
    */
   private static final boolean USE_DYNAMIC_INSTRUMENTATION_CACHE = Boolean.valueOf(System.getProperty("indepth.j2ee.useDynamicInstrumentationCache",useDynamicInstrumentationCacheDefault())).booleanValue();

   /**
    * A small optimization to not add classes in the dynamic instrumentation cache when the resource (class) is found
    * through the classloader used to load the class.
    * Default is true.
    * So the cache will only be used when the class resource cannot be found through its class loader.
    */
   private static final boolean USE_DYNAMIC_INSTRUMENTATION_CACHE_OPTIMIZATION = Boolean.valueOf(System.getProperty("indepth.j2ee.useDynamicInstrumentationCacheOptimization","true")).booleanValue();

   /**
    * Use a progressive class redefinition strategy (one at a time).
    * If disabled, the class redefinition will be done atomicly (one shot).
    * Default is true.
    */
   private static final boolean USE_DYNAMIC_INSTRUMENTATION_PROGRESSIVE = Boolean.valueOf(System.getProperty("indepth.j2ee.useDynamicInstrumentationProgressive","true")).booleanValue();

   /**
    * A tracer
    */
   private static final Trace trace = Trace.getInstance(AbstractClassFileTransformer.class);

   /**
    * A debug activation property for the indepth agent in general.
    */
   private final String DEBUG = System.getProperty("indepth.j2ee.debug");
   
   /**
    * Precise package
    */
   protected static final String PRECISE_PACKAGE = "com/sydalia";

   /**
    * Java instrumentation (agent) which gives us access to low-level
    * informations about classes like loaded classes and gives us the
    * possibility to redefine classes.
    */
   protected Instrumentation instrumentation;

   /**
    * A lock used to prevent multiple threads to redefine the same classes
    * simultaneously.
    */
   private static final Object diLock = new Object();

   /**
    * The original byte code cache, keyed by class loader and then by class name.
    * 
    * Notes:
    *   - Use of a weak hashmap to prevent class loader leaks.
    */
   protected static IdentityWeakHashMap originalByteCodeCache = new IdentityWeakHashMap();
      
   /**
    * Learned classes. Used on the next configuration change to redefine only the learned classes.
    */
   protected Class[] learnedClasses = null; 
		   
   /**
    * Nothing to do if on a client. Use cache on server and on other servers.
    * 
    * @return
    *    "true" or "false"
    */
   private static String useDynamicInstrumentationCacheDefault(){
      // Do not use cache on a client (JR mode or ssl). However use cache on a server (testing situation, single server, etc)
      if(ConfigManager.isJRMode()
         || ConfigManager.isSslMode())
         return "false";
      else
         return "true";
   }
   
   /**
    * Class constructor.
    * 
    * @param instrumentation
    *    The java instrumentation to use a lower level instrumentation (if supported by jvm).
    *    It is used to redefine already loaded classes on options change (on learn mode for example).
    */
   protected AbstractClassFileTransformer(final Instrumentation instrumentation)
   {
      // The field is set before processParameters() runs, because a subclass override may need the
      // instrumentation.
      this.instrumentation = instrumentation;
      
      // Process specific output or stuff that need the instrumentation.
      processParameters();
      
      // Ensure the instrumentation is initialized before we test anything.
      InstrumenterPlugIn.getInstance().getInstrumenter();
      
      // Trace that there is dynamic instrumentation activated.
      if(USE_DYNAMIC_INSTRUMENTATION)
      {
         if(trace.isTraceLevelEnabled(TraceLevel.INFO))
            trace.log(TraceLevel.INFO,"Dynamic Instrumentation IS activated (-Dindepth.j2ee.useDynamicInstrumentation=true)");
         if(instrumentation.isRedefineClassesSupported())
         {
            if(trace.isTraceLevelEnabled(TraceLevel.INFO))
               trace.log(TraceLevel.INFO,"Dynamic Instrumentation: Redefine classes IS supported");
            
            // Show if the cache is activated.
            if(USE_DYNAMIC_INSTRUMENTATION_CACHE)
            {
            	if(trace.isTraceLevelEnabled(TraceLevel.INFO))
            		trace.log(TraceLevel.INFO,"Dynamic Instrumentation: cache IS activated (-Dindepth.j2ee.useDynamicInstrumentationCache=true)");
               if(USE_DYNAMIC_INSTRUMENTATION_CACHE_OPTIMIZATION)
               {
               	if(trace.isTraceLevelEnabled(TraceLevel.INFO))
               		trace.log(TraceLevel.INFO,"Dynamic Instrumentation: cache optimization IS activated (-Dindepth.j2ee.useDynamicInstrumentationCacheOptimization=true)");
               }
               else
               {
               	if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
               		trace.log(TraceLevel.WARNING,"Dynamic Instrumentation: cache optimization is NOT activated (-Dindepth.j2ee.useDynamicInstrumentationCacheOptimization=false)");
               }
            }
            else
            {
            	// Warn only when the cache was explicitly disabled although it is enabled by default.
            	TraceLevel defaultLevel;
            	if("true".equals(useDynamicInstrumentationCacheDefault()))
            		defaultLevel = TraceLevel.WARNING;
            	else
            		defaultLevel = TraceLevel.INFO;
            	if(trace.isTraceLevelEnabled(defaultLevel))
            		trace.log(defaultLevel,"Dynamic Instrumentation: cache is NOT activated (-Dindepth.j2ee.useDynamicInstrumentationCache=false)");
            }
            if(USE_DYNAMIC_INSTRUMENTATION_PROGRESSIVE)
            {
            	if(trace.isTraceLevelEnabled(TraceLevel.INFO))
            		trace.log(TraceLevel.INFO,"Dynamic Instrumentation: progressive strategy activated (-Dindepth.j2ee.useDynamicInstrumentationProgressive=true)");
            }
            else
            {
            	if(trace.isTraceLevelEnabled(TraceLevel.INFO))
            		trace.log(TraceLevel.INFO,"Dynamic Instrumentation: atomic strategy activated (-Dindepth.j2ee.useDynamicInstrumentationProgressive=false)");
            }
   			// Listeners are registered only when redefinition is supported. Without it,
   			// configuration changes do not re-instrument loaded classes.
   			InstrumenterPlugIn.getInstance().addConfigurationListener(this);
   			LearnModePlugIn.getInstance().addConfigurationListener(this);
         }
         else
         {
         	if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
         		trace.log(TraceLevel.WARNING,"Dynamic Instrumentation: Redefine classes is NOT supported");
         }
      }
      else
      {
      	if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
      		trace.log(TraceLevel.WARNING,"Dynamic Instrumentation is NOT activated (Use -Dindepth.j2ee.useDynamicInstrumentation=true to activate)");
      }
   }

   
   /**
    * This method is called by java when a class is loaded.
    * We have to determine by ourselves if the method should be instrumented or not.
    * 
    * @param loader
    *    The class loader, null for the bootstrap class loader.
    * @param className
    *    The class name (for example, java/lang/Object).
    * @param classBeingDefined
    * @param protectionDomain
    * @param classfileBuffer
    *    The bytecode of the class.
    * @return
    *    The new modified bytecode or null in case the class shouldn't be instrumented.
    * @throws IllegalClassFormatException
    */
   public byte[] transform(ClassLoader loader,
                           String className,
                           Class classBeingDefined,
                           ProtectionDomain protectionDomain,
                           byte[] classfileBuffer)
    throws IllegalClassFormatException
   {
      // Do nothing if the class is loaded by a non instrumentable class loader.
      if((loader instanceof NonInstrumentableClassLoader))
      {
         report(className + "-is loaded by NonInstrumentableClassLoader:" + loader);
         // Classes of these loaders are neither cached nor instrumented.
         return null;
      }

      // Cache of class bytecode.
      if(USE_DYNAMIC_INSTRUMENTATION_CACHE)
      {
         // With the optimization, the cache is only used when the class resource cannot be found through the class loader.
         boolean useCache = true;
         if(USE_DYNAMIC_INSTRUMENTATION_CACHE_OPTIMIZATION)
         {
            // With the optimization, bytecode is cached only when the loader cannot find the class
            // file again. A class generated at runtime, for example, has no resource to reread
            // later.
            useCache = !canFindResource(loader,className);
         }
         if(!useCache && trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
         {
            trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache (optimization) not used for [" + (loader!=null?loader.getClass() + "@" + System.identityHashCode(loader):"bootstrap") + "] and classname [" + className + "]");
         }
         if(useCache)
         {
            // Caching the original bytecode of the class.
            putOriginalBytecodeInCache(loader,className,classfileBuffer);
         }
      }
      
      // Begin instrumentation if needed.
      if(needsInstrumentation(className))
      {
        // The original classfileBuffer is passed in and the instrumented result is returned. The
        // cache above keeps the untouched bytes, so a later redefinition starts from the original
        // code.
        byte[] transformedByteCode = Instrumenter.instrument(loader,null,classfileBuffer,0,classfileBuffer.length,null);
        return transformedByteCode;
      }
      // Returning null tells the JVM to keep the class bytes unchanged.
      return null;
   }
   
   /**
    * Puts the class original bytecode in a cache to be able to access to it later.
    * For example, this cache is used by us to be able to redefine classes.
    * 
    * @param loader
    * @param className
    * @param classfileBuffer
    */
   protected static void putOriginalBytecodeInCache(ClassLoader loader,String className,byte[] classfileBuffer)
   {
      if(USE_DYNAMIC_INSTRUMENTATION_CACHE
         && !(loader instanceof NonInstrumentableClassLoader))
      {
         // The outer lock guards the loader map. The inner lock on the per-loader map guards the
         // class entries.
         synchronized(originalByteCodeCache)
         {
            Map classToByteCode = (Map) originalByteCodeCache.get(loader);
            if(classToByteCode==null)
            {
               classToByteCode = new HashMap();
               // The null key stands for the bootstrap loader. Entries are keyed by loader
               // identity and held weakly, so an unloaded loader drops its classes.
               originalByteCodeCache.put(loader,classToByteCode);
               classToByteCode.put(className,classfileBuffer);
               if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                  trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache added [" + (loader!=null?loader.getClass() + "@" + System.identityHashCode(loader):"bootstrap") + "]* and classname [" + className + "]");
            }
            else
            {
               synchronized (classToByteCode) {
                  // The first bytecode seen for a class is kept. A later load of the same name
                  // under the same loader does not replace it.
                  if(!classToByteCode.containsKey(className))
                  {
                     classToByteCode.put(className,classfileBuffer);
                     if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                        trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache added [" + (loader!=null?loader.getClass() + "@" + System.identityHashCode(loader):"bootstrap") + "] and classname [" + className + "]");
                  }
               }
            }
         }
      }
   }
   
   

   /**
    * A simple method to tell if the class name is instrumentable or not
    * @param className
    * @return
    */
   protected abstract boolean needsInstrumentation(String className);
    
   /**
    * Show included pattern
    * @param item
    */
   protected void reportIncluded(final String item)
   { report("++instrumentation:" + item);}
   
   /**
    * Show excluded pattern
    * @param item
    */
   protected void reportExcluded(final String item)
   { report("--instrumentation:" + item); }

   /**
    * Show message
    * @param message
    */
   protected void report(final String message)
   {
      // Output is printed only when the system property is exactly "true", ignoring case. It is
      // printed to stdout and not through the tracer.
      if("true".equalsIgnoreCase(DEBUG))
      {
         System.out.println(this.getClass().getName() + ":" + message);
      }
   }

   /**
    * Process specific informations
    */
   protected void processParameters()
   {
      // Do nothing by default.
   }
   
   /**
    * Typically called for an already loaded class to verify if we have to redefined it (more or less new bytecode).
    * 
    * @param clazz
    *    The loaded class to check its instrumentation status.
    * @param originalByteCode
    *    The original byte code of the class.
    * @return
    *    true or false 
    */
   public boolean shouldBeRedefined(Class clazz,byte[] originalByteCode){
      // The decision is made on the original bytecode and not on the currently loaded, possibly
      // already instrumented, form.
      boolean shoudBeInstrumented = Instrumenter.shouldInstrument(clazz,originalByteCode);
      if(shoudBeInstrumented)
      {
         if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            trace.log(TraceLevel.DEBUG,"Dynamic instrumentation: class [" + clazz + "] should be redefined");
      }
      else
      {
         if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            trace.log(TraceLevel.DEBUG,"Dynamic instrumentation: class [" + clazz + "] should not be redefined");
      }
      return shoudBeInstrumented;
   }
   
   /**
    * Configuration change. Notify other modules of instrumentation about the change by doing a class redefinition.
    * 
    * @param configuration
    *    Represents the changed configuration to be applied.
    */
   public void configurationChanged(Configuration configuration)
   {
      // Configuration changes can come from both the instrumenter and the learn mode plug-ins. The
      // static lock serializes redefinition across all transformer instances.
      synchronized(diLock)
      {
			if(trace.isTraceLevelEnabled(TraceLevel.INFO))
				trace.log(TraceLevel.INFO,"Dynamic instrumentation is beginning with Configuration:" + configuration.getClass().getName());
			// Throwables are caught so a failed redefinition cycle never propagates into the
			// configuration listener that notified us.
			try
			{
				Class[] loadedClasses = instrumentation.getAllLoadedClasses();
				Class[] classes = loadedClasses;
				boolean filteredClasses = false;

				// An empty learned set falls through to the else branch, so it is treated like any
				// other change rather than redefining nothing.
				if ((configuration instanceof LearnedClassesConfig)
						&& ((LearnedClassesConfig) configuration)
								.getLearnedClasses().size() > 0) {
					// Re-instrument only the filtered (learned) classes.
					Set dynamicInstrumentationClasses = ((LearnedClassesConfig) configuration)
							.getLearnedClasses();
					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
						trace.log(TraceLevel.DEBUG, this,
								"Seeing the  filtered  class names:"
										+ dynamicInstrumentationClasses);
					
					List learnModeClasses = new ArrayList(
							dynamicInstrumentationClasses.size());
					for (int i = 0; i < loadedClasses.length; i++) {
						if (dynamicInstrumentationClasses
								.contains(loadedClasses[i].getName())) {
							learnModeClasses.add(loadedClasses[i]);
						}
					}
					
					// These learned classes are redefined right away below, and kept for the next
					// learn mode file change.
					learnedClasses = new Class[learnModeClasses.size()];
					learnModeClasses.toArray(learnedClasses);

				} else {
					// A change to the learn mode instrumentation file alone reuses the classes
					// learned on the previous call. Any other change, or several resources at
					// once, redefines all loaded classes.
					Set resources = configuration.getChangedResources();

					if (resources.size() == 1) {
						Configuration.Resource res = (Configuration.Resource) resources.iterator().next();
						if ((res instanceof Configuration.FileResource)
								&& ((Configuration.FileResource) res).getFile().equals(
										LearnedClassesConfig
												.getLearnModeInstrumentationFile())
								&& (learnedClasses != null)) {
							classes = learnedClasses;
							filteredClasses = true;
						}
					}
					// The learned set is used at most once: any configuration change that is not a
					// LearnedClassesConfig clears it, whether or not it was used.
					learnedClasses = null;
					// Note filteredClasses was set to "false" already, if the
					// parameter of this (configuration changed) method is not
					// the "LearnedClassesConfig"
					if (filteredClasses) {
						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
							trace.log(TraceLevel.DEBUG, this,
									"Starting DI with filtered classes:"
											+ classes);
					} else {
						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
							trace.log(
									TraceLevel.DEBUG,
									this,
									"Starting DI with ALL loaded classes:"
											+ classes
											+ ". Registered as conf.listener.");
					}

				}

				instrumentClasses(classes);
			}
			catch(Throwable th)
			{
				if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
					trace.log(TraceLevel.WARNING,"An unexpected error occured during Dynamic Instrumentation",th);
			}
			finally
			{
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG, this,"Dynamic Instrumentation cycle done.");				
			}
      }
   }
	
	private void instrumentClasses(Class [] classes){
		Class clazz;
		// The list stays null in progressive mode and is only used when the strategy is atomic.
		List classDefinitions = null;

		// Atomic strategy. Prepare a list of ClassDefinition
		if (!USE_DYNAMIC_INSTRUMENTATION_PROGRESSIVE)
			classDefinitions = new ArrayList();

		// redefine all classes.
		for (int i = 0; i < classes.length; i++) {
			clazz = classes[i];
			// Do not perform the instrumentation if the class is null,
			// if the class is an array or if the class is managed by a non instrumentable class loader.
			if (clazz != null
					&& !clazz.isArray()
					&& (clazz.getClassLoader() == null || !(clazz
							.getClassLoader() instanceof NonInstrumentableClassLoader))) {
				// Class.getName() uses dots, while needsInstrumentation, the cache and the
				// resource lookup all key on the slash form that transform() receives, e.g.
				// "a.b.C" becomes "a/b/C".
				String className = clazz.getName().replace('.', '/');
				// Do not perform the instrumentation if the class is not an instrumentable candidate
				if (needsInstrumentation(className)) {
					ClassLoader classLoader = clazz.getClassLoader();
					byte[] originalBytecode = getOriginalBytecode(classLoader,
							className);
					// This happens when the class is not cached and its class file cannot be found
					// through its loader, so the class is skipped.
					if(originalBytecode==null)
					{
						if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
							trace.log(TraceLevel.DEBUG,"Cannot load bytecode for class [" + clazz + "]");
					}
					else if (shouldBeRedefined(clazz, originalBytecode)) {
						// Progressive strategy: redefine one class at a time.
						if (USE_DYNAMIC_INSTRUMENTATION_PROGRESSIVE) {
							try {
								// Redefinition hands over the original bytecode. The JVM then runs
								// it through the registered transformers again, including
								// transform(), which applies the instrumentation under the new
								// configuration.
								instrumentation
										.redefineClasses(new ClassDefinition[] { new ClassDefinition(
												clazz, originalBytecode) });
								if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
									trace
											.log(
													TraceLevel.DEBUG,
													"Dynamic Instrumentation : class ["
															+ clazz
															+ "] redefined !!!!");
							} catch (Throwable th) {
								if (trace
										.isTraceLevelEnabled(TraceLevel.WARNING))
									trace
											.log(
													TraceLevel.WARNING,
													"Dynamic Instrumentation : Cannot redefine class ["
															+ clazz
															+ "]",
													th);
							}
						} else {
							classDefinitions.add(new ClassDefinition(clazz,
									originalBytecode));
							if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
								trace
										.log(
												TraceLevel.DEBUG,
												"Dynamic Instrumentation : adding class ["
														+ clazz
														+ "] to the redefine list");
						}
					}
				}
			}
		}

		// If we reach this point with the atomic strategie we only have to
		// redefine all classes at one time.
		if (!USE_DYNAMIC_INSTRUMENTATION_PROGRESSIVE) {
			try {
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < classDefinitions.size(); i++) {
						ClassDefinition classDefinition = (ClassDefinition) classDefinitions
								.get(i);
						if (i != 0) {
							buffer.append(",");
						}
						buffer.append(classDefinition.getDefinitionClass());
					}
					trace.log(TraceLevel.DEBUG,
							"Dynamic Instrumentation : These "
									+ classDefinitions.size()
									+ " classes will be redefined [" + buffer
									+ "]");
				}
				ClassDefinition [] allDefinitions = new ClassDefinition[classDefinitions.size()];
				classDefinitions.toArray(allDefinitions);
				// In atomic mode, a single failure rejects the whole batch and no class is
				// redefined. An empty list still calls redefineClasses with a zero-length array.
				instrumentation
						.redefineClasses(allDefinitions);
				if (trace.isTraceLevelEnabled(TraceLevel.INFO))
					trace
							.log(TraceLevel.INFO,
									"Dynamic Instrumentation : "
											+ allDefinitions.length
											+ " classes have been redefined successfully");
			} catch (Throwable th) {
				if (trace.isTraceLevelEnabled(TraceLevel.WARNING))
					trace.log(TraceLevel.WARNING,
							"Cannot redefine classes atomicly", th);
			}
		}
		// This message depends only on the trace level and not on whether another run is in
		// progress.
		if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
			trace.log(TraceLevel.INFO, "Dynamic Instrumentation is ending");
		} else {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace
						.log(
								TraceLevel.DEBUG,
								this,
								"Skipped DI because the other instrumentatin process is already running");
		}
	}
	
	/**
	 * Check if a classLoader may find the resources of a class as a class file.
	 * 
	 * @param classLoader The class loader to use.
	 * @param className The class name to check the existence for.
	 * @return
	 *    true or false
	 */
	public static boolean canFindResource(ClassLoader classLoader,String className)
	{
		boolean canFindResource = false;
		try
		{
			String classFilePath = className + ".class";
			URL resource = null;
			if(classLoader!=null)
			{
				resource = classLoader.getResource(classFilePath);
			}
			else
			{
				// A null loader means bootstrap. The lookup then goes through the system class
				// loader, which can also find classes that are not bootstrap ones.
				resource = ClassLoader.getSystemResource(classFilePath);
			}
			if(resource!=null)
			{
				// This only shows that the resource exists. It does not open it.
				canFindResource = true;
			}
		}
		catch(Throwable th)
		{
			if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
				trace.log(TraceLevel.WARNING,"Dynamic Instrumentation: Cannot get resource for classname [" + className + "]",th);
		}
		return canFindResource; 
	}
	
	/**
	 * Check if a classLoader may open the resource of a class as a class file.
	 * 
	 * @param classLoader The class loader to use.
	 * @param className The class name to check the existence for.
	 * @return
	 *    true or false
	 */
	public static boolean canLoadBytecodeFromResource(ClassLoader classLoader,String className)
	{
		boolean canLoadBytecodeFromResource = false;
		try
		{
			String classFilePath = className + ".class";
			InputStream inputStream = null;
			if(classLoader!=null)
			{
				inputStream = classLoader.getResourceAsStream(classFilePath);
			}
			else
			{
				inputStream = ClassLoader.getSystemResourceAsStream(classFilePath);
			}
			if(inputStream!=null)
			{
				// The stream is opened only to prove that it can be read, and it is closed right
				// away.
				inputStream.close();
				canLoadBytecodeFromResource = true;
			}
		}
		catch(Throwable th)
		{
			if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
				trace.log(TraceLevel.WARNING,"Dynamic Instrumentation: Cannot get original bytecode for classname [" + className + "]",th);
		}
		return canLoadBytecodeFromResource; 
	}

	/**
	 * Loads the original byte code of a class, from the cache or else from the class resource.
	 * 
	 * @see AbstractClassFileTransformer.putOriginalBytecodeInCache
	 * 
	 * @param classLoader The classloader of the class to load the bytecode for, null for the bootstrap class loader.
	 * @param className The class name to load the original bytecode for.
	 * @return
	 *    The byte array representing the original byte code. This byte array is not null if the load has worked.
	 *    The byte array is null otherwise. 
	 */
	public static byte[] getOriginalBytecode(ClassLoader classLoader,String className)
	{
		byte[] originalBytecode = null;
		try
		{
		   originalBytecode = loadOriginalBytecodeFromCache(classLoader,className);
		   // A cache hit wins over rereading the resource, because the cached bytes are exactly
		   // what the JVM first received.
		   if(originalBytecode!=null)
		      return originalBytecode;
		   
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG,"Dynamic Instrumentation: loading bytecode for classname [" + className + "]");
			String classFilePath = className + ".class";
			InputStream inputStream = null;
			if(classLoader!=null)
			{
				inputStream = classLoader.getResourceAsStream(classFilePath);
			}
			else
			{
				inputStream = ClassLoader.getSystemResourceAsStream(classFilePath);
			}
			if(inputStream==null)
			{
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG,"Dynamic Instrumentation: Cannot found resource for classname [" + className + "] and path [" + classFilePath + "]");
				// A missing resource returns null, which callers treat as having no bytecode.
				return null;
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Read the class resource with a 16K buffer.
			byte data[] = new byte[1024*16];
			int nRead;
			// The stream is read until end-of-stream, since a single read may return fewer bytes
			// than the file holds.
			while((nRead = inputStream.read(data,0,data.length)) != -1)
			{
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			// The stream is closed only on the success path. An exception while reading leaves it
			// open.
			inputStream.close();
			originalBytecode = buffer.toByteArray();
         
			if(USE_DYNAMIC_INSTRUMENTATION_CACHE)
			{
			   // With the optimization on, bytes that were read back from a resource are not
			   // cached, because they can be read again the same way.
			   if(USE_DYNAMIC_INSTRUMENTATION_CACHE_OPTIMIZATION)
		      {
		         if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
		            trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache (optimization) not used for [" + (classLoader!=null?classLoader.getClass() + "@" + System.identityHashCode(classLoader):"bootstrap") + "] and classname [" + className + "]");
		      }
            else
            {
            	putOriginalBytecodeInCache(classLoader,className,originalBytecode);
            }
			}
		}
		catch(Throwable th)
		{
			if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
				trace.log(TraceLevel.WARNING,"Dynamic Instrumentation: Cannot get original bytecode for classname [" + className + "]",th);
		}
		// This is null if any step threw, even after the bytes were read in part.
		return originalBytecode;
	}
	
	
	/**
    * Loads from the cache the original byte code of a class.
    * 
    * @see AbstractClassFileTransformer.putOriginalBytecodeInCache
    * 
    * @param classLoader The classloader of the class to load the bytecode for, null for the bootstrap class loader.
    * @param className The class name to load the original bytecode for.
    * @return
    *    The byte array representing the original byte code. This byte array is not null if the load has worked.
    *    The byte array is null otherwise. 
    */
   protected static byte[] loadOriginalBytecodeFromCache(ClassLoader classLoader,String className)
   {
      if(USE_DYNAMIC_INSTRUMENTATION_CACHE)
      {
         synchronized(originalByteCodeCache)
         {
            // The null loader key finds the bootstrap entries that transform() cached.
            Map classToByteCode = (Map) originalByteCodeCache.get(classLoader);
            if(classToByteCode==null)
            {
               if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                  trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache not working for classloader [" + (classLoader!=null?classLoader.getClass() + "@" + System.identityHashCode(classLoader):"bootstrap") + "]");
               return null;
            }
            else
            {
               // This is null when the loader has cached classes but not this one. The caller then
               // reads the class file instead.
               byte [] bytecode = (byte []) classToByteCode.get(className);
               if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
                  trace.log(TraceLevel.DIAGNOSTIC,"Dynamic Instrumentation Cache not working for classloader [" + (classLoader!=null?classLoader.getClass() + "@" + System.identityHashCode(classLoader):"bootstrap") + "] and classname [" + className + "]");
               return bytecode;
            }
         }
      }
      return null;
   }
}
