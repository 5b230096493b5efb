package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.client.ADRuntimeException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;

import java.util.Date;

/**
 * Result of a legacy detector, held as a plain string.
 *
 */
public class LegacyDetectorResult implements ADExecutorResult
{
    private String m_resultStr;
    private Date   m_detectionEndTime;
    
    public LegacyDetectorResult(String str)
    {
        m_resultStr = str;
        // Records when the result was built, which is taken as the end of detection.
        m_detectionEndTime = new Date(System.currentTimeMillis());  
    }
    
    /**
     * @return Returns the detectionEndTime.
     */
    public Date getDetectionEndTime()
    {
        return m_detectionEndTime;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return m_resultStr;
    }

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.engine.ADExecutorResult#getResultStr()
	 */
	public String getResultStr()
	{
		return toString();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.engine.ADExecutorResult#getResultDetectorResponse()
	 */
	public DetectorResponse getResultDetectorResponse()
	{
		// Legacy results carry only text, so asking for a DetectorResponse always throws.
		throw new ADRuntimeException(1, "1005221", null, null);
	}
}
