package com.sydalia.api.retriever.translation.dictionary;

/** One entry of a dictionary. */
public interface IDbDictionaryItem
{
	/**
	 * The name the translated query uses in place of the logical one.
	 */
	String getPhysicalName();
}
