package com.sydalia.pulse.pulsepoint.sampler.pdt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the planned downtime of instances from the focal point.
 */
public interface PDRetrieverServices
{
    /**
     * @return the planned periods of each instance within the given period
     */
    public HashMap<String, ArrayList<PDPeriod>> getDowntimePlan(long periodStart, long periodEnd, ArrayList<String> instances) throws PDQueryFailedException;

    /**
     * @return the instances whose plan within the given period changed since fromTime
     */
    public ArrayList<String> getChangedInstances(long periodStart, long periodEnd, long fromTime, ArrayList<String> instances) throws PDQueryFailedException;
}
