package com.sydalia.pulse.pulsepoint.sampler.pdt;

import java.util.ArrayList;
import java.util.List;

/**
 * The planned downtime of one instance: its planned periods, and a refresh flag that is 1 while
 * the plan has to be (re)loaded and 0 once it is loaded. A new instance starts with flag 1.
 */
public class InstancePDT
{
    private String m_instanceId;
    private List<PDPeriod> m_downtimePlan = new ArrayList<PDPeriod>();
    private int m_refreshFlag = 1;

    public InstancePDT(String instanceId)
    {
        m_instanceId = instanceId;
    }

    public String getInstanceId()
    {
        return m_instanceId;
    }

    public int getRefreshFlag()
    {
        return m_refreshFlag;
    }

    public void setRefreshFlag(int refreshFlag)
    {
        m_refreshFlag = refreshFlag;
    }

    /**
     * Replaces the planned periods; a null plan leaves none.
     */
    public void setDowntimePlan(List<?> downtimePlan)
    {
        // A new list each time: earlier periods are dropped, and the caller's list is never kept.
        m_downtimePlan = new ArrayList<PDPeriod>();
        if (downtimePlan != null) {
            for (Object period : downtimePlan) {
                // Every element has to be a PDPeriod. Any other type throws ClassCastException
                // partway through, and the periods copied before it stay.
                m_downtimePlan.add((PDPeriod) period);
            }
        }
    }

    /**
     * @return true when the sample period overlaps a planned downtime period
     */
    public boolean isPlannedDowntime(PDPeriod samplePeriod)
    {
        // With no periods, nothing is planned downtime. The first overlap found decides the
        // answer.
        for (PDPeriod period : m_downtimePlan) {
            if (period.overlaps(samplePeriod)) {
                return true;
            }
        }
        return false;
    }
}
