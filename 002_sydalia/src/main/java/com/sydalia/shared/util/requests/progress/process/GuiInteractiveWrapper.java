/*
 * Runs a piece of work and lets a GUI user decide what happens when it fails. invoke calls
 * doUnsafeProcess in a loop. Each failure is first passed to logException. The exception is then
 * rethrown, or a dialog built from the include flags asks the user for a button. SKIP and IGNORE
 * hand the failure to handleSkipIgnore and end the loop. Every other button runs the work again.
 * In progress mode, RETRY first rolls the progress back to a snapshot taken before the failed
 * attempt.
 */
package com.sydalia.shared.util.requests.progress.process;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;

public abstract class GuiInteractiveWrapper
{
    /**
     * Keys into an exception's internal data. The presence of SKIP_HANDLE_ERRORS makes invoke
     * rethrow without asking the user. SIMULATE_BUTTON holds a ButtonType that invoke uses in
     * place of the user's answer.
     */
    public static String    SKIP_HANDLE_ERRORS = "skip-handle-errors";
    public static String    SIMULATE_BUTTON    = "simulate-button";

    private GuiApi          m_guiApi;
    /**
     * True only after an attempt of doUnsafeProcess has returned normally, because each attempt
     * resets it to false first.
     */
    private boolean         m_completed;
    private boolean         m_includeIgnore;
    private boolean         m_includeSkip;
    private boolean         m_includeRetry;
    private boolean         m_includeAbort;
    private boolean         m_includeOk;
    private boolean         m_handleErrors;

    /**
     * When false, an ABORT answer rethrows the exception out of invoke instead of flagging it to
     * close the GUI and signalling the abort.
     */
    private boolean         m_abortTerminate;

    /**
     * The work that invoke runs and may repeat; any PssInternalException it throws goes through
     * the error handling in invoke.
     */
    protected abstract void doUnsafeProcess() throws PssInternalException;

    /**
     * Called for every failure before anything else is decided, including when the exception is
     * then rethrown.
     */
    protected abstract void logException(PssInternalException e) throws PssInternalException;

    /**
     * Called when the answer is SKIP or IGNORE; invoke then returns normally with isCompleted
     * still false.
     */
    protected abstract void handleSkipIgnore(PssInternalException e) throws PssInternalException;

    /**
     * The defaults handle errors, make ABORT close the GUI and offer Abort, Retry and Ignore but
     * not OK or Skip.
     */
    public GuiInteractiveWrapper(GuiApi guiApi)
    {
        m_guiApi = guiApi;
        m_completed = false;
        m_handleErrors = true;

        m_abortTerminate = true;
        m_includeAbort   = true ;
        m_includeIgnore  = true;
        m_includeRetry   = true;
        m_includeOk 	 = false;
        m_includeSkip	 = false;
    }

    public void setHandleErrors(boolean handle)
    {
        m_handleErrors = handle;
    }

    public void setIncludeRetry(boolean include)
    {
        m_includeRetry = include;
    }

    public void setIncludeIgnore(boolean include)
    {
        m_includeIgnore = include;
    }

    public void setIncludeSkip(boolean include)
    {
        m_includeSkip = include;
    }

    public void setIncludeAbort(boolean include)
    {
        m_includeAbort = include;
    }

    public void setIncludeOk(boolean include)
    {
        m_includeOk = include;
    }

    /**
     * Adds buttons in the fixed order OK, ABORT, RETRY, IGNORE, SKIP whatever order the setters
     * were called in. The defaults yield ABORT, RETRY, IGNORE, and with every flag false the set
     * is empty.
     */
    private UiButtons getUiButtons()
    {
        UiButtons buttons = new UiButtons();

        if (m_includeOk == true )
        {
            buttons.add(ButtonType.OK);
        }

        if (m_includeAbort == true )
        {
            buttons.add(ButtonType.ABORT);
        }

        if (m_includeRetry == true)
        {
            buttons.add(ButtonType.RETRY);
        }

        if (m_includeIgnore == true)
        {
            buttons.add(ButtonType.IGNORE);
        }

        if (m_includeSkip == true )
        {
            buttons.add(ButtonType.SKIP);
        }

        return buttons;
    }

