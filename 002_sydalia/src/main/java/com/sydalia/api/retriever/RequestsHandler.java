package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.FocalPoint.ResponseBuilder;
import com.sydalia.api.retriever.FocalPoint.TimeLogger;
import com.sydalia.api.retriever.execution.ExecutionManager;
import com.sydalia.api.retriever.execution.flow.FlowCache;
import com.sydalia.api.retriever.execution.flow.FlowCacheElement;
import com.sydalia.api.retriever.format.FormattersManager;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.retriever.parsing.RequestInfoGenerator;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.translation.TranslationManager;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The Class RequestsHandler.
 */
public class RequestsHandler implements ServerClassInterface
{
	private static final String DEFAULT_LOGGER_CONTEXT_PRODUCT = "api";

	public final static String CONTROLLER_TASK_NAME = "retriever";

	/**
	 * The per-product logger contexts.
	 */
	private static Map<String, String> productLoggerContextsMap = new HashMap<String, String>();

	/**
	 * Is the logger initialized.
	 */
	private static boolean isLoggerInitialized = false;

	/**
	 * Seeds the built-in "api" product with a fixed context, so getProductLoggerContext never
	 * derives one for it.
	 */
	static
	{
		productLoggerContextsMap.put( DEFAULT_LOGGER_CONTEXT_PRODUCT,
				"com.sydalia.api.retriever");
	}

	/** The constructor. */
	public RequestsHandler()
	{
	}

	/**
	 * serverClassFunction is the entry point method for the request handle
	 * manager.
	 * This method parses the request document, can send a request to one of the
	 * retrievers, and builds
	 * the expected output for the request.
	 * In case of an exception the request call transfers an error document.
	 * 
	 * @param data
	 *        ServerClassDataInterface
	 * @throws Exception
	 *         Exception
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		Document in = data.getXml();
		String requestId = getRequestId(in);
		Document response;
		// When the controller disallows this task, the caller still gets an error document instead
		// of no response.
		if ( Controller.getInstance().canRun( RequestsHandler.CONTROLLER_TASK_NAME))
		{
			try
			{
				response = processRequest(in);
			}
			catch ( Throwable t)
			{
				response = buildErrorResponse(requestId);
				Logger.severe("9020621", null, new Object[]{t});
			} // Strict operation to prevent any failures that would make the
			// result not set to the xml
		}
		else
		{
			response = buildErrorResponse(requestId);
			Logger.severe("9020621");
		}

		// Reached on every path that returns normally, so the output XML is always set unless
		// reading the request id above throws.
		data.putXml( response);
	}

	/**
	 * Get the request id.
	 * 
	 * @param requestDoc
	 * @return
	 */
	protected String getRequestId( Document requestDoc)
	{
		// Throws NullPointerException when the root has no "request" child; a missing id attribute
		// gives null.
		return requestDoc.getRootElement().getChild( "request").getAttributeValue( "id");
	}

	/**
	 * build an error response.
	 * 
	 * @param requestId
	 *        requestId
	 * @return Document the response
	 */
	private Document buildErrorResponse( String requestId)
	{
		Element responses = new Element( "rowsets");
		Element errorElement = ResponseBuilder.createErroneousResponse( requestId);
		errorElement = ResponseBuilder.setResponseError( requestId, errorElement);
		responses.addContent( errorElement);
		return new Document( responses);
	}

	/**
	 * gets the product ID from the download request. If none is specified in
	 * the product attribute, then default to "psai"; otherwise the id is "ps"
	 * followed by the first two letters of the product attribute in lower case.
	 * 
	 * @param requestDoc
	 *        request document specifying the product id as an attribute
	 * @return product id
	 */
	private String getProductId( Document requestDoc)
	{
		// A missing "request" child throws NullPointerException here, before any configuration is
		// looked up.
		String requestProductId = requestDoc.getRootElement().getChild( "request")
				.getAttributeValue( "product");
		if ( requestProductId == null)
		{
			// default product id
			requestProductId = "psai";
		}
		else
		{
			// convert the product attribute to the "ps" + two letter lower
			// case form so we can have the same formatting for retrieve and
			// download
			requestProductId = new StringBuffer().append( "ps").append(
					EnhancedString.lower( requestProductId.substring( 0, 2))).toString();
		}

		return requestProductId;
	}

