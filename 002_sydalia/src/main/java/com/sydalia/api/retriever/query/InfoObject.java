package com.sydalia.api.retriever.query;

/**
 * A part of a query's information that a copy of the query gets its own copy of.
 */
public interface InfoObject
{
	/**
	 * Must return a separate object, so that changes to the copy do not reach the original.
	 */
	InfoObject createCopy();
}
