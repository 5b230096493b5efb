/*
 * Prepares the selected servers for the requested updates. After the permission check it builds
 * the manager, notifies with true and runs doWorkWrapped. If prepareForRestart returns a nonzero
 * timeout, the install restart is triggered and restartAndWait polls until main is back. A prepare
 * request carrying the manager's XML and the user id is then sent, and the reply says whether
 * pre-update action items were written. The closing notify runs in finally.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.requests.apply.RequestRestartComplete;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLAnswerException;

import java.net.SocketException;

import org.jdom.Element;

public class DriverUpdatePrepare extends DriverUpdateGetManagerAndSetServers
{
    
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("skip-collision-check");
    }
    
    /**
     * The work is not redirected to the main JVM.
     */
    protected boolean isRedirectToMainJvmRequired()
    {
        return false;
    }
    
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        int userId = getUserId();
        Update.verifyPermissions(userId, false);

        UpdateManager manager = getManager();

        manager.parallelNotify(null, true);

        try
        {
            doWorkWrapped(manager, userId);
        }
        finally
        {
            // A failing closing notify is logged and swallowed. An exception thrown inside finally
            // would replace one already thrown by doWorkWrapped, and would also fail a prepare
            // that had finished.
            try
            {
                manager.parallelNotify(null, false);
            }
            catch(Exception e)
            {
                //just log and ignore
                CliLogger.getLogger().warning("1000020", "notify failed, ignoring", null, e);
            }
        }
    }

    private void doWorkWrapped(UpdateManager manager, int userId) throws PssInternalException
    {
        boolean skipCollision = getArguments().getArgumentAsBooleanWithDefault("skip-collision-check",false);
        
        // Zero means no restart is needed. Any other value is a millisecond budget, which
        // restartAndWait adds to the current time.
        long restartTimeout = manager.prepareForRestart(null, skipCollision);

        Element response;

        if (restartTimeout != 0l)
        {
        	// Order matters here: restartInstall runs first, then the restart request carries the
        	// restart id of the applied updates.
        	manager.restartInstall(null);
            restartAndWait(restartTimeout, manager.getAppliedUpdates(null).getRestartId());
        }

        response = sendPrepareRequest(manager, userId);

        // A missing action-items-file child means no pre-update items were produced; otherwise it
        // holds the path where they are saved.
        String outputFile = response.getChildText("action-items-file");

        if (outputFile == null)
        {
            CliLogger.infoToScreen("No pre-update action items required");
        }
        else
        {
            CliLogger.infoToScreen("Pre-update action items required");
            CliLogger.infoToScreen("output will be saved to " + outputFile);
        }
    }

    private Element sendPrepareRequest(UpdateManager manager, int userId) throws PssInternalException
    {
        // This request is addressed to "/main", while the restart requests below give only the
        // service name.
        Requestor requestor = new Requestor("in-update-simple", "/main");

        // The element only wraps the payload; the manager XML and login-user-id are sent as its
        // children.
        Element data = new Element("dummy");
        data.addContent(manager.toXml());
        data.addContent(new Element("login-user-id").setText(Integer.toString(userId)));

        requestor.addRequest("prepare-from-cli", data);
        requestor.sendRequests();
        return requestor.getFirstResponse();
    }

    /**
     * Sends restart-start, pauses 5 s, then tries restart-complete once per second until one
     * attempt succeeds or the deadline passes.
     */
    private void restartAndWait(long restartTimeout, UpdateId updateId) throws PssInternalException
    {
        CliLogger.infoToScreen("Restarting i3 FocalPoint");
        try
        {
            Requestor requestor = new Requestor("in-update-simple");

            Element data = new Element("root");
            data.addContent(new Element("update-id-from-cli").setText(updateId.toString()));

            requestor.addRequest("restart-start", data);
            requestor.sendRequests();
        }
        catch(Exception e)
        {
            // Error answers from the server are rethrown; any other failure of the restart-start
            // request is logged at config level and the wait continues.
            if(e instanceof XMLAnswerException)
            {
                throw (XMLAnswerException)e;
            }
            //other errors are logged and ignored
            CliLogger.getLogger().config("1001345",e);
        }

        // just to be sure that restart has
        // started, give it a time
        EnhancedTime.sleep(5000);

        // The deadline is counted after the 5 s pause, so the total wait is about restartTimeout
        // plus 5 s. For example, 600000 ms allows 10 minutes of polling after the pause.
        long ttl = System.currentTimeMillis() + restartTimeout;

        boolean ok = false;

        // Each pass sleeps 1 s before trying, so the first restart-complete attempt comes about 6
        // s after restart-start.
        while (System.currentTimeMillis() <= ttl)
        {
            EnhancedTime.sleep(1000);

            try
            {
                Requestor requestor = new Requestor("in-update-simple");
                requestor.addRequest("restart-complete");
                requestor.sendRequests();
                ok = true;
                break;
            }
            catch(Exception e)
            {
                // not connected error is our way to detect that server is not up
                // however if we do get an answer and it is error, we can check around and throw the error
                if(!CommunicationConnectException.isConnectError(e)
                        && !(PssInternalException.getFirstCause(e) instanceof SocketException))
                {
                    // Connect errors and socket-caused failures mean main is still down, so the
                    // loop keeps polling. Any other error goes to produceRestartFailedError, and
                    // the wait ends.
                    RequestRestartComplete.produceRestartFailedError(e);
                    return;
                }
            }
        }

        // ok stays false only when the deadline passed and every attempt met a connect or socket
        // error.
        if (!ok)
        {
            RequestRestartComplete.produceRestartFailedError(
                    new InfraException(null,
                                       "restart with timeout of " +
                                       restartTimeout + " failed"));
        }
    }

}
