package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;

/**
 * A server-side service, reached through SERVICE_ID, that deletes OS-technology scheduled events
 * and their parameters from the database. It then removes OS load files from two FocalPoint data
 * folders and reports completion on the output stream. The request body carries nothing and is
 * discarded.
 */
public class RequestRemoveOsProcess implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-remove-os-pw-process";
	
	public void serverClassFunction(ServerClassDataInterface data)
	throws Exception
	{
		//consume input - not real input
		new EnhancedInputStream(data.getInputStream()).copyToNull();
		//this is NOT main thread
		MainThread.setMainThread(false);
		removeOsLoadProcesses();
		ScriptOutputHandler.reportDone(data.getOutputStream());
	}
	
	private void removeOsLoadProcesses()
	throws PssInternalException
	{
		// Both parameter tables are cleared for PWSE id 34 before the scheduled-events rows are
		// deleted.
		runQuery("DELETE FROM PW_PWIP_INSTANCE_PARAM WHERE PWIP_PWSE_ID = 34");
		runQuery("DELETE FROM PS_PWEP_EVENT_PARAMETERS WHERE PWEP_PWSE_ID = 34");
		runQuery("DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_TECHNOLOGY = 'OS'");
		
		deleteOldLoadFiles("products/insight/FocalPoint/data_files/load");
		deleteOldLoadFiles("products/insight/FocalPoint/data_files/inLoad");
	}
	
	private void deleteOldLoadFiles(String path)
	{
		File folder = new File(path);
		File[] files = folder.listFiles();
		// listFiles returns null for a missing folder, which is treated as nothing to delete.
		if (files == null)
		{
			//not there anyway
			return;
		}
		for (File file : files)
		{
			// The prefix test is case-sensitive: "OS_1.dat" is deleted, "os_1.dat" is kept, and
			// failed deletes are ignored.
			if (file.getName().startsWith("OS"))
			{
				file.delete();
			}
		}
	}
	
	private void runQuery(String query)
	throws PssInternalException
	{
		new I3DbFreeQuery(query).free();
	}
}
