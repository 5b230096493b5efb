/*
 * Sends informer requests that describe one installed instance, for install, uninstall and edit
 * (sent as REINSTALL). The parameters come from the database: the installation of the component,
 * then the server found by name on the proxy, then the instance found by server, technology and
 * name. In uninstall mode they are built once, in the constructor, and every inform reuses them.
 * In other modes each inform call rebuilds them with its own work mode. An install that reuses a
 * recovered instance id also looks up the previous main id and sends a second, REUSE-INSTANCE-ID
 * request.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

public class InstallerInstanceInformer extends InstallerComponent
{
    private static final int TIME_FOR_INSTANCE_INFORM = 1;
    private InformerParameters m_parameters;
    /**
     * Stays null unless this is an install with a recovered instance id; when set, it is sent as
     * previous-main-instance-id.
     */
    private Integer m_previousIdInMain = null;

    public InstallerInstanceInformer(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
        // Runs before getPreviousMainInstanceId, so the uninstall parameters are built while
        // m_previousIdInMain is still null; isRecoverInstanceId would return false in this mode
        // anyway.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
        {
            // on uninstall the parameters are initialized up front
            initializeParameters("UNINSTALL");
        }

        getPreviousMainInstanceId();
    }
    
    private void getPreviousMainInstanceId() throws PssInternalException
    {
        // This guard also makes sure the recovered id is non-null, so the unboxing into int below
        // cannot throw.
        if (!isRecoverInstanceId()) return;

        int idInProxy = EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());
        m_previousIdInMain = getPreviousMainId(idInProxy, getSetupProcess().getProxy());
    }

    public static Integer getPreviousMainId(int idInProxy, DbProxy dbProxy) throws PssInternalException
    {
        // Looks up, by proxy and the recovered id, a deleted instance's main id; the result may be
        // null, which leaves the extra parameter out.
        Integer prevMainId = DbInstance.getDeletedMainId(dbProxy, idInProxy);
        return prevMainId;
    }

    private void initializeParameters(String workMode) throws PssInternalException
    {
        DbProxy dbProxy = getSetupProcess().getProxy();
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, true);
        String instanceName = ((SetupProcessTier)getSetupProcess()).getInstanceName();
        String serverName = ((SetupProcessTier)getSetupProcess()).getInstanceServerName();
        TechnologyCode technologyCode = ((SetupProcessTier)getSetupProcess()).getInstanceTechnology();
        // The server is resolved by name on the current proxy, and the instance by that server,
        // its technology and its name.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, true, true);
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, technologyCode, instanceName, true, true);
        m_parameters = getParameters(dbInstance, dbInstallation, workMode, m_previousIdInMain);
    }
    
    private boolean isRecoverInstanceId() throws PssInternalException
    {
        // recovering the instance-id is only relevant for install
        if (!(getSetupProcess().getMode() instanceof SetupModeInstall)) return false;
        
        // A null recovered id means the install got a fresh id, as the id allocation installer
        // does, so there is no earlier instance to report.
        if (EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters()) == null) return false;
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doInstall() throws PssInternalException
    {
        inform("INSTALL");
        
        // also inform that a recovered instance id is reused
        if (isRecoverInstanceId())
        {
            // This call rebuilds the same parameters but with this work mode, so two separate
            // requests are sent for one install.
            inform("REUSE-INSTANCE-ID");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doUninstall() throws PssInternalException
    {
        inform("UNINSTALL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doEdit() throws PssInternalException
    {
        inform("REINSTALL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Both priorities run after the commit, so the request reports the state the setup has
        // already saved.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall) return InstallerPriority.POST_COMMIT_UNINSTALL_INFORM;

        return InstallerPriority.POST_COMMIT_INSTALL_INFORM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return TIME_FOR_INSTANCE_INFORM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_INSTANCE_INFORM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_INSTANCE_INFORM;
    }

    /**
     * sends an inform request with the instance parameters
     */
    public void inform(String workMode) throws PssInternalException
    {
        // on uninstall the parameters were already initialized in the ctor
        if (!(getSetupProcess().getMode() instanceof SetupModeUninstall)) initializeParameters(workMode);

        // Each inform uses a new requestor holding a single request and sends it at once, without
        // batching across calls.
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(m_parameters);
        requestor.send();
    }

    public static InformerParameters getParameters(DbInstance dbInstance, DbInstallation dbInstallation, String workMode, Integer previousIdInMain) throws PssInternalException
    {
        DbServer instanceServer = dbInstance.getServer();
        // The constructor takes the product code, installation type code, technology code,
        // instance name, server name, an unused null slot, proxy id and work mode, in that order.
        InformerParameters m_parameters = new InformerParameters(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode(), dbInstance.getTechnologyCode().getCode(), dbInstance.getName(),
                instanceServer.getName(), null, instanceServer.getProxy().getId(), workMode);

        // send the translated instance id
        m_parameters.addFreeParameter("instance-id", dbInstance.getTranslatedId());

        m_parameters.addFreeParameter("instance-admin-mode", "none");
        
        // For example, a recovered id of 12 whose deleted record has main id 40 adds
        // previous-main-instance-id 40; a null value adds nothing.
        if (previousIdInMain != null) m_parameters.addFreeParameter("previous-main-instance-id", previousIdInMain.intValue());
        
        return m_parameters;
    }
}
