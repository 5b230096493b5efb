/*
 * Checks, while defaults are being prepared, that a server about to be installed is fit for
 * installation and reachable, and when the secured protocol is chosen, verifies its communication
 * crypt and restarts it. The entry is never mandatory. It takes part only when the server port
 * field is also in scope. All checks are skipped when setup is already installed on that server.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerCheckMainAndProxy;
import com.sydalia.infra.setup.core.server.ServerRestarter;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Check and install the server crypt if needed.
 */
public class EntryServerPing extends CollectionEntryDetectOneField
{
    /**
     * Kept apart from m_util because isInstalledOnServer and verifyServerAvailable take the raw
     * prefix rather than a built field name.
     */
    private String m_prefix;
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerPing(SetupProcess setupProcess, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
        m_prefix = optionalPrefix;
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean logIfNeeded) throws PssInternalException
    {
        // Without a port in scope there is nothing to connect to, so the entry drops out before
        // the parent scope check runs.
        if (!m_util.isScopeExists(this, "server-machine-port-", logIfNeeded))
        {
            return false;
        }
        return super.isScopeExist(logIfNeeded);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-ping-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // An existing installation needs none of the checks below.
        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
        {
            return;
        }
        String name = m_util.getServerFullName(this);
        int port = m_util.getServerPort(this);

        ServerCheckMainAndProxy checkMainAndProxy = new ServerCheckMainAndProxy(getSetupProcess().getProxy(), name, port);
        // Proxy and main-server checks come first, before the availability check that follows.
        checkMainAndProxy.verifyOkForInstallation(false);

        EntryServerVerifyConnectionWithUser.verifyServerAvailable(getSetupProcess(), m_prefix);

        // An absent flag gives null, which the test below treats like false, so encryption is only
        // checked when secured is explicitly true.
        Boolean secured = getParameters().getParameterValueAsBoolean(m_util.getParameterName(this, "server-machine-secured-protocol-"), false);
        if (secured != null && secured)
        {
            verifyCommunicationEncryption(name, port);
        }
    }

    /**
     * Tries verification in install mode first, then without it. If the install-mode attempt
     * throws a PssInternalException, the second attempt runs. Any exception that escapes, from the
     * second attempt or a non-PssInternalException from the first, is wrapped in error 17368.
     * Success on either attempt returns normally.
     */
    private void verifyCommunicationEncryption(String serverName, int serverPort) throws PssInternalException
    {
        try
        {
            try
            {
                // first try in install mode
                verifyAndRestart(serverName, serverPort, true);
            }
            catch (PssInternalException e)
            {
                // then try without install mode
                verifyAndRestart(serverName, serverPort, false);
            }
        }
        catch (Exception e)
        //if both failed, go out with wrong encryption 
        {
            InfraException infraException = new InfraException(e, "wrong encryption - run extract command");
            infraException.setErrorNumber(17368);
            throw infraException;
        }
    }

    /**
     * The restart runs only after verifyServerCrypt returns without throwing, so a failed check
     * never restarts the server. The server name is passed for both name arguments.
     */
    private void verifyAndRestart(String serverName, int serverPort, boolean installMode) throws PssInternalException
    {
        NewServer newServer = new NewServer(serverName, serverName, serverPort, installMode, "./infra/listener/etc/crypt");
        newServer.verifyServerCrypt();
        ServerRestarter restarter = new ServerRestarter(serverName, serverName, serverPort, installMode);
        restarter.restart();
    }
}
