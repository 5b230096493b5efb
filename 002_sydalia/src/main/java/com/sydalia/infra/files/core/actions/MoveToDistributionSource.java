/*
 * Places one named file into a target folder by handing it to FilesHandler.extractFile under the
 * install event type, inside the standard logged GUI wrapper.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * Description:   move file to distribution source<br>
 */
public class MoveToDistributionSource extends GuiInteractiveWrapperStandardLog {
    private String m_fileName;
    private String m_toFolder;

    public MoveToDistributionSource(GuiApi guiApi, String fileName, String toFolder) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());
        // Unlike the locate action, ignore here follows the general-ignore registry setting.
        setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
        m_fileName = fileName;
        m_toFolder = toFolder;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        // A fresh FilesHandler is made on each run; the file name and target folder pass through
        // unchanged.
        FilesHandler fileHandler = new FilesHandler();
        fileHandler.extractFile(m_fileName, false ,m_toFolder, FileExtractEventType.INSTALL);
    }

    protected void handleSkipIgnore(PssInternalException e) {
        // Only records a trace line naming the file; nothing is rethrown.
        SetupLogger.trace(new StringBuffer().append("skipped move of file(")
                                            .append(m_fileName).append(")").toString());
    }
}
