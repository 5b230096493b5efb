package com.sydalia.api.retriever.translation;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.QueryResponseBuilder;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.retriever.query.OrderByColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

/**
 * Translates the request queries. The function of the TranslationManager is to find the 
 * correct translator that needs to translate the request into the physical query.
 * 
 * The translation itself is performed by the translators.
 */
public class TranslationManager implements ManagerInterface {

	/**
	 * Constructor.
	 * 
	 * @throws FocalPointException
	 */
	public TranslationManager() throws FocalPointException {
	}
	

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.manager.ManagerInterface#execute(com.sydalia.api.retriever.query.ReqInfo)
	 */
	
	public void execute(ReqInfo request) {
		
		
		// Queries are handled independently. A failure marks only that query as erroneous, and the
		// loop goes on with the rest.
		Iterator<?> queryIterator = request.getAllQueriesIterator();
		while (queryIterator.hasNext()) {
			QueryInfo query = (QueryInfo)queryIterator.next();

			// Queries already flagged as erroneous are skipped and keep the response state they
			// already have.
			if (!query.getIsError()) {
				try {
					String datasourceName = query.getDataSourceName();
					String productId = query.getProductId();
					
					// Find the needed translator for the query.
					ITranslator translator = TranslatorsCache.getInstance().getTranslator(productId, datasourceName);
					// The throw stays inside the try so the catch below marks the query erroneous
					// and builds its error response, the same as for a translation failure.
					if (translator == null) {
						Logger.severe("9020617", new Object[]{datasourceName}, null);
						throw new FocalPointException(9020617);
					}
					
					// For all single queries in the single queries group of the query
					Iterator<?> singleQueryIterator = query.getAllSingleQueries();
					while (singleQueryIterator.hasNext()) {
						SingleQueryInfo singleQuery = (SingleQueryInfo)singleQueryIterator.next();
						
						// Translate the single query
						translator.processSingleQuery(query, singleQuery);
					}
		
					// Translate the Order by items (change to physical names)
					Iterator<?> orderByIterator = query.getSingleQueryGroup().getOrderByItemsIterator();
					// Order-by items get a physical name identical to their logical name. No
					// translator mapping is applied to them.
					while (orderByIterator.hasNext()) {
						OrderByColumnInfo orderByColumnInfo = (OrderByColumnInfo)orderByIterator.next();
						orderByColumnInfo.setPhyName(orderByColumnInfo.getLogName());
					}
					
				} catch (Exception e) {
					// Translation failed: set the query as erroneous and continue
					// with the other queries.
					query.setIsError(true);

					Logger.severe("9020609", 
							new Object[]{query.getDesc(), "Request: " + request.getReqId()},
							new Object[]{e});
					// Generate erroneous response for the current query. 
					QueryResponseBuilder.generateErroneousQueryResponse(query);
				}
			}
		}
	}

}
