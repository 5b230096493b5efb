/*
 * Plug-in entry point that resolves a command line to a command rule and runs it through the
 * launcher that rule names. launch registers the handler factory, initialises stand-alone
 * configuration and stores the name/value pairs it is given, then calls launch0. launch0 loads the
 * OS meta rules and the command rules from directories under the global configuration directory,
 * binds and sorts the command rules, chooses one by ID or by matching, and starts that rule's
 * launcher class. The launcher calls back through CommandLauncherHandle, which resolves
 * executables with findCommand and runs them with the static execute. Failures are logged and end
 * the process with status 1.
 */
package com.sydalia.javaperf.apl.plugin;

import com.sydalia.javaperf.apl.AbstractAPLPlugIn;
import com.sydalia.javaperf.apl.plugin.command.ArgumentList;
import com.sydalia.javaperf.apl.plugin.command.Command;
import com.sydalia.javaperf.apl.plugin.command.CommandLauncher;
import com.sydalia.javaperf.apl.plugin.command.CommandLauncherContext;
import com.sydalia.javaperf.apl.plugin.command.CommandLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.command.persistence.CommandRulesDir;
import com.sydalia.javaperf.apl.plugin.command.persistence.OsMetaRulesDir;
import com.sydalia.javaperf.apl.plugin.command.rules.CommandRule;
import com.sydalia.javaperf.apl.plugin.rules.AbstractRuleContext;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.IOPlugIn;
import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.trace.LatentBootstrapTraceHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.plugin.Handler;
import com.sydalia.javaperf.trace.plugin.HandlerFactoryExtension;
import com.sydalia.javaperf.trace.plugin.HandlerFactoryExtensionManager;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Also acts as a HandlerFactoryExtension: createHandler builds APLHandler instances for the class
 * name that launch registers.
 */
