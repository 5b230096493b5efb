/*
 * Checks, during a tier setup, that the logged-in user holds the install-administration permission
 * on whatever this run touches. On install the target is the instance technology, plus the named
 * environment when it already exists. Creating a missing environment or app tier is gated by the
 * execute-administration permission, either on technology resource "IN" or on the existing
 * environment. In every other mode the target is the instance already recorded in the process.
 * Failures surface either from verifyPermission or as an InfraException with error number 17656.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryTierPermissionsCheck extends CollectionEntryVerifierNoResponse {

    public EntryTierPermissionsCheck(SetupProcess p) throws PssInternalException {
        super(p, null);
        addScope("detected-proxy-id");
        addScope("login-user-id");
        addScope("environment-name");
        addScope("apptier-name");
    }

    /**
     * Returns true for every mode, so the check runs on install, upgrade and uninstall alike;
     * execute picks the branch by mode.
     */
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        return true;
    }

    protected void execute() throws PssInternalException {
        int userId = getParameters().getParameterValueAsInteger("login-user-id", true).intValue();
        User manager = Users.getInstance().loadUserById(userId);
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        if (process.getMode() instanceof SetupModeInstall) {
            // On install --> user will work on technology
            manager.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, 
                    ResourceTypeTechnology.getInstance().getResourceById(process.getInstanceTechnology()));
            
            // Runs after the technology check, so a user lacking technology permission fails there
            // before environment or tier rules are looked at.
            verifyPermittedInstallOnEnvironmentAndApptier(manager);
        }
        else {// On upgrade / uninstall --> user works on instance.
            // Upgrade and uninstall reuse the instance already recorded in the process, so the
            // check targets that one instance resource.
            int instanceId = process.getDbInstance().getId();
            manager.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, 
                    ResourceTypeInstance.getInstance().getResourceById(instanceId));            
        }
    }

    private void verifyPermittedInstallOnEnvironmentAndApptier(User manager) throws PssInternalException {
        String environmentName = getParameters().getParameterValue("environment-name", true);
        String apptierName = getParameters().getParameterValue("apptier-name", true);
        
        // A null result means the environment does not exist yet. The app tier is looked up only
        // inside an existing environment, so dbAppTier stays null both when the environment is new
        // and when only the tier is new.
        DbEnvironment dbEnvironment = DbEnvironment.loadByName(environmentName, false);
        DbAppTier dbAppTier = null;
        if (dbEnvironment != null) {
            dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, apptierName, false);
        }
        
        // The creation rights are checked before the install permission below, so a user who may
        // not create the environment or tier gets error 17656 first.
        if (!isPermittedEnvironmentAppTierAdd(manager, dbEnvironment, dbAppTier)) {
            InfraException e = new InfraException(null, "cannot add/remove env/apptier");
            e.setErrorNumber(17656);
            throw e;
        }
         
        // making sure the user have installation permission for this environment. 
        if (dbEnvironment != null) {
            // A new environment has no id to check; its creation was already covered by the
            // technology-level rule.
            manager.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, 
                                     ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId()));
        }
    }

    /**
     * Example: environment "prod" missing needs execute on technology "IN"; "prod" present but
     * tier "web" missing needs execute on environment "prod"; both present skips both branches.
     */
    private boolean isPermittedEnvironmentAppTierAdd(User manager, DbEnvironment dbEnvironment, DbAppTier dbAppTier) throws PssInternalException {
        if (dbEnvironment == null) {
            if (!manager.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE,
                    ResourceTypeTechnology.getInstance().getResourceById("IN"))) {
                return false;    
            } 
        }
        else if (dbAppTier == null) {
            //making sure user might have permissions to make install of the system components.
            if (!manager.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE,
                    ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId()))) {
                return false;
            } 
        }
        
        // When both the environment and the tier exist, nothing is created, so no extra permission
        // is required.
        return true;
    }
    
}
