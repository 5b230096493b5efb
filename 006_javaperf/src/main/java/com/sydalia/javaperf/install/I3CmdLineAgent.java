/*
 * Builds install parameters straight from command-line flags, then has I3ScriptFactory choose a
 * script from them, runs it and prints its result. Unlike I3CommAgent, it reads no standard input
 * and prints only a stack trace on failure.
 */
package com.sydalia.javaperf.install;

public class I3CmdLineAgent
{
	private I3InputParams input = new I3InputParams();

	public I3CmdLineAgent(String[] args)
	{
		for (int i=0; i<args.length; i++)
		{
			String key = args[i].trim();
			// Each "-name" takes the following argument as its value, so "-type detector" stores
			// type=detector; a final flag with nothing after it gets an empty string.
			if (key.startsWith("-"))
			{
				String value = "";
				if (i+1 < args.length)
				{
				    i++;
				    value = args[i].trim();
				}
				input.put(key.substring(1,key.length()), value);
			}
		}
	}

	public void start()
	{
        try
        {
                I3Script script = I3ScriptFactory.getNewInstance(input);
                if (script == null)
                {
                		System.err.println("I3CommAgent start() script is null");
                        throw new Exception("Unable to determine what action to take based on the input provided.");
                }
                String result = script.run();

                I3OutputEvent.writeEvent(result);
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
	}

	public static void main(String[] args)
	{
		I3CmdLineAgent agent = new I3CmdLineAgent(args);
		agent.start();
	}

}
