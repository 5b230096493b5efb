package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;

/**
 * Provides common functionality for request builders. <br>
 * 
 */
public abstract class AbsRequestBuilder extends AbsRequestHolder
{
    /**
     * The attributes of the request
     */
    protected Parameters theAtributes;

    protected boolean singleNoWrap = false;

    public AbsRequestBuilder()
    {
        super();
    }

    /**
     * Sets the request attribute and initiates the request identifiers
     * 
     * @param request -
     *            request
     * @throws java.lang.Exception -
     *             error
     */
    public void setRequest(org.jdom.Element request) throws java.lang.Exception
    {
        m_request = request;
        // Every attribute of the request element becomes a parameter, and prepareResponse later
        // echoes them back.
        theAtributes = getRequestIdentifiers(m_request);
        // singleNoWrap stays off unless the request sets it to YES
        String singleNoWrapTmp = theAtributes.getParameterValue("singleNoWrap", false);
        // The value is upper-cased before comparing, so "yes" and "Yes" also enable it. Any other
        // value leaves the current setting.
        if (singleNoWrapTmp != null && com.sydalia.shared.util.string.EnhancedString.upper(singleNoWrapTmp).equals("YES"))
        {
            singleNoWrap = true;
        }
    }

    /**
     * Returns the attributes of the request as parameters.
     * Override this method only if ypou need to add additional information to the base response.
     * 
     * @param requestElement -
     *            request
     * @return parameters - additional identifiers
     * @throws java.lang.Exception -
     *             error
     */
    protected Parameters getRequestIdentifiers(org.jdom.Element requestElement) throws java.lang.Exception
    {
    	Parameters identifiers = new Parameters();
        Iterator<?> attributes = requestElement.getAttributes().iterator();
        org.jdom.Attribute attribute;
        while (attributes.hasNext())
        {
        	attribute = (org.jdom.Attribute) attributes.next();
            if (attribute != null)
            {
                identifiers.setParameter(attribute.getName(), attribute.getValue());
            }
        }
        return identifiers;
    }

    /**
     * Puts the identifiers into the response, so that this is not part of the part that each request implements.
     * 
     * @param response -
     *            response.
     * @exception PssInternalException -
     *                Failure.
     */
    public void prepareResponse(org.jdom.Element response) throws PssInternalException
    {
        // Requires setRequest first, since theAtributes is null until then. Same-named attributes
        // already on the response are overwritten.
        Iterator<String> names = theAtributes.getParameters().keySet().iterator();
        String name;

        while (names.hasNext())
        {
            name = names.next();
            response.setAttribute(name, theAtributes.getParameterValue(name, true));
        }
    }
}
