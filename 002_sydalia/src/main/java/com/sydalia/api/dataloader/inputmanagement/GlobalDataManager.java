package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Holds the global data record of the input that the current thread reads (e.g. the root record
 * of an XML file), for the steps that copy from it.
 */
public class GlobalDataManager
{
	/**
	 * Each thread keeps its own record, so concurrent inputs never see each other's. A pooled
	 * thread keeps its last record until the next set.
	 */
	private static final ThreadLocal<Record> m_globalData = new ThreadLocal<Record>();

	public static void setGlobalData(Record record)
	{
		m_globalData.set(record);
	}

	public static Record getGlobalData() throws ApiException
	{
		Record record = m_globalData.get();
		// A thread that never set a record, or that set null, gets an exception instead of null.
		if (record == null)
		{
			throw new ApiException("no global data record for this input process");
		}
		return record;
	}
}
