package com.sydalia.shared.retriever;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalNameException;

/**
 * The QueriesBuilder class is a helper class for constructing a valid input
 * document for the Retriever API. The QueriesBuilder class provides method for
 * adding pre-defined requests and free queries as XML entities to a document.
 * The document can then be transferred to a particular server, which will
 * retrieve the data from the database. In order to receive the data as well as
 * invoking the query over a remote server, the same MessageCode should be used.
 * The default message code is available through the RETRIEVER_MESSAGE_CODE
 * constant.
 */
public class QueriesBuilder {

	// ---------------------------------------------------------------------------

	/**
	 * A static String constant containing the default message code for
	 * queries.
	 */
	public static final String RETRIEVER_MESSAGE_CODE = "pw-data-retrieve";

	/**
	 * String constant holding the name of the attribute required by the
	 * Retriever to indicates whether the result set of the queries should be
	 * intercepted or not.
	 */
	public static final String STREAM_OUTPUT = "stream-output";

	/**
	 * String constant holding the name of the attribute required by the
	 * Retriever to indicates whether the types element should return as part
	 * of the result set.
	 */
	public static final String TYPES = "types";

	// ---------------------------------------------------------------------------
	private Element root = null;
	protected Document doc = null;
	
	/*
	 * added for Streams
	 */
	private boolean useStream = false;

	private String m_queriesNames = "";
	private Connection m_con = null;
	private ResultSet m_rs = null;
	private Statement m_stmt = null;
	private String m_poolName = null;
	protected static final Logger log = RetrieverLogger.getLogger();
	/** Logger for performance */
	protected static final Logger loggerPerformance = LogService.loadLogger("com.sydalia.shared.retriever.performance",
			null, "IN", "INBA", null, null, false, null, null);

	/**
	 * This constructor never enables streaming or types, and is the only one that records the pool
	 * name used in performance log lines; the other constructor leaves m_poolName null.
	 */
	public QueriesBuilder(String poolName, boolean singleConnection) {
		m_poolName = poolName;
		initRoot(poolName, singleConnection, false, false);
	}

	/**
	 * Instantiates a new QueriesBuilder object using the specified connection
	 * pool and the indication whether a sinble connection should be used or
	 * not. For more information see the documentation for the
	 * "XMLQueryHandler".
	 * 
	 * @param poolName
	 *            The connection pool name.
	 * @param singleConnection
	 *            Indication whether a single connection to the database should
	 *            be used or not.
	 * @param outputStream
	 *            Indication whether the reply should be returned as a stream
	 *            without being parsed.
	 * @param types
	 *            Indication whether the types element should return as part of
	 *            the result set.
	 * 
	 * @see XMLQueryHandler
	 */
	public QueriesBuilder(String poolName, boolean singleConnection, boolean outputStream, boolean types) {
		initRoot(poolName, singleConnection, outputStream, types);
	}

	/**
	 * Adds a pre-defined request to the queries. A pre-defined requests
	 * contains the file-name that defines the query, the query name that
	 * identifies the query within the file named file-name, and a possibly
	 * empty array of parameters names and their respective values.
	 * 
	 * @param id
	 *            String entity holding the unique identifier of the request.
	 * @param queryName
	 *            String entity name of the query within the file as specified
	 *            in the file-name parameter.
	 * @param fileName
	 *            String entity holding the name of the file that defines the
	 *            query.
	 * @param metaData
	 *            MetaDataBuilder entity used for constructing the meta-data
	 *            element of the request.
	 * @param parameters
	 *            A map of possible parameter names and their respective values.
	 * @param variables
	 *            list of bind variables that should be substituted in the
	 *            relevant query marked in the SQL query as "?"
	 * 
	 * @see MetaDataBuilder
	 */
	public void addPreDefinedRequest(String id, String queryName, String fileName, MetaDataBuilder metaData,
			Map<String, String> parameters, List<BindVariable> variables) {
		addPreDefinedRequest(id, queryName, null, null, fileName, metaData, parameters, variables);
	}

