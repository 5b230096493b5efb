package com.sydalia.javaperf.javaagent.agents;

import com.sydalia.javaperf.javaagent.transformers.DefaultClassFileTransformer;

import java.lang.instrument.Instrumentation;

/**
 * The default precise java agent: instruments the classes that the jvm loads through the
 * {@link DefaultClassFileTransformer}.
 */
public class DefaultJavaAgent implements JavaAgent
{
  public void process(String agentArgs, Instrumentation inst)
  {
    // Registered without retransformation, so only classes loaded after this call pass through the
    // transformer.
    inst.addTransformer(new DefaultClassFileTransformer(inst));
  }
}
