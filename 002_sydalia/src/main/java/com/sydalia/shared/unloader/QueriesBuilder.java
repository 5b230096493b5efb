package com.sydalia.shared.unloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the queries of an unload request, on one connection pool, in the retriever's request
 * form that the unloader's QueriesHandler reads.
 */
public class QueriesBuilder extends com.sydalia.shared.retriever.QueriesBuilder {

	public QueriesBuilder(String poolName) {
		// Every unload request passes false as the builder's second argument.
		super(poolName, false);
	}

	public void addPreDefinedRequest(String id, String queryName, String fileName, MetaDataBuilder metaData,
			Map<String, String> parameters, List<BindVariable> variables) {
		// Copies the unloader's bind variables into a list of the retriever's type; null stays
		// null.
		super.addPreDefinedRequest(id, queryName, fileName, metaData, parameters,
				variables == null ? null : new ArrayList<com.sydalia.shared.retriever.BindVariable>(variables));
	}
}
