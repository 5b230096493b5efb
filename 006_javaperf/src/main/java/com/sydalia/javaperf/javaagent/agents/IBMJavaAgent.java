package com.sydalia.javaperf.javaagent.agents;

import com.sydalia.javaperf.javaagent.transformers.IBMClassFileTransformer;

import java.lang.instrument.Instrumentation;

/**
 * The java agent for the IBM jvm: instruments the classes that the jvm loads through the
 * {@link IBMClassFileTransformer}.
 */
public class IBMJavaAgent implements JavaAgent
{
  public void process(String agentArgs, Instrumentation inst)
  {
    // Only classes loaded after this call pass through the transformer.
    inst.addTransformer(new IBMClassFileTransformer(inst));
  }
}
