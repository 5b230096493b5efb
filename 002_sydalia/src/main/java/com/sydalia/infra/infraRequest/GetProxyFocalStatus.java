/*
 * Reports the proxy status of the main infrastructure product as a CLI message. It marks the
 * current thread as the main thread, builds an agent on the main infrastructure's proxy, asks it
 * for its status and adds the resulting text to the action's messages.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiMessage;

public class GetProxyFocalStatus extends ProductCliAction
{

    public static final String REQUEST_TYPE = "in-get-proxy-focal-status";

    protected void doCli() throws PssInternalException
    {
        MainThread.setMainThread(true);

        Agent agent = new Agent(RegisteredProductInfrastructure.TYPE_MAIN.getProxy(), "IN", "FP");
        // The status is requested with a null argument, and its string form is appended to the
        // message text.
        UiMessage message = new UiMessage("The status is " + agent.getStatus(null));

        addMessage(message);
    }

    protected void verifyPermission() throws PssInternalException
    {
        // Only callers with the administrate-execute permission on the "IN" technology resource
        // pass this check.
        getUserPermissionsManager().verifyCompletePermission(ResourceTypeTechnology.getInstance(), "IN",new Permission[]{UserPermissionsManager.ADMINISTRATE_EXECUTE});        
    }
}
