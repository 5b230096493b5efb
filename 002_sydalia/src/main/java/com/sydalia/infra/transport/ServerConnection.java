/*
 * Base class for a remote server connection built on an autodiscovery Session. The constructor
 * opens the session on a timed helper thread and blocks until it finishes. After that, commands,
 * file copies and free-space queries go through the session, and free-space lookup is delegated to
 * each subclass's worker. free() closes the session through a second timed helper and clears it,
 * which isClosed reports. Failures are wrapped in InfraException carrying an error number and
 * host, command or folder parameters. A call made after free reaches a null session, and that
 * NullPointerException is wrapped like any other failure.
 */
package com.sydalia.infra.transport;

import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.InputStream;

public abstract class ServerConnection
{
    /**
     * Replaces the generic creation error 11564 when the cause marks a login failure; see the
     * constructor.
     */
    public static final int ERROR_LOGIN = 11565;
    /**
     * 60,000 ms. It is the default for commands and transfers and is also the timeout of both the
     * create and free helper threads.
     */
    public static final long DEFAULT_TIMEOUT = 60 * 1000L;  // 60 seconds

    /**
     * Used only in log messages and exception parameters.
     */
    private String m_host;

    /**
     * Set once by the constructor and reset to null by a successful free().
     */
    private Session m_session;

    public abstract OsType getPlatformOs() throws PssInternalException;

    /**
     * Subclasses implement the lookup; callers should use getFreeSpaceKb, which adds the error
     * wrapping.
     */
    public abstract long getFreeSpaceKbWorker(String folder) throws PssInternalException;

    public long getFreeSpaceKb(String folder) throws PssInternalException
    {
        try
        {
            return getFreeSpaceKbWorker(folder);
        }
        catch (Exception e)
        {
            // Any exception is wrapped, including PssInternalException. The server, folder and
            // cause message are added only when setErrorNumberIfNotSet(17534) returns true.
            InfraException internalException = new InfraException(e, "failed getting free space");
            if (internalException.setErrorNumberIfNotSet(17534))
            {
                internalException.setParameter("server", m_host);
                internalException.setParameter("folder", folder);
                internalException.setParameter("internal", e.getMessage());
            }
            throw internalException;
        }
    }

    public long getFreeSpaceMb(String folder) throws PssInternalException
    {
        // Integer division truncates, so 2047 KB gives 1 MB and anything under 1024 KB gives 0.
        return getFreeSpaceKb(folder) / 1024L;
    }


    public ServerConnection(Integer serverId, String osType, String host, String user, String password,
            boolean enforceSecuredSession, boolean useWindowsCpp) throws PssInternalException
    {
        // The host is stored before the session is opened so the failure message below can name
        // it.
        m_host = host;
        try
        {
            // getSession blocks until the helper's work completes or its timeout handling returns,
            // so the constructor never returns with the session still being opened.
            ServerConnectionSafeTimeoutThreadCreate createThread = new ServerConnectionSafeTimeoutThreadCreate(serverId,
                    osType,
                    host,
                    user,
                    password,
                    enforceSecuredSession,
                    useWindowsCpp);
            m_session = createThread.getSession();
        }
        catch (Exception e)
        {
            InfraException internalException = new InfraException(e, new StringBuffer().append("failed creating session for ")
                    .append(m_host)
                    .toString());
            // Every creation failure gets 11564 with the server parameter. It is overridden to
            // ERROR_LOGIN only when the cause is a PssInternalException whose "ad-status-type"
            // data equals Integer 3; a Long 3 or a string "3" would not match.
            internalException.setErrorNumber(11564);
            internalException.setParameter("server", host);
            if (e instanceof PssInternalException)
            {
                PssInternalException internalException2 = (PssInternalException) e;
                Object openStatus = internalException2.getInternalData("ad-status-type");
                if (openStatus != null && openStatus.equals(Integer.valueOf(3)))
                {
                    internalException.setErrorNumber(ERROR_LOGIN);
                }
            }
            throw internalException;
        }
    }


    public String runCommand(String command) throws PssInternalException
    {
        return runCommand(command, DEFAULT_TIMEOUT);
    }

