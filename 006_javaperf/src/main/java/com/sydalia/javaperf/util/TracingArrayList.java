/*
 * An ArrayList subclass whose four add methods write DEBUG trace output around the insert and then
 * delegate to ArrayList. Each log entry before the insert names the element's class and the size
 * before the change, and attaches the caller's stack trace. A second entry after the insert gives
 * the new size. One static Trace keyed on this class is shared by all instances, and each log call
 * first checks that DEBUG is enabled.
 */
package com.sydalia.javaperf.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Collection;

public class TracingArrayList extends ArrayList {
  /**
   * Fixed version id so serialized lists stay readable across builds of this class.
   */
  static final long serialVersionUID = 134985764137L;

  private static Trace trace = Trace.getInstance(TracingArrayList.class);

  public TracingArrayList() {
    super();
  }

  public TracingArrayList(Collection c) {
    super(c);
  }

  public TracingArrayList(int initialCapacity) {
    super(initialCapacity);
  }

  public boolean add(Object o) {
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      try {
        // Throwing and catching a fresh Exception captures the current call stack, so the log
        // shows who called add. It never leaves this block.
        throw new Exception("Logging stack trace of TracingArrayList.add(Object)");
      }
      catch(Throwable e) {
        // Null elements log as "null" instead of throwing on getClass(). The size read here is the
        // size before the insert.
        trace.log(TraceLevel.DEBUG, "Adding " + (o == null ? "null" : o.getClass().getName()) + " to TracingArrayList (list size before: " + size() + "): " + o, e);
      }
      }
    boolean result = super.add(o);

    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, "TracingArrayList size after add: " + size());
    }
    return result;
  }

  /**
   * The index must be in 0..size(). Otherwise super.add throws IndexOutOfBoundsException after the
   * pre-insert entry was already logged.
   */
  public void add(int index, Object o) throws IndexOutOfBoundsException {
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      try {
        throw new Exception("Logging stack trace of TracingArrayList.add(int, Object)");
      }
      catch(Throwable e) {
        trace.log(TraceLevel.DEBUG, "Adding " + (o == null ? "null" : o.getClass().getName()) + " to TracingArrayList at index " + index + " (list size before: " + size() + "): " + o, e);
      }
    }
    super.add(index, o);
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, "TracingArrayList size after add: " + size());
    }
  }

  public boolean addAll(Collection c) {
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      try {
        throw new Exception("Logging stack trace of TracingArrayList.addAll(Collection)");
      }
      catch(Throwable e) {
        // With DEBUG on, a null collection throws NullPointerException here, at c.getClass(),
        // before super.addAll runs.
        trace.log(TraceLevel.DEBUG, "Adding " + c.getClass().getName() + " to TracingArrayList (list size before: " + size() + "): " + c, e);
      }
      }
    boolean result = super.addAll(c);

    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, "TracingArrayList size after addAll: " + size());
    }
    return result;
  }

  /**
   * The inserted elements shift later elements right. Only the size after the call is logged, not
   * their new positions.
   */
  public boolean addAll(int index, Collection c) {
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      try {
        throw new Exception("Logging stack trace of TracingArrayList.addAll(index, Collection)");
      }
      catch(Throwable e) {
        trace.log(TraceLevel.DEBUG, "Adding " + c.getClass().getName() + " to TracingArrayList at index " + index + " (list size before: " + size() + "): " + c, e);
      }
    }
    boolean result = super.addAll(index, c);
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, "TracingArrayList size after addAll: " + size());
    }
    return result;
  }
}
