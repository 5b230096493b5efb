package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

/**
 * Check the user has permission to install this machine.
 */
public class EntryServerPermissionsCheck extends CollectionEntryVerifierNoResponse
{
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param prefix              prefix if needed
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerPermissionsCheck(SetupProcess setupProcess, String prefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess, null);
        addScope("detected-proxy-id");
        addScope("login-user-id");
        m_util = new ServerEntryUtil(prefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        return true;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Only a non-server process may skip the permission check, and only when a listener for
        // this server name already exists under the proxy.
        if (!(getSetupProcess() instanceof SetupProcessServer))
        {
            // if machine already exists no extra permissions needed to install technology
            if (RegisteredProductInfrastructure.containsListener(getSetupProcess().getProxy(), m_util.getServerName(this), true))
            {
                return;
            }
        }

        // Passing true makes the login user id required here, so the unboxing to int cannot meet a
        // null.
        int userId = getParameters().getParameterValueAsInteger("login-user-id", true);
        User user = Users.getInstance().loadUserById(userId);
        // The install permission is checked against the "IN" technology resource; a missing
        // permission ends the entry with the exception this call throws.
        user.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,
                ResourceTypeTechnology.getInstance().getResourceById("IN"));
    }
}
