/*
 * Handles a request that carries the user's answer: it looks up the ErrorSignal stored in the
 * session under "__button_monitor" and hands it a UserResponse built from the request element, the
 * session and the response element.
 */
package com.sydalia.shared.util.requests.progress.user;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.ErrorSignal;
import com.sydalia.shared.util.requests.progress.ProgressRequestSequence;

import org.jdom.Element;

public class RequestSetUserResponse extends ProgressRequestSequence
{
	public static final String REQUEST_TYPE = "__user_action";
	public void performRequest( Element request, Element response ) throws Throwable
	{
		ErrorSignal errorSignal;

		// A ClassCastException from the cast, or any exception from the session lookup, is
		// rethrown as InfraException.
		try
		{
			errorSignal = (ErrorSignal)getSessionObject( "__button_monitor" );
		}
		catch ( Exception e )
		{
			throw new InfraException( e, "error object not found in session. Maybe you are trying to send user response when no user request was sent?" );
		}

		UserResponse userResponse = new UserResponse( request, getSession(), response );
		errorSignal.setUserResponse( userResponse );
	}
}
