package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import org.jdom.Element;

/**
 * Holds one infra request element and performs it.
 */
public abstract class AbsRequestHolder
{
    protected static Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);

    /**
     * The request element
     */
    protected Element m_request;

    public AbsRequestHolder()
    {
    }

    public void setRequest(Element request) throws Exception
    {
        m_request = request;
    }

    /**
     * @return the request element this holder performs
     */
    public Element getAllRequests()
    {
        return m_request;
    }

    /**
     * Performs the request. The base logs the request; subclasses call it first and build the response.
     */
    public Element perform() throws PssInternalException
    {
        logger.finer("Performing infra request " + getClass().getName());
        // The base returns null. A subclass must build and return its own response, because
        // SingleRequest passes the result on to prepareResponse.
        return null;
    }
}
