/*
 * Runs a command-line tool that takes a JVM id and a command name, sets up configuration for that
 * id, and then runs the command. Some commands are handled in this process: adding a server and
 * updating the collector config go through the AdminPlugIn singleton, and instrumenting or
 * deinstrumenting go through PlugInLauncher. Every other command is sent to the collector over a
 * "j2c-management" channel. For those, the unwrapped XML result is usually printed to stderr. Any
 * command problem ends in usage, which prints help and exits with status 1. The static server id
 * is set once in instanceMain before any command runs.
 */
package com.sydalia.javaperf;

import com.sydalia.javaperf.admin.AdminPlugIn;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.J2CRMIPlugIn;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;
import com.sydalia.javaperf.plugin.PlugInLauncher;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class Admin
{
  public static final String J2C_COMMAND_PREFIX     = "J2C_CMD__";
  /**
   * Holds the JVM id from the first argument; instanceMain sets it before dispatch, and the
   * package commands read it back to print which JVM they act on.
   */
  private static String      _serverId;

	/**
	 * Overloads Object.getClass with a String parameter and returns every dot-separated token
	 * except the last, rejoined with dots. For example, "com.foo.Bar.run" counts 4 tokens, appends
	 * tokens 1 to 3 with a dot after tokens 1 and 2, and gives "com.foo.Bar". A null input gives
	 * the literal "null", and a single token gives "".
	 */
	public String getClass(String fullsr)
	{
		String token = ".";
		int count = 0;
		int tokencount = 0;
		String s = null;
		String retstr = new String();
		StringTokenizer tok = null;

		if (fullsr == null)
			return "null";
		
		// The first pass only counts the tokens, so the second pass knows which appended token is
		// the last one and must not be followed by a dot.
		tok = new StringTokenizer(fullsr, token, false);

			// StringTokenizer skips empty tokens, so "a..b" counts as two tokens and yields "a",
			// and leading or trailing dots are ignored.
			while (tok.hasMoreTokens())
		{
			count++;
			s = tok.nextToken();
		}

		tok = new StringTokenizer(fullsr, token, false);
		while (tok.hasMoreTokens())
		{
			tokencount++;
			s = tok.nextToken();
			if (tok.hasMoreTokens())
			{
				retstr= retstr.concat(s);
				if (tokencount < (count-1))
					retstr= retstr.concat(token);
			}
		}

		return retstr;
	}

  /**
   * Returns the last dot-separated token, so "com.foo.Bar.run" gives "run". A null input gives the
   * string "null", but an empty string or a string of only dots yields no tokens and returns a
   * real null.
   */
  public String getMethod(String fullsr)
  {
    String token = ". ";
	String s = null;
	String retstr = null;
    StringTokenizer tok = null;

    if (fullsr == null)
      return "null";
		
	token = ".";
    tok = new StringTokenizer(fullsr, token, false);

	while (tok.hasMoreTokens())
	{
		s = tok.nextToken();
		// Only the final token sees hasMoreTokens false, so retstr is overwritten at most once,
		// with the last token.
		if (tok.hasMoreTokens() == false)
		{
			retstr = s;
		}		
	}
    return retstr;
  }


  public static void main(String[] args) throws Exception
  {
    new Admin().instanceMain(args);
  }


  /**
   * Prints the optional message, the command list and examples to stderr, then ends the process
   * with status 1, so no caller ever continues past a call to this method.
   */
  public void usage(String message)
  {
    if (message != null)
    {
      System.err.println("\n" + message);
    }
    String entry = "\tadminIndepthJ2EE ";
    String baseUsage = entry + "<jvm_id> ";
    System.err.println("");
    System.err.println("usage: ");
    System.err.println(baseUsage + "addServer <vendor> <version>");
    System.err.println(baseUsage + "instrument [file ...]");
    System.err.println(baseUsage + "deinstrument [-keep]");
    System.err.println(baseUsage + "enableLogger");
    System.err.println(baseUsage + "disableLogger");
    System.err.println(baseUsage + "terminateCollector");
    System.err.println(baseUsage + "alogEnable");
    System.err.println(baseUsage + "alogDisable");
    System.err.println(baseUsage + "startHSCollection");
    System.err.println(baseUsage + "stopHSCollection");
    System.err.println(baseUsage + "cancelHSCollection");
    System.err.println(baseUsage + "runAutoAdaptive <TargetOH %> <Duration secs>\n"
    + "\t\t\t\t  <Use Existing Data Files true/false>\n"
    + "\t\t\t\t  <Apply Adaptive Result with Conditional true/false>\n"
    + "\t\t\t\t  <Overwrite Previous Adaptive Results true/false>\n"
    + "\t\t\t\t    Note: this command is provided for v711 compatibility and it Enables  \n"
    + "\t\t\t\t    Adaptive and saves settings by default.");
    System.err.println(baseUsage + "runAutoAdaptive <Enable Adaptive true/false> <TargetOH %> <Duration secs>\n"
    + "\t\t\t\t  <Use Existing Data Files true/false>\n"
    + "\t\t\t\t  <Apply Adaptive Result with Conditional true/false>\n"
    + "\t\t\t\t  <Overwrite Previous Adaptive Results true/false>");
    System.err.println(baseUsage + "cancelAutoAdaptive");
    System.err.println(baseUsage + "getAISettings");
    System.err.println(baseUsage + "getAIRuntimeStatus");
    System.err.println(baseUsage + "configureAI <TargetOH %>\n"
    + "\t\t\t\t    Note: this command is provided for v711 compatibility and it Enables Adaptive by default,\n"
    + "\t\t\t\t    uses existing files, and by side-effect resets collection duration to 5 minutes");
    System.err.println(baseUsage + "applyAI \n"
                              +  "\t\t\t\t    Note: this command disables all conditional instrumentation before \n"
                              +  "\t\t\t\t    applying Conditional.xml (not cumulative).");
    System.err.println(baseUsage + "applyInstrumentation < file path relative to JVM directory>\n"
                                 + "\t\t\t\t    Note: this command applies cumulative conditional instrumentation.");
    System.err.println(baseUsage + "enableHSCollection true/false");
    System.err.println(baseUsage + "enableAutoInstrumentation true/false");
    System.err.println(baseUsage + "enableConditionalLogging true/false");
    System.err.println(baseUsage + "enableSurveyCaller true/false");
    System.err.println(baseUsage + "enableLeakSeekerCollections true/false");
    System.err.println(baseUsage + "enableLeakSeekerArrays true/false");
    System.err.println(baseUsage + "enableLeakSeekerStringBuffers true/false");
    System.err.println(baseUsage + "enableLeakSeekerObjects true/false");
    System.err.println(baseUsage + "createInstrumentationPackage \n"
    + "\t\t\t\t    Note: this command is provided for v711 compatibility and it copies\n"
    + "\t\t\t\t    Additional Adaptive data by default and does not copy statistics by default");
    System.err.println(baseUsage + "createInstrumentationPackage true/false true/false\n"
    + "\t\t\t\t    Note: specify true/false to copy Adaptive data and Statistics.");
    System.err.println(baseUsage + "deployInstrumentationPackage\n"
    + "\t\t\t\t    Note: this command is provided for v711 compatibility and it deploys\n"
    + "\t\t\t\t    Additional Adaptive data by default and does not deploy statistics by default");
    System.err.println(baseUsage + "deployInstrumentationPackage true/false true/false\n"
    + "\t\t\t\t    Note: specify true/false to copy Adaptive data and Statistics.\n"
    + "\t\t\t\t    Beware to not deploy copied statistics onto a different vendor and \n"
    + "\t\t\t\t    version JVM (this is only enforced when using the UI).");
    
    System.err.println("");
    System.err.println("examples: ");
    System.err.println(entry + "wls81 instrument");
    System.err.println(entry + "wls81 instrument /projects/myejb.jar");
    System.err.println(entry + "wls81 deinstrument");
    System.err.println("");
    System.exit(1);
  }


  /**
   * Passes the arguments to the AdminPlugIn singleton; the catch rethrows the same exception, so
   * failures reach instanceMain's handlers unchanged.
   */
  protected void addServer(String[] args) throws Exception
  {
    try
    {
     AdminPlugIn.getInstance().addServer(args);
    }
    catch (Exception cause)
    {
      throw cause;
    }
  }


  /**
   * Works the same way as addServer, handing the arguments to AdminPlugIn and rethrowing any
   * failure to instanceMain.
   */
  protected void updateCollectorConfig(String[] args) throws Exception
  {
    try
    {
      AdminPlugIn.getInstance().updateCollectorConfig(args);
    }
    catch (Exception cause)
    {
      throw cause;
    }
  }


  /**
   * Runs the deinstrumenter through PlugInLauncher with the remaining arguments, for example
   * "-keep"; any exception is dropped without its cause and turned into the usage text and exit
   * status 1.
   */
  protected void deinstrument(String[] args)
  {
    try
    {
      PlugInLauncher.main("com.sydalia.javaperf.instrumenter", "com.sydalia.javaperf.instrument.file.Deinstrumenter", args);
    }
    catch (Exception cause)
    {
      usage(null);
    }
  }

  /**
   * Parses "<jvm_id> <command> [args...]", sets up configuration, and runs the command through a
   * case-insensitive if/else chain.
   */
  protected void instanceMain(String[] args) throws IOException
  {
    // Because usage exits the process, args[0] and args[1] below are only read when at least two
    // arguments exist.
    if (args.length < 2)
    {
      usage(null);
    }

    _serverId = args[0];
    String command = args[1];

    // The scan covers every position, including the id and the command, and "-verbose" is not
    // removed, so it is also passed on in commandArgs.
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equalsIgnoreCase("-verbose"))
      {
        ConfigManager.setDebug(true);
      }
    }

	// The id "0" selects the standalone configuration; any other id loads that server's
	// configuration under the same home property.
	if("0".equals(_serverId))
	{
      ConfigManager.initializeStandAloneConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"),  true);
	}
	else
	{		
      ConfigManager.initializeConfiguration(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"), _serverId, true);
      ConfigManager.setSerialNumber("");
	}


    // Drops the id and the command name, so {"wls81", "instrument", "a.jar"} becomes {"a.jar"};
    // with exactly two arguments the array is empty.
    int numRemainingArgs = args.length - 2;
    String[] commandArgs = new String[numRemainingArgs];
    System.arraycopy(args, 2, commandArgs, 0, numRemainingArgs);

    // Echoes each forwarded argument to stdout, while status messages and results go to stderr.
    for (int i = 0; i < commandArgs.length; i++)
    {
      System.out.println("INFO: commandArgs " + i + " \"" + commandArgs[i] + "\"");
    }
    try
    {
      // CLI names are often mapped to different collector command names, such as
      // terminateCollector to "Shutdown" or getAISettings to "GetAdaptiveConfig". Only addServer,
      // instrument, deinstrument and UpdateCollectorConfig run in this process; the rest go over
      // the channel.
      if (command.equalsIgnoreCase("addServer"))
      {
        System.err.println("\nAdding server...\n");
        addServer(commandArgs);
      }
      else if (command.equalsIgnoreCase("instrument"))
      {
        System.err.println("\nInstrumenting...\n");
        instrument(commandArgs);
      }
      else if (command.equalsIgnoreCase("deinstrument"))
      {
        System.err.println("\nDeinstrumenting...\n");
        deinstrument(commandArgs);
      }
	  else if (command.equalsIgnoreCase("startHSCollection"))
	  {
	    System.err.println("\n Starting HeatSeeker Data Collection via channel...\n");
		String result = sendCollectorChannelCommandReadResponse("StartHSCollection", commandArgs);
		// A null result, returned when the collector sends no stream, is printed by println as
		// "null".
		System.err.println(result);
	  }
	  else if (command.equalsIgnoreCase("stopHSCollection"))
	  {
		System.err.println("\n Stopping HeatSeeker Data Collection via channel...\n");
		String result = sendCollectorChannelCommandReadResponse("StopHSCollection", commandArgs);
		System.err.println(result);
	  }
	  else if (command.equalsIgnoreCase("cancelHSCollection"))
	  {
		System.err.println("\n Cancelling HeatSeeker Data Collection ...\n");
		String result = sendCollectorChannelCommandReadResponse("CancelHSCollection", commandArgs);
		System.err.println(result);
	  }	  
	  else if (command.equalsIgnoreCase("getAISettings"))
	  {
		System.err.println("\n Getting Adaptive Instrumentation Settings\n");
		String result = sendCollectorChannelCommandReadResponse("GetAdaptiveConfig", commandArgs);
		System.err.println(result);
	  }
	  else if (command.equalsIgnoreCase("getAIRuntimeStatus"))
	  {
		System.err.println("\n Getting Adaptive Instrumentation Runtime Status\n");
		String result = sendCollectorChannelCommandReadResponse("GetAdaptiveStatus", commandArgs);
		System.err.println(result);
	  }
	  else if (command.equalsIgnoreCase("applyAI"))
	  {
		System.err.println("\n Applying Conditional.xml Instrumentation ..\n");
		String result = sendCollectorChannelCommandReadResponse("ApplyConditional", commandArgs);
		System.err.println(result);
	  }
	  else if (command.equalsIgnoreCase("applyInstrumentation"))
	  {
		System.err.println("\n Applying Instrumentation ..\n");
		String result = sendCollectorChannelCommandReadResponse("ApplyInstrumentation", commandArgs);
		System.err.println(result);
	  }	  
	  else if (command.equalsIgnoreCase("runAutoAdaptive"))
	  {
		System.err.println("\n Running Auto Adaptive Instrumentation ..\n");
		// This variant returns the raw stream without reading it, so nothing about the outcome is
		// printed.
		sendCollectorChannelCommand("SetAndRunAdaptive", commandArgs);
	  }
	  else if (command.equalsIgnoreCase("configureAI"))
	  {
		System.err.println("\n Running Adaptive Instrumentation with specified OH and reusing survey files ..\n");
		// Builds five values in the order usage lists for the six-argument runAutoAdaptive: enable
		// "true", the target overhead, a duration of 300 seconds (the five minutes usage
		// mentions), use existing files, and apply with conditional. With no target argument,
		// reading commandArgs[0] throws, and the generic handler below prints the trace.
		String[] newcommand = new String[5];
		newcommand[0] = "true";
		newcommand[1] = commandArgs[0];
		newcommand[2] = "300";
		newcommand[3] = "true";
		newcommand[4] = "true";
		sendCollectorChannelCommand("SetAndRunAdaptive", newcommand);
	  }
	  else if (command.equalsIgnoreCase("cancelAutoAdaptive"))
	  {
		System.err.println("\n Cancelling Auto Adaptive Instrumentation ..\n");
		sendCollectorChannelCommand("CancelAdaptive", commandArgs);
	  }	 	 
	  else if (command.equalsIgnoreCase("enableHSCollection"))
      {
        System.err.println("\n Enabling Survey.xml in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableHSCollection", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableAutoInstrumentation"))
      {
        System.err.println("\n Enabling Heatseeker.xml in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableAdaptive", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableConditionalLogging"))
      {
        System.err.println("\n Enabling SurveyConditional.xml in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableConditionalLogging", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableSurveyCaller"))
      {
        System.err.println("\n Enabling SurveyCaller in Survey.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableSurveyCaller", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableLeakSeekerCollections"))
      {
        System.err.println("\n Enabling LeakSeekerCollections in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableLeakSeekerCollections", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableLeakSeekerArrays"))
      {
        System.err.println("\n Enabling LeakSeekerArrays in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableLeakSeekerArrays", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableLeakSeekerStringBuffers"))
      {
        System.err.println("\n Enabling LeakSeekerStringBuffers in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableLeakSeekerStringBuffers", commandArgs);
		System.err.println(result);
      }
	  else if (command.equalsIgnoreCase("enableLeakSeekerObjects"))
      {
        System.err.println("\n Enabling LeakSeekerObjects in InstrumentationConfigList.xml ..\n");
		String result = sendCollectorChannelCommandReadResponse("EnableLeakSeekerObjects", commandArgs);
		System.err.println(result);
      }


      else if (command.equalsIgnoreCase("enableLogger"))
      {
        System.err.println("\nEnabling Indepth collector logging...\n");
		String result = sendCollectorChannelCommandReadResponse("EnableLogger", commandArgs);
		System.err.println(result);
      }
      else if (command.equalsIgnoreCase("disableLogger"))
      {
        System.err.println("\nDisabling Indepth collector logging...\n");
		String result = sendCollectorChannelCommandReadResponse("DisableLogger", commandArgs);
		System.err.println(result);
      }
      else if (command.equalsIgnoreCase("terminateCollector"))
      {
        System.err.println("\nTerminating Indepth collector...\n");
		String result = sendCollectorChannelCommandReadResponse("Shutdown", commandArgs);
		System.err.println(result);
      }
      else if (command.equalsIgnoreCase("createInstrumentationPackage"))
      {
        System.err.println("\n Creating Instrumentation Package\n");
        // Prints the JVM id saved from args[0] so the package operation shows which JVM it
        // targets.
        System.err.println(" JVM=" + _serverId + "\n");
		String result = sendCollectorChannelCommandReadResponse("CreateInstrumentationPackage", commandArgs);
		System.err.println(result);

      }
      else if (command.equalsIgnoreCase("deployInstrumentationPackage"))
      {
        System.err.println("\n Deploying Instrumentation Package\n");
        System.err.println(" JVM=" + _serverId + "\n");
		String result = sendCollectorChannelCommandReadResponse("DeployInstrumentationPackage", commandArgs);
		System.err.println(result);
      }
      else if (command.equalsIgnoreCase("UpdateCollectorConfig"))
      {
        System.err.println("\nUpdateCollectorConfig...\n");
        // Unlike the channel commands, this runs locally through AdminPlugIn, and usage does not
        // list it.
        updateCollectorConfig(commandArgs);
      }
      else if (command.equalsIgnoreCase("alogEnable"))
      {
        System.err.println("\nEnabling alogger...\n");
		String result = sendCollectorChannelCommandReadResponse("AlogEnable", commandArgs);
		System.err.println(result);
      }
      else if (command.equalsIgnoreCase("alogDisable"))
      {
        System.err.println("\nDisabling alogger...\n");
		String result = sendCollectorChannelCommandReadResponse("AlogDisable", commandArgs);
		System.err.println(result);
      }
      else
      {
        // Any unmatched command name prints the help text and exits with status 1.
        usage(null);
      }
    }
    catch (IOException ioe)
    {
      // For I/O failures only the message is printed; any other exception, such as one rethrown by
      // addServer, also prints its stack trace.
      System.err.println(ioe.getMessage());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.err.println(ex.getMessage());
    }

  }


  /**
   * An empty argument list instruments the whole application; otherwise each argument is treated
   * as a file to instrument, as in "instrument /projects/myejb.jar".
   */
  protected void instrument(String[] args) throws IOException
  {
    if (args.length == 0)
    {
      instrumentApplication(args);
    }
    else
    {
      instrumentFiles(args);
    }
  }


  /**
   * Launches the application instrumenter with the empty argument list; a launch failure is
   * reported only by usage and exit status 1.
   */
  protected void instrumentApplication(String[] args) throws IOException
  {
    try
    {
      PlugInLauncher.main("com.sydalia.javaperf.instrumenter", "com.sydalia.javaperf.instrument.file.ApplicationInstrumenter", args);
    }
    catch (Exception cause)
    {
      usage(null);
    }
  }


  /**
   * Launches the file instrumenter with the file paths; as with the other launchers, any exception
   * is replaced by usage and exit status 1.
   */
  protected void instrumentFiles(String[] args) throws IOException
  {
    try
    {
      PlugInLauncher.main("com.sydalia.javaperf.instrumenter", "com.sydalia.javaperf.instrument.file.FileInstrumenter", args);
    }
    catch (Exception cause)
    {
      usage(null);
    }
  }
  
  
  
  /**
   * Looks up the collector host from AdminPlugIn and opens a new "j2c-management" channel on every
   * call. It returns the response stream unread, leaving reading it to the caller.
   */
  protected InputStream sendCollectorChannelCommand(String cmd, String[] cmdargs) throws Exception
  {
    String host = AdminPlugIn.getInstance().getCollectorHost();
    J2CRMIPlugIn plugin = J2CRMIPlugIn.getInstance();
    CollectorClientCommandChannel channel = plugin.createCollectorClientCommandChannel("j2c-management", host);
    return channel.sendCommand(cmd, cmdargs);
  }

  /**
   * Sends the command like sendCollectorChannelCommand, then unwraps the XML response into
   * readable text. It returns null when the channel gives no stream.
   */
  protected String sendCollectorChannelCommandReadResponse(String cmd, String[] args) throws Exception
  {
    // Send collector channel command
    String host = AdminPlugIn.getInstance().getCollectorHost();
    J2CRMIPlugIn plugin = J2CRMIPlugIn.getInstance();
    CollectorClientCommandChannel channel = plugin.createCollectorClientCommandChannel("j2c-management", host);
    InputStream is = channel.sendCommand(cmd, args);

    if (is != null)
    {
      StringBuffer sb = new StringBuffer();
      // The wrapper comes from the same channel that sent the command, so it parses the stream in
      // that channel's result format.
      XMLResultWrapper wrapper = channel.createXMLResultWrapper(is);
      XMLResultWrapper.Result result = wrapper.unwrap();
      // Formats the text as "<type>: <description>" on one line, for example "SUCCESS: done".
      sb.append(result.getResultType()).append(": ").append(result.getResultDescription()).append("\n");
      // XML that is null or only whitespace is left out; otherwise it is added after a blank line
      // and ends with a newline.
      if (result.getXml() != null && result.getXml().trim().length() > 0)
      {
        sb.append("\n").append(result.getXml()).append("\n");
      }

      return sb.toString();
    }
    else
    {
      return null;  
    }
  }
}
