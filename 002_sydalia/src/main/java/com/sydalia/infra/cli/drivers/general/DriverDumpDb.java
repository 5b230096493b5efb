/*
 * Writes a database dump to an output file built from "db" and ".out", running on the main JVM.
 * The `main` argument picks the dump mode and defaults to true.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.db.manage.DbDump;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverDumpDb extends DriverRunThroughMainLocally
{

    protected void addValidArguments() throws PssInternalException
    {

        getArguments().addValidArgument("output-file");
        getArguments().addValidArgument("main");
    }

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        boolean isMain = getArguments().getArgumentAsBooleanWithDefault("main", true);
        
        // The false passed here is forwarded to `getOutputFile` together with the name parts.
        new DbDump(isMain, getOutputFile("db",".out", false)).dump();
    }

   

}
