/*
 * Tests whether a TCP connection to the `server` and `port` arguments can be opened, closing the
 * socket at once and printing "connection success". Authentication and permission checks are off
 * and previous versions are allowed.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.net.Socket;

public class DriverCheckConnection extends ScriptDriver
{

    protected boolean isPermissionsCheckRequired()
    {
        return false;
    }

    protected boolean isAuthenticationRequired()
    {
        return false;
    }

    protected boolean isPreviousVersionAllowed() throws PssInternalException
    {
        return true;
    }

    protected void addValidArguments() throws PssInternalException
    {

        getArguments().addValidArgument("server");
        getArguments().addValidArgument("port");

        super.addValidArguments();

    }

    public void doWork() throws PssInternalException
    {

        String host = getArguments().getArgument("server", true);
        String port = getArguments().getArgument("port", true);

        try
        {
            // A non-numeric port throws `NumberFormatException`. The catch below turns it, like an
            // unknown host or a refused connection, into an `InfraException` naming host:port.
            Socket socket = new Socket(host, Integer.parseInt(port));
            socket.close();
            System.out.println("connection success");
        }
        catch (Exception e)
        {
            throw new InfraException(e, "socket to " + host + ":" + port + " failed");
        }

    }
}
