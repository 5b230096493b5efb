package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;

import org.jdom.Element;

/**
 * Adapts a sub-step of a running GUI request so that it reports into a slice of the calling
 * request's progress bar. Outside GUI mode, or when the caller has no progress, most methods do
 * nothing.
 */
public class GuiApiProgressSubComponent extends GuiApiProgress
{

	/**
	 * the main gui api of the process - the original request processor
	 */
	private GuiApi m_originGuiApi;
	private GuiApi m_mainGuiApi;
	private GuiApiProgress m_mainGuiApiProgress=null;
	private Progress m_subProgress=null;
	private ProgressesJoin m_joinedProgress;

	public GuiApiProgressSubComponent(GuiApi mainRequest,
						int subComponentWeight,
						String description) throws PssInternalException
	{
		super();

		m_mainGuiApi=mainRequest;
		if(m_mainGuiApi != null)
			m_pr=m_mainGuiApi.m_pr;

		// Outside GUI mode, m_subProgress and m_mainGuiApiProgress stay null. getProgress then
		// returns null, and setProgress and getGuiNormalizedWeight do nothing.
		if(GuiApi.isGuiMode(mainRequest) == false)
		{
			m_subProgress=null;
			return;
		}

		m_originGuiApi=m_mainGuiApi.getOriginalGuiApi();

		// Only a caller that itself has a progress gets a joined one. For any other caller,
		// m_joinedProgress stays null and the null check on m_mainGuiApiProgress guards every use
		// of it.
		if(m_mainGuiApi instanceof GuiApiProgress)
		{
			m_mainGuiApiProgress=(GuiApiProgress)m_mainGuiApi;

			// creates sub progress of the calling progress
			m_subProgress=
				new Progress(100,
					new StringBuffer().append("progress [")
					.append(description)
					.append("] sub of [")
					.append(m_mainGuiApiProgress.getProgress().getName())
					.append("]")
					.toString());

			// Clears the "total was set" flag, so the first addToTotal replaces the placeholder
			// total of 100 instead of adding to it.
			m_subProgress.setInitialProgressMode();

			// create the joined progress
			m_joinedProgress=
				new ProgressesJoin(m_mainGuiApiProgress.getProgress(),
					m_subProgress,
					subComponentWeight);
		}
	}

    /**
     * A sub component only forwards progress and user signals to its caller and never runs a
     * request of its own.
     */
    public void performRequest(Element request, Element response) throws Throwable
    {
		throw new InfraException(null,
			"wrong usage - this should not be invoked");
    }

	public Progress getProgress() throws PssInternalException
	{
		return m_subProgress;
	}

	public void setProgress(Progress progress) throws PssInternalException
	{
		// if no gui, do nothing.

		if(m_mainGuiApiProgress == null)
			return;

		// The join is updated before the parent is set, so the parent receives the combined
		// position and not the raw sub progress.
		m_subProgress=progress;

		// sets the newely set progress to be the parent's current
		// progress.

		// note - this is done by the ProgressesJoin class.

		m_joinedProgress.update(progress);

		// The parent's own setProgress runs next, so the combined value travels up through any
		// further nesting levels.
		m_mainGuiApiProgress.setProgress(m_joinedProgress.getJoinedProgress());

		// updates the message of the progress (if is has been set:

		if((progress != null) && progress.isMessageSet())
			GuiApiProgress.updateProgressMessage(m_mainGuiApiProgress,
				progress.getUiMessage());
	}

    public synchronized UserResponse signalUserAction(NotifyRequest request,
		Throwable errorToLog) throws PssInternalException
	{
		return m_mainGuiApi.signalUserAction(request,
			errorToLog);
	}

    public void signalProcessAbort(Throwable e)
    {
    	m_mainGuiApi.signalProcessAbort(e);
    }

    /**
     * returns the initial gui api object
     */
    public GuiApi getOriginalGuiApi()
    {
        return m_originGuiApi;
    }

	public Element getRequest()
	{
		if(m_mainGuiApiProgress == null)
			return null;

		return m_mainGuiApi.getRequest();
	}

	/**
	 * Maps a weight in this sub progress to the parent's scale, then lets the parent normalize it.
	 * Outside GUI mode the result is 0.
	 */
	public int getGuiNormalizedWeight(int weight) throws PssInternalException
	{
        // if no gui, do nothing.

        if(m_mainGuiApiProgress == null)
            return 0;

		// calculate the relative weight to the parent progress:

		int relativeWeight=m_joinedProgress.getParentWeight(weight);

		// returns the normalized weight from the main progress.

		return m_mainGuiApiProgress.getGuiNormalizedWeight(relativeWeight);
	}
}
