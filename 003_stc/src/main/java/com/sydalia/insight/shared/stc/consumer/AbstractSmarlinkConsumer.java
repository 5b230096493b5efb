package com.sydalia.insight.shared.stc.consumer;

import com.sydalia.insight.shared.stc.dispatcherSummary.OnlineSmartlinkCollector;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;
import com.sydalia.shared.util.thin.InterfaceThinTable;

import java.util.Iterator;

/**
 * Base of the thin consumers that feed a technology's smartlink data to an online collector: each
 * table of a package is handed to sendData.
 */
public abstract class AbstractSmarlinkConsumer implements InterfaceConsumerWorkerNew
{
	protected String technology;
	protected String filesPath;
	/**
	 * Made by the first sendData, then kept for the consumer's thread.
	 */
	protected OnlineSmartlinkCollector smartlinkCollectorObj;

	protected AbstractSmarlinkConsumer(String aTechnology, String aFilesPath)
	{
		technology = aTechnology;
		filesPath = aFilesPath;
	}

	/**
	 * Called once for each table of the package; it makes smartlinkCollectorObj on its first call.
	 */
	protected abstract void sendData(InterfaceThinPackageNew data, InterfaceThinTable table) throws PssInternalException;

	public void handle(InterfaceThinPackageNew data) throws Exception
	{
		// A package with no tables sends nothing.
		Iterator tables = data.getDataAsTables().getTables().iterator();
		while (tables.hasNext())
		{
			// An exception from one table ends the loop, so the remaining tables of the package
			// are not sent.
			sendData(data, (InterfaceThinTable)tables.next());
		}
	}
}
