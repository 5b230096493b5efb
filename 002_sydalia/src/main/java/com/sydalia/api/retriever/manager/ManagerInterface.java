package com.sydalia.api.retriever.manager;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.ReqInfo;

/**
 * One step of a product's retriever flow (translation, execution, formatting...); the flow runs
 * its managers in order on the same request.
 */
public interface ManagerInterface
{
	/**
	 * Every manager of the flow gets the same ReqInfo, so what one changes is seen by the managers
	 * after it.
	 */
	void execute(ReqInfo request) throws FocalPointException;
}
