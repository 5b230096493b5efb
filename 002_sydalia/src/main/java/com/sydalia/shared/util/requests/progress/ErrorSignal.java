package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

/**
 * The monitor on which a worker waits for the user's answer to a request; the answer request
 * sets the response and wakes the worker. An error set instead (the gui went away) wakes it too.
 */
public class ErrorSignal
{
	private UserResponse m_userResponse = null;
	private PssInternalException m_error = null;

	public synchronized boolean gotResult()
	{
		// Either value counts as a result. A waiter tests this after each wake-up, since a wait
		// can return without a notify.
		return m_userResponse != null || m_error != null;
	}

	public synchronized PssInternalException getError()
	{
		return m_error;
	}

	public synchronized void setError(PssInternalException error)
	{
		m_error = error;
		notifyAll();
	}

	public synchronized UserResponse getUserResponse()
	{
		return m_userResponse;
	}

	public synchronized void setUserResponse(UserResponse userResponse)
	{
		m_userResponse = userResponse;
		notifyAll();
	}
}
