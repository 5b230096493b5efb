package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.ResponseBuilder;
import com.sydalia.api.retriever.query.QueryInfo;

/**
 * Sets the result set of a query that failed, so the response still holds a rowset for it.
 */
public class QueryResponseBuilder
{
	public static void generateErroneousQueryResponse(QueryInfo query)
	{
		// The rowset's id and its error message both use the query's description. Any earlier
		// result set is replaced.
		query.setResultSet(ResponseBuilder.setResponseError(query.getDesc(),
				ResponseBuilder.createErroneousResponse(query.getDesc())));
	}
}
