package com.sydalia.infra.informer.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

/**
 * The threads that inform the agents, as the infrastructure's "informer" task pool in the
 * registry sets them; started on first use.
 */
public class InformerTaskPool
{
 private static InformerTaskPool m_instance = null;

 private TaskPoolInterface m_taskPool;

 public static synchronized InformerTaskPool getInstance() throws PssInternalException
 {
  if (m_instance == null)
   m_instance = new InformerTaskPool();
  return m_instance;
 }

 private InformerTaskPool() throws PssInternalException
 {
  m_taskPool = new TaskPoolFactory("IN").loadFromRegistry("informer");
  // The pool is started once, in the constructor. getInstance is synchronized, so only one pool is
  // loaded and started.
  m_taskPool.start();
 }

 public TaskPoolInterface getTaskPool()
 {
  return m_taskPool;
 }
}
