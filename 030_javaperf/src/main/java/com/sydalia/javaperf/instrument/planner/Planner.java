package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;

import java.io.PrintWriter;

/** Implementation controls aspects of method instrumentation produced by the engine.
  */
public interface Planner {
    /** Check if enabled
      */
    boolean isEnabled();

    /** Updates the ClassPlan of the given context for the given class.
      * @return true if the plan was updated
      */
    boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle);

    /** Dumps this Object to a given PrintWriter
      */
    public void dumpOn(PrintWriter out);

    /** Dumps this Object to a given PrintWriter
      */
    public void dumpOn(PrintWriter out, String indent);
}
