/*
 * Driver that, depending on the required type argument, either executes the selected action items
 * or marks them as performed. The items come from getActionItems, inherited from
 * DriverActionItemList, so the same user and argument filters apply. When executing, the CLI
 * parameters are passed through, and after either action the changes are synced to all proxies.
 * The permission check is turned off, but authentication still applies.
 */
package com.sydalia.infra.cli.drivers.actionitem;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Map;

/**
 * This script handles the selected action items: either runs them ('run')
 * or marks them as performed ('performed'), according to the 'type' argument.
 */
public class DriverActionItemHandle extends DriverActionItemList {
    public static final String TYPE_RUN = "run";
    public static final String TYPE_PERFORMED = "performed";

    protected void doWorkOnMainJvm() throws PssInternalException {
        String type = getArguments().getArgument("type", true);
        boolean automatic;
        // equals is case-sensitive, so any other spelling of run or performed stops the run before
        // any items are loaded.
        if (type.equals(TYPE_RUN))
            automatic = true;
        else if (type.equals(TYPE_PERFORMED))
            automatic = false;
        else
            throw new InfraException(null, "type can be " + TYPE_RUN + " or " + TYPE_PERFORMED);

        // The CLI parameters are copied into a fresh Parameters that only the execute path uses.
        Map<String, String> cliParameters = (new CliParameters(getArguments())).getParameters();
        Parameters parameters = new Parameters();
        for (String name : cliParameters.keySet()) {
            parameters.setParameter(name, cliParameters.get(name));
        }

        ActionItems items = getActionItems();
        // With no matching items the method returns early, so the proxy sync does not run.
        if (items.getSize() == 0) {
            CliLogger.infoToScreen("No action items exist");
            return;
        }

        if (automatic)
            items.invokeExecute(false, null, UiLanguage.DEFAULT, getUserId(), parameters);
        else
            items.invokePerformed(false, null, UiLanguage.DEFAULT, getUserId(), false);

        //	Sync the changes to all proxies
        SyncProxy.syncToAllProxies(false, false, false);
    }

    /**
     * Adds parameter and type, then super adds the list driver's filter and output names along
     * with those of its base.
     */
    public void addValidArguments() throws PssInternalException {
        getArguments().addValidArgument("parameter");
        getArguments().addValidArgument("type");
        super.addValidArguments();
    }


    /**
     * Only the permission check is disabled; authentication stays required through the base
     * default.
     */
    protected boolean isPermissionsCheckRequired() throws PssInternalException {
        return false;
    }
}
