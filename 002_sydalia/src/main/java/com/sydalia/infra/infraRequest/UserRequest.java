package com.sydalia.infra.infraRequest;

import org.jdom.Element;

/**
 * The user part of a global infra request.
 */
public class UserRequest
{
    private Element m_user;

    /**
     * The user element is kept as given, not copied.
     */
    public UserRequest(Element user)
    {
        m_user = user;
    }

    public Element getUser()
    {
        return m_user;
    }
}
