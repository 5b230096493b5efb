package com.sydalia.api.retriever.translation;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionary;

/** Translates the logical names of a datasource's queries into its physical ones. */
public interface ITranslator
{
	IDbDictionary getDbDictionary(String productId) throws FocalPointException;

	/**
	 * Fills in the physical names of one single query; the query supplies the product and the
	 * parameters.
	 */
	void processSingleQuery(QueryInfo query, SingleQueryInfo singleQuery) throws FocalPointException;
}
