/*
 * Runs the GetApplications query from in_retriever.xml with no bound values and writes its result
 * set through the inherited printResult.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.retriever.core.RetrieverWorker;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

public class Applications extends RetrieverWorker
{
    protected void doWorkInternal() throws PssInternalException
    {
        I3DbResultSetQuery query =
                new I3DbResultSetQuery("GetApplications", "in_retriever.xml");
        printResult(query);
    }

}
