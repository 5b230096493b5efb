/*
 * Parses leading "--name" or "--name=value" options from a command's arguments into the mode,
 * default JVM id and Java rule id fields, then launches the rest of the arguments as a Java
 * command line. The second launch overload builds a Java model from those arguments, finds a JVM
 * descriptor for its executable (or creates one by running an external tool that writes an
 * rt.jar), binds every rule in the java-rules directory to the model and picks one by id or by
 * matching. The rule's descriptor names a JavaLauncher class, which is loaded, instantiated and
 * given a JavaLauncherHandle. The handle gives that launcher the chosen rule, the JVM and per-JVM
 * instance descriptors, and runs the final process. The three option fields are reset to defaults
 * at the start of each launch(CommandLauncherContext) call, then overridden by parsed options,
 * then read by the overload.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.APLException;
import com.sydalia.javaperf.apl.plugin.APLPlugIn;
import com.sydalia.javaperf.apl.plugin.APLUsageException;
import com.sydalia.javaperf.apl.plugin.Execute;
import com.sydalia.javaperf.apl.plugin.java.JAROption;
import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.java.JavaInstanceLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.java.JavaLauncher;
import com.sydalia.javaperf.apl.plugin.java.JavaLauncherContext;
import com.sydalia.javaperf.apl.plugin.java.JavaLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.java.persistence.JavaInstanceLauncherDescriptorXMLFile;
import com.sydalia.javaperf.apl.plugin.java.persistence.JavaRulesDir;
import com.sydalia.javaperf.apl.plugin.java.rules.JavaRule;
import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.jvm.persistence.JVMXMLFile;
import com.sydalia.javaperf.apl.plugin.jvm.persistence.JVMsDir;
import com.sydalia.javaperf.apl.plugin.rules.AbstractRuleContext;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.runtime.AbstractLineOrientedCommandContext;
import com.sydalia.javaperf.util.runtime.CommandHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class APLCommandLauncher extends CommandLauncher {
	
	/**
	 * Collects every command argument that starts with "-PX", in order; it stays null when there
	 * are none, and getJVM adds these right after the executable on the child command line.
	 */
	private LinkedList azulProperties = null;
	
	public APLCommandLauncher() {
	}
	
	/**
	 * Launch a command.
	 */
	public void launch(CommandLauncherContext commandLauncherContext)
			throws Exception {
		
		// Defaults must be set before parsing so explicit options override them; e.g.
		// INDEPTH_JVMID sets the default JVM id, then "--jvm-id=x" replaces it with "x".
		setDefaultOptions(commandLauncherContext);
		
		Command command = commandLauncherContext.getCommand();
		// Parsing removes options from the head of this new LinkedList, so the command's own
		// argument list keeps its elements and is what the FATAL traces later print.
		List arguments = new LinkedList(command.getArgumentList().toList());
		
		// Scans the whole list, not only the leading options; matching arguments are collected but
		// left in place, so they still reach createJava.
		for (Iterator argumentIterator = arguments.iterator(); argumentIterator.hasNext(); ) {
			String arg = (String)argumentIterator.next();
			if (arg.startsWith("-PX")) {
				if (azulProperties == null) {
					azulProperties = new LinkedList();
				}
				azulProperties.add(arg);
			}
		}
		
		String[] operand = new String[1];
		String argument;
		
		// Only leading options are consumed: the first argument not starting with "--", or exactly
		// "--" since the length must exceed 2, ends parsing and stays as the start of the Java
		// command line. Example: ["--mode=x", "--launch", "java", "Foo"] sets mode "x", drops
		// "--launch" and leaves ["java", "Foo"].
		while(null != (argument = peek(arguments))) {
			if(argument != null && argument.length() > 2 && argument.charAt(0) == '-' && argument.charAt(1) == '-') {
				argument = get(arguments);
				String name = argument.substring(2);
				String value = null;
				// Splits at the first "=", so "--java-rule=a=b" gives name "java-rule" and value
				// "a=b"; without "=" the value stays null and is stored as null.
				int indexOfEq = name.indexOf("=");
				if (indexOfEq >= 0) {
					value = name.substring(indexOfEq + 1);
					name = name.substring(0, indexOfEq);
				}
				// "--launch" is removed and ends the options, so a following argument that starts
				// with "--" is passed on as part of the command.
				if ("launch".equals(name)) {
					break;
				}
				// An unknown option name aborts with a usage error before anything is launched.
				if (!processOption(commandLauncherContext, name, value)) {
					throw new APLUsageException("error.command.unrecognizedOption", name);
				}
			} else {
				break;
			}
		}

		
		
		// The validate hooks are empty here, so subclasses can reject option values after parsing
		// and before launching.
		validateOptions(commandLauncherContext);

		// The remaining arguments start with the Java executable; the mode is the one set by
		// default or by "--mode".
		launch(mode, commandLauncherContext, new ArgumentList(arguments));
	}
	

    /**
     * These three fields carry option values from launch(CommandLauncherContext) to the overload
     * and into JavaLauncherHandle.resolveJVMID.
     */
    private String mode;
    private String defaultJVMID;
	private String javaRuleID;
	

	/**
	 * Each default has its own protected setter, so a subclass can change one default alone, as
	 * APLJEUSCommandLauncher does for the mode.
	 */
	protected void setDefaultOptions(CommandLauncherContext commandLauncherContext) {
		setDefaultJVMIDOption(commandLauncherContext);
		setDefaultModeOption(commandLauncherContext);
		setDefaultJavaRuleIDOption(commandLauncherContext);
	}
	
	protected void setDefaultJVMIDOption(CommandLauncherContext commandLauncherContext) {
		Command command = commandLauncherContext.getCommand();
		Environment environment = command.getEnvironment();
        // Null when the variable is unset; the launch overload reads the same variable again if
        // the id is still null then.
        String jvmID = environment.get("INDEPTH_JVMID");
		setDefaultJVMID(jvmID);
	}
	
	protected void setDefaultModeOption(CommandLauncherContext commandLauncherContext) {
		setMode("apl");
	}
	
	protected void setDefaultJavaRuleIDOption(CommandLauncherContext commandLauncherContext) {
		// A null rule id makes the launch overload choose a rule by matching instead of by id.
		setJavaRuleID(null);
	}
	
	/**
	 * Returns null on an empty list, which ends the option loop in launch.
	 */
	private String peek(List arguments) {
		String argument = null;
		if (arguments.size() > 0) {
			argument = (String)arguments.get(0);
		}
		return argument;
	}
	
	/**
	 * Removes and returns the head, or returns null on an empty list.
	 */
	private String get(List arguments) {
		String argument = null;
		if (arguments.size() > 0) {
			argument = (String)arguments.remove(0);
		}
		return argument;
	}
		
	/**
	 * Returns false for unknown names, which launch turns into a usage error; a subclass adding
	 * options can override this and fall back to super for these three.
	 */
	protected boolean processOption(CommandLauncherContext commandLauncherContext, String name, String value) throws APLException {
		boolean processed = false;
		if ("jvm-id".equals(name)) {
			processed = processJVMIDOption(commandLauncherContext, value);
		} else if ("mode".equals(name)) {
			processed = processModeOption(commandLauncherContext, value);
		} else if ("java-rule".equals(name)) {
            processed = processJavaRuleIDOption(commandLauncherContext, value);
		}
		return processed;
	}

	/**
	 * Returns true for every value, null included; the same holds for the mode and rule-id
	 * handlers below.
	 */
	protected boolean processJVMIDOption(CommandLauncherContext commandLauncherContext, String jvmID) throws APLException {
		setDefaultJVMID(jvmID);
		return true;
	}

	protected boolean processModeOption(CommandLauncherContext commandLauncherContext, String mode) throws APLException {
		setMode(mode);
		return true;
	}
	
	protected boolean processJavaRuleIDOption(CommandLauncherContext commandLauncherContext, String javaRuleID) throws APLException {
		setJavaRuleID(javaRuleID);
		return true;
	}
	
	/**
	 * Validate the options.
	 */
	protected void validateOptions(CommandLauncherContext commandLauncherContext) {
		validateJVMIDOption(commandLauncherContext);
		validateModeOption(commandLauncherContext);
		validateJavaRuleIDOption(commandLauncherContext);
	}
	
	/**
	 * Validate the JVM ID option.
	 */
	protected void validateJVMIDOption(CommandLauncherContext commandLauncherContext) {
	}
	
	/**
	 * Validate the mode option.
	 */
	protected void validateModeOption(CommandLauncherContext commandLauncherContext) {
	}
	
	/**
	 * Validate the Java rule id option.
	 */
	protected void validateJavaRuleIDOption(CommandLauncherContext commandLauncherContext) {
	}
	
	/**
	 * Get the default JVM ID.
	 * @return default JVM ID
	 */
	protected String getDefaultJVMID() {
		return defaultJVMID;
	}
	
	/**
	 * Set the default JVM ID.
	 * @param defaultJVMID default JVM ID
	 */
	protected void setDefaultJVMID(String defaultJVMID) {
		this.defaultJVMID = defaultJVMID;
	}
	
	/**
	 * Get the mode.
	 * @return APL mode
	 */
	protected String getMode() {
		return mode;
	}
	
	/**
	 * Set the mode.
	 * @param mode APL mode
	 */
	protected void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Get the Java rule id.
	 * @return Java rule id
	 */
	protected String getJavaRuleID() {
		return javaRuleID;
	}
	/**
	 * Set the Java rule id.
	 * @param javaRuleID Java rule id
	 */
	protected void setJavaRuleID(String javaRuleID) {
		this.javaRuleID = javaRuleID;
	}
	
	/**
	 * Launch a command.
	 * @param mode APL mode
	 * @param commandLauncherContext command launcher context
	 * @param arguments command arguments
     */
	public void launch(String mode, CommandLauncherContext commandLauncherContext, ArgumentList arguments) throws Exception {
        Trace trace = Trace.getInstance(getClass());
        Command command = commandLauncherContext.getCommand();

		Environment environment = command.getEnvironment();
		// INDEPTH_J2EE_HOME is set in the command's environment to the canonical parent of the
		// global config directory before createJava builds the Java model from that command.
		environment.set("INDEPTH_J2EE_HOME", new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "..").getCanonicalPath());
		
		// Falls back to the environment only when neither the default nor "--jvm-id" gave an id.
		if (defaultJVMID == null) {
			defaultJVMID = command.getEnvironment().get("INDEPTH_JVMID");
		}
		
		// The first remaining argument, after any prefix parsed by Command.parsePrefix, becomes
		// the executable.
		Java java = createJava(commandLauncherContext, command, arguments.toList(), commandLauncherContext.getRuleContext());
		// Looks up the JVM descriptor for the resolved executable; getJVM may create a new
		// descriptor and run an external process.
		JVM jvm = getJVM(java, new FileHandle(java.getExecutable()));

        // Rule files come from etc/apl/rules/java-rules beside the global config directory,
        // resolved canonically.
        FileHandle rules = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/rules/java-rules").getCanonicalFileHandle();

        JavaRulesDir javaRulesDir = new JavaRulesDir(rules);
        trace.log(TraceLevel.INFO, this, "Loading java launcher rules from " + rules.getCanonicalPath());
        List bound = new LinkedList();

        for (Iterator ruleIterator = javaRulesDir.getJavaRules().iterator(); ruleIterator.hasNext(); ) {
            JavaRule javaRule = (JavaRule)ruleIterator.next();
            // Each rule is bound to this Java model first; the bound list, not the directory's
            // list, is what selection and the handle use.
            bound.add(javaRule.bind(java));
        }
        // Most specific rules come first, so both first-match loops below pick the most specific
        // rule that qualifies.
        Collections.sort(bound, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);

        for (Iterator ruleIterator = bound.iterator(); ruleIterator.hasNext(); ) {
            JavaRule javaRule = (JavaRule)ruleIterator.next();
            trace.log(TraceLevel.DEBUG, this, "rule", javaRule);
        }

        JavaRule javaRule = null;
        
        // With "--java-rule", the first bound rule whose id equals it is taken without calling
        // matches; otherwise the first rule whose matches(java, mode, jvm, java) accepts is taken.
        if (javaRuleID != null) {
            for (Iterator ruleIterator = bound.iterator(); javaRule == null && ruleIterator.hasNext(); ) {
                JavaRule rule = (JavaRule)ruleIterator.next();
                trace.log(TraceLevel.DEBUG, this, "rule", rule);
                if (rule != null) {
                    if (javaRuleID.equals(rule.getID())) {
                        javaRule = rule;
                    }
                }
            }
            // Logs the missing id and each original argument with its index, options included,
            // before the process exits.
            if (javaRule == null) {
                trace.log(TraceLevel.FATAL, this, "java.rule.notFoundByID", javaRuleID);
                int index = 0;
                for (Iterator argumentIterator = command.getArgumentList().iterator(); argumentIterator.hasNext(); index++) {
                    trace.log(TraceLevel.FATAL, this, "argument", new Object[]{new Integer(index), argumentIterator.next()});
                }
                // Exits with a nonzero status when no rule was found; the reason is in the
                // FATAL trace.
                System.exit(1);
            }
        } else {
            // The loop condition stops at the first matching rule, keeping the specificity order.
            for (Iterator ruleIterator = bound.iterator(); javaRule == null && ruleIterator.hasNext(); ) {
                JavaRule rule = (JavaRule)ruleIterator.next();
                trace.log(TraceLevel.DEBUG, this, "rule", rule);
                if (rule.matches(java, mode, jvm, java)) {
                    javaRule = rule;
                }
            }
        
            // On no match, logs the executable and each original argument, then exits with status
            // 1; no exception reaches the caller.
            if (javaRule == null) {
                trace.log(TraceLevel.FATAL, this, "Could not find command rule for command line:");
                trace.log(TraceLevel.FATAL, this, "executable", command.getExecutable());
                int index = 0;
                for (Iterator argumentIterator = command.getArgumentList().iterator(); argumentIterator.hasNext(); index++) {
                    trace.log(TraceLevel.FATAL, this, "argument[" + index + "]", argumentIterator.next());
                }
                System.exit(1);
            }
        }
        trace.log(TraceLevel.INFO, this, "Using java launcher " + javaRule.getJavaLauncherDescriptor().getJavaLauncherClassName() + " from " + javaRule);
        // The handle receives the full sorted bound list as well as the chosen rule, so the
        // launcher can inspect other rules.
        JavaLauncherHandle javaLauncherHandle = new JavaLauncherHandle(commandLauncherContext, jvm, java, bound, javaRule, javaRule.getJavaLauncherDescriptor());
        // The class named by the rule's descriptor is loaded with this class's loader and built
        // with its no-argument constructor; it must implement JavaLauncher, and load or
        // construction failures propagate out of launch.
        JavaLauncher javaLauncher = (JavaLauncher)getClass().getClassLoader()
                             .loadClass(javaRule.getJavaLauncherDescriptor().getJavaLauncherClassName())
                             .newInstance();
        javaLauncher.launch(javaLauncherHandle);
    }
    
    /**
     * Builds a new Command from the original and the parent rule context; Command.parsePrefix
     * reads the copied list before remove(0), and the element then at its head is resolved as the
     * executable path, the rest becoming the argument list.
     */
    protected Java createJava(CommandLauncherContext commandLauncherContext, Command command, List arguments, RuleContext parentRuleContext) throws APLException {
        Command newCommand = new Command(command, parentRuleContext);
        ArgumentList narguments = new ArgumentList(arguments);
        String[] prefix = Command.parsePrefix(command.getEnvironment(), narguments);
        newCommand.setExecutablePath(commandLauncherContext.resolveExecutablePath(narguments.remove(0)));
        newCommand.setArgumentList(narguments);
        newCommand.setPrefix(prefix);
        return new Java(newCommand, parentRuleContext);
    }
    
    /**
     * Returns the first descriptor from the jvms directory whose matches accepts the executable
     * and its absolute path (held in canonicalPath); only when none matches does it create a new
     * descriptor and generate an rt.jar for it.
     */
    protected JVM getJVM(RuleContext ruleContext, FileHandle javaHandle) throws Exception {
        com.sydalia.javaperf.trace.Trace trace = com.sydalia.javaperf.trace.Trace.getInstance(getClass());
		String canonicalPath = javaHandle.getAbsolutePath();

        JVM jvm = null;
        for (Iterator jvmIterator = getJVMs().iterator(); jvm == null && jvmIterator.hasNext(); ) {
            JVM j = (JVM)jvmIterator.next();
            if (j.matches(ruleContext, "1.1", javaHandle, canonicalPath)) {
                jvm = j;
            }
        }
		if (jvm != null) {
			return jvm;
		}
		
		String jvmID = null;
		
        trace.log(TraceLevel.INFO, this, "Configuring extensions.");
		
		// Creating the descriptor file gives the new JVM id used in the rt.jar path below.
		JVMXMLFile jvmXMLFile = getJVMDir().createJVMXMLFile();
		// 0644 lets other users read, but not write, the new descriptor file and the generated rt.jar
		// below.
		jvmXMLFile.getFileHandle().setFilePermissions(0644);
		
		FileHandle indepthJ2EEHome = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "..").getCanonicalFileHandle();
		indepthJ2EEHome = indepthJ2EEHome.getCanonicalFileHandle();
		
		// Resolves to <home>/etc/apl/jvms/<new JVM id>/lib/rt.jar, next to the new descriptor's id
		// directory.
		FileHandle out = new FileHandle(new FileHandle(new FileHandle(new FileHandle(new FileHandle(new FileHandle(indepthJ2EEHome, "etc"), "apl"), "jvms"), jvmXMLFile.getJVMID()), "lib"), "rt.jar");

		// The lib directory is created before the child process writes the jar.
		out.getParentFileHandle().mkdirs();

		// The child runs the same Java executable with the -PX arguments as JVM options, the
		// bootstrap class path and PlugInLauncher, and passes the tool its output path plus the
		// executable's path, size in bytes and modification time.
		List commandLine = new ArrayList();
		commandLine.add(canonicalPath);
		if (azulProperties != null) {
			for (Iterator azulIterator = azulProperties.iterator(); azulIterator.hasNext(); ) {
				commandLine.add((String)azulIterator.next());
			}
		}
		commandLine.add("-classpath");
		commandLine.add(BootstrapProperties.getInstance().getProperty("java.class.path"));
		commandLine.add("com.sydalia.javaperf.plugin.PlugInLauncher");
		commandLine.add("com.sydalia.javaperf.apl.tools");
		commandLine.add("com.sydalia.javaperf.apl.tools.modrt.Main");
		commandLine.add("-o");
		commandLine.add(out.getAbsolutePath());
		commandLine.add("--executable-path");
		commandLine.add(canonicalPath);
		commandLine.add("--executable-size");
		commandLine.add(Long.toString(javaHandle.length()));
		commandLine.add("--executable-timestamp");
		commandLine.add(Long.toString(javaHandle.lastModified()));
		
		try {
			com.sydalia.javaperf.util.runtime.Command modRTActionCommand = new com.sydalia.javaperf.util.runtime.Command((String[])commandLine.toArray(new String[0]));
            // The anonymous context below can only use a final local, hence this copy of trace.
            final Trace ftrace = trace;
            CommandHandle modRTActionCommandHandle = modRTActionCommand.start(new AbstractLineOrientedCommandContext(null) {
	            // accumulationLength includes the line terminator, so subtracting endOfLineLength
	            // logs each child stdout line without it, decoded with the platform default
	            // charset; err does the same for stderr.
	            protected void out(byte[] accumulationBuffer, int accumulationOffset, int accumulationLength, int endOfLineLength) throws IOException {
	            	ftrace.log(TraceLevel.DEBUG, this, "modrt", new Object[]{"stdout", new String(accumulationBuffer, accumulationOffset, accumulationLength - endOfLineLength)});
	            }
	            protected void err(byte[] accumulationBuffer, int accumulationOffset, int accumulationLength, int endOfLineLength) throws IOException {
	            	ftrace.log(TraceLevel.DEBUG, this, "modrt", new Object[]{"stderr", new String(accumulationBuffer, accumulationOffset, accumulationLength - endOfLineLength)});
	            }
	        });
			// Blocks until the child exits, so the jar is finished before its permissions are set;
			// the exit status is not read.
			modRTActionCommandHandle.waitForExit();
		} catch (Throwable t) {
			// Any Throwable from starting or waiting is logged at INFO, and the method goes on to
			// set permissions and return the new descriptor.
			trace.log(TraceLevel.INFO, this, "ignored", t);
		}
		
		out.setFilePermissions(0644);
		
		// The returned JVM comes from the descriptor file created above.
		return jvmXMLFile.getJVM();
	}
	
	private JVMsDir getJVMDir() {
		FileHandle jvmsDirHandle = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/jvms").getCanonicalFileHandle();
		JVMsDir jvmDir = new JVMsDir(jvmsDirHandle);
		return jvmDir;
	}

	/**
	 * Builds a new JVMsDir on each call, so descriptors are read again every time rather than
	 * cached.
	 */
	private List getJVMs() {
		FileHandle jvmsDirHandle = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/jvms").getCanonicalFileHandle();
		JVMsDir jvmDir = new JVMsDir(jvmsDirHandle);
		Trace.getInstance(getClass()).log(TraceLevel.INFO, this, "Loading Java VM descriptors from " + jvmsDirHandle);
		return jvmDir.getJVMs();
	}

    /**
     * Caches one instance descriptor file per JVM id for this launcher, filled lazily by
     * JavaLauncherHandle.getJavaInstanceLauncherDescriptor.
     */
    private final Map javaInstanceLauncherDescriptorXMLFileByJVMID = new HashMap();

	/**
	 * Context handed to the loaded JavaLauncher: a rule context built on the Java model,
	 * delegating home directories and properties to the command launcher context, exposing the
	 * chosen rule, all bound rules and the JVM, and running final commands through
	 * APLPlugIn.execute.
	 */
	private class JavaLauncherHandle extends AbstractRuleContext implements JavaLauncherContext {
		private final CommandLauncherContext commandLauncherContext;
		private final Java java;
        private final JavaRule javaRule;
        private final List javaRules;
		private final JVM jvm;
        private final JavaLauncherDescriptor javaLauncherDescriptor;
		
		JavaLauncherHandle(CommandLauncherContext commandLauncherContext, JVM jvm, Java java, List javaRules, JavaRule javaRule, JavaLauncherDescriptor javaLauncherDescriptor) {
            super(java);
			this.commandLauncherContext = commandLauncherContext;
			this.jvm = jvm;
			this.java = java;
            this.javaRules = javaRules;
            this.javaRule = javaRule;
            this.javaLauncherDescriptor = javaLauncherDescriptor;
		}
		
		public FileHandle getIndepthJ2EEHome() {
			return commandLauncherContext.getIndepthJ2EEHome();
		}

		public FileHandle getI3Home() {
			return commandLauncherContext.getI3Home();
		}
		
		public String getProperty(String name) {
			return commandLauncherContext.getProperty(name);
		}
        public Java getJava() {
            return java;
        }
        public JavaRule getJavaRule() {
            return javaRule;
        }
        public JavaLauncherDescriptor getJavaLauncherDescriptor() {
            return javaLauncherDescriptor;
        }
		public JVM getJVM() {
			return jvm;
		}
        /**
         * Returns itself, so rule expansion done through this context uses the expand override
         * below.
         */
        public RuleContext getRuleContext() {
            return this;
        }

        /**
         * Reads the outer field at call time, so it reflects "--jvm-id" or the INDEPTH_JVMID
         * fallback.
         */
        public String resolveJVMID() {
			return APLCommandLauncher.this.getDefaultJVMID();
		}

		public List getJavaRules() {
            return javaRules;
        }

        public List getJVMs() {
			return APLCommandLauncher.this.getJVMs();
		}

		/**
		 * The file is <IndepthJ2EEHome>/config/<jvmID>/apl.xml; the file object is created once
		 * per id, but getJavaInstanceLauncher is called on every request.
		 */
		public JavaInstanceLauncherDescriptor getJavaInstanceLauncherDescriptor(String jvmID) {
            JavaInstanceLauncherDescriptorXMLFile javaInstanceLauncherDescriptorXMLFile = (JavaInstanceLauncherDescriptorXMLFile)javaInstanceLauncherDescriptorXMLFileByJVMID.get(jvmID);
            if (javaInstanceLauncherDescriptorXMLFile == null) {
                // The second lookup under the lock keeps concurrent callers for the same id from
                // creating two file objects.
                synchronized (javaInstanceLauncherDescriptorXMLFileByJVMID) {
                    javaInstanceLauncherDescriptorXMLFile = (JavaInstanceLauncherDescriptorXMLFile)javaInstanceLauncherDescriptorXMLFileByJVMID.get(jvmID);
                    if (javaInstanceLauncherDescriptorXMLFile == null) {
                        FileHandle indepthJ2EEHome = getIndepthJ2EEHome();
                        FileHandle configHome = new FileHandle(indepthJ2EEHome, "config");
                        FileHandle serverHome = new FileHandle(configHome, jvmID);
                        FileHandle aplXMLFileHandle = new FileHandle(serverHome, "apl.xml");
                        javaInstanceLauncherDescriptorXMLFile = new JavaInstanceLauncherDescriptorXMLFile(aplXMLFileHandle);
                        javaInstanceLauncherDescriptorXMLFileByJVMID.put(jvmID, javaInstanceLauncherDescriptorXMLFile);
                    }
                }
            }
            return javaInstanceLauncherDescriptorXMLFile.getJavaInstanceLauncher();
        }
        
        /**
         * Argument order is prefix, executable, options, then either the JAR option's arguments or
         * the main class, then program arguments. Example: no prefix, executable /usr/bin/java,
         * options [-Xmx1g], main class Foo, arguments [a] gives [/usr/bin/java, -Xmx1g, Foo, a].
         */
        public void launch(Java java) throws Exception {
            List arguments = new LinkedList();
            String[] prefix = java.getPrefix();
            if (prefix != null) {
                arguments.addAll(Arrays.asList(prefix));
            }
            arguments.add(java.getExecutable());
            arguments.addAll(java.getOptionList().toList());
            JAROption jarOption = (JAROption)java.getOptionList().get(JAROption.class);
            if (jarOption != null) {
                arguments.addAll(Arrays.asList(jarOption.toArguments()));
            } else {
                arguments.add(java.getMainClassName());
            }
            arguments.addAll(java.getArgumentList().toList());
            APLPlugIn.execute(new Execute(arguments, java.getEnvironment().toArray()));
        }
        /**
         * The prefix may be null, but arguments must not be, as Arrays.asList throws on a null
         * array.
         */
        public void launch(String[] prefix, String command, String[] arguments, Environment environment) throws Exception {
            List narguments = new LinkedList();
            if (prefix != null) {
                narguments.addAll(Arrays.asList(prefix));
            }
            narguments.add(command);
            narguments.addAll(Arrays.asList(arguments));
            APLPlugIn.execute(new Execute(narguments, environment.toArray()));
        }
		/**
		 * "jvm"/"id" gives the JVM id and namespace "jvm:property" gives the JVM property of that
		 * name, e.g. "java.version"; any other pair goes to the superclass.
		 */
		protected String expand(String namespace, String name, String[] arguments) {
			String value = null;
			if ("jvm".equals(namespace) && "id".equals(name)) {
				return jvm.getJVMID();
			}
			if ("jvm:property".equals(namespace)) {
				return jvm.getProperty(name);
			}
			value = super.expand(namespace, name, arguments);
			return value;
		}
	}
}
