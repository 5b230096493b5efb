/*
 * Wraps one Logger, loaded when the object is built, with the communication logger name, the alias
 * and the caller's product code, and sends each call on to it at a fixed level. The plain-text
 * methods pass the message as it is. The four-argument methods pass a resource id, a default
 * message and its variables, in the form the Logger methods take.
 */
package com.sydalia.infra.communication;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Logs communication events in the log of the product that the listener or client works for.
 */
public class CommunicationLogger
{
	public static final String ALIAS = "infra.communication";

	private Logger m_logger;

	public CommunicationLogger(String productCode)
	{
		// Each instance loads its own logger, so a caller like KeepAliveSetter, which builds one
		// for each failure, repeats this load every time.
		m_logger = LogService.loadLogger("com.sydalia.infra.communication", null, productCode, null, null, null, false, ALIAS);
	}

	public Logger getLogger()
	{
		return m_logger;
	}

	public void logFinest(String msg)
	{
		m_logger.finest(msg);
	}

	public void logFine(String msg)
	{
		m_logger.fine(msg);
	}

	public void logFine(String msg, Throwable e)
	{
		m_logger.fine(msg, e);
	}

	/**
	 * A message about a request of a client.
	 */
	public void logFine(String msgCode, String clientAddress, String msg)
	{
		// For example, code PING, client hostA and text done give "message (PING) client (hostA):
		// done".
		m_logger.fine("message (" + msgCode + ") client (" + clientAddress + "): " + msg);
	}

	public void logFine(String resourceId, String defaultMessage, Object[] resourceVars, Throwable e)
	{
		m_logger.log(Level.FINE, resourceId, defaultMessage, resourceVars, e);
	}

	public void logConfig(String resourceId, String defaultMessage, Object[] resourceVars, Throwable e)
	{
		m_logger.config(resourceId, defaultMessage, resourceVars, e);
	}

	public void logInfo(String resourceId, String defaultMessage, Object[] resourceVars)
	{
		m_logger.info(resourceId, defaultMessage, resourceVars);
	}

	public void logWarning(String resourceId, String defaultMessage, Object[] resourceVars, Throwable e)
	{
		m_logger.warning(resourceId, defaultMessage, resourceVars, e);
	}

	public void logSevere(String resourceId, String defaultMessage, Object[] resourceVars, Throwable e)
	{
		m_logger.severe(resourceId, defaultMessage, resourceVars, e);
	}
}
