package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.QueryInfo;

import org.jdom.Element;

/** Works on the rows of a query's result set after its execution (sort, filter, top N...). */
public interface IFormatter
{
	/**
	 * Runs once the query has executed, on the rows of its result set; a failure is raised as
	 * FocalPointException.
	 */
	void execute(QueryInfo query, Element rowSet) throws FocalPointException;

	IFormatInfo getNewFormatInfoInstance() throws FocalPointException;

	void setFormatInfoClass(Class<?> infoClass);
}
