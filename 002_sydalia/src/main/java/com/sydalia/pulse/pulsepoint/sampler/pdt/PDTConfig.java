package com.sydalia.pulse.pulsepoint.sampler.pdt;

/**
 * The settings of the planned downtime module, in minutes: how far back and ahead the plan is
 * loaded, and how often it is checked for changes, normally and after a failed check.
 */
public class PDTConfig
{
    private long m_historyTimePeriod;
    private long m_futureTimePeriod;
    private long m_regularCheckChangesInterval;
    private long m_inFailureCheckChangesInterval;

    /**
     * The values are kept as given, in minutes, with no check that they are positive and no
     * conversion to the milliseconds that PDPeriod uses.
     */
    public PDTConfig(long historyTimePeriod, long futureTimePeriod, long regularCheckChangesInterval,
            long inFailureCheckChangesInterval)
    {
        m_historyTimePeriod = historyTimePeriod;
        m_futureTimePeriod = futureTimePeriod;
        m_regularCheckChangesInterval = regularCheckChangesInterval;
        m_inFailureCheckChangesInterval = inFailureCheckChangesInterval;
    }

    public long getHistoryTimePeriod() { return m_historyTimePeriod; }

    public long getFutureTimePeriod() { return m_futureTimePeriod; }

    public long getRegularCheckChangesInterval() { return m_regularCheckChangesInterval; }

    public long getInFailureCheckChangesInterval() { return m_inFailureCheckChangesInterval; }
}
