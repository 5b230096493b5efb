/*
 * Checks that the logged-in user holds ADMINISTRATE_INSTALL on the technology of the focal
 * product. The entry runs in every setup mode but checks only outside GUI mode.
 * checkFocalPermission is public and static, so other code can call it either to get a yes/no
 * answer or to have the check enforced through verifyPermission.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryFocalPermissionsCheck extends CollectionEntryVerifierNoResponse {

  public EntryFocalPermissionsCheck(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess, null);
    addScope("login-user-id");
  }

  @Override
  protected boolean runInMode(SetupMode setupModeImpl) throws PssInternalException {    
    return true;
  }

  @Override
  protected void execute() throws PssInternalException {
    SetupProcessIndepthFocal setupProcess = (SetupProcessIndepthFocal) getSetupProcess();
    // In GUI mode this entry makes no check.
    if (!setupProcess.isGuiMode()) {
      checkFocalPermission(setupProcess, true);
    }
  }

  public static boolean checkFocalPermission(SetupProcessIndepthFocal setupProcess, boolean mandatory) throws PssInternalException {
    // "login-user-id" is read as an integer, with true passed as the required flag.
    int loginUserId = setupProcess.getParameters().getParameterValueAsInteger("login-user-id", true);
    User user = Users.getInstance().loadUserById(loginUserId);
    // In non-mandatory mode the result of hasPermission is returned, so a missing permission gives
    // false.
    if (!mandatory) {
      return user.hasPermission(ResourceTypeTechnology.getInstance().getResourceById(setupProcess.getFocalProductCode().getTechnologyCode()),
          UserPermissionsManager.ADMINISTRATE_INSTALL);  
    }
    // In mandatory mode the method returns true once verifyPermission completes, so the outcome
    // depends on that call and not on the return value.
    user.verifyPermission(ResourceTypeTechnology.getInstance().getResourceById(setupProcess.getFocalProductCode().getTechnologyCode()),
        UserPermissionsManager.ADMINISTRATE_INSTALL);
    return true;
  }
}
