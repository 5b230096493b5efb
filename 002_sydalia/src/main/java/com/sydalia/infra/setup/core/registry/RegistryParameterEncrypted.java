/*
 * Handles a password parameter that is kept encrypted. From the setup parameters it takes the
 * password in encrypted form. Toward the registry it decrypts the cached value and re-encrypts it
 * with encrypt. Toward the process it decrypts it and re-encrypts it with encryptI3Internal,
 * handing the result to LoadPasswords when one is given. The cached value must be accepted by
 * decrypt, whether it came from the registry or from the parameters.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

public class RegistryParameterEncrypted extends RegistryParameter
{
    /**
     * Passed to LoadPasswords.loadPassword to say whether the password must be entered on every
     * run.
     */
    private boolean m_mustBeFilledEveryTime;
    public RegistryParameterEncrypted(String setupParameterName, String registryPath, boolean mustBeFilledEveryTime)
    {
        super(setupParameterName, registryPath);
        m_mustBeFilledEveryTime = mustBeFilledEveryTime;
    }

    @Override
    protected boolean getMustBeFilledEveryTime()
    {
        return m_mustBeFilledEveryTime;
    }
    
    @Override
    public String getFromParameters(SetupProcess process) throws PssInternalException
    {
        // The parameter is always read as mandatory, and the encrypted form is what gets cached.
        m_value = process.getParameters().getPasswordParameterValueAsEncrypted(m_parameterName, true);
        return m_value;
    }
    
    public String getValueDecrypted() throws PssInternalException
    {
        return new I3Encrypt().decrypt(getValue());
    }

    @Override
    public void setToParameter(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        String valueClear = getValueDecrypted();
        String valueEncrypted = new I3Encrypt().encryptI3Internal(valueClear);
        // With no loader the encrypted value is set directly. With a loader, the loader also
        // receives the must-be-filled flag.
        if (loadPasswords == null)
        {
            process.getParameters().setParameter(m_parameterName, valueEncrypted);
        }
        else
        {
            loadPasswords.loadPassword(process.getParameters(), m_parameterName, valueEncrypted, getMustBeFilledEveryTime());
        }
    }
    
    @Override
    protected void setValueToRegistry(String path, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        QuickRegistry.setValue(path, new I3Encrypt().encrypt(getValueDecrypted()));
    }
    
    @Override
    public void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
    {
        // Fails before any registry access when reading without a loader. Because of this, the
        // inherited public two-argument copy, which passes null, works here only in install mode.
        if ((! installMode) && (loadPasswords == null))
        {
            throw new InfraException(null, "load password must be specified");
        }
        super.copy(process, installMode, loadPasswords);
    }
}
