/*
 * Runnable that removes expired sessions from the registry and logs any failure as a warning
 * instead of throwing it.
 */
package com.sydalia.shared.util.session;

public class DestroySessionsTask  implements Runnable
{
	public void run()
	{
		try
		{
			SessionManager.destroyExpired();
		}
		catch (Exception e)
		{
			SessionLogger.getLogger().warning("1000018",e);
		}
	}
}
