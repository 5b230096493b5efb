package com.sydalia.infra.downtime;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread at a time change the downtime rules and calendar.
 */
public class DTMonitor
{
  private static final ReentrantLock m_lock = new ReentrantLock();

  public static void enterCritical()
  {
    m_lock.lock();
  }

  public static void leaveCritical()
  {
    // Must be called by the thread that entered, once per enterCritical.
    m_lock.unlock();
  }
}
