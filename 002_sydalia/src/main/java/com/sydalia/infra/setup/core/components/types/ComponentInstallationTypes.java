/*
 * Registry of component types keyed by their product-installation code, used to map a database
 * installation or a pair of codes back to its type. Lookups by string rebuild that key with a
 * hyphen, matching ComponentInstallationType.getCode. The mandatory flag chooses between returning
 * null and throwing InfraException for a missing entry.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashMap;

public class ComponentInstallationTypes
{
    private HashMap<String, ComponentInstallationType> m_types;
    
    public ComponentInstallationTypes()
    {
        m_types = new HashMap<>();
    }
    
    /**
     * A later type with the same code replaces the earlier one.
     */
    public void addType(ComponentInstallationType componentInstallationType)
    {
        m_types.put(componentInstallationType.getCode(), componentInstallationType);
    }
    
    /**
     * Entries from the other collection overwrite ones here with equal codes, and both collections
     * then hold the same type objects.
     */
    public void addTypes(ComponentInstallationTypes componentInstallationTypes)
    {
        m_types.putAll(componentInstallationTypes.m_types);
    }
    
    /**
     * There is no mandatory flag here: an unknown product and installation pair returns null.
     */
    public ComponentInstallationType getType(DbInstallation installation) throws PssInternalException
    {
        String code = ComponentInstallationType.getCode(
                installation.getProduct().getProductCode(),
                installation.getType().getInstallationCode());
        return m_types.get(code);
    }
    
    public ComponentInstallationType getType(ProductCode productCode, InstallationCode installationCode, boolean mandatory) throws PssInternalException
    {
        return getType(productCode.getCode(), installationCode.getCode(), mandatory);
    }
    
    public ComponentInstallationType getType(String productCode, String installationCode, boolean mandatory) throws PssInternalException
    {
        String code = new StringBuffer()
            .append(productCode)
            .append("-")
            .append(installationCode).toString();
        return getType(code, mandatory);
    }
    
    public ComponentInstallationType getType(String code, boolean mandatory) throws PssInternalException
    {
        ComponentInstallationType res = m_types.get(code);
        if ((mandatory) && (res == null))
            throw new InfraException(null, "invalid installation type " + code);
        
        return res;
    }
    
    /**
     * Upper-cases the input, then scans every registered type and returns the first
     * InstallationCode whose equals accepts the string. HashMap order decides which type is
     * checked first. With no match it returns null, or throws when mandatory is set.
     */
    public InstallationCode produceInstallation(String installationCode, boolean mandatory) throws PssInternalException
    {
        installationCode = EnhancedString.upper(installationCode);
        
        for (ComponentInstallationType installationType: m_types.values())
        {
            InstallationCode candidate = installationType.getInstallationCode();
            
            if (candidate.equals(installationCode))
                return candidate;
        }
        
        if (!mandatory)
            return null;
        
        throw new InfraException(null, "installation code (" + installationCode + ") not found");
    }
    
    /**
     * Returns the map's live values view, so later addType calls show through it and removals from
     * it change this registry.
     */
    public Collection<ComponentInstallationType> getAll()
    {
        return m_types.values();
    }

    public boolean contains(ComponentInstallationType type)
    {
        // containsValue scans all entries, so this check is linear in the number of registered
        // types.
        return m_types.containsValue(type);
    }
}
