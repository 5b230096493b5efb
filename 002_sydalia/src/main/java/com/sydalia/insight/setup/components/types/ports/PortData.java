package com.sydalia.insight.setup.components.types.ports;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A network port that an instance is monitored on; web ports may be shared by web instances.
 */
public class PortData
{
    private int m_port;
    private boolean m_isWeb;
    private int m_instance;

    public PortData(int i_port, boolean i_isWeb, int i_instance)
    {
        m_port = i_port;
        m_isWeb = i_isWeb;
        m_instance = i_instance;
    }

    /**
     * Fails when i_usedPort, the same port number, belongs to another instance, unless both are
     * web ports.
     */
    public void validate(PortData i_usedPort) throws PssInternalException
    {
        // The caller must pass a PortData for the same port number, because numbers are not
        // compared here. An instance reusing its own port never conflicts.
        if (i_usedPort.m_instance == m_instance)
            return;
        // Both ports must be web ports. A web port against a non-web port still conflicts.
        if (m_isWeb && i_usedPort.m_isWeb)
            return;
        // For example, web port 8080 of instance 3 against a non-web 8080 of instance 5 throws
        // "port 8080 is already monitored by instance 5".
        InfraException l_exception = new InfraException(null, "port " + m_port + " is already monitored by instance " + i_usedPort.m_instance);
        l_exception.setParameter("port", m_port);
        l_exception.setParameter("instance-id", i_usedPort.m_instance);
        throw l_exception;
    }
}
