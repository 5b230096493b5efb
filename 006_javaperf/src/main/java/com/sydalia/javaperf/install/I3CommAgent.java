/*
 * Turns command-line flags and, by default, "NAME value" lines on standard input into one
 * I3InputParams map, hands it to I3ScriptFactory, runs the chosen script and prints its result to
 * standard output. The constructor must finish first: it loads the standalone configuration,
 * creates the static trace that main uses, and records the type and resource. start then reads
 * standard input, runs the script, and on failure prints a FAIL event instead. Setup failures
 * print a FAIL event and end the process with status 1.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the install parameters and runs the matching I3Script
 * (action items, detectors, uninstaller, move/rename).
 *
 */
public class I3CommAgent
{
    private static Trace trace;
    private String type;
    private String resourceName;
    private I3InputParams input;
    /**
     * Whether start reads standard input; true unless the bootstrap property
     * indepth.j2ee.installer.waitforinput holds a non-blank value other than "true".
     */
    private boolean waitForInput;
    private final String J2EE_HOME = new StringBuffer().append("products").append(File.separator).append("j2ee").toString();

    public I3CommAgent(String[] args)
    {
        //Let's first initialize the standalone configuration
        try
        {
            ConfigManager.initializeStandAloneConfiguration("Upgrade");

            //trace is created only after the standalone configuration is initialized
    		trace = Trace.getInstance(I3CommAgent.class);

            // Fewer than four arguments is rejected outright; the catch below turns this into a
            // FAIL event with code 4100 and exits.
            if(args == null || args.length < 4)
            {
                throw new Exception("Unable to determine script type");
            }
            else
            {
                input = new I3InputParams();
                for(int i = 0; i<args.length; i++)
                {
                	if(args[i].equalsIgnoreCase("-type"))
                	{
                		// The flag's value is the next argument; a flag given last makes args[++i]
                		// throw, which the catch below reports like any other setup error.
                		type = args[++i];
                	}
                	else if(args[i].equalsIgnoreCase("-resource"))
                	{
                		resourceName = args[++i];
                	}
                	else if(args[i].equalsIgnoreCase("-view"))
                	{
                		input.put("view", "true");
                	}
                }
            }
            input.put("type", type);
            input.put("resource", resourceName);
            String wfi = BootstrapProperties.getInstance().getProperty("indepth.j2ee.installer.waitforinput");
	        if(wfi == null || "".equals(wfi.trim()))
	        {
	            waitForInput = true;
	        }
	        else
	        {
		        waitForInput = "true".equalsIgnoreCase(wfi);
	        }
        }
        catch(Exception e)
        {
            // input is still null when the failure came before argument parsing, such as during
            // configuration loading or the argument count check.
            if(input == null)
            {
                input = new I3InputParams();
            }
            input.put("ERROR_MESSAGE", e.getMessage());
            ErrorEvent error = new ErrorEvent(input);
            error.setMessage("I3CommAgent Exception: %ERROR_MESSAGE%");
            error.setCode(I3ScriptErrors.GEN_I3_COMMAGENT_ERROR);
            String result = error.getEvent();
            System.out.print(result);
            System.exit(1);
        }
    }

    public void start()
    {
        String result="";
        try
        {
                parseInputParameters();
                I3Script script = I3ScriptFactory.getNewInstance(input);
                if (script == null)
                {
                		System.err.println("I3CommAgent start() script is null");
                        throw new Exception("Unable to determine what action to take based on the input provided.");
                }
                result = script.run();

                I3OutputEvent.writeEvent(result);
        }
        catch(Exception e)
        {
        		System.err.println(e.getMessage());
        		e.printStackTrace(System.err);
                // This constructor stores the exception message as ERROR_MESSAGE in input, and the
                // message "%ERROR_MESSAGE%" then causes it to be listed as a PARAM line.
                ErrorEvent error = new ErrorEvent(input, e);
                error.setMessage("%ERROR_MESSAGE%");
                error.setCode(I3ScriptErrors.GEN_I3_COMMAGENT_ERROR);
                result = error.getEvent();
                System.out.print(result);
        }
    }

    private I3InputParams parseInputParameters() throws IOException
    {
        if (!waitForInput)
        {
            return input;
        }

        // Reads "NAME value" lines from stdin until end of stream or a line "z"
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        // Reading stops at end of stream or at a line that is exactly "z"; until one of those
        // arrives, start waits here.
        while(((line = reader.readLine()) != null) && !(line.equals("z")))
        {
            String key = null;
            String value = null;
            if(line.indexOf(" ") != -1)
            {
				key = line.substring(0, line.indexOf(" "));
				// The value keeps everything after the first space and is trimmed below, so
				// "INSTALL_HOME /opt/x" yields key INSTALL_HOME and value "/opt/x".
				value = line.substring(line.indexOf(" "));
				if(key != null)
				{
					key = key.trim();
					key = StringUtilities.upper(key);
					if(value != null)
					{
						value = value.trim();
					}
   					//put the install home in the hashmap also with I3_HOME as the key
    				if(key.equals("INSTALL_HOME"))
    				{
    					input.put("I3_HOME", value);
    					if(value.endsWith(File.separator))
    					{
    						value = value + J2EE_HOME;
    					}
    					else
    					{
    						value = value +  File.separator + J2EE_HOME;
    					}
    				}
				}
            }
			else
			{
				// A line with no space is stored whole as a key with a null value, and is not
				// passed through StringUtilities.upper.
				key = line;
			}
			if(key != null)
			{
				input.put(key, value);
			}
        }
        return input;
    }

    public static void main(String[] args) throws Exception
    {
        I3CommAgent commAgent = new I3CommAgent(args);
        trace.log(TraceLevel.DEBUG, "STARTING UP I3COMMAGENT");
        commAgent.start();
        System.exit(0);
    }
}
