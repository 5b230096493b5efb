/*
 * Long-polls for progress. The request blocks until the request thread reports an error, or the
 * progress object in the session is completed, or a little over three seconds pass. Then it
 * returns without writing anything to the response itself.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.requests.progress.ProgressRequestSequence;
import com.sydalia.shared.util.requests.progress.ProgressRequestThread;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.time.EnhancedTime;

import org.jdom.Element;

public class RequestSessionProgress extends ProgressRequestSequence
{
	public static final String REQUEST_TYPE = "__progress";
	
	public   void performRequest(Element request, Element response) throws Throwable
	{
		Session session     		= GuiApi.getSession(request);
		long    startTimeMillis   = System.currentTimeMillis();
		
		// Checked before each 300 ms sleep, so the loop runs at most about eleven checks: one at 0
		// ms, then after sleeps ending near 300, 600 … 3000 ms. It exits once more than 3000 ms
		// have elapsed, around 3300 ms.
		while ( true )
		{
			if ( isReady(session))
			{
				break ;
			}
			
			EnhancedTime.sleep(300);
			
			long current	= System.currentTimeMillis();
			
			// 3 sec to keep connection alive
			if ( (current - startTimeMillis) > (3 * 1000)){
				break ;
			}
		}
	}

	/**
	 * An error on the request thread counts as ready before the progress is looked at. A missing
	 * thread or missing progress object simply means not ready.
	 */
	private boolean isReady(Session session) throws PssInternalException 
	{
		getRequestThread();
		ProgressRequestThread pr	= m_pr;
		if ( pr != null )
		{
			if ( pr.hasError() )
			{
				return true ;
			}			
		}
		
		// The session key matches this class's REQUEST_TYPE value.
		Progress progress	= (Progress)session.getSessionObject("__progress", false);
		if ( progress != null ) {
			if ( progress.isCompleted() == true ) {
				return true ;
			}
		}

		return false;
	}
}
