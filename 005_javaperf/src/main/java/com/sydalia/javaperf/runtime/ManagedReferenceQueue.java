/*
 * Drains one shared reference queue on a daemon thread and calls release() on each reference the
 * collector enqueues there; start() and stop() swap the thread field under the instance lock, and
 * the loop exits once that field no longer names it.
 */
package com.sydalia.javaperf.runtime;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * Releases each {@link ManagedSoftReference} once the collector has cleared it, on a daemon
 * thread that runs between {@link #start()} and {@link #stop()}.
 */
public final class ManagedReferenceQueue implements Runnable
{
  public static ManagedReferenceQueue getInstance()
  {
    return instance;
  }

  private ManagedReferenceQueue()
  {
  }

  ReferenceQueue getReferenceQueue()
  {
    return referenceQueue;
  }

  public synchronized void start()
  {
    if (thread == null)
    {
      // A second start() while a thread runs does nothing.
      thread = new Thread(this, "ManagedReferenceQueue");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public synchronized void stop()
  {
    if (thread != null)
    {
      thread.interrupt();
      thread = null;
    }
  }

  public void run()
  {
    while (true)
    {
      synchronized (this)
      {
        // Checked on each pass, so a stopped or replaced thread exits here.
        if (thread != Thread.currentThread())
          return;
      }
      Reference reference;
      try
      {
        reference = referenceQueue.remove();
      }
      catch (InterruptedException stopped)
      {
        // The interrupt from stop() lands here; looping back reaches the check above, which
        // returns.
        continue;
      }
      try
      {
        ((ManagedReference)reference).release();
      }
      catch (Throwable ignored)
      {
        // A failing release is traced and not thrown, so the thread keeps draining.
        com.sydalia.javaperf.trace.TraceTrace.ignored(this, ignored);
      }
    }
  }

  private final ReferenceQueue referenceQueue = new ReferenceQueue();

  private Thread thread;

  private static final ManagedReferenceQueue instance = new ManagedReferenceQueue();
}
