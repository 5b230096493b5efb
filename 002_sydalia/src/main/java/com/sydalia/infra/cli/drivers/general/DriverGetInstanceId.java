/*
 * Reports the id of an instance found by server, technology and instance name. If the instance is
 * in the database it is reported as installed. Otherwise it is reported as deleted when a
 * translation remains for it. If neither is found, the command fails with "instance not located".
 * The work runs through main from any proxy, and the driver is allowed from a non-I3FP machine.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverGetInstanceId extends DriverRunThroughMainFromAnyProxy
{

    protected void addValidArguments() throws PssInternalException
    {

        Arguments arguments = getArguments();

        // `proxy-alias` and `server` together let `getServerByArgumentUsingProxyIfRequired` pick
        // the server.
        getArguments().addValidArgument("proxy-alias");
        arguments.addValidArgument("server");
        arguments.addValidArgument("technology");
        arguments.addValidArgument("instance-name");
        super.addValidArguments();
    }

    protected boolean isAllowedFromNonI3fpMachine()
    {
        return true;
    }

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        Arguments arguments = getArguments();

        DbServer server = arguments.getServerByArgumentUsingProxyIfRequired(false, true);
        String technology = arguments.getArgument("technology", true);
        String instanceName = arguments.getArgument("instance-name", true);
        // The technology argument is a text value, and `produceTechnology` converts it to the code
        // used for the lookups below.
        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);

        doWork(server, technologyCode, instanceName);
    }

    private void doWork(DbServer server, TechnologyCode technologyCode, String instanceName) throws PssInternalException

    {
        // The installed case reports `getTranslatedId()`, the same kind of id the deleted case
        // reports from the translation.
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(server, technologyCode, instanceName, true,
                false);

        if (dbInstance != null)
        {
            CliLogger.infoToScreen("Instance id " + dbInstance.getTranslatedId() + " is installed");

            return;
        }

        // not installed: look for a translation left by a deleted instance
        Integer translatedId = DbInstance.getTranslation(server.getProxy(), instanceName, server.getName(),
                technologyCode, true);

        // The translation lookup uses the server's proxy, the instance name, the server name and
        // the technology, so a match must agree on all four.
        if (translatedId != null)
        {
            CliLogger.infoToScreen("Instance id " + translatedId + " is deleted");
            return;
        }

        // The exception has no cause because neither lookup threw. Both simply returned null.
        throw new InfraException(null, "instance not located");

    }
}
