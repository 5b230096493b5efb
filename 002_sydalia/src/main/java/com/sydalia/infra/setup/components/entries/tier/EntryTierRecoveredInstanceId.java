/*
 * Builds the table of instance ids an install can reuse and presets a default when auto-recovery
 * finds one. An unmonitored instance with the same proxy, server, technology and name becomes the
 * only row; otherwise every instance from RecoveredInstances is listed. handleDefaults fills the
 * enabled flag and the id together, but only when neither value was given. The static helpers are
 * shared with the enabled and validation entries.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierRecoveredInstanceId extends CollectionEntryDetectTable {
    public EntryTierRecoveredInstanceId(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("detected-proxy-id");
        addScope("setup-mode");
        addScope("instance-name");
        SetupProcessTier processAppTier = (SetupProcessTier) p;
        // The instance server parameter's name comes from the process rather than being fixed
        // here.
        addScope(processAppTier.getInstanceServerNameParameterName());
    }

    protected String getRequiredField() throws PssInternalException {
        return "recovered-instance-id";
    }

    protected void buildTable() throws PssInternalException {
        // Column names are set before the permission check, so the table is named even when it
        // stays empty.
        setNames(getRequiredField(), getRequiredField() + "-display");
        if (!EntryTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false)) return;
        
        // priority goes to unmonitored one.
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        DbInstance unmonitored = getRecoveredUnmonitored(process);        
        if (unmonitored != null) {
            // Row value is the translated id; the label for instance "db1" on server "srv7" reads
            // "db1 (srv7)".
            addRow(Integer.toString(unmonitored.getTranslatedId()), (process.getInstanceName() + " (" + process.getInstanceServerName() + ")"));
            return;
        }
        
        // else all recoverable.
        RecoveredInstances instances = new RecoveredInstances(getSetupProcess());
        while (instances.skipToNext()) {
            int instanceId = instances.getCurrentInstanceId();
            String instanceName = instances.getCurrentInstanceName();
            String instanceServerName = instances.getCurrentInstanceServer();
            addRow(Integer.toString(instanceId), (instanceName + " (" + instanceServerName + ")"));
        }
    }

    /**
     * Returns null when the server is unknown, the instance is unknown, or the instance is still
     * monitored; only an existing unmonitored record comes back.
     */
    public static DbInstance getRecoveredUnmonitored(SetupProcessTier process) throws PssInternalException {
        DbServer server = DbServer.loadByProxyAndName(process.getProxy(), process.getInstanceServerName(), true, false);
        if (server == null) return null;
        DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, 
                process.getInstanceTechnology(), process.getInstanceName(), true, false);
        if (instance == null) return null;
        if (instance.getMonitored()) return null;
        return instance;
    }
    
    protected boolean isEnabled() throws PssInternalException {
        if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) return false;
        if (!EntryTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false)) return false;
        return new RecoveredInstances(getSetupProcess()).skipToNext();
    }
 
    @Override
    protected void handleDefaults() throws PssInternalException {
        if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) return;
        if (!EntryTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false)) return;
        
        // A value already given as a parameter or default wins; auto-recovery never replaces it.
        if ((getParameters().getParameter("recovered-instance-id", false) != null || 
            getDefaults().getParameter("recovered-instance-id") != null)) {
            return;        
        }
        
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        String instanceName = process.getInstanceName();
        String instanceServer = process.getInstanceServerName();
        DbProxy dbProxy = process.getProxy();
        Integer recoveredId = getAutoRecoveredId(dbProxy, instanceName, instanceServer, process.getInstanceTechnology());
        if (recoveredId == null) return;
        // Both defaults are written only when the enabled flag has no default yet, so the flag and
        // the id stay consistent and an explicit flag choice is left alone.
        Parameter userEnableRecoverySettings = getDefaults().getParameter("recovered-instance-id-enabled");
        if (userEnableRecoverySettings == null) {
            getDefaults().setDefaultValue("recovered-instance-id-enabled", true);
            getDefaults().setDefaultValue("recovered-instance-id", recoveredId.intValue() );
        }
        
    }
    
    public static Integer getAutoRecoveredId(DbProxy dbProxy, String instanceName,
        String instanceServer, TechnologyCode technology) throws PssInternalException {
        
        // With the registry setting off, no translation lookup happens and null means nothing to
        // recover.
        if (!SetupRegistrySettings.getInstance().getSettingBoolean("auto-recover-instance-id")) return null;
        Integer mainId = DbInstance.getTranslation(dbProxy, instanceName, instanceServer, technology, false);
        return mainId;
    }

}
