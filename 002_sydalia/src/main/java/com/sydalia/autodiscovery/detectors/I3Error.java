package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds an error occurred at i3 side.
 */
public class I3Error
{
    private String m_errorCode;
    private String m_description;
    private Map<String,String> m_errorParams;
    private ADException m_exception;

    /**
     * Creates an I3Error with an error code, description and the error parameters.
     *
     * @param errorCode The error code.
     * @param description The error description.
     * @param params The error parameters.
     */
    public I3Error(String errorCode, String description, Map<String,String> params)
    {
        this(errorCode, description, params, null);
    }

    /**
     * Creates an I3Error with an error code, description, the error parameters
     * and the Exception occurred at I3.
     *
     * @param errorCode The error code.
     * @param description The error description.
     * @param params The error parameters.
     * @param exception The error exception.
     */
    public I3Error(String errorCode, String description, Map<String,String> params, ADException exception)
    {
        m_errorCode = errorCode;
        m_description = description;
        // The map is stored as given, not copied, so addErrorParam also changes the caller's map.
        m_errorParams = params;
        m_exception  = exception;
    }

    /**
     * Returns the error code.
     *
     * @return The error code.
     */
    public String getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Returns error description.
     *
     * @return The error description.
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Returns all error parameters.
     *
     * @return The error parameters.
     */
    public Map<String, String> getErrorParams()
    {
        return m_errorParams;
    }

    /**
     * Returns the error exception.
     *
     * @return The error exception.
     */
    public ADException getException()
    {
        return m_exception;
    }

    /**
     * Adds error parameter.
     *
     * @param paramName The parameter name.
     * @param paramValue The parameter value.
     */
    public void addErrorParam(String paramName, String paramValue)
    {
        // The map is created lazily, so a null params argument still accepts parameters later.
        if(m_errorParams == null)
            m_errorParams = new HashMap<String, String>();

        m_errorParams.put(paramName, paramValue);
    }

    /**
     * Returns the error in string formant.
     *
     * @return The error in string format.
     */
    public String toString()
    {
        // Null fields print as "null". The exception message is added only when an exception is
        // set.
        String rc = "Error code:" + m_errorCode + " Description:" + m_description;
        if(m_exception != null)
            rc += " exception:" + m_exception.getMessage();
        return rc;
    }
}
