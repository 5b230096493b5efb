package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * this class is a wrapper to a progress request group (a sequence of
 * requests). it performs a sequence of requests with provdded with it, and
 * returns a single response with the success of all the requests performed.
 *
 * this abstract class is only performes a sequence of request - the inheriting
 * classes describe how to create the requests.
 *
 * note - this class is usually used together with the progress components.
 */
public abstract class ProgressRequestSequence extends GuiApi
{
    /**
     * gets the request thread from the session
     */
    protected void getRequestThread() throws PssInternalException
    {
        // Takes the request thread that an earlier request stored in the session under
        // SESSION_NAME. The cast fails if a different type was stored there.
        m_pr=(ProgressRequestThread)getSessionObject(
            ProgressRequestThread.SESSION_NAME);
    }

	/**
	 * do initialize the request
	 */
	protected void init() throws Throwable
	{
		super.init();

		// The sequence runs at once during init, after the base class has set up m_request and
		// m_response.
		performRequest(m_request,m_response);
	}

}
