/*
 * Decides whether setup offers the "recovered-instance-id-enabled" question, and supplies the
 * permission check the other recovered-instance entries share. The question appears only on a
 * non-cluster install by a user with execute-administration rights on technology "IN". It also
 * needs no unmonitored same-name instance waiting to be reused, and at least one deleted instance
 * of this technology on the proxy.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryTierRecoveredInstanceEnabled extends CollectionEntryDetectOneField {
    
    public EntryTierRecoveredInstanceEnabled(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("detected-proxy-id");
    }

    protected String getRequiredField() throws PssInternalException {
        return "recovered-instance-id-enabled";
    }
    
    /**
     * Any failed condition returns false at once; the database lookups come last.
     */
    protected boolean isEnabled() throws PssInternalException {
        if (!super.isEnabled()) return false;
        if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) return false;
        if (getParameters().getParameterValueAsBooleanWithDefault("is-cluster", false)) return false;
        if (!hasPermissions(getParameters(), false)) return false;
        
        // priority is on the unmonitored one.
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        // An unmonitored match is offered directly by EntryTierRecoveredInstanceId, so this
        // question is suppressed.
        DbInstance unmonitored = EntryTierRecoveredInstanceId.getRecoveredUnmonitored(process);
        if (unmonitored != null) return false;
        
        I3DbQuery query = DbInstances.getDeletedInstances(process.getProxy(), process.getInstanceTechnology());
        // True as soon as the query yields a first row; no row values are read.
        return query.skipToNextRow();
    }
   
    @Override
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }
    
    /**
     * With mandatory true, a missing permission surfaces from verifyPermission and the method
     * returns true only on success. With false it just reports the permission as a boolean. The id
     * validator uses the throwing form; the detectors use the boolean form.
     */
    public static boolean hasPermissions(Parameters parameters, boolean mandatory) throws PssInternalException {
        int userId = parameters.getParameterValueAsInteger("login-user-id", true).intValue();
        User user = Users.getInstance().loadUserById(userId);
        Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
        Resource<?> resource = ResourceTypeTechnology.getInstance().getResourceById("IN");
        if (mandatory) {
            user.verifyPermission(permission, resource);
            return true;
        }   
        else {
            return user.hasPermission(permission, resource);
        }
    }
       
}
