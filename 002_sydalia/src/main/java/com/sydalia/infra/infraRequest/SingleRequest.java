package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * One request of a global infra request. Its service attribute names the request class: a class
 * of this package (as Login or Events) or a full class name.
 */
public class SingleRequest extends AbsRequestBuilder
{
    private UserRequest      m_userRequest;
    private GlobalRequest    m_globalRequest;
    private AbsRequestHolder m_holder;

    public SingleRequest(UserRequest userRequest)
    {
        m_userRequest = userRequest;
    }

    public void setGlobalRequest(GlobalRequest globalRequest)
    {
        m_globalRequest = globalRequest;
    }

    /**
     * Creates the request class that the service attribute names.
     * @throws ClassNotFoundException no such request class: the caller falls back to the old requests
     */
    public void prepare(Element requestElement) throws Exception
    {
        // This sets the element on the builder first, so that theAtributes holds its attributes
        // before service is read.
        setRequest(requestElement);
        String service = theAtributes.getParameterValue("service", false);
        if (service == null)
        {
            throw new InfraException(null, "Bad infra request. the request doesn't contain service.");
        }
        // A service without a dot is a class of this package: "Login" becomes
        // com.sydalia.infra.infraRequest.Login. A service with a dot is taken as a full class
        // name.
        String className = service.indexOf('.') < 0 ? getClass().getPackage().getName() + "." + service : service;
        // The class needs an accessible no-argument constructor and must extend AbsRequestHolder,
        // otherwise this throws.
        m_holder = (AbsRequestHolder) Class.forName(className).newInstance();
        m_holder.setRequest(requestElement);
    }

    /**
     * Performs the request and echoes the request's attributes on its response.
     */
    @Override
    public Element perform() throws PssInternalException
    {
        Element response = m_holder.perform();
        prepareResponse(response);
        return response;
    }
}
