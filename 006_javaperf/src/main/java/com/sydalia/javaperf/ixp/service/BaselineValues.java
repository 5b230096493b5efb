/*
 * Stores three totals that the constructor sets together and each setter replaces one at a time.
 * Nothing here subtracts them, compares them or checks their sign, so a caller that rebuilds a
 * baseline must set all three.
 */
package com.sydalia.javaperf.ixp.service;

/**
 * The totals of a caller at the last baseline reset, from which its figures since then are
 * counted.
 */
public class BaselineValues {

    private long baselineInvocationCount;

    private long baselineResponseTime;

    private long baselineWorkTime;

    /**
     * All three arguments are long, so the order count, response time, work time is not checked by
     * the compiler: swapped arguments compile without error.
     */
    public BaselineValues(long invocationCount, long responseTime, long workTime) {
        this.baselineInvocationCount = invocationCount;
        this.baselineResponseTime = responseTime;
        this.baselineWorkTime = workTime;
    }

    public long getBaselineInvocationCount() {
        return baselineInvocationCount;
    }

    /**
     * Only the count changes; the two times keep their earlier values.
     */
    public void setBaselineInvocationCount(long baselineInvocationCount) {
        this.baselineInvocationCount = baselineInvocationCount;
    }

    public long getBaselineResponseTime() {
        return baselineResponseTime;
    }

    public void setBaselineResponseTime(long baselineResponseTime) {
        this.baselineResponseTime = baselineResponseTime;
    }

    public long getBaselineWorkTime() {
        return baselineWorkTime;
    }

    public void setBaselineWorkTime(long baselineWorkTime) {
        this.baselineWorkTime = baselineWorkTime;
    }
}
