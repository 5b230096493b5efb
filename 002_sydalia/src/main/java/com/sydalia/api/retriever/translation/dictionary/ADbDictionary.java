package com.sydalia.api.retriever.translation.dictionary;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;

/** The base of the datasources' dictionaries. */
public abstract class ADbDictionary implements IDbDictionary
{
	/**
	 * Each datasource's dictionary reads its own file format here.
	 */
	public abstract void loadDictionary(String dictionaryFileName) throws FocalPointException;
}