	/**
	 * Adds a pre-defined request to the queries. A pre-defined requests
	 * contains the file-name that defines the query, the query name that
	 * identifies the query within the file named file-name, and a possibly
	 * empty array of parameters names and their respective values.
	 * 
	 * @param id
	 *            String entity holding the unique identifier of the request.
	 * @param queryName
	 *            String entity name of the query within the file as specified
	 *            in the file-name parameter.
	 * @param sectionName
	 *            String name of the section within the file, containing the
	 *            query.
	 * @param versionName
	 *            String version of the query. The version may be used together
	 *            with the section name for marking the exact query (query-name
	 *            + section-name + versionName).
	 * @param fileName
	 *            String entity holding the name of the file that defines the
	 *            query.
	 * @param metaData
	 *            MetaDataBuilder entity used for constructing the meta-data
	 *            element of the request.
	 * @param parameters
	 *            A map of possible parameter names and their respective values.
	 * @param variables
	 *            list of bind variables that should be substituted in the
	 *            relevant query marked in the SQL query as "?"
	 * 
	 * @see MetaDataBuilder
	 */
	public void addPreDefinedRequest(String id, String queryName, String sectionName, String versionName,
			String fileName, MetaDataBuilder metaData, Map<String, String> parameters, List<BindVariable> variables) {
		// Each request appends a tab separated "file-name, query-name" pair, e.g.
		// "\tq.xml\tgetRows", which forms the query list written to the performance log.
		m_queriesNames += "\t" + fileName + "\t" + queryName;
		Element preDefined = new Element("predefined-request").setAttribute("id", id);
		preDefined.setAttribute("name", queryName);
		preDefined.setAttribute("file-name", fileName);
		// The version is written only together with a section; a version given without a section
		// is dropped.
		if (sectionName != null) {
			preDefined.setAttribute("section", sectionName);
			if (versionName != null) {
				preDefined.setAttribute("version", versionName);
			}
		}
		// Meta-data is added before parameters and bind variables, so it is always the first child
		// of the request.
		addMetaData(preDefined, metaData);
		addPredefinedParameters(preDefined, parameters);
		addBindVariables(preDefined, variables);
		root.addContent(preDefined);
	}

	/**
	 * Adds a predefine request to the queries. The function will add the
	 * predefine request in the form of an Element object.
	 * 
	 * @param preDefined
	 *            Element entity holding the predefine request.
	 */
	public void addPreDefinedRequest(Element preDefined) {
		root.addContent(preDefined);
	}

	/**
	 * Removes a query or a predefined request with a given identifier.
	 * 
	 * @param requestId
	 *            string identifer of the query.
	 */
	public void removeRequest(String requestId) {
		// Only the first child whose id matches is removed; duplicate ids leave later matches in
		// place, and a null requestId removes nothing.
		if (root != null) {
			List<Element> elements = XmlUtility.getChildren(root);
			Iterator<Element> itor = elements.iterator();
			Element currRequest = null;
			String currId = null;
			while (itor.hasNext()) {
				currRequest = itor.next();
				currId = currRequest.getAttributeValue("id");
				// Children without an id attribute are skipped.
				if (currId != null && currId.equals(requestId)) {
					root.removeContent(currRequest);
					break;
				}
			}
		}
	}

	/**
	 * Helper function for adding the names and values of the given parameters
	 * to the pre-defined request constructed by the QueriesBuilder object.
	 * 
	 * @param request
	 *            Element entity as the current pre-defined request to which the
	 *            parameters should be added.
	 * @param parameters
	 *            A map of possible parameter names and their respective values.
	 */
	protected void addPredefinedParameters(Element request, Map<String, String> parameters) {
		if (parameters == null) {
			return;
		}
		if (!parameters.isEmpty()) {
			Iterator<String> itor = parameters.keySet().iterator();
			String value = null;
			String key = null;
			String name = null;
			Element param = null;
			
			while (itor.hasNext()) {
				key = itor.next();
				value = parameters.get(key);
				param = new Element("parameter");
				// When the attribute name is rejected, the retry uses a new String with the same
				// contents, so it fails the same way and the exception propagates.
				try {
					param.setAttribute("name", key);
				} catch (IllegalNameException e) {
					name = new String("name");
					param.setAttribute(name, key);
				}
				// A null map value is passed straight to setAttribute.
				param.setAttribute("value",value);
				request.addContent(param);
			}
		}
	}

