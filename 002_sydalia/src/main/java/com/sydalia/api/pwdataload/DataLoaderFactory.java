package com.sydalia.api.pwdataload;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

/**
 * Creates the loader of the files that a data load request names.
 */
public class DataLoaderFactory
{
	public static CommonDataLoader produce(boolean pwResponse, JobGroup jobGroup, ServerClassDataInterface data)
	{
		// Builds a new loader on each call. Nothing is cached or shared between requests.
		return new CommonDataLoader(pwResponse, jobGroup, data);
	}
}
