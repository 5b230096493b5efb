/*
 * Validates a recovered instance id chosen for the install. The id counts only when the enabled
 * flag is not false, and the user must then hold the recovery permission. An id that maps to no
 * instance under the proxy is accepted. An id that maps to an existing instance is accepted only
 * for the unmonitored record matching this server, name and technology; otherwise error 17708
 * carries the technology, instance id and recovered id.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierRecoveredInstanceIdValidate extends CollectionEntryNoResponse {
    
    public EntryTierRecoveredInstanceIdValidate(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("instance-name");
        SetupProcessTier processAppTier = (SetupProcessTier) p;
        addScope(processAppTier.getInstanceServerNameParameterName());
        addScope("recovered-instance-id");
    }
    
    @Override
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }

    public static Integer getRecoveredInstanceId(Parameters parameters) throws PssInternalException {
        // A missing flag defaults to true, so an id supplied without the flag still counts.
        if (!parameters.getParameterValueAsBooleanWithDefault("recovered-instance-id-enabled", true)) return null;
        return parameters.getParameterValueAsInteger("recovered-instance-id", false);
    }

    @Override
    protected void execute() throws PssInternalException {
        Integer proxyInstanceId = getRecoveredInstanceId(getParameters());
        // With no id there is nothing to check; otherwise the permission check below throws if the
        // user lacks the recovery right.
        if (proxyInstanceId == null) return;
        
        // make sure user is allowed to use this id.
        EntryTierRecoveredInstanceEnabled.hasPermissions(getParameters(), true);

        DbProxy dbProxy = getSetupProcess().getProxy();
        DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, proxyInstanceId, false);
        // An id not held by any instance under this proxy is free to reuse.
        if (dbInstance == null) return;
        if (isAutoRecoverForUnmonitored(dbInstance)) return;
        
        InfraException e = new InfraException(17708, "delete the instance before using recovered id");
        e.setParameter("technology-code", dbInstance.getTechnologyCode());
        e.setParameter("instance-id", dbInstance.getId());
        e.setParameter("recovered-instance-id", proxyInstanceId.intValue());
        throw e;
    }
    
    /**
     * All four must hold: an unmonitored "db1" on "srv7" of the same technology passes when
     * installing db1 on srv7, but installing "db2" there fails.
     */
    private boolean isAutoRecoverForUnmonitored(DbInstance dbInstance) throws PssInternalException {
        if (dbInstance.getMonitored()) return false;
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        if (!dbInstance.getServer().getName().equals(process.getInstanceServerName())) return false;
        if (!dbInstance.getName().equals(process.getInstanceName())) return false;
        if (!dbInstance.getTechnologyCode().equals(process.getInstanceTechnology())) return false;
        return true;
    }

}
