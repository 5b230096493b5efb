/*
 * In install mode, stops setup of a tier instance that already exists on the chosen server. After
 * the proxy, instance name and instance server name are known, it loads the server and then the
 * instance by technology and name, and it throws error 11350 when both are found. Modes that allow
 * a rerun skip the check.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierInstanceAlreadyInstalled extends CollectionEntryNoResponse {

    public EntryTierInstanceAlreadyInstalled(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        addScope("detected-proxy-id");
        // The process must be a tier setup; the server scope name comes from it.
        SetupProcessTier processAppTier = (SetupProcessTier)setupProcess;
        addScope("instance-name");
        addScope(processAppTier.getInstanceServerNameParameterName());
    }

    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.DEPENDENCIES;
    }

    /**
     * Only install mode runs this check.
     */
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        if ((mode != null) && (mode instanceof SetupModeInstall)) {
            return true;
        }

        return false;
    }

    protected void execute() throws PssInternalException {
        // Rerun mode installs over an existing instance, so no error is raised.
        if (ServerOperationMode.produce (getParameters()).isAllowRerun()) {
            return;
        }
        
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        DbServer instanceServer = DbServer.loadByProxyAndName(process.getProxy(), process.getInstanceServerName(), true, false);
        // Without a server record there can be no instance on it, so the check passes.
        if (instanceServer == null) {
            return;
        }

        // The instance is looked up by server, the process's technology and name; no match means
        // the install may go on.
        if (DbInstance.loadByServerTechnologyAndName(instanceServer, process.getInstanceTechnology(), process.getInstanceName(), false, false) == null) {
            return;
        }
        
        InfraException e = new InfraException(null, "instance already installed");
        e.setErrorNumber(11350);
        throw e;
    }

}
