/*
 * Adds a session-stored Progress object to GuiApi: init puts a default Progress under __progress
 * before the request thread starts, and the static update methods let code holding any GuiApi
 * change it. Each update reads the Progress from the session, changes it and writes it back
 * through setProgress, which also logs it, and does nothing unless needToUpdate accepts the
 * GuiApi.
 */
package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class GuiApiProgress extends GuiApi {

    public GuiApiProgress() {
        // m_wait false is what GuiApi hands to the progress thread for these requests.
        m_wait = false;
    }

    protected void init() throws Throwable {
        super.init();
        // Runs from GuiApi.doWork before getRequestThread, so the progress is in the session when
        // the thread starts; super.init runs first to keep the parent hook.
        Progress p = new Progress(100, "default progress");
        p.setInitialProgressMode();
        setSessionObject("__progress", p);
    }

    public void setProgress(Progress progress) throws PssInternalException {
        Progress.logProgress(progress, "setting to session");
        setSessionObject("__progress", progress);
    }

    public Progress getProgress() throws PssInternalException {
        // The one-argument getSessionObject passes mandatory as true to the session lookup.
        Progress p = (Progress)getSessionObject("__progress");
        return p;
    }

    public int getGuiNormalizedWeight(int weight) throws PssInternalException {
        return getProgress().getGuiNormalizedWeight(weight);
    }

    // Needed logic. (1) Gui mode (2) We have progress - we and original(gui) are of the same type.
    private static boolean needToUpdate(GuiApi guiApi) 
        throws PssInternalException {
        if (!GuiApi.isGuiMode(guiApi)) {
            return false;
        }
        // The cast in the update methods depends on this check, and the original must also be a
        // GuiApiProgress; for a plain GuiApiProgress the original is the object itself.
        if (!(guiApi instanceof GuiApiProgress)) {
            return false;
        }
        if (!(guiApi.getOriginalGuiApi() instanceof GuiApiProgress)) {
            return false;
        }
        return true;
    }

    public static void updateProgress(GuiApi guiApi, Progress progress)
        throws PssInternalException {
        // no update needed
        if (!needToUpdate(guiApi)) {
            return;
        }
        GuiApiProgress guiApiProgress = (GuiApiProgress)guiApi;
        guiApiProgress.setProgress(progress);
    }

    public static void updateProgress(GuiApi guiApi, int addToCurrent, String reason) 
        throws PssInternalException {
        // no update needed
        if (!needToUpdate(guiApi)) {
            return;
        }
        GuiApiProgress guiApiProgress = (GuiApiProgress)guiApi;

        Progress progress = guiApiProgress.getProgress();
        progress.addToCurrent(addToCurrent, reason);
        // Writing the same object back keeps the session entry current and records the change
        // through logProgress.
        guiApiProgress.setProgress(progress);
    }

    public static void updateProgress(GuiApi guiApi, int current, int total, String reason) 
        throws PssInternalException {
        // no update needed
        if (!needToUpdate(guiApi)) {
            return;
        }
        GuiApiProgress guiApiProgress = (GuiApiProgress)guiApi;

        Progress progress = guiApiProgress.getProgress();
        progress.setStatus(current, total, reason);
        guiApiProgress.setProgress(progress);
    }

    public static void updateProgressCompleted(GuiApi guiApi) 
        throws PssInternalException {
        // no update needed
        if (!needToUpdate(guiApi)) {
            return;
        }
        GuiApiProgress guiApiProgress = (GuiApiProgress)guiApi;

        Progress progress = guiApiProgress.getProgress();
        progress.setCompleted();
        guiApiProgress.setProgress(progress);
    }

    public static void updateProgressMessage(GuiApi guiApi, UiMessage uiMessage)
        throws PssInternalException {
        // no update needed
        if (!needToUpdate(guiApi)) {
            return;
        }
        GuiApiProgress guiApiProgress = (GuiApiProgress)guiApi;

        Progress progress = guiApiProgress.getProgress();
        progress.setUiMessage(uiMessage);
        guiApiProgress.setProgress(progress);
    }

    // Needed logic. (1) Gui mode (2) We have progress - original(gui) is of GuiApiProgress type.
    public static boolean isGuiProgressMode(GuiApi guiApi) {
        if (!GuiApi.isGuiMode(guiApi)) {
            return false;
        }
        // Unlike needToUpdate, this checks only the original's type, so it can be true for a
        // GuiApi that is not itself a GuiApiProgress.
        if (!(guiApi.getOriginalGuiApi() instanceof GuiApiProgress)) {
            return false;
        }
        return true;
    }
}
