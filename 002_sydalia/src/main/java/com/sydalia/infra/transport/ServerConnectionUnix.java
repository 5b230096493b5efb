/*
 * Connects to Unix-like hosts with os type "unix" and useWindowsCpp false; the shorter
 * constructors pass a null server id and false for enforceSecuredSession. The OS name is detected
 * with "uname -s", and SunOS is further split by "uname -p" into SPARC or x86. Free space is read
 * by first assigning the folder to the shell variable CHECK_FOLDER. A per-OS df or bdf pipeline
 * then reduces the last output line to "FREE:<kb>", which is parsed as a long.
 */
package com.sydalia.infra.transport;

import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunOs;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunX86;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class ServerConnectionUnix extends ServerConnection
{
    /**
     * A separate copy of the host, because the base class field is private; it is used only in
     * error messages.
     */
    private String m_host;

    public ServerConnectionUnix(String host, String user, String password) throws PssInternalException
    {
        this(null, host, user, password, false);
    }

    public ServerConnectionUnix(String host, String user, String password, boolean enforceSecuredSession)
            throws PssInternalException
    {
        this(null, host, user, password, enforceSecuredSession);
    }

    public ServerConnectionUnix(Integer serverId, String host, String user, String password) throws PssInternalException
    {
        this(serverId, host, user, password, false);
    }

    public ServerConnectionUnix(Integer serverId, String host, String user, String password, boolean enforceSecuredSession)
            throws PssInternalException
    {
        super(serverId, "unix", host, user, password, enforceSecuredSession, false);
        m_host = host;
    }

    public String getPlatformOsString() throws PssInternalException
    {
        String result;
        try
        {
            result = runCommand("uname -s");
        }
        catch (Exception e)
        {
            InfraException infraException = new InfraException(e, "failed getting os");
            if (infraException.setErrorNumberIfNotSet(17535))
            {
                infraException.setParameter("server", m_host);
                infraException.setParameter("internal", e.getMessage());
            }
            throw infraException;
        }
        // CR and LF become spaces before trimming, so "Linux\n" becomes "Linux". Text is cut at
        // the first '/' only when the slash is after position 0, so "A/B" becomes "A".
        result = result.replace('\r', ' ').replace('\n', ' ').trim();
        int spacePos = result.indexOf('/');
        if (spacePos > 0)
        {
            result = result.substring(0, spacePos);
        }
        // This is a substring match on the SunOs database name. The "uname -p" call sits outside
        // the 17535 handler, so its failure surfaces as runCommand's own InfraException. Output
        // without "sparc" becomes the SunX86 name; otherwise the uname -s result is kept.
        if (result.indexOf(new OsTypeSunOs().getDbName()) != -1)
        {
            String processorType = runCommand("uname -p");
            if (processorType.indexOf("sparc") == -1)
            {
                result = new OsTypeSunX86().getDbName();
            }
        }
        return result;
    }

    public OsType getPlatformOs() throws PssInternalException
    {
        return new FactoryOsType().getByDbName(getPlatformOsString());
    }

    /**
     * Each call runs uname first, so one free-space query costs two or three remote commands
     * before df runs.
     */
    private String getFreeSpaceCommand(String folder) throws PssInternalException
    {
        String command;
        String os = getPlatformOsString();
        // single-quote the folder so the shell takes it literally
        String quotedFolder = String.valueOf(folder).replace("'", "'\\''");
        // The pipeline returned below reads $CHECK_FOLDER, so this assignment must run first on
        // the same session. The quoting turns a'b into 'a'\''b'. A null folder becomes the literal
        // text null through String.valueOf.
        runCommand(new StringBuffer().append("CHECK_FOLDER='").append(quotedFolder).append("'").toString());
        if (os.equals(FactoryOsType.HP.getDbName()))
        {
            // Each pipeline keeps the last output line, replaces its leading columns with "FREE:"
            // and drops everything after the next space. Three columns are stripped here and in
            // the default branch, but only two for AIX. For example, "/dev/sda1 1000 400 600 40%
            // /" becomes "FREE:600".
            command = "bdf $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
        }
        else if (os.equals(FactoryOsType.AIX.getDbName()))
        {
            command = "df -k $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
        }
        else
        {
            command = "df -k $CHECK_FOLDER|tail -1|sed 's/[^ ]*[ ]*[^ ]*[ ]*[^ ]*[ ]*/FREE:/'|sed 's/ .*//'";
        }
        return command;
    }

    @Override
    public long getFreeSpaceKbWorker(String folder) throws PssInternalException
    {
        String command = getFreeSpaceCommand(folder);
        String result = runCommand(command);
        // The last "FREE:" marker must be followed by at least one character. Output with no
        // marker, or nothing after it, fails with a null cause, and non-numeric text wraps the
        // NumberFormatException. Both failures are wrapped again by getFreeSpaceKb.
        int pos = result.lastIndexOf("FREE:");
        if (pos >= 0 && pos + 5 < result.length())
        {
            String freeSpaceString = result.substring(pos + 5).trim();
            try
            {
                return Long.parseLong(freeSpaceString);
            }
            catch (NumberFormatException e)
            {
                throw new InfraException(e,
                        new StringBuffer().append("failed parsing free space size (")
                                .append(result)
                                .append(") on server (")
                                .append(m_host)
                                .append(")")
                                .toString());
            }
        }
        else
        {
            throw new InfraException(null,
                    new StringBuffer().append("failed parsing free space size (")
                            .append(result)
                            .append(") on server (")
                            .append(m_host)
                            .append(")")
                            .toString());
        }
    }

}
