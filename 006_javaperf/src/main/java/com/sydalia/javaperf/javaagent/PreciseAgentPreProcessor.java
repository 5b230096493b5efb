package com.sydalia.javaperf.javaagent;

import com.sydalia.javaperf.javaagent.agents.JavaAgent;

import java.lang.instrument.Instrumentation;

/**
 * This util class loads and runs the java agent class named by the agent arguments
 */

public class PreciseAgentPreProcessor
{

  /**
   * Class entry point
   */
  public static void premain(String agentArgs, Instrumentation inst)
  {
    try
    {
      // A null argument throws here and is printed; there is no default class, and the argument is
      // passed to the agent untrimmed.
      JavaAgent javaAgent = (JavaAgent) Class.forName(agentArgs.trim()).newInstance();
      javaAgent.process(agentArgs, inst);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

}
