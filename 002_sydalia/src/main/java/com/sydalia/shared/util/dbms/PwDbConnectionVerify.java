package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * utility for connecting to db from a user chosen connection name
 */
public class PwDbConnectionVerify extends DbConnectionVerify
{

	public PwDbConnectionVerify(GuiApi guiApi,Logger logger)
	{
		super(guiApi,logger);
	}
	
	@Override
	protected String getConnectionDescription()
	{
		return "PW";
	}

	@Override
	protected void runCheckQuery() throws PssInternalException
	{
		Parameters hash = new Parameters();
		hash.setParameter("name","PWDbConnectcheck");
		// free throws if the query failed to connect, which is what makes this a connection check.
		new PwDbResultSetQuery("CheckQuery","in_in_predefined_queries.xml",hash,null).free(); // free will cause an error in case there is a error connecting
	}
}
