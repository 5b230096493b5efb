/*
 * Runs the configured formatters over the result set of each query in a request that is not
 * already in error. The formatter types are the keys of the query's formatters map. Each type is
 * looked up in FormattersCache by the request's product id, falling back to psai. Each formatter
 * then runs in turn on the same rowset element, so later formatters see the changes of earlier
 * ones. A failure inside one query marks only that query as erroneous and builds its error
 * response, and the remaining queries still run.
 */
package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.QueryResponseBuilder;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * 
 * This class dispatches the execution of formatting to the relevant formatters.
 *
 */

public class FormattersManager implements ManagerInterface {
	
	public void execute(ReqInfo request) throws FocalPointException{		
		
		try {
			Iterator<?> queriesIterator = request.getAllQueriesIterator();
			while (queriesIterator.hasNext()) {	    
				QueryInfo query = (QueryInfo) queriesIterator.next();
				
				// Queries already marked erroneous are skipped and keep their existing error
				// response.
				if (!query.getIsError()) {
					try {
						QueryFormattersInfo formattersInfo = query.getQueryFormatters();
						if (formattersInfo != null) {
							Element rowSet = null;
							// A missing result set and any failure fetching it both become
							// 9020155, which the per-query catch turns into an error response for
							// this query.
							try {                    
								rowSet = query.getResultSet();
								if (rowSet == null)
									throw FocalPointException.createException("9020155");
							} catch(Exception e){
								throw FocalPointException.createException("9020155");
							}

							Map<String,IFormatInfo> formattersMap = formattersInfo.getQueryFormattersMap();
							Iterator<Map.Entry<String,IFormatInfo>> it = formattersMap.entrySet().iterator();
							while (it.hasNext()) {  
								Map.Entry<String,IFormatInfo> entry = it.next();
								String formatterType = entry.getKey();
								// getFormatter returns null when neither the product nor psai has
								// this type, so the next call fails and the query is marked
								// erroneous.
								IFormatter formatter = FormattersCache.getInstance().getFormatter(request.getProductId(), formatterType);	        

								// run the specific formatter on the result set...
								formatter.execute(query, rowSet);
							}
							
						}
					} catch(Exception e){		
						query.setIsError(true);
						QueryResponseBuilder.generateErroneousQueryResponse(query);            
						Logger.severe("9020608", new Object[] {Integer.toString(request.getReqId()), " Query: " + query.getDesc()}, new Object[] {e});
					}
					
				}        
			}
		}
		catch(Exception e){
			// Only failures outside the per-query handling, such as while iterating the request's
			// queries, reach here and abort the whole request with 9020150.
			throw FocalPointException.createException("9020150");
		}
	}
	
    /**
     * Returns the data type of the selected column with this name, or -1 when the name is null or
     * not among the select items; FilterFormatter calls this for each where condition.
     */
    static int getFieldDataType (Map<?, ?> selectItems, String fieldName){
        int dataType = -1;
        if (fieldName != null){
            ColumnInfo col = (ColumnInfo) selectItems.get(fieldName);
            if (col != null)
                dataType = col.getDataType();
        }
        
        return dataType;
    }


}
