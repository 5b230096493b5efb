/*
 * Extracts a file on a remote server through FilesHandler, then deletes the file and its ".rsa"
 * from the server's distribution folder. A static lock makes extractions from all instances run
 * one at a time. A "locked" error has code 11701, 11705 or 11699 and a message stack containing
 * "cannot delete old" or "permission denied". On extract such errors can be ignored or tagged to
 * skip GUI error handling; on delete they get one retry after a pause.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapper;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * extract file on server and then delete it from the distribution folder
 */
public class ExtractOnServer extends GuiInteractiveWrapperStandardLog {

    private static volatile Object m_lock = new Object();

    private String m_fileName;
    private String m_serverFullName;
    private int m_port;
    /**
     * Passed to extractFile and shown in the start log line via toString, so it must not be null.
     */
    private FileExtractEventType m_eventType;

    /**
     * Both defaults are always replaced by the constructor arguments.
     */
    private boolean m_showLockedErrorsInGui = true;
    private boolean m_ignoreLockedErrors = false;

    public ExtractOnServer(GuiApi guiApi, String fileName, String serverFullName, int port,
            FileExtractEventType eventType, boolean showLockedErrorsInGui, boolean ignoreLockedErrors) {
        super(guiApi, SetupLogger.getLogger());
        m_fileName = fileName;
        m_serverFullName = serverFullName;
        m_port = port;
        m_eventType = eventType;

        m_showLockedErrorsInGui = showLockedErrorsInGui;
        m_ignoreLockedErrors = ignoreLockedErrors;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        // extracts of all instances run one at a time
        synchronized (m_lock) {

            extract();
        }
    }

    private void extract() throws PssInternalException {
        SetupLogger.getLogger().fine(
                "starting extract of file (" + m_fileName + ") on server (" + m_serverFullName + ") event ("
                        + m_eventType.toString() + ")");

        UiMessage uiMessage = new UiMessage(17610);
        uiMessage.setParameter("server-name", m_serverFullName);
        uiMessage.setParameter("file-name", m_fileName);
        GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);

        FilesHandler handler = new FilesHandler(m_serverFullName, m_port);

        try {
            handler.extractFile(m_fileName, true, null, m_eventType);
        } catch (PssInternalException e) {
            // If handleError returns because the error was ignored, the deletes below still run.
            handleError(e);
        }

        SetupLogger.getLogger().fine(
                "finished extract of file (" + m_fileName + ") on server (" + m_serverFullName + ")");

        // delete file from distribution folder.
        delete(handler, "distribution/" + m_fileName);
        // The ".rsa" delete runs only if the first delete succeeded, because a failure there
        // throws.
        delete(handler, "distribution/" + m_fileName + ".rsa");

        SetupLogger.getLogger().fine(
                "finished delete of file (" + m_fileName + ") on server (" + m_serverFullName + ")");
    }

    private void handleError(PssInternalException e) throws PssInternalException {
        // Checked before the GUI flag, so when both apply the error is swallowed rather than
        // tagged.
        if (m_ignoreLockedErrors && isLockedError(e)) {
            SetupLogger.trace(e, "expected locked files error is ignored");
            return;
        }

        if (!m_showLockedErrorsInGui && isLockedError(e)) {
            // The same exception object is tagged and rethrown, so callers still see it as a
            // failure.
            e.setInternalData(GuiInteractiveWrapper.SKIP_HANDLE_ERRORS, "true");
        }

        throw e;
    }

    /**
     * delete file, retrying once after a short wait if the file is locked
     */
    private void delete(FilesHandler handler, String path) throws PssInternalException {
        try {
            deleteWorker(handler, path);
        } catch (Exception e) {
            // Any failure that is not a locked error becomes a new generic InfraException.
            if (!isLockedError(e)) {
                throw new InfraException(null, "failed deleting file");
            }

            // One wait of 1000 ms, then a second and last attempt; a failure there propagates as
            // thrown.
            EnhancedTime.sleep(1000);
            deleteWorker(handler, path);
        }
    }

    private void deleteWorker(FilesHandler handler, String path) throws PssInternalException {
        handler.deleteFile(path);
    }

    protected void handleSkipIgnore(PssInternalException e) {
        // Only traces; the exception is not rethrown.
        SetupLogger.trace("skipped extract of file(" + m_fileName + ") on server(" + m_serverFullName + ")");
    }

    /**
     * Both tests must hold. Code 11705 with "Permission Denied" in the stack is lowercased and
     * returns true. Code 11701 with any other text returns false, and any other code returns false
     * without reading the stack.
     */
    public static boolean isLockedError(Throwable e) throws PssInternalException {
        if (PssInternalException.getError(e).getCode() != 11701
                && PssInternalException.getError(e).getCode() != 11705
                && PssInternalException.getError(e).getCode() != 11699) {

            return false;
        }

        String stack = PssInternalException.getMessageStackTrace(e, true);
        stack = EnhancedString.lower(stack);

        if (stack.contains("cannot delete old")) {
            return true;
        }

        if (stack.contains("permission denied")) {
            return true;
        }

        return false;
    }
}