    public void invoke() throws PssInternalException 
    {
        // Each pass is one attempt. The loop only ends through the break after a normal return,
        // through SKIP or IGNORE, or by an exception leaving the method.
        TRY_AGAIN: while (true) 
        {
            Progress startupProgress = null;
            GuiApiProgress guiApiProgress = null;
            // The snapshot is a deep clone taken before each attempt, so later changes made by the
            // failed attempt do not reach it.
            if (GuiApiProgress.isGuiProgressMode(m_guiApi) == true ) 
            {
                guiApiProgress = (GuiApiProgress) m_guiApi;
                startupProgress = (Progress) guiApiProgress.getProgress().deepClone();
            }
            try 
            {
                m_completed = false;
                doUnsafeProcess();
                m_completed = true;
            } 
            catch (PssInternalException e) 
            {
                logException(e);
                // Without a GUI, or with handling turned off, the caller gets the exception after
                // it has been logged.
                if ((GuiApi.isGuiMode(m_guiApi) == false) ||
                		(m_handleErrors == false))
                {
                    throw e;
                }
                
                if (e.getInternalData(SKIP_HANDLE_ERRORS) != null)
                {
                	throw e;
                }
                
                // A simulated button skips the dialog entirely, but only after the GUI-mode and
                // handling checks above have passed.
                ButtonType button	= (ButtonType)e.getInternalData(SIMULATE_BUTTON);
                if ( button == null )
                {
	                NotifyRequestMessageNotification request		= new NotifyRequestMessageNotification(getUiButtons(), e.getUiMessage());
	                // The request carries the buttons from getUiButtons and the exception's UI
	                // message; the user's choice comes back in the response.
	                UserResponse response = m_guiApi.signalUserAction(request, e);
	
	                button = response.getButton();
                }
                
                if ( button.equals(ButtonType.ABORT) == true )
                {
                	if ( m_abortTerminate == false )
                	{
                		throw e;
                	}

                	e.setCloseGui(true);
                	m_guiApi.signalProcessAbort(e);
                }

                // X and OK signal the abort but, unlike ABORT, do not set the close-GUI flag on
                // the exception.
                if ((button.equals(ButtonType.X) == true)
                	|| (button.equals(ButtonType.OK) == true) 
                	)
                {
                    m_guiApi.signalProcessAbort(e);
                }
                
                if ((button.equals(ButtonType.SKIP) == true)
                        || (button.equals(ButtonType.IGNORE) == true))
                {
                    handleSkipIgnore(e);
                    break ;
                }
                if (button.equals(ButtonType.RETRY) == true) 
                {
                    // A snapshot exists only in progress mode. A further deep copy is installed,
                    // so the retried attempt starts from the progress state that the failed
                    // attempt started from.
                    if (guiApiProgress != null) 
                    {
                        Progress startupCopy = (Progress) startupProgress.deepClone();
                        guiApiProgress.setProgress(startupCopy);
                    }
                }
                // any button other than skip/ignore runs the process again
                continue TRY_AGAIN;
            }
            // Reached only when doUnsafeProcess returned without throwing.
            break ;
        }
    }

    public boolean isCompleted()
    {
        return m_completed;
    }

    protected GuiApi getGuiApi()
    {
        return m_guiApi;
    }

    /**
     * Reports only whether Ignore is offered in the dialog, not whether error handling is on.
     */
    protected boolean isAllowIgnore()
    {
        return m_includeIgnore;
    }
    
    /**
     * Meant to be thrown out of doUnsafeProcess: invoke then acts on the given button as if the
     * user had pressed it. This happens only when invoke would otherwise show a dialog.
     */
    protected void simulateButton(ButtonType button) throws PssInternalException
    {
    	InfraException e = new InfraException(null, "simulate button " + button);
    	e.setInternalData(SIMULATE_BUTTON, button);
    	throw e;
    }

	public void setAbortTerminate(boolean terminate) 
	{
		this.m_abortTerminate = terminate;
	}

	protected boolean isHandleErrors() 
	{
		return this.m_handleErrors;
	}
}
