/*
 * Shifts all downtime rules by a number of hours given in the `offset` argument, running on the
 * main JVM as the calling user.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverDowntimeUpdate extends DriverRunThroughMainLocally
{

    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();

        getArguments().addValidArgument("offset");
    }

    protected void doWorkOnMainJvm() throws PssInternalException
    {

        int offset = getArguments().getArgumentAsInteger("offset", true);

        // Rules are loaded before the update. `updateOffest` receives milliseconds, so 2 hours
        // becomes 7,200,000. The product is `int` arithmetic, so offsets beyond about ±596 hours
        // wrap.
        DTRules rules = new DTRules(getUserId());
        rules.loadAll();

        // offset is given in hours
        rules.updateOffest(offset * 3600000);

    }

}
