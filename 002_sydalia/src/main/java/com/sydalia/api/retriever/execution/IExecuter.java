package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.ReqInfo;

import java.util.List;

/** Runs the translated queries of one datasource and sets their result sets. */
public interface IExecuter
{
	void executeQueries(List<?> queries, ReqInfo request) throws FocalPointException;
}
