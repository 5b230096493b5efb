package com.sydalia.shared.retriever;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs the queries of a retrieve request on a connection pool of this process and writes their
 * answer, a rowsets element with a rowset for each query and a closing error element, to a
 * stream. With single-connection set the queries run one after the other on one connection,
 * committed at the end; otherwise each runs on a connection of its own, side by side.
 */
public class QueriesHandler implements Runnable, ServerClassInterface {
	public static final String PREDEFINED_REQUEST = "predefined-request";
	public static final String FREE_QUERY = "free-query";
	public static final String SQL_QUERY = "sql-query";

	private OutputStream m_os;
	private Document m_request;

	public QueriesHandler() {
	}

	/**
	 * For running on a thread of its own: run answers the request into the stream.
	 */
	public QueriesHandler(OutputStream os, Document request) {
		m_os = os;
		m_request = request;
	}

	public void run() {
		try {
			runQueriesHandler(m_request, m_os);
			// Only run closes the stream; serverClassFunction leaves that to whoever owns the
			// stream.
			m_os.close();
		} catch (Exception e) {
			// The failure is only logged. When it comes before the close, the stream stays open.
			RetrieverLogger.getLogger().log(Level.SEVERE, "2050101", null, null, e);
		}
	}

	public void serverClassFunction(ServerClassDataInterface data) throws Exception {
		runQueriesHandler(data.getXml(), data.getOutputStream());
	}

	/**
	 * @param os the stream to answer to, or null for a new in-memory one
	 * @return the stream answered to
	 */
	public OutputStream runQueriesHandler(Document request, OutputStream os) throws PssInternalException {
		if (os == null) {
			// The in-memory stream is returned below, so the caller can read the answer from it.
			os = new DynamicBufferOutputStream();
		}
		OutputStreamWriter writer = new OutputStreamWriter(os);
		// The opening tag goes out before any query runs, because the queries write their rowsets
		// into this same stream.
		writer.writeOutput("<rowsets>");
		Element error;
		try {
			handleQueries(request.getRootElement(), os);
			// Code 0 in the closing error element marks success.
			error = new Element("error").addContent(new Element("code").setText("0"));
		} catch (PssInternalException e) {
			// A failing query still yields a closing error element and "</rowsets>", so the answer
			// stays well formed. Other exception types pass through without closing it.
			error = ExceptionHandler.logAndReturnXmlError(e, RetrieverLogger.getLogger());
		}
		// Holding the stream's lock keeps the error and the closing tag together against any other
		// writer that locks the same stream.
		synchronized (os) {
			writer.writeOutputElement(error);
			writer.writeOutput("</rowsets>");
		}
		return os;
	}

	private void handleQueries(Element queries, OutputStream os) throws PssInternalException {
		String poolName = queries.getAttributeValue("connection-pool");
		if (poolName == null) {
			throw new RetrieverXMLException(RetrieverXMLException.toMessage("missing connection-pool", queries));
		}
		// With no types attribute, "false" is passed to each query.
		String types = queries.getAttributeValue(QueriesBuilder.TYPES, "false");
		ConnectionManager cm = ConnectionManager.getInstance();
		List<?> queryElements = queries.getChildren();
		// Only the exact text "true" selects one connection; any other value, or none, runs the
		// queries in parallel.
		if ("true".equals(queries.getAttributeValue("single-connection"))) {
			Connection conn = cm.getConnection(poolName);
			try {
				conn.setAutoCommit(false);
				for (Object queryElement : queryElements) {
					createQuery((Element) queryElement, conn, poolName, os, types).executeBuildAndAddQuery(true, false);
				}
				// Reached only when every query returned without an exception; otherwise nothing
				// is committed here.
				conn.commit();
			} catch (SQLException e) {
				// Only an SQLException is wrapped here; a query's PssInternalException passes
				// through unchanged. The connection is freed either way.
				throw new RetrieverException("error committing the queries in a single connection", e);
			} finally {
				cm.freeConnection(poolName, conn);
			}
			return;
		}
		List<Thread> threads = new ArrayList<Thread>();
		List<Connection> connections = new ArrayList<Connection>();
		try {
			for (Object queryElement : queryElements) {
				// Each query element takes a connection of its own, so one request holds as many
				// pool connections as it has queries.
				Connection conn = cm.getConnection(poolName);
				connections.add(conn);
				Thread thread = new Thread(createQuery((Element) queryElement, conn, poolName, os, types));
				threads.add(thread);
				// An exception thrown inside a query's thread never reaches this method, so the
				// answer then still ends with code 0.
				thread.start();
			}
		} finally {
			// Even when starting a later query fails, the threads already started are waited for
			// before their connections are freed.
			for (Thread thread : threads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					// the query goes on; its connection is given back below all the same
				}
			}
			for (Connection conn : connections) {
				cm.freeConnection(poolName, conn);
			}
		}
	}

	/**
	 * Runs the single query of the request and hands back its result set unread; the caller
	 * frees the query's connection.
	 */
	public BaseSqlQuery handleQueryResultSet(Element queries) throws RetrieverException {
		String poolName = queries.getAttributeValue("connection-pool");
		ConnectionManager cm = null;
		Connection conn = null;
		try {
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection(poolName);
			// Only the first child query runs, and it gets no stream. With no child, get(0) throws
			// IndexOutOfBoundsException.
			BaseSqlQuery query = createQuery((Element) queries.getChildren().get(0), conn, poolName, null, queries.getAttributeValue(QueriesBuilder.TYPES, "false"));
			query.executeBuildAndAddQuery(true, true);
			// On success the connection stays taken; the caller must free it in the same pool.
			return query;
		} catch (PssInternalException e) {
			if (conn != null)
				cm.freeConnection(poolName, conn);
			// A RetrieverException keeps its type; any other PssInternalException is wrapped to
			// fit the declared throws.
			throw e instanceof RetrieverException ? (RetrieverException) e : new RetrieverException(e.getMessage(), e);
		}
	}

	private BaseSqlQuery createQuery(Element queryElement, Connection conn, String poolName, OutputStream os, String types) throws RetrieverException {
		String poolType = null;
		String poolVersion = null;
		// Pool type and version are known only for ConnectionTimestamp connections; for other
		// connections they stay null.
		if (conn instanceof ConnectionTimestamp) {
			poolType = ((ConnectionTimestamp) conn).getPoolType();
			poolVersion = ((ConnectionTimestamp) conn).getPoolVersion();
		}
		// The element name picks the query class, matched case-sensitively.
		String kind = queryElement.getName();
		if (kind.equals(PREDEFINED_REQUEST)) {
			return new PredefinedQuery(queryElement, conn, poolName, os, types, poolType, poolVersion);
		}
		if (kind.equals(FREE_QUERY)) {
			return new FreeQuery(queryElement, conn, poolName, os, types, poolType, poolVersion);
		}
		if (kind.equals(SQL_QUERY)) {
			return new SQLToXMLQuery(queryElement, conn, poolName, os, types, poolType, poolVersion);
		}
		throw new RetrieverXMLException(RetrieverXMLException.toMessage("unknown query type " + kind, queryElement));
	}
}