	/**
	 * Helper function for adding a map of bind variables to the relevant
	 * QueriesBuilder predefined request.
	 * 
	 * @param request
	 *            Element entity as the current predefined request to which the
	 *            parameters should be added.
	 * @param variables
	 *            list of bind variables that should be substituted in the
	 *            relevant query marked in the SQL query as "?"
	 */
	public void addBindVariables(Element request, List<BindVariable> variables) {
		if (null == variables) {
			return;
		}
		if (!variables.isEmpty()) {
			BindVariable bindVar = null;
			Element variable = null;
			for (int counter = 0; counter < variables.size(); counter++) {
				bindVar = variables.get(counter);
				variable = new Element("bind-variable");
				// Each bind variable becomes one child in list order; the id comes from the
				// variable itself, not from its position in the list.
				variable.setAttribute("id", Integer.toString(bindVar.getVarID()));
				variable.setAttribute("value", bindVar.getVarValue());
				variable.setAttribute("type", bindVar.getVarType());
				request.addContent(variable);
			}
		}
	}

	/**
	 * adds a XML element representing a sql-to-xml query to the built query
	 * list. The method checks whether the added XML entity is indeed represent
	 * a sql-query.
	 */
	public void addSQLToXMLElement(Element sqlToXmlQuery) throws RetrieverException {
		// Only elements named exactly "sql-query" are accepted; anything else raises a
		// RetrieverException carrying the rejected element.
		if (!sqlToXmlQuery.getName().equals("sql-query")) {
			throw new RetrieverException(
					RetrieverXMLException.toMessage(log.getMSGTranslation("2050117", null, null), sqlToXmlQuery));
		} else
			root.addContent(sqlToXmlQuery);
	}

	/**
	 * Adds a free query to the queries.
	 * 
	 * @param id
	 *            String entity as the unique identifier of the request.
	 * @param value
	 *            String entity as the actual query.
	 * @param metaData
	 *            MetaDataBuilder entity used for constructing the meta-data
	 *            element of the request.
	 * 
	 * @see MetaDataBuilder
	 */
	public void addFreeQuery(String id, String value, MetaDataBuilder metaData) {
		addFreeQuery(id, value, metaData, null);
	}

	/**
	 * Adds a free query to the queries.
	 * 
	 * @param id
	 *            String entity as the unique identifier of the request.
	 * @param value
	 *            String entity as the actual query.
	 * @param metaData
	 *            MetaDataBuilder entity used for constructing the meta-data
	 *            element of the request.
	 * @param variables
	 *            list of BindVariable objects relevant to this query.
	 * 
	 * @see MetaDataBuilder
	 */
	public void addFreeQuery(String id, String value, MetaDataBuilder metaData, List<BindVariable> variables) {
		// Free queries are logged with the literal "free-query" followed by the full query text.
		m_queriesNames += "\t" + "free-query" + "\t" + value;
		Element freeQuery = new Element("free-query").setAttribute("id", id);
		
		addMetaData(freeQuery, metaData);
		freeQuery.addContent(new Element("query-text").setAttribute("value", value));
		addBindVariables(freeQuery, variables);
		root.addContent(freeQuery);
	}

	/**
	 * Returns a Document object representing the queries that were built using
	 * the QueriesBuilder object.
	 * 
	 * @return A Document object representing the queries that were built using
	 *         the QueriesBuilder object.
	 */
	public Document toDocument() {
		// The root is set by both constructors, so null is returned only if initRoot was never
		// reached.
		if (root == null)
			return null;
		// The document is created once and cached; requests added after the first call still
		// appear in it because the root element is shared, not copied.
		if (doc == null)
			doc = new Document(root);
		return doc;
	}

	private void initRoot(String poolName, boolean singleConnection, boolean outputStream, boolean types) {
		// The root is created only once; useStream is set inside the same block, so a second call
		// changes neither.
		if (root == null) {
			root = new Element("queries").setAttribute("connection-pool", poolName);
			if (singleConnection)
				root.setAttribute("single-connection", "true");
			else
				root.setAttribute("single-connection", "false");
			if (types)
				root.setAttribute("types", "true");
			else
				root.setAttribute("types", "false");
			this.useStream = outputStream;
		}
	}

