/*
 * Extracts a file into a target folder with FilesHandler.extractFile for an INSTALL event,
 * creating the folder first. A failure whose message stack contains "error 2:" or "error 17:" is
 * tolerated when the file already exists at the target. Any other failure is rethrown unchanged.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

/**
 * copy file to cache folder.
 */

public class CopyToCache extends GuiInteractiveWrapperStandardLog {

    private String m_fileName;
    private String m_toFolder;

    public CopyToCache(GuiApi guiApi, String fileName, String toFolder) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());
        setIncludeIgnore(false);
        // Whether a skip is offered comes from the general-ignore registry setting, read once at
        // construction.
        setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

        m_fileName = fileName;
        m_toFolder = toFolder;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        runSafeMove();
    }

    protected void handleSkipIgnore(PssInternalException e) {
        SetupLogger.trace("skipping cache copy of file (" + m_fileName + ")");
    }

    private void runSafeMove() throws PssInternalException {
        SetupLogger.getLogger().fine("starting safe move file (" + m_fileName + ") to (" + m_toFolder + ")");

        (new File(m_toFolder)).mkdirs();

        try {
            (new FilesHandler()).extractFile(m_fileName, false, m_toFolder, FileExtractEventType.INSTALL);
        } catch (PssInternalException e) {
            final String stack = e.getMessageStackTrace();
            // Both markers are searched in the whole message stack, not just the top message.
            if (stack.contains("error 2:") || stack.contains("error 17:")) {
                final String fullPath = m_toFolder + "/" + m_fileName;
                // The check uses "/" as separator and the bare file name under the target folder.
                if (!(new File(fullPath)).exists()) {

                    SetupLogger.trace("file " + fullPath + " does not exists - error is provided");
                    // The original exception is rethrown, not wrapped.
                    throw e;
                }

                SetupLogger.getLogger().fine(
                        "file might have been moved by another installation, ignoring error: " + fullPath, e);
            } else {
                throw e;
            }
        }

        SetupLogger.getLogger().fine("finished safe move file (" + m_fileName + ") to (" + m_toFolder + ")");
    }
}
