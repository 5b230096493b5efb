package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.requests.progress.user.UserResponse;

/**
 * The monitor on which a worker waits for the user's answer to a request; the answer request
 * sets the response and wakes the worker.
 */
public class ErrorSignal
{
	private UserResponse m_userResponse = null;

	public synchronized boolean gotResult()
	{
		return m_userResponse != null;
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
