package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.detectors.DetectorResponse;

import java.util.Date;

/**
 * What an auto-discovery task hands back: the result text for the caller, and the detector
 * response where a java detector made one.
 */
public interface ADExecutorResult
{
    public String getResultStr();

    /**
     * This is present only where a java detector made a response. Otherwise only getResultStr
     * carries the result.
     */
    public DetectorResponse getResultDetectorResponse();

    public Date getDetectionEndTime();
}