	// compute the time
	// but only if we are doing performance logging

	/**
	 * Start time log.
	 * 
	 * @param productRetrieverConfig
	 *        the product retriever config
	 * @return the timelog start id
	 */
	private int startTimeLog( RetrieverConfig productRetrieverConfig)
	{
		// Zero is a dummy id when performance logging is off; endStartLog ignores it in that case.
		int timeLogId = 0;
		if ( productRetrieverConfig.isNeedsPerformanceLog())
		{
			timeLogId = TimeLogger.start();
		}
		return timeLogId;
	}

	/**
	 * add a timer string to the performace string buffer.
	 * 
	 * @param productRetrieverConfig
	 *        the product retriever config
	 * @param id
	 *        the timer id to stop and compute the timer
	 * @param logString
	 *        the timer message
	 * @param buff
	 *        the message char buffer
	 */
	private void endStartLog( RetrieverConfig productRetrieverConfig,
			int id,
			String logString,
			StringBuffer buff)
	{
		if ( productRetrieverConfig.isNeedsPerformanceLog())
		{
			TimeLogger.end( id, logString, buff);
		}
	}

	/**
	 * build the request using the request entry class for the product.
	 * 
	 * @param productRetrieverConfig
	 *        the product retriever config
	 * @param requestDoc
	 *        requestDoc
	 * @param performanceSbf
	 *        the performance string buffer
	 * @param requestProductId
	 *        requestProductId
	 * @param requestEntry
	 *        the request entry
	 * @return ReqInfo
	 * @throws Exception
	 *         Exception
	 */
	private ReqInfo buildRequest( RetrieverConfig productRetrieverConfig,
			Document requestDoc,
			StringBuffer performanceSbf,
			String requestProductId,
			RequestEntryInterface requestEntry) throws Exception
	{
		// we got the request -here-the first step is to parse it
		// and load it as a request
		Logger.finest( "perform request", new Object[]
		{
			requestDoc.getRootElement()
		});
		int timeLogId;
		ReqInfo request;
		timeLogId = startTimeLog( productRetrieverConfig);
		request = requestEntry.build( requestDoc, requestProductId);
		// Shared buffer, so later steps append their timings to the same text; it is null when
		// performance logging is off.
		request.m_performanceStr = performanceSbf;
		endStartLog( productRetrieverConfig, timeLogId, "Parser     : ", performanceSbf);
		return request;
	}

	/**
	 * build performance string for performance log.
	 * 
	 * @param productRetrieverConfig
	 * @param requestDoc
	 * @return
	 */
	private StringBuffer buildPerformanceSbf( RetrieverConfig productRetrieverConfig,
			Document requestDoc)
	{
		// Null when performance logging is off; callers must only append to it under the same
		// config check.
		StringBuffer performanceSbf = null;
		if ( productRetrieverConfig.isNeedsPerformanceLog())
		{
			String reqId = requestDoc.getRootElement().getChild( "request").getAttributeValue(
					"id");
			performanceSbf = new StringBuffer();
			performanceSbf
					.append( new StringBuffer().append( "Accepted Request ").append( reqId)
							.append( "\n").toString());
			performanceSbf.append( new StringBuffer().append( "Start Time : ").append(
					Calendar.getInstance().getTime()).append( "\n").toString());
			performanceSbf
					.append( "-------------------------------------------------------------------\n");
		}
		return performanceSbf;
	}

