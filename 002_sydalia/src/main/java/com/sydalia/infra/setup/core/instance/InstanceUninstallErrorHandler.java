package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;

/**
 * Lets an uninstall go on past an error on a server that is down or broken: in uninstall mode
 * the user may retry, ignore the errors of this uninstall (kept in the "uninstall-ignore"
 * parameter, so later errors are ignored without asking) or abort. Outside GUI mode only the
 * parameter decides. Other modes never accept an error.
 */
public class InstanceUninstallErrorHandler
{
    private SetupProcess m_process;
    private boolean m_ignore = false;

    public InstanceUninstallErrorHandler(SetupProcess process)
    {
        m_process = process;
    }

    /**
     * @return true when the error is accepted: ignored (see isIgnore) or to be retried
     */
    public boolean handleError(PssInternalException e) throws PssInternalException
    {
        // Reset on every call, so isIgnore speaks only of the last error; a retry or a refusal
        // leaves it false.
        m_ignore = false;
        // With no process, or in any mode other than uninstall, the error is refused and left to
        // the caller.
        if (m_process == null || !(m_process.getMode() instanceof SetupModeUninstall))
        {
            return false;
        }
        // Checked before GUI mode, so once the errors are ignored, later errors are ignored
        // without a GUI as well.
        if (isAlreadyIgnoredErrors())
        {
            SetupLogger.trace(e, "error ignored in uninstall");
            m_ignore = true;
            return true;
        }
        GuiApi guiApi = m_process.getGuiApi();
        // With no GUI there is no one to ask, so the error is refused.
        if (!GuiApi.isGuiMode(guiApi))
        {
            return false;
        }

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.RETRY);
        buttons.add(ButtonType.IGNORE);
        buttons.add(ButtonType.ABORT);
        UserResponse response = guiApi.signalUserAction(new NotifyRequestMessageNotification(buttons, e.getUiMessage()), null);
        if (response.getButton().equals(ButtonType.RETRY))
        {
            return true;
        }
        if (response.getButton().equals(ButtonType.IGNORE))
        {
            SetupLogger.trace(e, "user ignored the errors of the uninstall");
            // Kept in the process parameters, so any later error of this process, even one seen by
            // a new handler, is ignored without asking.
            m_process.getParameters().setParameter(SetupProcessTier.PARAMETER_UNINSTALL_IGNORE, true);
            m_ignore = true;
            return true;
        }
        // ABORT, or any other answer, refuses the error.
        return false;
    }

    /**
     * @return whether the last handled error was ignored (rather than to be retried)
     */
    public boolean isIgnore()
    {
        return m_ignore;
    }

    /**
     * @return whether the errors of this uninstall are already ignored
     */
    public boolean isAlreadyIgnoredErrors() throws PssInternalException
    {
        // An unset parameter counts as false.
        return m_process != null
            && m_process.getParameters().getParameterValueAsBooleanWithDefault(SetupProcessTier.PARAMETER_UNINSTALL_IGNORE, false);
    }
}
