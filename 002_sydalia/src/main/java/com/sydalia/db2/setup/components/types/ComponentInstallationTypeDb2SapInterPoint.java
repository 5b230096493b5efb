/*
 * Describes the SAP interpoint installation type, which keeps six SAP connection settings, one of
 * them an encrypted password, under interpoints/SAP in the instance's registry tree.
 * initRegistryParameters must run before copy, since copy reads the six fields it sets;
 * registryLoad and registryAdd both keep that order. registryLoad copies with install mode off and
 * the caller's LoadPasswords; registryAdd copies with install mode on and no LoadPasswords, then
 * syncs the instance path to the setup process's proxy. registryRemove deletes the interpoints/SAP
 * subtree, and isServerValid rejects every server.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDbSapInterPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDb2SapInterPoint extends ComponentInstallationTypeInterpoint
{
    /**
     * These fields are rebuilt by initRegistryParameters on each load or add, and stay null until
     * the first such call; each pairs a setting name with its registry path.
     */
    private RegistryParameter  m_sapSystem;
    private RegistryParameter  m_sapUser;
    private RegistryParameter  m_sapApplicationServer;
    private RegistryParameter  m_sapSystemNumber;
    private RegistryParameter  m_sapClientId;
    private RegistryParameterEncrypted m_sapPassword;
    
    public ComponentInstallationTypeDb2SapInterPoint()
    {
        super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SAP_INTER_POINT);
    }
    
    private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
    {
        // The cast ties this type to a SetupProcessTierWithCollector; any other process kind fails
        // here with a ClassCastException before any field is set.
        SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) setupProcess;
                        
        // Each path joins the instance path and a fixed suffix: for an instance path of /x, the
        // user setting lands at /x/interpoints/SAP/pss_sap_user.
        m_sapSystem = new RegistryParameter("db2-sap-system-name" ,getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_instance_name");
        m_sapUser = new RegistryParameter("db2-sap-user" ,getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_user");
        m_sapApplicationServer = new RegistryParameter("db2-sap-default-application-server", getInstanceRegistryPath(process) +"interpoints/SAP/pss_sap_server"); 
        m_sapSystemNumber = new RegistryParameter("db2-sap-system-number", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_service"); 
        m_sapClientId = new RegistryParameter("db2-sap-client-id"  ,getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_client");
        m_sapPassword  = new RegistryParameterEncrypted("db2-sap-encrypted-password", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_password",false);
    }
    
    private void copy(boolean installMode, SetupProcess setupProcess,LoadPasswords loadPasswords) throws PssInternalException
    {
        m_sapSystem.copy(setupProcess, installMode);
        m_sapApplicationServer.copy(setupProcess, installMode);
        m_sapSystemNumber.copy(setupProcess, installMode);
        m_sapUser.copy(setupProcess, installMode);
        // Only the password takes the LoadPasswords argument, which registryAdd passes as null.
        m_sapPassword.copy(setupProcess, installMode,loadPasswords);
        m_sapClientId.copy(setupProcess, installMode);        
    }
    
    private String getInstanceRegistryPath(SetupProcess process) throws PssInternalException
    {
        // The trailing slash lets callers append relative suffixes such as interpoints/SAP
        // directly.
        return RegisteredProductDb2.getInstanceRegistryPath(process) + "/";
    }
    
    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    @Override
    public void registryLoad(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
    {
        initRegistryParameters(setupProcess);
        copy(false, setupProcess,loadPasswords);
    }
    
    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        Installers installers = new Installers();

        installers.addInstaller(new InstallerDbSapInterPoint(setupProcess, componentInstallation));

        return installers;
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        return false;
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        initRegistryParameters(setupProcess);
        copy(true, setupProcess,null);
        QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(setupProcess), setupProcess.getProxy().getId(), false);
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        // Removes only the interpoints/SAP subtree under the instance path, which holds all six
        // settings written by registryAdd.
        RegistryWrapper.delete(getInstanceRegistryPath(setupProcess) + "interpoints/SAP", setupProcess);
    }

}