    public String runCommand(String command, long timeout) throws PssInternalException
    {
        StringBuffer result = new StringBuffer();
        try
        {
            // The command is logged at finer before it runs and its full output at fine
            // afterwards, so command output can appear in logs.
            TransportLogger.getLogger().finer(new StringBuffer().append("running command (")
                    .append(command)
                    .append(") on host (")
                    .append(m_host)
                    .append(")")
                    .toString());
            // The session appends the command output to the buffer.
            m_session.runCommand(command, timeout, result);
        }
        catch (Exception e)
        {
            // This overload sets no error number or parameters, unlike the stdin overload below.
            throw new InfraException(e, new StringBuffer().append("failed runnning command (")
                    .append(command)
                    .append(") on ")
                    .append(m_host)
                    .toString());
        }

        String output = result.toString();
        TransportLogger.getLogger().fine(new StringBuffer().append("running command (")
                .append(command)
                .append(") on host (")
                .append(m_host)
                .append(") result is(")
                .append(output)
                .append(")")
                .toString());
        return output;
    }


    /**
     * Same flow as the timeout overload, but it feeds stdin to the command and tags failures with
     * 17608 plus host, command and cause message.
     */
    public String runCommand(String command, InputStream stdin, long timeout) throws PssInternalException
    {
        StringBuffer result = new StringBuffer();
        try
        {
            TransportLogger.getLogger().finer(new StringBuffer().append("running command (")
                    .append(command)
                    .append(") on host (")
                    .append(m_host)
                    .append(")")
                    .toString());
            m_session.runCommand(command, stdin, timeout, result);
        }
        catch (Exception e)
        {

            InfraException internalException = new InfraException(e, new StringBuffer().append("failed runnning command (")
                    .append(command)
                    .append(") on ")
                    .append(m_host)
                    .toString());
            if (internalException.setErrorNumberIfNotSet(17608))
            {
                internalException.setParameter("host", m_host);
                internalException.setParameter("command", command);
                internalException.setParameter("internal", e.getMessage());
            }
            throw internalException;
        }
        String output = result.toString();
        TransportLogger.getLogger().fine(new StringBuffer().append("running command (")
                .append(command)
                .append(") on host (")
                .append(m_host)
                .append(") result is(")
                .append(output)
                .append(")")
                .toString());
        return output;
    }


    public void runCommandNoOutput(String command) throws PssInternalException
    {
        runCommandNoOutput(command, DEFAULT_TIMEOUT);
    }

    public void runCommandNoOutput(String command, long timeout) throws PssInternalException
    {
        // Any non-empty output counts as failure; null or empty output counts as success. For
        // example, "Permission denied" lowercases to text containing "permission" and gets 17597,
        // while "No such file" gets 17598.
        String result = runCommand(command, timeout);
        if (result != null && result.length() != 0)
        {
            InfraException e = new InfraException(null, "error from command");
            e.setParameter("server", m_host);
            e.setParameter("command", command);
            e.setParameter("error", result);
            if (EnhancedString.lower(result).indexOf("permission") == -1)
            {
                e.setErrorNumber(17598);
            }
            else
            {
                e.setErrorNumber(17597);
            }
            throw e;
        }
    }

    public void transferFile(String source, String dest) throws PssInternalException
    {
        transferFile(source, dest, DEFAULT_TIMEOUT);
    }

    public void transferFile(String source, String dest, long timeout) throws PssInternalException
    {
        if (dest == null)
        {
            // A null destination becomes "./" before the copy.
            dest = "./";
        }
        try
        {
            m_session.copyFile(source, dest, false, timeout);
        }
        catch (Exception e)
        {
            InfraException infraException = new InfraException(e, "failed transferring file");
            infraException.setErrorNumber(17699);
            infraException.setParameter("file", source);
            infraException.setParameter("folder", dest);
            infraException.setParameter("server", m_host);
            throw infraException;
        }
    }

    public void free() throws PssInternalException
    {
        try
        {
            ServerConnectionSafeTimeoutThreadFree freeThread = new ServerConnectionSafeTimeoutThreadFree(m_session, m_host);
            freeThread.free();
            // The session is cleared only after free() returns normally. If freeing throws,
            // m_session stays set and isClosed keeps returning false.
            m_session = null;
        }
        catch (Exception e)
        {
            throw new InfraException(e, new StringBuffer().append("failed closing session on ")
                    .append(m_host)
                    .toString());
        }
    }

    public boolean isClosed()
    {
        // After a successful constructor this is true only once free() has succeeded, or if
        // session creation produced null.
        if (m_session == null)
        {
            return true;
        }
        return false;
    }
}
