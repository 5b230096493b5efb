/*
 * Applies a license file named by the `license-file` argument and then sends the roles cache to
 * main. `doWork` first checks that it runs on the main server and that `verifyI3FP` passes, and
 * only then calls the static `applyLicense`. Callers of `applyLicense` directly skip those checks
 * and the `ADMINISTRATE_EXECUTE` permission the driver demands.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverApplyLicense extends ScriptDriver
{

    protected Permission getRequiredPermission() throws PssInternalException
    {

        return UserPermissionsManager.ADMINISTRATE_EXECUTE;
    }

    public void doWork() throws PssInternalException
    {

        MainInformation.verifyMainServer();

        String fileName = getArguments().getArgument("license-file", true);

        // Both checks throw before any license work, so a failed check leaves the license
        // untouched.
        new CommunicationVerifier().verifyI3FP();

        applyLicense(fileName);

    }

    public static void applyLicense(String fileName) throws PssInternalException
    {

        LicenseApplier licenseApplier = new LicenseApplier();
        licenseApplier.applyLicenseFile(fileName);
        // This is reached only when `applyLicenseFile` returns without throwing, so a failed apply
        // leaves the roles cache unsent.
        RolesCache.sendToMain();

    }

    protected void addValidArguments() throws PssInternalException
    {

        getArguments().addValidArgument("license-file");
        super.addValidArguments();
    }
}