	/**
	 * processRequest.
	 * 
	 * @param requestDoc
	 *        requestDoc
	 * @return Document
	 * @throws Exception
	 *         e
	 */
	public Document processRequest( Document requestDoc) throws Exception
	{
		int timeLogId = 0;
		StringBuffer performanceSbf = new StringBuffer();
		Document response = null;
		ReqInfo request = null;
		String requestProductId = getProductId( requestDoc);
		RetrieverConfig productRetrieverConfig = RetrieverConfigurationsCache
				.getRetrieverConfig( requestProductId);

		try
		{
			// Thrown inside the try on purpose, so the missing-config error gets wrapped as error
			// 9020624 with the original as its cause.
			if ( productRetrieverConfig == null)
			{
				String errorMessage = Logger.getLogMSG( "9020623", new Object[]
				{
					requestProductId
				});
				throw new FocalPointException( 9020623, errorMessage, null);
			}
		}
		catch ( Exception ex)
		{
			// wrap any failure of the configuration check
			throw new FocalPointException( 9020624, ex.toString(), ex);
		}

		// Unsynchronized check of a static flag; two concurrent first requests may both
		// initialize. The logger is initialized once for whichever product arrives first.
		if (!isLoggerInitialized)
		{
			initializeLogger(requestProductId);
		}
		try
		{
			FlowCacheElement flowElement = FlowCache.getInstance().getFlowElement(
					requestProductId);
			// Looked up again; the value reused after the try is this one.
			productRetrieverConfig = RetrieverConfigurationsCache
					.getRetrieverConfig( requestProductId);
			performanceSbf = buildPerformanceSbf( productRetrieverConfig, requestDoc);
			// initialize the timer
			TimeLogger.initialize( requestProductId);
			timeLogId = startTimeLog( productRetrieverConfig);
			request = buildRequest( productRetrieverConfig, requestDoc, performanceSbf,
					requestProductId, flowElement.getRequestEntry());
			// A null request from the entry skips all managers and the method returns a null
			// response.
			if ( request != null)
			{
				// process the request from this point on as a common java
				// request,
				// independant of the request format
				// now we're performing the request using a common logic
				Logger.finest( "The request after the parse step:", new Object[]
				{
					request
				});

				int timeLogId2;
				// Managers run in flow order and each mutates the same request, so reordering the
				// flow changes results.
				java.util.Iterator<?> iter = flowElement.getFlowManagers().iterator();
				while ( iter.hasNext())
				{
					ManagerInterface element = (ManagerInterface) iter.next();
					timeLogId2 = startTimeLog( productRetrieverConfig);
					element.execute( request);
					endStartLog( productRetrieverConfig, timeLogId2,
							new StringBuffer().append( element.getClass().getName()).append( ": ")
									.toString(), performanceSbf);
					Logger.finest( new StringBuffer().append( "The request after ").append(
							element.getClass().getName()).append( " :").toString(), new Object[]
					{
						request
					});
				}
				response = flowElement.getRequestExit().build( request);
				Logger.finest( "The final response returned:", new Object[]
				{
					response
				});
			}
		}

		catch ( Exception e)
		{
			// Logs the root element when available so the failing request can be traced; the null
			// branch still logs the exception.
			if ( requestDoc != null)
			{
				Logger.warning( "9020606", null, new Object[]
				{
						requestDoc.getRootElement(), e});
			}
			else
			{
				Logger.warning( "9020606", null, new Object[]
				{
						requestDoc, e});
			}
			// throw the execption to the manager-the
			// manager will set the error node in the request
			throw e;
		}

		// Reached only on success; after an exception the timer data is not written or cleared.
		if ( productRetrieverConfig.isNeedsPerformanceLog())
		{
			TimeLogger.end( timeLogId, "Total      : ", performanceSbf);
			performanceSbf.append( "\n");
			TimeLogger.writeString( performanceSbf.toString());
			TimeLogger.clear();
		}
		return response;
	}

	/**
	 * buildRequestInfo is the entry point for generic xml/query format request.
	 * 
	 * @param ReqXML
	 *        requestDocument
	 * @param productId
	 *        productId
	 * @return ReqInfo
	 * @throws FocalPointException
	 *         FocalPointException
	 */
	public ReqInfo buildRequestInfo( Document ReqXML, String productId)
			throws FocalPointException
	{
		RequestInfoGenerator reqInfoGenerator = new RequestInfoGenerator();
		Element e = ReqXML.getRootElement();
		return reqInfoGenerator.buildRequestInfo( e, productId);
	}

