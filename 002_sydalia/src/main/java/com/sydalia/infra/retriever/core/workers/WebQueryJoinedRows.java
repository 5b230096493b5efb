/*
 * Turns per-bucket rows of (UNIT_TIME, category, REQUESTS) into one row per bucket with one column
 * per category, holding its request count. The subclass names the category column. All rows are
 * read first because the full set of category values must be known before any output row can get a
 * column for each. The reshaped rows, not the query, are printed, and the query is freed in every
 * case.
 */
package com.sydalia.infra.retriever.core.workers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.PwDbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.LinkedList;

public abstract class WebQueryJoinedRows extends WebQuery
{
    public static final String REQUESTS = "REQUESTS";

    protected abstract String getJoinedColumn();
    
    protected void doWorkInternal() throws PssInternalException
    {
        PwDbResultSetQuery query = produceQuery();
        try
        {
            // The rows are reshaped and printed here instead of by printResult on the query.
            analyzeQueryResult(query);
        }
        finally
        {
            query.free();
        }
    }
    
    private void analyzeQueryResult(PwDbResultSetQuery query) throws PssInternalException
    {
        HashSet<String> joinValues = new HashSet();
        LinkedList<Parameters> rows = new LinkedList();
        
        for(;;)
        {
            Parameters parameters = query.getNextRow();
            if (parameters == null)
            {
                break;
            }
            rows.add(parameters);
            String join = parameters.getParameterValue(getJoinedColumn(), true);
            // Spaces become underscores because the value is used as a parameter name in the new
            // rows; createNewResult applies the same change so the names match.
            join = updateForXml(join);
            joinValues.add(join);
        }
        createNewResult(rows, joinValues);
    }
    
    private String updateForXml(String join)
    {
        String result =  new EnhancedString(join).replaceAll(" ", "_");
        return result;
    }

    /**
     * Starts a new row whenever UNIT_TIME differs from the previous row's, so the input must be
     * grouped by time. A time that comes back later after another time yields a second row. For
     * example, rows (1, Firefox, 3), (1, Safari, 2), (2, Firefox, 5) give {1: Firefox 3, Safari 2}
     * and {2: Firefox 5, Safari 0}.
     */
    private void createNewResult(LinkedList<Parameters> oldRows, HashSet<String> allJoins) throws PssInternalException
    {
        long currentTime = 0;
        Parameters currentRow = null;
        LinkedList<Parameters> newRows = new LinkedList();
        
        for(Parameters oldRow : oldRows)
        {
            long time = oldRow.getParameterValueAsLong(UNIT_TIME, true);
            String join = oldRow.getParameterValue(getJoinedColumn(), true);
            join = updateForXml(join);
            int requests = oldRow.getParameterValueAsInteger(REQUESTS, true);
            if (time != currentTime)
            {
                if (currentRow != null)
                {
                    newRows.add(currentRow);
                }
                currentTime = time;
                currentRow = new Parameters();
                currentRow.setParameter(UNIT_TIME, time);
                // Every known category starts at 0, so categories missing from a bucket still
                // appear.
                for( String existingPlatform : allJoins)
                {
                    currentRow.setParameter(existingPlatform, 0);
                }
            }
            // If the same category appears twice in one bucket, the later count overwrites the
            // earlier one.
            currentRow.setParameter(join, requests);
        }
        // Adds the last bucket, which the loop never adds because no later time change follows it.
        if (currentRow != null)
        {
            newRows.add(currentRow);
        }
        printResult(newRows);
    }
    
}
