package com.sydalia.javaperf.javaagent.agents;

import java.lang.instrument.Instrumentation;

/**
 * A j2ee java agent, loaded by name and started by the java agent pre processors from their premain.
 */
public interface JavaAgent
{
  /**
   * Starts the agent.
   *
   * @param agentArgs the java agent arguments string
   * @param inst the instrumentation that the jvm hands to premain
   */
  public void process(String agentArgs, Instrumentation inst);
}
