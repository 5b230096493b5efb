package com.sydalia.api.retriever.translation.dictionary;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;

/** The dictionaries of one datasource, one a product. */
public interface IDbDictionariesCache
{
	/**
	 * Gives the dictionary that this datasource holds for the given product.
	 */
	IDbDictionary getDbDictionary(String productId) throws FocalPointException;
}
