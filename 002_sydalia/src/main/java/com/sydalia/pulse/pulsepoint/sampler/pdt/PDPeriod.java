package com.sydalia.pulse.pulsepoint.sampler.pdt;

/**
 * A period of time, from its start to its end time in milliseconds, both included.
 */
public class PDPeriod
{
    private long m_startTime;
    private long m_endTime;

    public PDPeriod(long startTime, long endTime)
    {
        m_startTime = startTime;
        m_endTime = endTime;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    /**
     * Two periods overlap when each starts no later than the other ends.
     */
    public boolean overlaps(PDPeriod other)
    {
        // Both ends are included, so periods that only share an end point, such as [0, 10] and
        // [10, 20], overlap.
        return m_startTime <= other.m_endTime && other.m_startTime <= m_endTime;
    }

    public String toString()
    {
        return "[" + m_startTime + ", " + m_endTime + "]";
    }
}
