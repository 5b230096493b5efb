package com.sydalia.api.retriever.execution;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Retriever Manager to execute the configured Datasource Executers
 */
public class ExecutionManager implements ManagerInterface
{
    /**
     * To execute  the Executers
     * @param request  request 
     * @throws  FocalPointException  If there is an error with the Executer execution
     */
    public void execute(ReqInfo request) throws FocalPointException
    {

        // Break up the queries into seperate groups by 
        // datasource name. This way the same executer
        // can be driven with multiple different queries
        // associated with it
        Iterator queriesIterator = request.getAllQueriesIterator();
        // Maps each datasource name to the list of its queries, so each executer is called once
        // with all of its queries.
        Map groupedQueriesMap = new HashMap();
        while (queriesIterator.hasNext()) {
            QueryInfo query = (QueryInfo)queriesIterator.next();
            String datasourceName = query.getDataSourceName();
            // Queries already marked as errors are left out and never reach an executer.
            if (query.getIsError() == false) {
                // This is a valid QueryInfo object that needs
                // to get executed
                List datasourceGroupedQueriesList =
                    (List)groupedQueriesMap.get(datasourceName);
                if (datasourceGroupedQueriesList == null) {
                    datasourceGroupedQueriesList =
                        new ArrayList();
                    groupedQueriesMap.put(datasourceName, datasourceGroupedQueriesList);
                }
                // Add the current QueryInfo to the grouped list
                datasourceGroupedQueriesList.add(query);
            }
        }
        
        // Loop through the grouped queries, and for 
        // each list call the respective executer for
        // the given datasource name
        Iterator groupedQueriesEntryIterator = groupedQueriesMap.entrySet().iterator();
        while (groupedQueriesEntryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)groupedQueriesEntryIterator.next();

            String datasourceName = (String)entry.getKey();
            List groupedQueries = (List)entry.getValue();
            // Every list holds at least one query, since lists are created only while adding one.
            if (groupedQueries.size() > 0) {
                // Look up the executer to use
                try
                {
                    // The lookup uses the request's product id and falls back to the "psai"
                    // executer for the datasource.
                    IExecuter executer =
                        ExecutersCache.getInstance().getExecuter(
                            request.getProductId(), datasourceName);
                    if (executer != null)
                    {
                        executer.executeQueries(groupedQueries, request);
                    }
                    else
                    {
                        // With no executer for a datasource, its queries are logged and skipped
                        // and the other groups still run.
                        Logger.severe("9020607", new Object[] { datasourceName }, null);
                    }
                }
                catch (Exception e)
                {
                    Logger.severe("9020622", new Object[] { datasourceName },
                        new Object[] { e });
                }
            }
        }
    
    }

}
