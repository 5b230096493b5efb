/*
 * Detector whose rows come from a database query: the rowset child of the query result is passed
 * on as the detected rows.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class CollectionEntryDetectDbQuery extends CollectionEntryDetectRowset
{
	public CollectionEntryDetectDbQuery(SetupProcess collection) throws PssInternalException 
	{
		super(collection);
	}
	
	@Override
	protected Element getRowset() throws PssInternalException
	{
		Element result = getQuery().getResult();
		// A result with no rowset child yields null, and getResult returning null would throw
		// here.
		return result.getChild("rowset");
	}

	protected abstract I3DbQuery getQuery() throws PssInternalException;
}