public class APLPlugIn 
  extends AbstractAPLPlugIn
  implements HandlerFactoryExtension
{
  public static final String MOD_RT_VERSION = "1.1";

  /**
   * Name/value settings stored by launch; getProperty, getIntProperty and
   * CommandLauncherHandle.getProperty all read this same table.
   */
  private final Properties properties = new Properties();
  
  /**
   * A single native bridge shared by every instance; initialize installs it into the IO plug-in.
   */
  private static final APLJNI0 aplJNI0 = new APLJNI0(); 

  /**
   * Static, and assigned only in launch0, so getIntProperty, findCommand and execute depend on
   * launch0 having run first.
   */
  private static Trace trace;
  
  protected void initialize(PlugInContext plugInContext) throws Exception
  {
    // The IO plug-in receives the native bridge before the base class initialises.
    IOPlugIn.getInstance().setIOJNI0(getAPLJNI0());
    
    super.initialize(plugInContext);
  }
  
  public APLJNI0 getAPLJNI0()
  {
    return aplJNI0;
  }
  
  public FileHandle getLogFile()
  {
    // Asks the native side through the generic call with no arguments and a signature returning a
    // String, then wraps that path in a FileHandle.
    return new FileHandle((String)getAPLJNI0().call("getLogFile", "()Ljava/lang/String;", null));
  }
 
  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  /**
   * Returns defaultValue when the property is absent or not an integer, because Integer.parseInt
   * throws NumberFormatException on null or on text like "abc". That exception is logged at DEBUG
   * and swallowed. For example, "42" gives 42, and a missing name gives defaultValue.
   */
  public int getIntProperty(String name, int defaultValue)
  {
    int value = defaultValue;
    
    try
    {
      value = Integer.parseInt(getProperty(name));
    }
    catch (Throwable ignored)
    {
      trace.log(TraceLevel.DEBUG, this, "ignored", ignored);
    }
    
    return value;
  }
  
  public void launch(String[] arguments, String[] environment, String[] properties) throws Exception
  {
    // Registered under the same class name that createHandler recognises, and before the
    // configuration is initialised and the bootstrap trace handler is attached.
    HandlerFactoryExtensionManager.registerHandlerFactoryExtension("com.sydalia.javaperf.apl.plugin.trace.APLHandler", this);
    ConfigManager.initializeStandAloneConfiguration("APL");
    LatentBootstrapTraceHandler.getInstance().attachToTrace();
    
    // properties alternates names and values, for example {"a","1","b","2"}, and must have an even
    // length; a null array means there are no pairs.
    int length = properties != null ? properties.length : 0;
    
    for (int i = 0; i < length; i += 2)
    {
      String name = properties[i + 0];
      String value = properties[i + 1];
      
      if ((name != null) && (value != null))
      {
        // A pair whose name or value is null is skipped. The parameter shadows the field, so
        // this.properties is needed to reach the table.
        this.properties.setProperty(name, value);
      }
    }
    
    launch0(arguments, environment);
  }

  /**
   * Cached lazily so that launch0 resolves the class by name only once.
   */
  private static Class aplPlugInClass;

  public void launch0(String[] arguments, String[] environment) throws Exception
  {
    // Sets the static trace used by the other methods; until this line runs, trace is null.
    trace = Trace.getInstance(aplPlugInClass != null ? aplPlugInClass : (aplPlugInClass = classForName("com.sydalia.javaperf.apl.plugin.APLPlugIn")));
    
    try
    {
      // Populate a basic rule context.
      
      FileHandle osMetaRulesDirHandle = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/rules/os-rules").getCanonicalFileHandle();
      OsMetaRulesDir osMetaRulesDir = new OsMetaRulesDir(osMetaRulesDirHandle);
      
      // Declared final so that the anonymous rule context below can capture it.
      final List osMetaRules = osMetaRulesDir.getOsMetaRules();
      
      // This rule context serves the loaded OS meta rules. In the empty namespace it adds
      // indepth.j2ee.home and i3.home, both derived from the configuration directory, and passes
      // any other name to the base expansion.
      RuleContext ruleContext = new AbstractRuleContext(null)
      {
        public List getOsMetaRules()
        {
          return osMetaRules;
        }

        protected String expand(String namespace, String name, String[] arguments)
        {
          String value = null;
          if ("".equals(namespace) && "indepth.j2ee.home".equals(name))
          {
            value = String.valueOf(APLPlugIn.this.getIndepthJ2EEHome());
          }
          else if ("".equals(namespace) && "i3.home".equals(name))
          {
            value = String.valueOf(APLPlugIn.this.getI3Home());
          }
          else
          {
            value = super.expand(namespace, name, arguments);
          }
          
          return value;
        }
    
      };

      // Construct the command descriptor based on the passed command.
      Command command = new Command(new FileHandle(".").getAbsolutePath(), new ArgumentList(arguments), new Environment(environment), ruleContext);

      {
        // Logs each argument and each environment entry with its index at DEBUG. A null array
        // would make Arrays.asList throw NullPointerException, which the Throwable catch turns
        // into exit status 1.
        int i = 0;
        for (Iterator iargument = Arrays.asList(arguments).iterator(); iargument.hasNext();)
        {
          trace.log(TraceLevel.DEBUG, this, "argument", new Object[] {new Integer(i), iargument.next()});

          i += 1;
        }

        int j = 0;
        for (Iterator ienvironment = Arrays.asList(environment).iterator(); ienvironment.hasNext();)
        {
          trace.log(TraceLevel.DEBUG, this, "environment", new Object[] {new Integer(j), ienvironment.next()});

          j += 1;
        }
      }

      // Command rules are loaded from a sibling directory of the OS rules, resolved canonically
      // from the global configuration directory.
      FileHandle rules = new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/rules/command-rules").getCanonicalFileHandle();

      CommandRulesDir commandRulesDir = new CommandRulesDir(rules);

      trace.log(TraceLevel.INFO, this, "command.rules.loading", rules.getCanonicalPath());

      // Bind the command rules to the command.
      List commandRules = new LinkedList();
      // Each loaded rule is bound to this command first; selection below looks only at the values
      // that bind returns.
      for (Iterator icommandRule = commandRulesDir.getCommandRules().iterator(); icommandRule.hasNext();)
      {
        CommandRule commandRule = (CommandRule) icommandRule.next();

        commandRules.add(commandRule.bind(command));
      }

      // Sort the rules.
      Collections.sort(commandRules, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);

      // Find the first matching command rule.
      CommandRule commandRule = null;

      // An explicit rule ID takes precedence over matching; if it names no rule the process exits
      // with status 1.
      String commandRuleID = ((APLPlugIn) APLPlugIn.getInstance()).getProperty("apl.command.rule");
      if (commandRuleID != null)
      {
        // The loop stops at the first rule whose ID is equal. Because the list is sorted most
        // specific first, the most specific rule wins when several share an ID.
        for (Iterator icommandRule = commandRules.iterator(); (commandRule == null) && icommandRule.hasNext();)
        {
          CommandRule commandRuleCandidate = (CommandRule) icommandRule.next();

          trace.log(TraceLevel.DEBUG, this, "rule", commandRuleCandidate);

          // Calling equals on the requested ID means a candidate whose getID is null simply does
          // not match.
          if (commandRuleID.equals(commandRuleCandidate.getID()))
          {
            commandRule = commandRuleCandidate;
          }
        }

        if (commandRule == null)
        {
          trace.log(TraceLevel.FATAL, this, "command.rule.notFoundByID", commandRuleID);

          {
            int i = 0;
            for (Iterator iargument = command.getArgumentList().iterator(); iargument.hasNext(); i += 1)
            {
              trace.log(TraceLevel.FATAL, this, "argument", new Object[] {new Integer(i), iargument.next()});
            }
          }

          System.exit(1);
        }
      }
      else
      {
        // With no ID given, the first rule matching the command is chosen; if none matches the
        // process also exits with status 1.
        for (Iterator icommandRule = commandRules.iterator(); (commandRule == null) && icommandRule.hasNext();)
        {
          CommandRule commandRuleCandidate = (CommandRule) icommandRule.next();

          trace.log(TraceLevel.DEBUG, this, "rule", commandRuleCandidate);

          // The command is passed in both positions, once as the command and once as the rule
          // context.
          if (commandRuleCandidate.matches(command, command))
          {
            commandRule = commandRuleCandidate;
          }
        }

        if (commandRule == null)
        {
          trace.log(TraceLevel.FATAL, this, "command.rules.notFound", command.getExecutable());

          {
            int i = 0;
            for (Iterator iargument = command.getArgumentList().iterator(); iargument.hasNext(); i += 1)
            {
              trace.log(TraceLevel.FATAL, this, "argument", new Object[] {new Integer(i), iargument.next()});
            }
          }

          System.exit(1);
        }
      }

      // Instantiate the commandLauncher.
      CommandLauncher commandLauncher = (CommandLauncher) APLPlugIn.this.getClass().getClassLoader().loadClass(commandRule.getCommandLauncherDescriptor().getCommandLauncherClassName()).newInstance();

      trace.log(TraceLevel.INFO, this, "command.launcher", new Object[] {commandLauncher.getClass(), commandRule});

      // Launch it.
      CommandLauncherHandle commandLauncherHandle = new CommandLauncherHandle(command, commandRule, commandRule.getCommandLauncherDescriptor(), command);
      commandLauncher.launch(commandLauncherHandle);
    }
    catch (APLUsageException cause)
    {
      // This catch must come before the APLException catch because APLUsageException is a
      // subclass; in the other order the compiler rejects it as unreachable.
      String message0 = cause.getMessage();
      Object[] bootstrapLauncherParameters0 = cause.getMessageParameters();

      if (message0 == null)
      {
        // A null message falls back to the error.unexpected key.
        message0 = "error.unexpected";
      }

      trace.log(TraceLevel.ERROR, message0, cause.getCause(), bootstrapLauncherParameters0);

      System.exit(1);
    }
    catch (APLException cause)
    {
      // Handled exactly like the usage case: the message or its fallback, the stored cause and the
      // parameters are logged at ERROR, then the process exits with status 1.
      String message0 = cause.getMessage();
      Object[] bootstrapLauncherParameters0 = cause.getMessageParameters();

      if (message0 == null)
      {
        message0 = "error.unexpected";
      }

      trace.log(TraceLevel.ERROR, message0, cause.getCause(), bootstrapLauncherParameters0);

      System.exit(1);
    }
    catch (Throwable unexpected)
    {
      trace.log(TraceLevel.ERROR, "error.unexpected", unexpected);

      System.exit(1);
    }
  }

  /**
   * The i3 home lies two levels above the IndepthJ2EE home:
   * . = config
   * .. = j2eeA
   * ../.. = products
   * ../../.. = i3
   */
  private FileHandle getI3Home()
  {
    // Each getParentFileHandle goes up one level from the canonical home; for example,
    // /opt/i3/products/j2eeA gives /opt/i3/products and then /opt/i3.
    FileHandle productsHome = getIndepthJ2EEHome().getParentFileHandle();
    FileHandle i3Home = productsHome.getParentFileHandle();
    return(i3Home);
  }

  /**
   * Get IndepthJ2ee home from config directory
   */
  private FileHandle getIndepthJ2EEHome()
  {
    // The parent is taken from the configuration path and then canonicalised; for example,
    // /opt/i3/products/j2eeA/config gives /opt/i3/products/j2eeA.
    FileHandle configHome = new FileHandle(ConfigManager.getGlobalConfigDirectoryName());
    FileHandle indepthJ2EEHome = configHome.getParentFileHandle();
    indepthJ2EEHome = indepthJ2EEHome.getCanonicalFileHandle();
    return(indepthJ2EEHome);
  }
  
  /**
   * Context handed to the launcher. It exposes the chosen rule, its descriptor, the command and
   * the plug-in's properties and home directories. It resolves executables against the command's
   * environment and runs commands through the static execute.
   */
  private class CommandLauncherHandle
    implements CommandLauncherContext
  {
    private final Command command;
    private final CommandRule commandRule;
    private final CommandLauncherDescriptor commandLauncherDescriptor;
    private final RuleContext ruleContext;

    CommandLauncherHandle
    (
      Command command, 
      CommandRule commandRule, 
      CommandLauncherDescriptor commandLauncherDescriptor, 
      RuleContext ruleContext)
    {
      this.command = command;
      this.commandRule = commandRule;
      this.commandLauncherDescriptor = commandLauncherDescriptor;
      this.ruleContext = ruleContext;
    }
    
    public FileHandle getIndepthJ2EEHome()
    {
      return APLPlugIn.this.getIndepthJ2EEHome();
    }
    
    public FileHandle getI3Home()
    {
      return APLPlugIn.this.getI3Home();
    }

    public String getProperty(String name)
    {
      // Reads the outer plug-in's properties field, the same table that APLPlugIn.getProperty
      // uses.
      return properties.getProperty(name);
    } 
    
    public Command getCommand()
    {
      return command;
    }

    public CommandRule getCommandRule()
    {
      return commandRule;
    }

    public CommandLauncherDescriptor getCommandLauncherDescriptor()
    {
      return commandLauncherDescriptor;
    }

    public RuleContext getRuleContext()
    {
      return ruleContext;
    }

    public String resolveExecutablePath(String executable)
    {
      // Looks up PATH and PATHEXT in the environment of the command this handle was built for, not
      // in that of a command later passed to launch.
      return findCommand(command.getEnvironment(), executable);
    }

    public String resolveExecutablePath(String executable, Path defaultPathExtensions)
    {
      return findCommand(command.getEnvironment(), executable, defaultPathExtensions);
    }

    /**
     * Builds the argument vector as the optional prefix, then the executable, then the arguments.
     * For example, prefix {"nice"}, executable "java" and arguments {"-version"} give [nice, java,
     * -version]. The environment comes from the command passed in.
     */
    public void launch(Command command)
      throws Exception
    {
      List arguments = new LinkedList();

      String[] prefix = command.getPrefix();
      if (prefix != null)
      {
        arguments.addAll(Arrays.asList(prefix));
      }

      String executable = command.getExecutable();
      arguments.add(executable);

      arguments.addAll(command.getArgumentList().toList());

      APLPlugIn.execute(new Execute(arguments, command.getEnvironment().toArray()));  
    }

  }
  
  /**
   * Returns null for any class name other than the one that launch registers.
   */
  public Handler createHandler(String className, String name)
    throws ClassNotFoundException
  {
    if ("com.sydalia.javaperf.apl.plugin.trace.APLHandler".equals(className))
    {
      return new APLHandler(this, name);
    }
    else
    {
      return null;
    }
  }
  
  public String findCommand(Environment environment, String command)
  {
    return findCommand(environment, command, null);
  }
  
  /**
   * An absolute path that exists is returned unchanged. Otherwise the lookup tries, in order: an
   * absolute name extended by each PATHEXT suffix, the entries of the third argument, each PATH
   * element, and then ".". If none of these exists, the name is returned as given. Each step runs
   * only while nothing has been found yet.
   */
  public String findCommand(Environment environment, String command, Path defaultExecutableExtensions)
  {
    Path path = environment.getPath("PATH");
    Path executableExtensions = environment.getPath("PATHEXT");
    
    FileHandle candidate = new FileHandle(command);
    
    if (candidate.isAbsolute() && candidate.exists())
    {
      trace.log(TraceLevel.INFO, this, "resolved", new Object[] {command, command});
      
      return command;
    }
    else
    {
      String foundCommand = null;
      
      if (candidate.isAbsolute())
      {
        foundCommand = findCommand(command, null, executableExtensions);
      }
      
      if (defaultExecutableExtensions != null)
      {
        for (Iterator idefaultExecutableExtension = defaultExecutableExtensions.iterator(); (foundCommand == null) && idefaultExecutableExtension.hasNext(); )
        {
          String defaultExecutableExtension = (String)idefaultExecutableExtension.next();
          
          foundCommand = findCommand(command, defaultExecutableExtension, executableExtensions);
        }
      }
      
      for (Iterator ipathElement = path.iterator(); (foundCommand == null) && ipathElement.hasNext(); )
      {
        String pathElement = (String)ipathElement.next();
        
        // For example, "java" with PATH {"/usr/bin"} and PATHEXT {".exe"} tries /usr/bin/java and
        // then /usr/bin/java.exe.
        foundCommand = findCommand(command, pathElement, executableExtensions);
      }

      if (foundCommand == null)
      {
        foundCommand = findCommand(command, ".", executableExtensions);
        
        if (foundCommand == null)
        {
          // When no candidate exists anywhere, the name is returned as given instead of null.
          foundCommand = command;
        }
      }
      
      trace.log(TraceLevel.INFO, this, "resolved", new Object[] {command, foundCommand});
      
      return foundCommand;
    }
  }
  
  /**
   * Tries pathElement joined with command, then the same name with each extension appended in list
   * order, and returns the absolute path of the first file that exists, or null. A null
   * pathElement uses the command name on its own.
   */
  private String findCommand(String command, String pathElement, Path baseExtensions)
  {
    FileHandle candidate;
    
    if (pathElement != null)
    {
      candidate = new FileHandle(pathElement, command);
    }
    else
    {
      candidate = new FileHandle(command);
    }
    
    if (candidate.exists())
    {
      return candidate.getAbsolutePath();
    }
    else
    {
      if (baseExtensions != null)
      {
        for (Iterator iextension = baseExtensions.iterator(); iextension.hasNext(); )
        {
          String extension = (String)iextension.next();
          
          if (pathElement != null)
          {
            candidate = new FileHandle(pathElement, command + extension);
          }
          else
          {
            candidate = new FileHandle(command + extension);
          }
          
          if (candidate.exists())
          {
            return candidate.getAbsolutePath();
          }
        }
      }
      
      return null;
    }
  }
    
  /**
   * Logs the request, the CLASSPATH and shared-library path from its own environment and its
   * arguments, and passes it to the native layer. Afterwards it waits for
   * indepth.j2ee.apl.exit.delay milliseconds when that property is a positive integer.
   */
  public static void execute(Execute execute) throws Exception
  {
    execute.log(trace);
    
    Environment environment = new Environment(execute.getEnvironment());

    String classpath = environment.get("CLASSPATH");
    String libpath = environment.get(Environment.getSharedLibraryPathEnvironmentVariableName());

    StringBuffer commandLine = new StringBuffer();
    String[] arguments = execute.getArguments();
    String separator = "";
    for (int i = 0; i < arguments.length; i++)
    {
      commandLine.append(separator);
      separator = " ";
      commandLine.append(arguments[i]);
    }
    trace.log(TraceLevel.INFO, "execute.class.path", (Object) format(new Path(classpath)));
    trace.log(TraceLevel.INFO, "execute.native.library.path", (Object) format(new Path(libpath)));
    trace.log(TraceLevel.INFO, "execute.command", (Object) format(arguments));
    
    ((APLPlugIn) APLPlugIn.getInstance()).getAPLJNI0().execute(execute);
    
    // A missing or non-numeric delay leaves 0, so there is no sleep; for example, "500" waits half
    // a second.
    int sleep = 0;
    try
    {
      sleep = Integer.parseInt(((APLPlugIn)APLPlugIn.getInstance()).getProperty("indepth.j2ee.apl.exit.delay"));
    }
    catch (Throwable ignored)
    {
    }

    if (sleep > 0)
    {
      Thread.sleep(sleep); 
    }
  } 

  /**
   * Puts each element on its own tab-indented line: {"a","b"} becomes "\ta\n\tb", and an empty
   * path gives "".
   */
  private static String format(Path path)
  {
    StringBuffer buffer = new StringBuffer();
    String separator = "\t";
    for (int i = 0, s = path.size(); i < s; i++)
    {
      buffer.append(separator);
      separator = "\n\t";
      buffer.append(path.get(i));
    }
    return buffer.toString();
  }

  private static String format(String[] command)
  {
    StringBuffer buffer = new StringBuffer();
    String separator = "\t";
    // A null array counts as empty and gives "".
    for (int i = 0, s = (command != null ? command.length : 0); i < s; i++)
    {
      buffer.append(separator);
      separator = "\n\t";
      buffer.append(command[i]);
    }
    return buffer.toString();
  }

  /**
   * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping
   * the ClassNotFoundException as its cause, so callers need no throws clause.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cause)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
    }
  }

}
