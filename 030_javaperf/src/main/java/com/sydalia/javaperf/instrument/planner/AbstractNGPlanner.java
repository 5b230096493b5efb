/*
 * Base for planners that keep a reference to an NGPlannerBasedInstrumenter, supplied after
 * construction through the setter, and reach the invocation type resolver through it; until the
 * setter runs, both protected getters return null.
 */
package com.sydalia.javaperf.instrument.planner;

abstract class AbstractNGPlanner implements NGPlanner {
    private NGPlannerBasedInstrumenter ngplannerBasedInstrumenter;

    protected AbstractNGPlanner() {
    }

    protected final NGPlannerBasedInstrumenter getNGPlannerBasedInstrumenter() {
        return ngplannerBasedInstrumenter;
    }

    public void setNGPlannerBasedInstrumenter(NGPlannerBasedInstrumenter ngplannerBasedInstrumenter) {
        this.ngplannerBasedInstrumenter = ngplannerBasedInstrumenter;
    }

    protected final InvocationTypeResolver getInvocationTypeResolver() {
        InvocationTypeResolver invocationTypeResolver = null;
        // Copied into a local so the null check and the call see the same reference.
        NGPlannerBasedInstrumenter ngplannerBasedInstrumenter = this.ngplannerBasedInstrumenter;
        if (ngplannerBasedInstrumenter != null) {
            invocationTypeResolver = ngplannerBasedInstrumenter.getInvocationTypeResolver();
        }

        return invocationTypeResolver;
    }
}
