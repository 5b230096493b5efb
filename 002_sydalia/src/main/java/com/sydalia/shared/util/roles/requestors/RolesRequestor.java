package com.sydalia.shared.util.roles.requestors;

import com.sydalia.infra.cli.drivers.install.DriverFramework;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 * common super class for roles server and client requesters
 */
public abstract class RolesRequestor {

    /**
     * name of the request data element
     */
    public static String REQUEST_DATA = "data";

    /**
     * send request of type 'requestType' to roles server
     *
     * @param requestType the request type
     * @param requestData the request data
     * @return the response element
     */
    protected Element sendRolesRequest(String requestType, Element requestData) throws PssInternalException {
        return sendRolesRequest(requestType, requestData, null, null, 0, null);
    }

    /**
     * @param requestType the request type
     * @param requestData the request data
     * @param alias       Alias to send request to. Used to send request to product-neutral url
     * @return the response element
     */
    protected Element sendRolesRequest(String requestType, Element requestData, String alias) throws PssInternalException {
        return sendRolesRequest(requestType, requestData, null, null, 0, alias);
    }


    protected Element sendRolesRequest(String requestType, Element requestData, String alternativeEncryptionFolder,
                                       String serverFullName, int port) throws PssInternalException {

        return sendRolesRequest(requestType, requestData, alternativeEncryptionFolder, serverFullName, port, null);

    }

    /**
     * send request of type 'requestType' to roles server or alias
     *
     * @param requestType                 the request type
     * @param requestData                 the request data
     * @param alternativeEncryptionFolder an alternative encryption folder
     * @param serverFullName              the server name string
     * @param port                        the port number associated with the current host on which
     *                                    the server resides
     * @param alias                       Used to send request to product-neutral url
     * @return the response element
     */
    protected Element sendRolesRequest(String requestType, Element requestData,
                                       String alternativeEncryptionFolder, String serverFullName, int port, String alias)
            throws PssInternalException {
        Requestor requestor;

        // With the install CLI flag set, an explicit server and port are ignored and the request
        // is routed by alias or to main.
        if ((serverFullName == null) || (DriverFramework.m_installFwCli == true)) {
            // A null or empty alias both mean the main jvm.
            if (alias == null || alias.equals("")) {
                debug(new StringBuffer().append(
                        "role request of type ").append(requestType).
                        append(" is about to be sent to main").
                        toString());
                requestor = new Requestor("in-roles",
                        "/main");
            } else {
                debug(new StringBuffer().append(
                        "role request of type ").append(requestType).
                        append(" is about to be sent to alias '").append(alias).append("'").
                        toString());
                requestor = new Requestor("in-roles", alias);
            }
        } else {
            debug(new StringBuffer().append(
                    "role request of type ").append(requestType).
                    append(" is about to be sent to server '(").append(serverFullName).append(",").append(port).append(")'").
                    toString());
            requestor = new Requestor("in-roles", serverFullName, port);

        }

        // Set on every path; a null folder is passed through when no alternative folder is given.
        requestor.setEncryptionFolder(alternativeEncryptionFolder);
        requestor.addRequest(requestType, requestData);
        requestor.sendRequests();
        // Only one request is added, so the first response is its answer.
        return requestor.getFirstResponse();
    }

    /**
     * debug log the given message
     *
     * @param message the data to be used for the debug operation
     * @throws PssInternalException
     */
    private void debug(String message) throws PssInternalException {
        // The stack trace is logged with the message to show which caller sent the roles request;
        // both are built only when FINE is enabled.
        if (RolesLogger.getLogger().isLoggerLevelEnabled(Level.FINE)) {
            RolesLogger.getLogger().fine(message);
            RolesLogger.getLogger().fine(new PssInternalException().getMessageStackTrace());
        }
    }
}
