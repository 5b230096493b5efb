package com.sydalia.shared.util.dbms;

import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

/**
 * The counter that gives new infra DB objects their ids: the sequence of the infra database,
 * read where that database runs, and asked for over the setup requests anywhere else.
 */
public class HsqldbSequence
{
	private static final String QUERIES_FILE = "in_db_sequence.xml";
	private static final String COUNTER = "COUNTER";
	private static final String SERVICE_ID = "in-setup-simple";
	private static final String REQUEST_TYPE = "get-sequence";

	/**
	 * @return the next value of the sequence
	 */
	public static int getCounter() throws PssInternalException
	{
		// The sequence is read only in the JVM where the infra database runs. Every other JVM asks
		// the setup service, so all ids come from one sequence.
		if (I3DbQuery.isRunLocal(I3DbQuery.getPoolName()))
		{
			return getCounterInI3fpJvm();
		}
		Requestor requestor = new Requestor(SERVICE_ID);
		requestor.addRequest(REQUEST_TYPE);
		requestor.sendRequests();
		// The reply's "counter" child must hold a decimal int. A missing or non-numeric text
		// throws NumberFormatException.
		return Integer.parseInt(requestor.getFirstResponse().getChildTextTrim("counter"));
	}

	/**
	 * @return the next value of the sequence, read from the infra database of this JVM
	 */
	public static synchronized int getCounterInI3fpJvm() throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery("GetNextSequence", QUERIES_FILE);
		// An empty result throws rather than yielding a default id.
		if (!query.skipToNextRow())
		{
			throw new RetrieverException("no value from the sequence");
		}
		return query.getCurrentRowColumnValueAsInteger(COUNTER);
	}
}
