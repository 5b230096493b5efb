package com.sydalia.infra.infraRequest;

/**
 * Id and description of the infra request that is being handled.
 */
public class RequestMetaDataHolder
{
    /**
     * Both fields stay null until their setters are called.
     */
    private String m_requestID;
    private String m_requestDescription;

    public void setRequestID(String requestID)
    {
        m_requestID = requestID;
    }

    public void setRequestDescription(String requestDescription)
    {
        m_requestDescription = requestDescription;
    }
}
