/*
 * Gathers a new server's OS details and installation folder, then builds or updates its DbServer
 * record. The constructor picks the source. When a port is configured it asks the listener, first
 * in install-key mode and then without it. On a connect error it falls back to getOsDataViaAd,
 * which needs install user, encrypted password and flavor, or else to the GUI, which needs GUI
 * mode with the Windows automatic setting. With no port it goes straight to getOsDataViaAd. Each
 * path leaves a GetOs in m_osDetails and the folder in m_folder, and getFilledDbServer later
 * copies both into the record. The getOsDataViaAd path opens a ServerConnection, creates the
 * folder, uploads psin_getos.sh, checks that the file exists and runs it.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestGetOs;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

public class OsDetails
{
    private GuiApi m_guiApi;
    private ServerParameters m_parameters;
    private GetOs m_osDetails;
    private String m_folder;
    private Server m_server;

    /**
     * Set only by the listener path, after both the OS data and the folder have been read; the AD
     * and GUI paths leave it false.
     */
    private boolean m_listenerRunning = false;

    public OsDetails(Server server, GuiApi api) throws PssInternalException
    {
        m_guiApi = api;
        m_server = server;
        m_parameters = m_server.getParameters();
        // A null port from getPort(false) sends the constructor straight to the AD path.
        if (m_parameters.getPort(false) != null)
        {
            getOsDataViaListener();
        }
        else
        {
            getOsDataViaAd();
        }
    }

    public DbServer getFilledDbServer(DbProxy dbProxy) throws PssInternalException
    {
        // Looks for an existing record by name, full name and port under the proxy; the boolean
        // flags are passed through unchanged.
        ServerLocator serverLocator = new ServerLocator(m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(false), true, false, true, false, dbProxy);
        DbServer dbServer = serverLocator.locate();
        if (dbServer == null)
        {
            // No match means a new record is built; a match must carry the same name.
            dbServer = new DbServer();
        }
        else
        {
            verifyServerNameIdentical(dbServer);
        }

        fillDbServer(dbProxy, dbServer);
        dbServer.setProxy(dbProxy);

        return dbServer;
    }

    private void verifyServerNameIdentical(DbServer dbServer) throws PssInternalException
    {
        // e.g. the name web1 against an existing record named web01 at the same address fails and
        // tells the user to use web01.
        if (!dbServer.getName().equals(m_parameters.getName()))
        {
            throw new InfraException(null, "server " + m_parameters.getName() + " already exists as " + dbServer.getName() + " in INFRA DB. Use " + dbServer.getName() + " as server name.");
        }
    }

    private void fillDbServer(DbProxy dbProxy, DbServer dbServer) throws PssInternalException
    {
        // The identity and OS fields always come from the parameters and the fetched OS data; the
        // flags set below are only defaults.
        dbServer.setName(m_parameters.getName());
        dbServer.setFullName(m_parameters.getFullName());
        dbServer.setPort(m_parameters.getPort(true));
        dbServer.setInstallationFolder(m_folder);

        m_osDetails.fillDbServer(dbServer);
        dbServer.setEnabled(true);
        dbServer.setMonitored(true);
        dbServer.setJre(false);
        dbServer.setRelay(false);
        dbServer.setBind(m_parameters.getBindListenerAddress());
        dbServer.setConsumer(false);
        dbServer.setConsumeTarget(m_parameters.getConsumeTarget());
        dbServer.setSsl(false);
        dbServer.setSslPort(m_parameters.getSslPort());

        dbServer.setCleanVersion("9.6.3.000");

        // For a server already under this proxy, its stored relay, JRE, bind, consumer, clean
        // version, consume target and SSL settings replace the defaults, so adding the server
        // again keeps them.
        DbServer existingDbServer = DbServer.loadByProxyAndName(dbProxy, m_parameters.getName(), false, false);
        if (existingDbServer != null)
        {
            dbServer.setRelay(existingDbServer.getRelay());
            dbServer.setJre(existingDbServer.getJre());
            dbServer.setBind(existingDbServer.getBind());
            dbServer.setConsumer(existingDbServer.getConsumer());
            dbServer.setCleanVersion(existingDbServer.getCleanVersion());
            dbServer.setConsumeTarget(existingDbServer.getConsumeTarget());
            dbServer.setSsl(existingDbServer.getSsl());
            dbServer.setSslPort(existingDbServer.getSslPort());
        }
    }

    private void getOsDataViaListener() throws PssInternalException
    {
        try
        {
            // Install-key mode is tried first; any PssInternalException from it leads to a second
            // attempt without it.
            getOsDataViaListener(true);
        }
        catch (PssInternalException e)
        {
            // The first failure is only traced; the error from the second attempt is the one
            // handled.
            SetupLogger.trace(e, "IGNORING error of getting os, trying with encryption");

            try
            {
                getOsDataViaListener(false);
            }
            catch (PssInternalException e2)
            {
                SetupLogger.getLogger().fine("error getting data, trying without encryption", e2);
                // handleListenerError either completes the OS data through a fallback or throws.
                handleListenerError(e2);
            }
        }
    }

    private void getOsDataViaListener(boolean installMode) throws PssInternalException
    {
        SetupLogger.getLogger().fine("trying to get server " + m_parameters.getName() + " data using listener (install-key = " + installMode + ")");
        // getPort(true) is unboxed here; the constructor reaches this only when a port was set.
        m_osDetails = new GetOs(m_parameters.getFullName(), m_parameters.getPort(true).intValue());
        m_osDetails.setInstallMode(installMode);
        m_osDetails.invoke();

        ListenerIdCheck listenerIdCheck = new ListenerIdCheck(m_parameters.getFullName(), m_parameters.getPort(true).intValue());
        m_folder = listenerIdCheck.getFolder();

        // A listener that answers get-os but reports no folder is treated as a failure, which
        // sends control to the retry or error handling in the caller.
        if (m_folder == null)
        {
            throw new InfraException(null, "Folder not found in check listener id. The listener might be old version listener");
        }

        m_listenerRunning = true;
    }

    private void handleListenerError(Exception error) throws PssInternalException
    {
        // Fallbacks are tried only for connect errors, the AD path before the GUI; any other
        // failure, or a connect error that no fallback accepts, is wrapped and thrown.
        if (CommunicationConnectException.isConnectError(error))
        {
            if (getUsingAutoDiscovery(error))
                return;

            if (getUsingGuiApi())
                return;
        }

        InfraException setupException = new InfraException(error, "get-os failed");
        // The server and port parameters are attached only when setErrorNumberIfNotSet returns
        // true.
        if (setupException.setErrorNumberIfNotSet(17652))
        {
            setupException.setParameter("server", m_parameters.getName());
            setupException.setParameter("port", m_parameters.getPort(true).intValue());
        }

        throw setupException;
    }

    private boolean getUsingGuiApi() throws PssInternalException
    {
        if (!GuiApi.isGuiMode(m_guiApi))
        {
            return false;
       }

        if (!m_parameters.getWindowsAutomatic())
        {
            return false;
        }

        getOsDataViaGui();
        return true;
    }

    private void getOsDataViaGui() throws PssInternalException
    {
        // The folder comes from the parameters and the GetOs is whatever the GUI action returns;
        // nothing is run on the server here.
        m_folder = m_parameters.getInstallationFolder(true);
        NotifyRequestGetOs getOsRequest = new NotifyRequestGetOs();
        m_osDetails = m_guiApi.signalUserAction(getOsRequest, null).getOs();
    }

    private boolean getUsingAutoDiscovery(Exception e) throws PssInternalException
    {
        // Install user, encrypted password and flavor must all be present to use the AD path; if
        // any is null this returns false and the original error is thrown.
        if (m_parameters.getInstallUser() == null)
        {
            return false;
        }

        if (m_parameters.getInstallEncryptedPassword() == null)
        {
            return false;
        }

        // support only via AD
        if (m_parameters.getFlavor(false) == null)
        {
            return false;
        }

        getOsDataViaAd();
        return true;
    }

    private void getOsDataViaAd() throws PssInternalException
    {
        SetupLogger.getLogger().fine("trying to get server " + m_parameters.getName() + " data using ad");
        String result = "not received yet";
        try
        {
            result = getOsScriptResult();
            SetupLogger.getLogger().fine("getos for server " + m_parameters.getName() + " on folder " + m_folder + " returned:\n" + result);
            // A case-insensitive check of the raw output before parsing; the space error it throws
            // is still wrapped by the catch below, with the output attached.
            if (EnhancedString.lower(result).contains("no space left"))
            {
                InfraException exception = new InfraException(11241, "space problems");
                exception.setParameter("name", m_server.getName());
                throw exception;
            }

            // The parsed root element is stored directly, so this GetOs needs no invoke().
            Element xml = XmlBuilderTraced.loadString(result).getRoot();
            m_osDetails = new GetOs(xml);
        }
        catch (Exception e)
        {
            // Any failure, including those from connecting or transferring, is wrapped with the
            // raw output, or with "not received yet" when nothing was read.
            throw new InfraException(e, "Unable to get the operating system information from " + m_parameters.getName() + ". result is:\n" + result);
        }
    }

    private String getOsScriptResult() throws PssInternalException
    {
        // The folder is recorded before any remote command, so it is set even if a later step
        // fails.
        m_folder = m_parameters.getInstallationFolder(true);
        ServerConnection serverConnection = m_server.getServerConnection();
        // The ksh check comes first, so the script is never transferred to a machine without
        // /bin/ksh.
        checkKsh(serverConnection);
        // first create folder
        String mkdirCommand = "mkdir -p \"" + m_folder + "\"";
        serverConnection.runCommandNoOutput(mkdirCommand);
        // The relative ls and ./ paths below rely on this working directory lasting across the
        // connection's later commands.
        String cdCommand = "cd \"" + m_folder + "\"";
        serverConnection.runCommandNoOutput(cdCommand);

        // transfer the file
        String relativeShellFileName = "infra/bin/psin_getos.sh";
        // 30 seconds allowed for the upload.
        final long TIMEOUT_MS = 30000L;
        serverConnection.transferFile(relativeShellFileName, m_folder + "/infra/bin", TIMEOUT_MS);

        // check the file is in the folder
        String listCommand = "ls " + relativeShellFileName;
        serverConnection.runCommand(listCommand);
        // The ls exit status is read with a separate command, so $? must survive between commands;
        // anything other than exactly "0" is reported as a wrong folder, together with the actual
        // working directory.
        String result = serverConnection.runCommand("echo $?");
        if (!result.equals("0"))
        {
            String pwd = serverConnection.runCommand("pwd");
            InfraException exception = new InfraException(null, "invalid folder");
            exception.setErrorNumber(17677);
            exception.setParameter("name", m_server.getName());
            exception.setParameter("requested-folder", m_folder);
            exception.setParameter("found-folder", pwd);
            throw exception;
        }

        // execute file
        String command = "./" + relativeShellFileName + " -noread -thin";
        result = serverConnection.runCommand(command);
        return result;
    }

    private void checkKsh(ServerConnection serverConnection) throws PssInternalException
    {
        String prefix = "RC ";
        // The marker lets the exit code be found after any ls output, e.g. "/bin/ksh" followed by
        // "RC 0" yields "0" after the last marker.
        String command = "ls /bin/ksh; echo " + prefix + "$?";

        String result = serverConnection.runCommand(command);
        // lastIndexOf takes the final marker, so an earlier "RC " inside the ls output is not
        // mistaken for it.
        int foundIndex = result.lastIndexOf(prefix);
        if (foundIndex == -1)
        {
            throw new InfraException(null, "failed checking if ksh exists on the server");
        }

        String rcString = result.substring(foundIndex + prefix.length());
        rcString = rcString.trim();

        // Any other code, e.g. "RC 2" when /bin/ksh is absent, raises the ksh error with the full
        // command output logged.
        if (rcString.equals("0"))
        {
            return;
        }

        InfraException exception = new InfraException(null, "must have ksh on the machine");
        exception.setErrorNumber(17557);
        exception.setParameter("server", m_parameters.getName());
        exception.addLogAdditionalParameter("result from check ksh command is:\n" + result);
        throw exception;
    }

    public boolean isListenerRunning()
    {
        return m_listenerRunning;
    }

    /**
     * Delegates to the GetOs left by whichever path succeeded.
     */
    public String getLibcVersion()
    {
        return m_osDetails.getLibcVersion();
    }
}
