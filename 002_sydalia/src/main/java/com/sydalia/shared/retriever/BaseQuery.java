package com.sydalia.shared.retriever;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

import java.io.OutputStream;
import java.util.Properties;

import org.jdom.Element;

/**
 * A query of a retrieve request: its request element, the stream its answer is written to,
 * whether column types are returned, and the properties logged when it fails.
 */
public abstract class BaseQuery implements Runnable {
	protected static Logger logger = RetrieverLogger.getLogger();

	private Element m_queryRootElement;
	protected OutputStream m_os;
	protected String queryId;
	protected boolean returnTypes = false;
	protected Properties errorInformationProps = new Properties();

	/**
	 * @param types "true" to return the column types with the rows
	 */
	public BaseQuery(Element queryRootElement, OutputStream os, String types) {
		m_queryRootElement = queryRootElement;
		m_os = os;
		// Without an id attribute queryId stays null and is left out of the logged properties.
		queryId = queryRootElement.getAttributeValue("id");
		if (queryId != null) {
			errorInformationProps.setProperty("queryId", queryId);
		}
		// Only exactly "true" returns types; null, "TRUE" or "yes" leave them off.
		returnTypes = "true".equals(types);
	}

	/**
	 * Logs the query's properties; with the stack when withStack is set.
	 */
	public void logProperties(Level level, boolean withStack) {
		// The exception is built only to log the caller's stack; it is never thrown.
		logger.log(level, "2050000", null, new Object[] { errorInformationProps.toString() }, withStack ? new Exception("query stack") : null);
	}

	public Element getQueryRootElement() {
		return m_queryRootElement;
	}

	public OutputStream getOutputStream() {
		return m_os;
	}
}
