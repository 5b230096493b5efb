/*
 * Holds one listed service's name, init file path and start name, as parsed by
 * ServicesControl.getServices. equals and hashCode use only the name, so two entries with the same
 * name are equal whatever their other fields hold.
 */
package com.sydalia.infra.services.core;

public class ServiceData
{
    private String m_serviceName;

    private String m_serviceInitFile;

    private String m_serviceStartName;

    public ServiceData(String serviceName, String serviceInitFile, String serviceStartName)
    {
        m_serviceName = serviceName;
        m_serviceInitFile = serviceInitFile;
        m_serviceStartName = serviceStartName;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public String getServiceInitFile()
    {
        return m_serviceInitFile;
    }

    public String getServiceStartName()
    {
        return m_serviceStartName;
    }

    public boolean equals(Object obj)
    {
        return m_serviceName.equals(((ServiceData)obj).m_serviceName);
    }

    public int hashCode()
    {
        return m_serviceName.hashCode();
    }
}
