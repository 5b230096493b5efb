/*
 * Declares a planner that can be given an NGPlannerBasedInstrumenter.
 */
package com.sydalia.javaperf.instrument.planner;

public interface NGPlanner extends Planner {
    public void setNGPlannerBasedInstrumenter(NGPlannerBasedInstrumenter instrumenter);
}
