package com.sydalia.autodiscovery.shared.session;

/**
 * Helper class for handling ITL protocol
 */
public class Protocol
{
    /**
     * Full name of the protocol class name
     */
    String  m_protocolClassName;

    /**
     * Is the protocol is secured
     */
    boolean m_secured;

    /**
     * The class name is the full name of a session class. toString gives, for example, "class
     * name: a.b.SSHSession isSecured:true", and it is used when listing the available sessions.
     */
    public Protocol(String i_className, boolean i_isSecured)
    {
        m_protocolClassName = i_className;
        m_secured = i_isSecured;
    }

    /**
     * @return the protocolClassName
     */
    public String getProtocolClassName()
    {
        return m_protocolClassName;
    }

    /**
     * @param i_protocolClassName
     *            the protocolClassName to set
     */
    public void setProtocolClassName(String i_protocolClassName)
    {
        this.m_protocolClassName = i_protocolClassName;
    }

    /**
     * @return the isSecured
     */
    public boolean isSecured()
    {
        return m_secured;
    }

    /**
     * @param i_isSecured
     *            the isSecured to set
     */
    public void setSecured(boolean i_isSecured)
    {
        m_secured = i_isSecured;
    }

    /**
     * @return the protocol data to string
     * for logging
     */
    public String toString()
    {
        return new StringBuffer().append("class name: ").append(m_protocolClassName)
            .append(" isSecured:").append(m_secured).toString();
    }
}
