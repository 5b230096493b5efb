/*
 * Checks that a folder has at least a required number of bytes free and throws an InfraException
 * with error number RESOURCE when it does not. Both sides are compared in whole megabytes. Each
 * constructor funnels into init, which fixes where free space is read from: the GUI through a
 * NotifyRequestFreeSpace, a FilesHandler for the server and port, or a given ServerConnection. The
 * i3FP constructor takes the server address and port from SiteConfigParms and uses the process's
 * current directory.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFreeSpace;

import java.io.File;

public class CheckFreeSpace extends GuiInteractiveWrapperStandardLog {
    public static final int RESOURCE = 17603;

    private GuiApi m_guiApi;
    private String m_serverFullName;
    private int m_port;
    private String m_folder;
    private long m_required;
    private long m_requiredMega;
    private long m_freeMega;
    private boolean m_useGuiApi;
    private ServerConnection m_connection;

    /**
     * Shared by all constructors; only the GUI-query variant (useGuiApi true) also turns off
     * abort-terminate and error handling in the base wrapper.
     */
    private void init(GuiApi guiApi, String serverFullName, int port, ServerConnection connection, String folder,
            long required, boolean useGuiApi) {

        m_guiApi = guiApi;
        this.m_serverFullName = serverFullName;
        m_port = port;
        m_folder = folder;
        m_required = required;
        m_connection = connection;
        m_useGuiApi = useGuiApi;
        setIncludeIgnore(false);

        if (m_useGuiApi) {
            setAbortTerminate(false);
            setHandleErrors(false);
        }
    }

    public CheckFreeSpace(GuiApi guiApi, String serverFullName, int port, String folder, long required) {
        super(guiApi, SetupLogger.getLogger());
        // A null connection makes doUnsafeProcess read free space through a new FilesHandler for
        // serverFullName and port.
        init(guiApi, serverFullName, port, null, folder, required, false);
    }

    public CheckFreeSpace(GuiApi guiApi, String serverFullName, int port, ServerConnection connection, String folder,
            long required) throws PssInternalException {

        super(guiApi, SetupLogger.getLogger());

        init(guiApi, serverFullName, port, connection, folder, required, false);
    }

    /**
     * use this c'tor to check free space for i3FP transfer server
     */
    public CheckFreeSpace(GuiApi guiApi, long required) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());
        // The absolute path of "." is passed on, so the later folder == "." branch does not match
        // for this constructor.
        File currentFolder = new File(".");
        final String folder = currentFolder.getAbsolutePath();

        final SiteConfigParms parms = new SiteConfigParms();

        init(guiApi, parms.getI3FPServerAddress(), parms.getI3FPServerPort(), null, folder, required, false);
    }

    public CheckFreeSpace(final GuiApi guiApi, final String fullName, final String installationFolder,
            final long requiredSpace) {
        super(guiApi, SetupLogger.getLogger());

        // Port 0 is never used to measure space here, because the GUI is asked; it only reaches
        // the DbServer lookup when building the error.
        init(guiApi, fullName, 0, null, installationFolder, requiredSpace, true);
    }

    protected void doUnsafeProcess() throws PssInternalException {
        if (m_useGuiApi) {
            NotifyRequestFreeSpace notify = new NotifyRequestFreeSpace();
            m_freeMega = m_guiApi.signalUserAction(notify, null).getFreeSpace().getSpaceMb();
        } else if (m_connection == null) {
            // FilesHandler reports kilobytes, so dividing by 1024 gives megabytes, truncated;
            // 3,500 KB becomes 3 MB.
            m_freeMega = (new FilesHandler(m_serverFullName, m_port)).freeSpaceKilobytes(m_folder) / 1024;
        } else {
            m_freeMega = m_connection.getFreeSpaceMb(m_folder);
        }

        // Bytes to megabytes by two integer divisions: 5,000,000 / 1024 = 4882, / 1024 = 4.
        // Anything under 1,048,576 bytes becomes 0 and always passes.
        m_requiredMega = m_required / 1024 / 1024;

        SetupLogger.getLogger().fine("checking free space on server (" + m_serverFullName + ") folder (" + m_folder
                + ") free (" + m_freeMega + "M) required (" + m_requiredMega + "M)");

        if (m_freeMega >= m_requiredMega) {
            return;
        }

        InfraException setupException = new InfraException(null, "required free space is " + m_requiredMega
                + " mega. free space is " + m_freeMega + " mega");
        setupException.setErrorNumber(RESOURCE);

        setupException.setParameter("server", m_serverFullName);
        setupException.setParameter("free", Long.toString(m_freeMega));
        setupException.setParameter("required", Long.toString(m_requiredMega));

        String folder = m_folder;

        // Only a literal "." folder is swapped for the server's installation folder from DbServer
        // for the error parameters. If no server record is found, "." is kept.
        if (m_folder.equals(".")) {
            DbServer dbServer = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false, false);

            if (dbServer != null) {
                folder = dbServer.getInstallationFolder();
            }
        }

        setupException.setParameter("folder", folder);

        setupException.setLogData("1002202", new Object[] { m_serverFullName,
            Long.toString(m_requiredMega), Long.toString(m_freeMega) });

        throw setupException;
    }

    protected void handleSkipIgnore(PssInternalException e) {
        // Reads the values stored by the last doUnsafeProcess; if that never ran they are still
        // zero.
        SetupLogger.trace("free space requirement ignored. server(" + m_serverFullName + ") free(" + m_freeMega
                + ") required(" + m_requiredMega + ").");
    }
}
