/*
 * Deletes each file in the `./infra/logger/c-logger/cache` directory of the chosen server, which
 * is reached through its proxy where required. Before deleting, it sends a registry sync request
 * to that server's proxy. Authentication and permission checks are off and previous versions are
 * allowed.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.RegistryProxySync;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

public class DriverCleanLoggerCache extends ScriptDriver
{
    protected boolean isPermissionsCheckRequired() throws PssInternalException
    {
        return false;
    }

    protected boolean isAuthenticationRequired() throws PssInternalException
    {
        return false;
    }

    protected boolean isPreviousVersionAllowed() throws PssInternalException
    {
        return true;
    }

    public void doWork() throws PssInternalException
    {

        // The server is chosen by the `server` and `proxy-alias` arguments registered below.
        DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);

        // Sync registry
        new RegistryProxySync(dbServer.getProxy().getId()).sendRequestToProxy();

        FilesHandler handler = new FilesHandler(dbServer);

        // The listing is taken once, before any delete. Each key of the file map is a name that is
        // appended to the directory path.
        for (String fileName : handler.listFiles("./infra/logger/c-logger/cache").getMapFiles().keySet())
        {

            // A failed delete only warns and moves on, so one file that can't be removed doesn't
            // stop the rest.
            try
            {
                handler.deleteFile("./infra/logger/c-logger/cache/" + fileName);
            }
            catch (Exception e)
            {
                CliLogger.warnToScreen("failed removing cache file " + fileName);
            }
        }

    }

    protected void addValidArguments() throws PssInternalException
    {

        getArguments().addValidArgument("server");
        getArguments().addValidArgument("proxy-alias");
        super.addValidArguments();

    }
}
