package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.requests.progress.restart.ProgressRequestRestartRecover;
import com.sydalia.shared.util.requests.progress.session.RequestSessionProgress;
import com.sydalia.shared.util.requests.progress.user.RequestSetUserResponse;

/**
 * Describes a request handler which allows progress steps and user interaction
 * to be displayed
 */
public abstract class ProgressHandler extends Handler
{
	/**
	 * Request classes are cached lazily in static fields. Unsynchronized races are harmless, since
	 * every thread resolves the same Class.
	 */
	private static Class requestSessionProgressClass;
	private static Class progressRequestRestartRecoverClass;
	private static Class requestSetUserResponseClass;

	public ProgressHandler() throws PssInternalException
	{
		super();
	}

	/**
	 * updates the hash table of the request handler.
	 */
	protected void updateRequestsExit() throws PssInternalException
	{
		// Runs after the base registrations, so these infrastructure request codes are added on
		// top of the handler's own codes.
		super.updateRequestsExit();

		// adds the infra requests

		Class c=requestSessionProgressClass;

		if(c == null)
		{
			c=new RequestSessionProgress[0].getClass().getComponentType();
			requestSessionProgressClass=c;
		}

		// These request codes must match the names that the GUI sends for progress polling, user
		// responses and restart recovery.
		addRequestType("__progress",c);

		c=requestSetUserResponseClass;

		if(c == null)
		{
			c=new RequestSetUserResponse[0].getClass().getComponentType();
			requestSetUserResponseClass=c;
		}

		addRequestType("__user_action",c);

		// adds the restart recover

		c=progressRequestRestartRecoverClass;

		if(c == null)
		{
			c=new ProgressRequestRestartRecover[0].getClass().getComponentType();
			progressRequestRestartRecoverClass=c;
		}

		addRequestType("__restart_recover",c);
	}

}
