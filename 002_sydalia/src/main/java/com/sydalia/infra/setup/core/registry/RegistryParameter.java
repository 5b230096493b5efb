/*
 * Ties one setup parameter name to a registry path, plus optional extra paths, and copies a single
 * string value between the setup process parameters and QuickRegistry. Reads and writes use the
 * proxy-specific form of each path, unless getFromRegistry is told not to. The value read is
 * cached in m_value, and later setToRegistry or setToParameter calls write that cached value. copy
 * chooses the direction: install mode pushes parameters into the registry, otherwise the registry
 * value is pulled into the parameters. Subclasses change formatting or encryption by overriding
 * the individual get and set steps.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.LinkedList;

public class RegistryParameter
{
    protected String m_parameterName;
    protected String m_value;
    protected String m_registryPath;
    /**
     * setToRegistry writes these extra paths with the same value after the main path. Reads in
     * this class use only m_registryPath.
     */
    protected LinkedList<String> m_addtionalRegistryPaths = new LinkedList<String>();
        
    public RegistryParameter(String setupParameterName, String registryPath)
    {
        m_registryPath = registryPath;
        m_parameterName = setupParameterName;
    }

    public RegistryParameter(String setupParameterName, String registryPath, String... additionalRegistryPaths)
    {
        this(setupParameterName, registryPath);
        for (String path: additionalRegistryPaths)
        {
            m_addtionalRegistryPaths.add(path);
        }
    }
    
    public String getValue()
    {
        return m_value;
    }
    
    public void setValue(String value)
    {
        m_value = value;
    }
    
    /**
     * Any exception, not only a missing entry, yields null. If the lookup fails, m_value keeps its
     * previous content.
     */
    public String getFromRegistryIgnoreNotFound(DbProxy proxy) throws PssInternalException
    {
        try
        {
            return getFromRegistry(proxy);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public String getFromRegistry(DbProxy proxy) throws PssInternalException
    {
        return getFromRegistry(proxy, true);
    }
    
    public String getFromRegistry(DbProxy proxy, boolean getFromSpecific) throws PssInternalException
    {
        String path;
        if (getFromSpecific)
        {
            path = RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy);
        }
        else
        {
            path = m_registryPath;
        }
        m_value = QuickRegistry.getValue(path);
        return m_value;
    }
    
    public void deleteFromRegistry(SetupProcess process) throws PssInternalException
    {
        deleteFromRegistry(process.getProxy());
    }
    
    public void deleteFromRegistry(DbProxy proxy) throws PssInternalException
    {
        String path = RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy);
        QuickRegistry.delete(path);
    }
    
    /**
     * On failure the default is also stored in m_value, so a following setToParameter writes the
     * default.
     */
    public String getFromRegistryWithDefault(DbProxy proxy, String defaultValue) throws PssInternalException
    {
        try
        {
            m_value = QuickRegistry.getValue(RegistryProxySpecificFiles.changeToSpecificPath(m_registryPath, proxy));
        }
        catch (Exception e)
        {
            SetupLogger.getLogger().fine("ignoring error", e);
            m_value = defaultValue;
        }
        return m_value;
    }
    
    public String getFromParameters(SetupProcess process) throws PssInternalException
    {
        return getFromParameters(process, true);
    }
    
    public String getFromParameters(SetupProcess process, boolean mandatory) throws PssInternalException
    {
        String value = process.getParameters().getParameterValue(m_parameterName, mandatory);
        
        // A null value leaves m_value untouched. For an optional parameter, the placeholder text
        // also leaves m_value untouched, yet the raw value, placeholder included, is still
        // returned.
        if  (value != null)
            
            if ((!mandatory) && (value.equals("--- this field should be updated by the user ---")))
            {
                // do not set m_value, i.e., no changes to existing value
            }
            else
            {
                m_value = value;
            }
        return value;
    }
    
    public void setToRegistry(DbProxy proxy) throws PssInternalException
    {
        // The main path is written first, then the extras in the order they were given. Each write
        // goes through setValueToRegistry, so a subclass override applies to every path.
        setValueToRegistry(m_registryPath, proxy);
        for (String path: m_addtionalRegistryPaths)
        {
            setValueToRegistry(path, proxy);
        }
    }

    protected void setValueToRegistry(String path, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        QuickRegistry.setValue(path, m_value);
    }
    
    /**
     * loadPasswords is not used here; RegistryParameterEncrypted uses it.
     */
    public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        process.getParameters().setParameter(m_parameterName, m_value);
    }
    
    /* this methods returns true if the parameter needs to be filled every time and cannot rely on the value in registry
     */
    protected boolean getMustBeFilledEveryTime()
    {
        return false;
    }
    
    public void copyFromRegistryToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        // Dispatches to any subclass override of getFromRegistry. A failed lookup propagates
        // before anything is written to the parameters.
        getFromRegistry(process.getProxy());
        setToParameter(process, loadPasswords);
    }
    
    public void copyFromRegistryToParameterWithDefault(SetupProcess process, String defaultValue) throws PssInternalException
    {
        getFromRegistryWithDefault(process.getProxy(), defaultValue);
        setToParameter(process, null);
    }
    
    public void copyFromParameterToRegistry(SetupProcess process) throws PssInternalException
    {
        // Reads the parameter as mandatory, then writes the value to every registry path.
        getFromParameters(process);
        setToRegistry(process.getProxy());
    }
    
    public void copy(SetupProcess process, boolean installMode) throws PssInternalException
    {
        copy(process, installMode, null);
    }
    
    /**
     * The public two-argument copy always passes a null loadPasswords, which
     * RegistryParameterEncrypted rejects outside install mode.
     */
    protected void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
    {
        if (installMode)
        {
            copyFromParameterToRegistry(process);
        }
        else
        {
            copyFromRegistryToParameter(process, loadPasswords);
        }
    }

    public String getParameterName()
    {
        return m_parameterName;
    }

    public String getPath()
    {
        return m_registryPath;
    }
    
    /**
     * Returns null until a value has been loaded or set.
     */
    public String toString()
    {
        return getValue();
    }

}
