package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.ServerCheckMainAndProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * Waits for the server listener to start and verifies the proxy may install on it,
 * offering retry, abort and (optionally) ignore to the user.
 */
public class ServerAutomaticWaitForStartupLoop extends GuiInteractiveWrapperStandardLog {

    /**
     * Full server name and listener port used both for waiting and for the proxy check.
     */
    private String m_serverFullName;
    private int m_serverPort;
    private DbProxy m_dbProxy;

    public ServerAutomaticWaitForStartupLoop(String serverFullName, int serverPort, GuiApi gui, DbProxy dbProxy) throws PssInternalException {
        super(gui, SetupLogger.getLogger());
        setIncludeRetry(true);
        setIncludeAbort(true);
        // The ignore option is offered only when the general-ignore setting allows it.
        setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

        m_serverFullName = serverFullName;
        m_serverPort = serverPort;
        m_dbProxy = dbProxy;
    }

    @Override
    protected void doUnsafeProcess() throws PssInternalException {
        // wait for server to be up
        ListenerStartupWait wait = new ListenerStartupWait(m_serverFullName, m_serverPort, true, getGuiApi(), false);
        wait.setInstall(true);
        wait.waitForStartup();

        // verify that this proxy is allowed to install on the server
        ServerCheckMainAndProxy check = new ServerCheckMainAndProxy(m_dbProxy, m_serverFullName, m_serverPort);
        check.verifyOkForInstallation(false);
    }

    @Override
    protected void handleSkipIgnore(PssInternalException e) throws PssInternalException {
        // nothing to do when the error is ignored
    }

}
