/*
 * Sends a local file to a server's distribution through FilesHandler.transferFileAlways under its
 * bare file name. Before sending, it shows progress message 17609 with the server and file names.
 * Any exception during the transfer is wrapped into one InfraException with error number 17605,
 * server and file parameters, and log data. The skip option depends on the general-ignore registry
 * setting.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * copy file to server distribution folder
 */
public class CopyToServer extends GuiInteractiveWrapperStandardLog {

    private String m_filePath;
    private String m_serverFullName;
    private int m_port;

    public CopyToServer(GuiApi guiApi, String filePath, String serverFullName, int port) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());
        setIncludeIgnore(false);
        setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

        m_filePath = filePath;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        // The folder part is dropped, so the server-side name and the progress message use only
        // the last path element.
        String fileName = new EnhancedFile(m_filePath).getFileWithoutFolder();

        try {
            SetupLogger.getLogger().fine(
                    "starting transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");

            UiMessage uiMessage = new UiMessage(17609);
            uiMessage.setParameter("server-name", m_serverFullName);
            uiMessage.setParameter("file-name", fileName);
            // The progress text is updated before the connection is opened, so it shows even if
            // the transfer fails at once.
            GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);

            FilesHandler handler = new FilesHandler(m_serverFullName, m_port);
            handler.transferFileAlways(m_filePath, fileName);
            SetupLogger.getLogger().fine(
                    "finished transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");
        } catch (Exception e) {
            InfraException setupException = new InfraException(e, "copy of file(" + m_filePath + ") to server("
                    + m_serverFullName + ") failed");
            setupException.setErrorNumber(17605);
            setupException.setParameter("server", m_serverFullName);
            setupException.setParameter("file", m_filePath);
            setupException.setLogData("1002205", new Object[] { m_filePath, m_serverFullName });

            throw setupException;
        }
    }

    protected void handleSkipIgnore(PssInternalException e) {
        // Only traces; it does not rethrow, so the copy counts as skipped rather than failed.
        SetupLogger.trace("skipped copy of file(" + m_filePath + ") to server(" + m_serverFullName + ")");
    }
}
