/*
 * Handles a parameter whose registry form is converted by a pluggable ComplexParameterFormatter. A
 * DefaultComplexParamterFormatter is used unless setFormatter replaces it. Reads and writes of the
 * main path go through the formatter with the proxy-specific path, and the value reaches the setup
 * process as a ComplexParameter.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.formatters.ComplexParameterFormatter;
import com.sydalia.infra.setup.core.registry.formatters.DefaultComplexParamterFormatter;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegistryParameterComplex extends RegistryParameter
{
    private ComplexParameterFormatter m_formatter = new DefaultComplexParamterFormatter();

    public RegistryParameterComplex(String setupParameterName, String registryPath)
    {
        super(setupParameterName, registryPath);
    }
    
    public RegistryParameterComplex(String setupParameterName, String registryPath, String... additionalRegistryPaths)
    {
        super(setupParameterName, registryPath, additionalRegistryPaths);
    }

    public void setFormatter(ComplexParameterFormatter formatter)
    {
        m_formatter = formatter;
    }
    
    /**
     * Only this one-argument read is overridden. getFromRegistry(proxy, false) and
     * getFromRegistryWithDefault still do the plain string lookup from the base class.
     */
    @Override
    public String getFromRegistry(DbProxy proxy) throws PssInternalException
    {
        m_value = m_formatter.getFromRegistry(m_parameterName, RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy));
        return m_value;
    }
    
    @Override
    public void setToRegistry(DbProxy proxy) throws PssInternalException
    {
        // The override flag defaults to true here.
        setToRegistry(true, proxy);
    }
    
    public void setToRegistry(boolean override, DbProxy proxy) throws PssInternalException
    {
        m_formatter.setToRegistry(m_parameterName, m_value, RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy), override);

        for (String path: m_addtionalRegistryPaths)
        {
            // Each extra path gets the same value and override flag as the main path.
            m_formatter.setToRegistry(m_parameterName, m_value, path, override);
        }

    }
    
    @Override
    public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        process.getParameters().setParameter(new ComplexParameter(m_parameterName, m_value));
    }
}
