/*
 * Base for actions that hand a list of files to the GUI and collect the ones it handled. The
 * constructor builds an ActionsFiles of the subclass-given class and registers it with
 * TransferredFiles. handleAll calls invoke repeatedly. Each doUnsafeProcess sends the remaining
 * files, adds the handled ones to the results and removes them from the list, then throws for the
 * first file not handled. After each incomplete round, handleAll drops that file and retries the
 * rest; whatever remains at the end is appended to the results.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFiles;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class GuiFilesAction extends GuiInteractiveWrapperStandardLog {

    private Class<? extends ActionsFiles> m_actionsClass;

    private int m_errorResource;
    private String m_actionDescription;

    private GuiApi m_guiApi;
    private ActionsFiles m_filesActions;
    /**
     * Created in handleAll; doUnsafeProcess adds to it, so it relies on handleAll having run
     * first.
     */
    private ActionsFiles m_results;

    /**
     * Set by each doUnsafeProcess and read by handleAll and handleSkipIgnore; null means the last
     * round handled everything.
     */
    private ActionFile m_problematicFile;

    public GuiFilesAction(GuiApi guiApi, TransferredFiles transferredFiles,
            Class<? extends ActionsFiles> filesActionsClass, int errorResource, String actionDescription,
            boolean withProgress) throws PssInternalException {
        super(guiApi, SetupLogger.getLogger());

        setIncludeIgnore(false);

        m_guiApi = guiApi;
        m_actionsClass = filesActionsClass;
        m_errorResource = errorResource;
        m_actionDescription = actionDescription;

        m_filesActions = createActionsInstance();

        // The pending list object is handed over for registration, and this class keeps mutating
        // the same instance later.
        transferredFiles.addFilesActions(m_filesActions, withProgress, m_guiApi);
    }

    private ActionsFiles createActionsInstance() throws PssInternalException {
        try {
            // Needs a public no-argument constructor; any failure, including errors, is wrapped in
            // an InfraException.
            ActionsFiles filesActions = m_actionsClass.newInstance();
            return filesActions;
        } catch (Throwable e) {
            throw new InfraException(e, "cannot create files actions class");
        }
    }

    public void handleAll() throws PssInternalException {
        // Results restart empty on every handleAll call.
        m_results = createActionsInstance();

        while (true) {
            invoke();

            if (isCompleted()) {
                break;
            }

            // The file is removed by name, so any other entries with the same name go too.
            m_filesActions.removeFileByName(m_problematicFile.getFileName());
        }

        // Whatever is still pending when the loop ends is counted among the results as well.
        m_results.addFiles(m_filesActions);
    }

    public ActionsFiles getResults() {
        return m_results;
    }

    protected void doUnsafeProcess() throws PssInternalException {
        NotifyRequestFiles request = new NotifyRequestFiles(m_filesActions);

        SetupLogger.trace(getClass().getSimpleName() + " requesting:\n" + m_filesActions);

        UserResponse response = m_guiApi.signalUserAction(request, null);

        // A fresh instance is used only to parse the response, so the pending list is not
        // affected.
        ActionsFiles handledFiles = createActionsInstance().getFromResponse(response);

        SetupLogger.trace(getClass().getSimpleName() + " received:\n" + handledFiles);

        m_results.addFiles(handledFiles);

        // this is the problematic file
        m_problematicFile = m_filesActions.getFileAfter(handledFiles.getLastFile());

        m_filesActions.removeFiles(handledFiles);

        if (m_problematicFile == null) {
            return;
        }

        UiMessage myError = handledFiles.getResult();

        // Code 0 means the GUI gave no specific error, so the subclass's resource is used, e.g.
        // 17607 for CopyToCacheInGui.
        if (myError.getCode() == 0) {
            myError = new UiMessage(m_errorResource);
        }

        myError.setParameter("file", m_problematicFile.getFileName());

        InfraException setupException = new InfraException(myError);
        setupException.setLogData("1002204", new Object[] { m_problematicFile
            .getFileName() });

        throw setupException;
    }

    protected void handleSkipIgnore(PssInternalException e) throws PssInternalException {
        // Names the file from the last doUnsafeProcess round.
        SetupLogger.trace("skipped file (" + m_problematicFile.getFileName() + ") " + m_actionDescription);
    }
}
