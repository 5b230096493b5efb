/*
 * Measures whether a server can take a test upload within a configured time; the check runs only
 * in GUI mode. It can first confirm the server is up, then shows a progress message and runs a
 * TransferRateCheckWorker in its own thread, waiting for it to finish. A timeout becomes a "server
 * is slow" error numbered 17556, carrying the required speed; any other failure is rethrown
 * unchanged.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

public class TransferRateCheck extends GuiInteractiveWrapperStandardLog
{
    private DbServer m_server;
    private boolean m_checkServer;
    
    public TransferRateCheck(GuiApi guiApi, DbServer server)
    {
        super(guiApi,SetupLogger.getLogger());
        m_server = server;
        m_checkServer = true;
    }
    
    protected void doUnsafeProcess() throws PssInternalException
    {
        if (!GuiApi.isGuiMode(getGuiApi()))
        {//rate check runs only in gui mode
            return;
        }

        if (m_checkServer)
        {
            // Ignore is switched off just for the server-up check and switched back on afterwards,
            // so only the rate check itself allows it.
            setIncludeIgnore(false);
            CheckServerUp checkServer = new CheckServerUp(getGuiApi(), m_server);
            checkServer.invoke();
            setIncludeIgnore(true);
        }
        
        UiMessage progressMessage = new UiMessage(17555);
        progressMessage.setParameter("server",m_server.getName());
        GuiApiProgress.updateProgressMessage(getGuiApi(), progressMessage);

        TransferRateCheckWorker worker = new TransferRateCheckWorker(m_server);
        worker.start("rate_" + m_server.getName());
        try
        {
            worker.waitUntilCompleteOrTimeout();
        }
        catch (PssInternalException pssException)
        {
            // Only an exception marked with the timed-command timeout key is translated;
            // everything else propagates as it is.
            if (pssException.getInternalData(ThreadTimedCommand.TIMEOUT_ERROR) == null)
            {
                throw pssException;
            }
            // The required speed comes from the worker's configured size and timeout, rendered as
            // readable byte-size text for the message.
            String requiredSpeed = UiByteSize.getText(worker.getRequiredSpeedPerSecond());            
            InfraException exception = new InfraException(pssException,"server is slow");
            exception.setErrorNumber(17556);
            exception.setParameter("server", m_server.getName());
            exception.setParameter("required", requiredSpeed);
            throw exception;
        }


    }
    
    public void setCheckServer(boolean checkServer)
    {
        m_checkServer = checkServer;
    }

    /**
     * Empty on purpose, so a skip or ignore choice adds no handling of its own here.
     */
    protected void handleSkipIgnore(PssInternalException pssException) throws PssInternalException
    {
    }
}
