/*
 * Configures the shared file action for locating source files through the GUI, passing fixed
 * arguments to GuiFilesAction and adding no behaviour of its own.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFilesSizes;

/**
 * Description:   locate source files in gui<br>
 */
public class LocateFilesInGui extends GuiFilesAction {
    public LocateFilesInGui(GuiApi guiApi, TransferredFiles files) throws PssInternalException {
        super(guiApi, files, ActionFilesSizes.class, 17606,
              "gui locate file",false);
    }
}
