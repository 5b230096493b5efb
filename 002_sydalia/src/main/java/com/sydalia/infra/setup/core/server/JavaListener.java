/*
 * Switches a server's listener to the Java variant or back by sending a switch request, then
 * polling until the listener answers in the wanted mode. The server record is loaded once, by id,
 * in the constructor and supplies the name, full name, port and OS type for every step. Before
 * switching to Java, servers whose OS type requires it are checked for ulimit problems with an
 * in-ulimit request. The switch request tolerates failures other than a failed connect, since the
 * listener may stop while answering, and the polling step alone decides whether the switch
 * succeeded.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerUlimit;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayInputStream;

/** To switch a server's listener to java and back **/
public class JavaListener
{
    private DbServer m_server;

    public JavaListener(int serverId) throws PssInternalException
    {
        // The record is loaded once and not reloaded, so polling uses the name and port as they
        // were at construction.
        m_server = DbServer.loadById(serverId, true);
    }

    public void updateToJava() throws PssInternalException
    {
        // The ulimit check runs before anything is sent, so a failing check leaves the listener
        // unchanged.
        checkUlimit();
        sendRequestToSwitch("in-java-install");
        tryToConnectToServer(true);
    }

    private void checkUlimit() throws PssInternalException
    {
        if (!m_server.getOsType().isUlimitRequired())
        {
            return;
        }

        // The request body is a fixed placeholder string; only the message code matters.
        ClientData cd = new ClientData((new EnhancedString("dummy")).getInputStream());
		ClientRequestor cr = new ClientRequestor("in-ulimit", m_server.getFullName(), m_server.getPort());
        cd = cr.sendAndReceive(cd);
        String result = new EnhancedInputStream(cd.getReturnedInputStream()).loadToString();
        // A null message means the output showed no ulimit problem; otherwise the message itself
        // becomes the thrown exception.
        UiMessage message = AnalyzerUlimit.getUlimitError(result);
        if (message == null)
        {
            return;
        }

        throw new InfraException(message);
    }

    public void rollbackJava() throws PssInternalException
    {
        sendRequestToSwitch("in-java-rollback");
        tryToConnectToServer(false);
    }

    private void tryToConnectToServer(boolean requiredJava) throws PssInternalException
    {
        // The setting is added to currentTimeMillis, so it is a budget in milliseconds, e.g. 60000
        // allows about 30 probes 2 seconds apart.
        int timeOutMS = SetupRegistrySettings.getInstance().getSettingInt("convert-listener-script-timeout");
        long timeOutTime = System.currentTimeMillis() + timeOutMS;

        Throwable error = null;

        while (System.currentTimeMillis() < timeOutTime)
        {
            // Sleeping before each probe gives the listener time to restart; the last sleep can
            // overrun the deadline by up to 2 seconds.
            EnhancedTime.sleep(2000L);
            try
            {
                // A listener that is up but in the wrong mode makes the loop continue without
                // recording an error, so the final exception may carry an earlier cause or none.
                new CommunicationVerifier().verifyListener(m_server.getFullName(), m_server.getPort());
                boolean isJava = new ListenerIdCheck(m_server.getFullName(), m_server.getPort()).isJava();
                if (isJava != requiredJava)
                {
                    continue;
                }

                return;
            }
            catch (Exception e)
            {
                // Only the most recent failure is kept as the cause.
                error = e;
            }
        }

        String operation;
        if (requiredJava)
        {
            operation = "install";
        }
        else
        {
            operation = "uninstall";
        }

        // Reached only when the deadline passes without a matching listener; the message says
        // install or uninstall according to the wanted mode.
        InfraException e = new InfraException(error, "java listener " + operation + " on server (" + m_server.getName() + ") failed, listener did not start");
        e.setErrorNumber(17560);
        e.setParameter("server", m_server.getName());
        throw e;
    }

    private void sendRequestToSwitch(String switchMessageCode) throws PssInternalException
    {
        try
        {
            // prepare request data
            ClientData cd = new ClientData(new ByteArrayInputStream("dummy".getBytes("UTF-8")));

    		// create request
    		ClientRequestor cr = new ClientRequestor(switchMessageCode, m_server.getFullName(), m_server.getPort());
            // A separate registry timeout for the switch request itself, distinct from the polling
            // budget.
            cr.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));

    		// send content
    		cd = cr.sendAndReceive(cd);

    		// verify result
    		new EnhancedInputStream(cd.getReturnedInputStream()).copyTo(null);
        }
        catch (Exception e)
        {
            // Only connection failures abort the switch; any other exception, including one raised
            // while reading the answer, is logged at fine level and the caller goes on to poll.
            if (CommunicationConnectException.isConnectError(e))
            {
                throw new InfraException(e, "cannot connect to server (" + m_server.getFullName() + ")");
            }
            SetupLogger.getLogger().fine("This exception might happen since we stop the listener", e);
        }
    }
}
