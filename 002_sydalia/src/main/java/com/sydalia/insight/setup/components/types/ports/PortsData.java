/*
 * Collects ports keyed by port number and checks them against another set; each port number found
 * in both is validated as a pair.
 */
package com.sydalia.insight.setup.components.types.ports;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class PortsData
{
    private HashMap<Integer,PortData> m_ports = new HashMap<Integer,PortData>();

    public void addPort(int i_port,boolean i_IsWeb, int i_instance)
    {
        // Adding the same port number a second time replaces the earlier entry.
        m_ports.put(i_port,new PortData(i_port,i_IsWeb,i_instance));
    }

    public void validate(PortsData i_dbPorts) throws PssInternalException
    {
        for (int l_port : m_ports.keySet())
        {
            PortData l_newPort = m_ports.get(l_port);
            // Reads the other set's map directly; ports absent there are skipped, so only shared
            // numbers reach PortData.validate.
            PortData l_usedPort = i_dbPorts.m_ports.get(l_port);
            if(l_usedPort == null)
                continue;
            l_newPort.validate(l_usedPort);
        }
    }

    public void addPorts(PortsData i_ports)
    {
        // Entries from i_ports overwrite any entries here with the same port number.
        m_ports.putAll(i_ports.m_ports);
    }


}