	/**
	 * Get the results from the retriever and run dictionary processing on the
	 * retrieved data.
	 * 
	 * @param Request
	 */
	public void performDictionaryProcessing( ReqInfo Request) throws FocalPointException
	{
		TranslationManager translationMgr = new TranslationManager();
		translationMgr.execute( Request);
		return;
	}

	/**
	 * executeRequest.
	 * 
	 * @param Request
	 *        Request
	 * @throws FocalPointException
	 *         FocalPointException
	 */
	public void executeRequest( ReqInfo Request) throws FocalPointException
	{
		ExecutionManager executionManager = new ExecutionManager();
		executionManager.execute( Request);

		return;
	}

	/**
	 * executeFormatters.
	 * 
	 * @param Request
	 *        request
	 * @throws FocalPointException
	 *         FocalPointException
	 */
	public void executeFormatters( ReqInfo Request) throws FocalPointException
	{
		FormattersManager formattersManager = new FormattersManager();
		formattersManager.execute( Request);

		return;
	}

	/**
	 * The last step of building a request - at this stage we end up with all
	 * data having already been retrieved
	 * and we simply need to use the request information in order to build the
	 * final response.
	 * 
	 * @param request
	 *        request
	 * @return a Document that has the expected response
	 */
	public Document buildFinalResponse( ReqInfo request) throws Exception
	{
		// Each query is expected to hold a result set by now; a null one throws
		// NullPointerException on detach.
		java.util.Iterator<?> allRequestQueriesIterator = request.getAllQueriesIterator();
		// build a document to join all the results from all the queries
		// and then return it
		Element QueryResultSetElement = null;
		QueryInfo query = null;
		Element responses = new Element( "rowsets");
		while ( allRequestQueriesIterator.hasNext())
		{
			query = (QueryInfo) allRequestQueriesIterator.next();
			QueryResultSetElement = query.getResultSet();
			// Detaching is required because JDOM forbids adding an element that already has a
			// parent.
			QueryResultSetElement.detach();
			RetrieverConfig productRetrieverConfig = RetrieverConfigurationsCache
					.getRetrieverConfig( request.getProductId());
			// The performance buffer is non-null here only if this config matches the one used
			// when the request was built.
			if ( productRetrieverConfig.isNeedsPerformanceLog())
			{
				request.m_performanceStr
						.append( new StringBuffer().append( "# Rows     : ").append(
								String.valueOf( QueryResultSetElement.getChildren( "row").size()))
								.append( "\n").toString());
			}
			responses.addContent( QueryResultSetElement);
		}
		Document response = new Document( responses);
		return response;
	}

	/**
	 * Get the logger context from the given product id.
	 * 
	 * @return the product's logger context
	 */
	protected String getProductLoggerContext( String productId) throws FocalPointException
	{
		// Read without the lock that guards puts; concurrent use of a plain HashMap can see
		// inconsistent state.
		String productLoggerContext = productLoggerContextsMap.get( productId);
		if ( productLoggerContext != null)
		{
			return productLoggerContext;
		}
		// Every product other than "api" gets the same derived context, based on the logger's
		// current context.
		productLoggerContext = new StringBuffer().append( Logger.getContext()).append(
				".retriever").toString();
		// Add to the map, but first get the lock of the map.
		synchronized ( productLoggerContextsMap)
		{
			productLoggerContextsMap.put( productId, productLoggerContext);
		}
		return productLoggerContext;
	}

	/**
	 * Initialize the logger.
	 */
	protected synchronized void initializeLogger( String productId)
			throws FocalPointException
	{
		String productLoggerContext = getProductLoggerContext( productId);
		Logger.init( productLoggerContext);
		isLoggerInitialized = true;
	}
}
