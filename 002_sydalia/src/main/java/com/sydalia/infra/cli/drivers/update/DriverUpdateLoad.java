/*
 * Loads updates from the zip archive named by the "zip-file" argument. The file is handed to an
 * UpdateLocalLoader constructed with a null argument.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.update.core.load.UpdateLocalLoader;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverUpdateLoad extends DriverRunThroughMainLocally
{
    
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("zip-file");
    }
    
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        String zipName = getArguments().getArgument("zip-file",true);
        new UpdateLocalLoader(null)
                .loadUpdatesZip(zipName);
    }
}
