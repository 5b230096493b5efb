/*
 * Runnable that clears the roles cache on its own thread by calling RolesCache.clearCache(false,
 * true, null), after marking the thread as the main thread when running in the main JVM.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

public class CacheManagerClearWorker  implements Runnable {

	private static Logger logger = RolesLogger.getLogger();
	
	public CacheManagerClearWorker()
	{

	}

	// ****************************************************************
	// *** Run ***
	// ****************************************************************
	
	public void run()
	{
		// A failure to set the main-thread flag is only logged, and the cache clear below still
		// runs.
		try
		{
			if ( MainThread.isMainJvm() )
				MainThread.setMainThread(true);
		}
		catch ( PssInternalException ie )
		{
			logger.log(Level.WARNING, "1002300", "failed to handling the Main threas state." , null, ie);
		}
		RolesCache.clearCache(false, true, null);
	}
	
}