	protected void addMetaData(Element addTo, MetaDataBuilder metaData) {
		if (metaData == null)
			return;
		// toElement() is called twice; the element actually added is the second result, while the
		// first is only used to test for null.
		Element data = metaData.toElement();
		if (null != data) {
			addTo.addContent(metaData.toElement());
		}
	}

	
	/**
	 * Sends the queries to the Retriever. Upon receiving a reply, the function
	 * will parse it and return the resulting document.
	 * 
	 * @return Document entity containing the returned data from the Retriever.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public Document sendRequestToFocal() throws RetrieverException {
		long startTime = System.currentTimeMillis();
		try {
			ClientData data = new ClientData(toDocument());
			ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE);
			// Any failure in sending or parsing is reported under one message, with the cause
			// kept.
			data = requestor.sendAndReceive(data);
			
			java.io.InputStream is = data.getReturnedInputStream();
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			long endTime = System.currentTimeMillis();
			// The performance line holds pool, queries, start, end and elapsed milliseconds, e.g.
			// start 1000 and end 1250 give 250; it is logged before the reply is parsed, so parse
			// time is not included.
			loggerPerformance.finer((m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + (endTime - startTime)));
			return builder.getDocument();
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	private void logWrongUsage() {
		// No usage file is written when running inside I3FP.
		if (CommunicationForI3FP.inI3FP == true)
			return;
		// log wrong usage in by creating a file with trace back information
		try {
			String data = PssInternalException.getMessageStackTrace(new Exception(), true);
			// A random long is appended to the time stamp so two traces written in the same time
			// slot get different file names.
			String fileName = (new EnhancedTime()).getTimeForFileName() + "_" + (new Random()).nextLong() + ".out";
			String folder = CommunicationRootFolder.getFullPath("logs/usage");
			// The folder is created on demand; failures here are only printed and never reach the
			// caller.
			new File(folder).mkdirs();
			EnhancedFile file = new EnhancedFile(folder + "/" + fileName);
			file.createWithData(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the queries to the server that suits the specified client
	 * requestor. Upon receiving a valid response, the function will parse the
	 * result document to a ClientData object and return the object.
	 * 
	 * @param requestor
	 *            The ClientRequestor for sending the document.
	 * 
	 * @return ClientData entity containing the returned data from the server.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the server.
	 */
	public ClientData sendRequest(ClientRequestor requestor) throws RetrieverException {
		try {
			ClientData data = new ClientData(toDocument());
			data = requestor.sendAndReceive(data);
			// With streaming enabled the reply is returned unparsed, and the caller must read its
			// input stream.
			if (useStream)
				return data;
			java.io.InputStream is = data.getReturnedInputStream();
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			return new ClientData(builder.getDocument());
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries to be executed by PW. Upon receiving a valid response,
	 * the function will parse the result document to a ClientData object and
	 * return the object.
	 * 
	 * @return ClientData entity containing the returned data from the Retriever.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public ClientData sendRequestToPW() throws RetrieverException {
		return sendRequestToPW(-1);
	}

	/**
	 * Sends the queries to be executed by PW. Upon receiving a valid response,
	 * the function will parse the result document to a ClientData object and
	 * return the object.
	 * 
	 * @param timeout The timeout to set on the ClientRequestor; ignored unless positive.
	 * 
	 * @return ClientData entity containing the returned data from the Retriever.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public ClientData sendRequestToPW(int timeout) throws RetrieverException {
		try {
			ClientData data = new ClientData(toDocument());
			ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/product_n_code/PW/FP");
			// Zero or a negative timeout keeps the requestor's own default; the no-argument
			// overload passes -1 for that reason.
			if (timeout > 0)
				requestor.setTimeout(timeout);
			data = requestor.sendAndReceive(data);
			if (useStream)
				return data;
			java.io.InputStream is = data.getReturnedInputStream();
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			return new ClientData(builder.getDocument());
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	
	/**
	 * Runs the queries in the local Retriever in focal. Upon receiving a valid
	 * response, the function will parse the result and return the document.
	 * 
	 * @return Document entity containing the returned data from the Retriever.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public Document runRequestInFocal() throws RetrieverException {
		long startTime = System.currentTimeMillis();
			// Runs in this process without network transport; only PssInternalException is
			// converted, other runtime errors pass through unchanged.
			QueriesHandler qh = new QueriesHandler();
			try {
				// The handler is assumed to return a DynamicBufferOutputStream when given a null
				// stream; any other type would raise a ClassCastException.
				DynamicBufferOutputStream dos = (DynamicBufferOutputStream)qh.runQueriesHandler(toDocument(), null);
				java.io.InputStream is = dos.getResultInputStream();
				com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
				Document result = builder.getDocument();
				long endTime = System.currentTimeMillis();
					loggerPerformance.finer((m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + (endTime - startTime)));		
				return result;
			} catch (PssInternalException parseError) {
				throw new RetrieverException(log.getMSGTranslation("2050120", null, null), parseError);
			} 
	}
	
	
	/**
	 * Runs the queries in the local Retriever in focal and returns the
	 * result set without parsing it. The resources must be released with
	 * freeQueryResultSet().
	 * 
	 * @return resultset of rows.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public ResultSet executeQueryInFocalNoParse() throws RetrieverException {
		long startTime = System.currentTimeMillis();
		QueriesHandler qh = new QueriesHandler();
		// The connection, result set and statement are kept in fields so freeQueryResultSet() can
		// release them; a second call before freeing overwrites them and the earlier connection is
		// never returned to the pool.
		BaseSqlQuery query = qh.handleQueryResultSet(toDocument().getRootElement());
		m_con = query.getQueryConnection();
		m_rs = query.getQueryResultSet();
		m_stmt = query.getStatement();
		long endTime = System.currentTimeMillis();
		loggerPerformance.finer((m_poolName + "\t" + m_queriesNames + "\t" + startTime + "\t" + endTime + "\t" + (endTime - startTime)));
		return m_rs;
	}
	
	/*
	 * Frees the resources of the result set returned by executeQueryInFocalNoParse()
	 */
	public void freeQueryResultSet() throws RetrieverException {
		// close result set ==> need to release connection
		try {
			if (m_rs != null) 
				m_rs.close();		
			if (m_stmt != null)
				m_stmt.close();
		} catch (Exception e) {
		} finally {
			// The result set field is cleared even when closing fails, but the statement field is
			// not, so a repeated call closes the same statement again.
			m_rs = null;
		}

		// A commit failure throws before the connection is freed, leaving m_con set so a later
		// call can retry the commit and release.
		if (m_con != null) {
			String value;
			// The commit is done only when the root was built with single-connection="true"; it
			// runs before the connection is handed back so the pool never receives a connection
			// with pending work.
			if ( ((value = toDocument().getRootElement().getAttributeValue("single-connection")) != null) && (value.equals("true")) ) {
				try {
					m_con.commit();
				
				} catch (SQLException sqle) {
					throw new RetrieverException(log.getMSGTranslation("2050127", null, null), sqle); //"Cannot commit queries in pool single connection."
				}									
			}
			try {
				com.sydalia.shared.connectionpool.ConnectionManager.getInstance().freeConnection(m_con);
			} catch (Exception e) {
				// errors while releasing the connection are ignored
			} finally {
				m_con = null;
			}
		}
	}	
	

	/**
	 * Runs the queries in the local Retriever in focal in a separate thread.
	 * The reply is written to the given output stream.
	 * 
	 * @param os
	 *            The output stream to write the reply to.
	 */
	public void runRequestInFocalAndReturnStream(java.io.OutputStream os) {
		// The handler writes into the caller's stream on a new thread and this method returns at
		// once, so the caller must read the stream and no error reaches it here.
		QueriesHandler qh = new QueriesHandler(os, this.toDocument());
		new Thread(qh).start();
	}

	
	/**
	 * Runs the query in a separate thread, and starts to parse the result set in the current thread.
	 * returns when parsing is done (on success).
	 * On exception --> throws RetrieverException
	 * 
	 * @param rowsetsHandler
	 *            The handler that parses the returned rowsets.
	 */
	public void runRequestInFocalAndReturnStream(RetrieverRowsetsStreamHandler rowsetsHandler) throws RetrieverException {
		try {
			QueriesHandler qh = new QueriesHandler(rowsetsHandler.getOutputStream(), this.toDocument());
			new Thread(qh).start();
			// The query writes into the handler's output stream on another thread while this
			// thread parses it; the parser therefore must be started here or the writer may block
			// on a full stream.
			try {
				rowsetsHandler.startParse();
			} catch (Exception e) {
				// An error raised inside the rowset handler is preferred over the parsing
				// exception, since the latter is usually only the symptom seen by the reading
				// side.
				Throwable handlerError = rowsetsHandler.getHandlerException();
				if (handlerError != null) {
					throw new RetrieverException("error in rowset handler",handlerError);
				} else {
					throw e;
				}
			}
		} catch (Exception e) {
			// Every failure, including the handler error wrapped just above, is wrapped once more
			// with the generic focal execution message.
			throw new RetrieverException(log.getMSGTranslation("2050120", null, null), e); //"Error executing queries in focal."
		}
	}

	/**
	 * Parses the given XML request and sends it to be executed by PW. Upon
	 * receiving a valid response, the function will parse the result document
	 * to a ClientData object and return the object.
	 * 
	 * @param xml
	 *            The request as an XML string.
	 * @param timeout
	 *            The timeout to set on the ClientRequestor.
	 * 
	 * @return ClientData entity containing the returned data from the Retriever.
	 * 
	 * @throws RetrieverException
	 *             the request could not be parsed, or an error occurred in
	 *             retrieving the data.
	 */
	public static ClientData sendRequestToPW(String xml, int timeout) throws RetrieverException {
		Document newDoc = null;
		try {
			// The string is encoded as UTF-8 before parsing; parse and encoding failures share one
			// message, distinct from the send failure below.
			java.io.InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			newDoc = builder.getDocument();
		} catch (PssInternalException parseError) {
			throw new RetrieverException(log.getMSGTranslation("2050121", null, null), parseError);
		} catch (IOException e) {
			throw new RetrieverException(log.getMSGTranslation("2050121", null, null), e);
		}
		ClientData data = new ClientData(newDoc);
		try {
			ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/product_n_code/PW/FP");
			// Unlike the instance overload, the timeout is always set here, even when it is zero
			// or negative.
			requestor.setTimeout(timeout);
			data = requestor.sendAndReceive(data);
			java.io.InputStream is = data.getReturnedInputStream();
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			return new ClientData(builder.getDocument());
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries to the Retriever and returns the reply as an
	 * unparsed stream.
	 * 
	 * @return InputStream of the returned data.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data from the database.
	 */
	public InputStream sendRequestToFocalStream() throws RetrieverException {
		try {
			ClientData data = new ClientData(toDocument());
			ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE);
			data = requestor.sendAndReceive(data);
			// The stream is returned unparsed regardless of the useStream setting; the caller owns
			// it and must close it.
			InputStream in = data.getReturnedInputStream();
			return in;
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries using the given requestor and returns the reply as an
	 * unparsed stream.
	 * 
	 * @param requestor
	 *            The ClientRequestor for sending the document.
	 * 
	 * @return InputStream of the returned data.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data.
	 */
	public InputStream sendRequestToFocalStream(ClientRequestor requestor) throws RetrieverException {
		try {
			ClientData data = new ClientData(toDocument());
			data = requestor.sendAndReceive(data);
			InputStream in = data.getReturnedInputStream();
			return in;
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries to the Retriever and parses the returned rowsets,
	 * passing them to the given stream interface.
	 * 
	 * @param streamInterface
	 *            The stream interface to call upon receiving a row.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving or parsing the data.
	 */
	public void sendRequestToFocalStream(RetrieverRowsetsStreamInterface streamInterface) throws RetrieverException {
		try {
			InputStream result = sendRequestToFocalStream();
			// Parsing runs in the calling thread and returns after the last rowset has been passed
			// to the interface.
			new RetrieverRowsetsStreamHandler(streamInterface, result).startParse();
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries using the given requestor and parses the returned
	 * rowsets, passing them to the given stream interface.
	 * 
	 * @param streamInterface
	 *            The stream interface to call upon receiving a row.
	 * @param requestor
	 *            The ClientRequestor for sending the document.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving or parsing the data.
	 */
	public void sendRequestToFocalStream(RetrieverRowsetsStreamInterface streamInterface, ClientRequestor requestor)
			throws RetrieverException {
		try {
			InputStream result = sendRequestToFocalStream(requestor);
			new RetrieverRowsetsStreamHandler(streamInterface, result).startParse();
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}

	/**
	 * Sends the queries to the server at the given address and port. Upon
	 * receiving a reply, the function will parse it and return the document.
	 * 
	 * @param serverAddress
	 *            The address of the server.
	 * @param serverPort
	 *            The port of the server.
	 * 
	 * @return Document entity containing the returned data.
	 * 
	 * @throws RetrieverException
	 *             error occurred in retrieving the data.
	 */
	public Document sendRequestToServer(String serverAddress, int serverPort) throws RetrieverException {
		try {
			ClientData data = new ClientData(toDocument());
			// The message code is fixed to the retriever default, so the target server must handle
			// that code.
			ClientRequestor requestor = new ClientRequestor(RETRIEVER_MESSAGE_CODE, serverAddress, serverPort);
			data = requestor.sendAndReceive(data);
			java.io.InputStream is = data.getReturnedInputStream();
			com.sydalia.shared.util.xml.XmlBuilder builder = new com.sydalia.shared.util.xml.XmlBuilder(is);
			return builder.getDocument();
		} catch (Exception e) {
			throw new RetrieverException(log.getMSGTranslation("2050119", null, null), e);
		}
	}
	
} // end QueriesBuilder
