/*
 * Resumes work after a restart. The handling-class name that ActionRestart stored in the session
 * is used to create an instance through its no-argument constructor, and the current request is
 * handed to its continueAfterRestart.
 */
package com.sydalia.shared.util.requests.progress.restart;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import org.jdom.Element;

public class ProgressRequestRestartRecover extends GuiApi
{
	public static final String			REQUEST_TYPE = "__restart_recover";
	
	public   void 						performRequest(Element request, Element response) throws Throwable
	{
		Session session	= getSession();
		
		InterfaceRestartRecover		handlingClass	= null;
		// Any failure in lookup, loading, instantiation or the cast is wrapped. A missing session
		// entry ends here too, because Class.forName rejects a null name.
		try
		{
			String handlingClassString	= (String)session.getObjects().get(ActionRestart.HANDLING_CLASS);
			Class                       classObject = Class.forName(handlingClassString);
			Object 						myObject   	= classObject.newInstance();
			handlingClass = (InterfaceRestartRecover)myObject;
		}
		catch ( Throwable e )
		{
			throw new InfraException(e, "failed recovering restart handling class");
		}
		
		try
		{
			// The recovering class receives this request object, so it can use its session and GUI
			// API.
			handlingClass.continueAfterRestart(request, response, this);
		}
		catch ( Throwable e )
		{
			throw new InfraException(e, "failed continue work after restart");
		}
	}
}
