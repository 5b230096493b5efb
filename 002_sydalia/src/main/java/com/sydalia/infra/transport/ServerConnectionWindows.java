/*
 * Connects to Windows hosts with os type "windows" and enforceSecuredSession always false.
 * useWindowsCpp decides in the create helper between the registry-config session and an SSH
 * session. The OS is reported as Windows without running any command. Free space is unsupported,
 * so getFreeSpaceKb on this class always throws.
 */
package com.sydalia.infra.transport;

import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class ServerConnectionWindows extends ServerConnection
{
    public ServerConnectionWindows(String host, String user, String password, boolean useWindowsCpp) throws PssInternalException
    {
        this(null, host, user, password, useWindowsCpp);
    }

    public ServerConnectionWindows(Integer serverId, String host, String user, String password, boolean useWindowsCpp)
            throws PssInternalException
    {
        super(serverId, "windows", host, user, password, false, useWindowsCpp);
    }

    @Override
    public long getFreeSpaceKbWorker(String folder) throws PssInternalException
    {
        // The base getFreeSpaceKb wraps this exception with error 17534 when
        // setErrorNumberIfNotSet allows it.
        throw new InfraException(null, "not supported");
    }

    @Override
    public OsType getPlatformOs() throws PssInternalException
    {
        return new OsTypeWindows();
    }


}
