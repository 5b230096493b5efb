package com.sydalia.infra.informer.core;

/**
 * An informer task that failed and is kept for a rerun, with when it first failed and when it
 * was last rerun (as the Infra DB holds the times).
 */
public class FailureAgent
{
 private InformerAgentTask m_informerAgentTask;
 private String m_failureCreationTime;
 private String m_lastRerunTime;

 /**
  * The times are kept as the text the Infra DB gave. Nothing here parses or checks them.
  */
 public FailureAgent(InformerAgentTask informerAgentTask, String failureCreationTime, String lastRerunTime)
 {
  m_informerAgentTask = informerAgentTask;
  m_failureCreationTime = failureCreationTime;
  m_lastRerunTime = lastRerunTime;
 }

 public InformerAgentTask getInformerAgentTask()
 {
  return m_informerAgentTask;
 }

 public String getFailureCreationTime()
 {
  return m_failureCreationTime;
 }

 public String getLastRerunTime()
 {
  return m_lastRerunTime;
 }
}
