/*
 * Runs one DataRefreshMgr reload pass per timer tick and logs any Throwable so the Timer thread
 * keeps running.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{

	public RefreshTimerTask() { }

	public void run()
	{
		try
		{
			DataRefreshMgr.reload();
		}
		catch ( Throwable t )
		{
			Logger.severe("9010040", null, new Object[] {t});
		}
	}
}//end class
