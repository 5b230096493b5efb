/*
 * Copies a user-defined report from a source environment and app tier to a destination environment
 * and app tier, as the calling user. The five names are read from parameters built from the
 * command-line arguments, and each is requested with the required flag set. The permission check
 * is turned off, and no permission or resource is declared.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.foresight.reports.UserDefinedReport;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;

public class DriverCopyForesightUdr extends ScriptDriver
{

    /**
     * These strings are the parameter keys read in `doWork`.
     */
    private static final String SOURCE_ENVIRONMENT = "source-environment";
    private static final String SOURCE_APPTIER = "source-apptier";
    private static final String SOURCE_REPORT = "source-report";
    private static final String DESTINATION_ENVIRONMENT = "destination-environment";
    private static final String DESTINATION_APPTIER = "destination-apptier";
    

    @Override
    public void doWork() throws PssInternalException
    {
        // Values come from parameters built from the arguments, not from the arguments directly.
        Parameters parameters = getParameters(getArguments());
        String sourceEnvironment = parameters.getParameterValue(SOURCE_ENVIRONMENT, true);
        String sourceApptier = parameters.getParameterValue(SOURCE_APPTIER, true);
        String sourceReport = parameters.getParameterValue(SOURCE_REPORT, true);
        String destinationEnvironment = parameters.getParameterValue(DESTINATION_ENVIRONMENT, true);
        String destinationApptier = parameters.getParameterValue(DESTINATION_APPTIER, true);

        // The copy itself is done by `UserDefinedReport`, and `getUserId()` passes along the
        // invoking user.
        new UserDefinedReport(
                sourceEnvironment,
                sourceApptier,
                sourceReport,
                destinationEnvironment,
                destinationApptier, 
                getUserId())
                    .copy();
        
        
    }

    /**
     * With the check off, the null permission and null resource below are returned in place of
     * real requirements.
     */
    @Override
    protected boolean isPermissionsCheckRequired()
    {
        return false;
    }

    @Override
    protected Permission getRequiredPermission() throws PssInternalException
    {
        return null;
    }

    @Override
    protected Resource<?> getRequiredResource() throws PssInternalException
    {
        return null;
    }

}
