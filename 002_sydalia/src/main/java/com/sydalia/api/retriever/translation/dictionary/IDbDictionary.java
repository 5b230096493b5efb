package com.sydalia.api.retriever.translation.dictionary;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;

/** Maps the logical names of a datasource to its physical names. */
public interface IDbDictionary
{
	void loadDictionary(String dictionaryFileName) throws FocalPointException;

	/**
	 * May return null when no entry matches; PWTranslator then keeps the logical name as the
	 * physical one.
	 */
	IDbDictionaryItem findDictionaryItem(IDbDictionaryKey dictKey) throws FocalPointException;
}
