/*
 * Lets infra code add predefined queries to a QueriesBuilder for the given pool. Each method hands
 * its arguments unchanged to the base class's addPreDefinedRequest and adds no checks or defaults.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;

import java.util.List;
import java.util.Map;

/**
 * A QueriesBuilder for the infra predefined queries files.
 */
public class InfraQueriesBuilder extends QueriesBuilder {

	public InfraQueriesBuilder(String poolName, boolean singleConnection) {
		super(poolName, singleConnection);
	}

	public void addPredefinedInfra(String id, String queryName, String fileName, MetaDataBuilder metaData,
			Map<String, String> parameters, List<BindVariable> variables) {
		addPreDefinedRequest(id, queryName, fileName, metaData, parameters, variables);
	}

	/**
	 * This overload also passes a section name and a version name; the shorter one calls the base
	 * overload without them.
	 */
	public void addPredefinedInfra(String id, String queryName, String sectionName, String versionName, String fileName,
			MetaDataBuilder metaData, Map<String, String> parameters, List<BindVariable> variables) {
		addPreDefinedRequest(id, queryName, sectionName, versionName, fileName, metaData, parameters, variables);
	}
}
