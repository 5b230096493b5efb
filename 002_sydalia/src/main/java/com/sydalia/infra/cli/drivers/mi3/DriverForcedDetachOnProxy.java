/*
 * Sends a forced detach request from a proxy-side CLI to the main server after logging the user in
 * locally. The base driver's own authentication and permission checks are turned off. Instead,
 * doWork marks the thread as not the main thread, performs a "local-login" request built from the
 * command arguments, and then sends a "detach" request whose data carries force set to true.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 * sends a forced detach request, after a local login of the user.
 */

public class DriverForcedDetachOnProxy  extends ScriptDriver {

    /*
     *  **************************************************
     *  ******                  driver              *****
     *  **************************************************
     */

    protected boolean isPermissionsCheckRequired() {
        // The base permission check is skipped because the local login sent by authenticate asks
        // the roles handler to check the permission itself.
        return false;
    }

    protected boolean isAuthenticationRequired() {
        return false;
    }

    public void doWork() throws PssInternalException {
        // The thread is marked as not the main thread before any request is sent, including the
        // login inside authenticate.
        MainThread.setMainThread(false);

        // The login must complete first, because the detach request goes to a handler that carries
        // the user.
        authenticate();
        Requestor requestor = new Requestor("in-main-simple-handler-with-user");
        Element data = new Element("data");
        data.addContent(new Element("force").setText("true"));
        requestor.addRequest("detach", data);
        requestor.sendRequests();
        CliLogger.infoActionItemsWereIssued();
    }


    /*
     *  **************************************************
     *  ******              authenticate          *****
     *  **************************************************
     */
    private void authenticate() throws PssInternalException {
        // All command arguments become login parameters; the user name and encrypted password are
        // read with the required flag set before the parameters are sent.
        Parameters parameters = getArguments().toParameters();

        parameters.getParameterValue("i3-user", true);

        parameters.getPasswordParameterValueAsEncrypted("i3-encrypted-password", true);

        // Setting check-i3-permission makes the login request also verify the user's permission,
        // which replaces the check disabled above.
        parameters.setParameter("check-i3-permission", true);

        Requestor requestor = new Requestor("in-roles");
        requestor.addRequest("local-login", ParametersXml.toXml(parameters));
        requestor.sendRequests();
    }
}
