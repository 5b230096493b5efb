/*
 * Static wrappers that send harvester messages at a fixed level to one shared logger. The logger
 * is loaded on first use by the synchronized getLogger, so concurrent callers get the same
 * instance. The overloads differ in taking plain text or a resource id with variables, and in
 * taking an optional throwable.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Logs the file transfer (harvester) process through one lazily loaded logger.
 */
public class HarvesterLogger
{
	private static Logger m_logger = null;

	private static synchronized Logger getLogger()
	{
		if (m_logger == null)
		{
			m_logger = LogService.loadLogger("com.sydalia.infra.harvester", null, "IN", "INBA", null, null, false, "infra.harvester");
		}
		return m_logger;
	}

	public static void logFiner(String msg)
	{
		getLogger().finer(msg);
	}

	public static void logFine(String msg)
	{
		getLogger().fine(msg);
	}

	public static void logFine(String msg, Throwable e)
	{
		getLogger().fine(msg, e);
	}

	/**
	 * Logs the message followed by the element.
	 */
	public static void logFine(String msg, Element element)
	{
		// The element is printed in full as XML and appended straight after the message with no
		// separator, so callers must put any spacing in msg.
		getLogger().fine(msg + new XmlPrinter(element).toString());
	}

	public static void logFine(String resourceId, Object[] resourceVars, Throwable e)
	{
		getLogger().log(Level.FINE, resourceId, resourceVars, e);
	}

	public static void logConfig(String msg)
	{
		// The resource id is null and the text is the message; the cast makes the null match the
		// variables parameter of the four-argument log overload.
		getLogger().log(Level.CONFIG, null, msg, (Object[]) null);
	}

	public static void logConfig(String resourceId, Object[] resourceVars)
	{
		getLogger().log(Level.CONFIG, resourceId, resourceVars);
	}

	public static void logInfo(String resourceId, Object[] resourceVars)
	{
		getLogger().log(Level.INFO, resourceId, resourceVars);
	}

	public static void logWarning(String msg)
	{
		getLogger().log(Level.WARNING, null, msg, (Object[]) null);
	}

	public static void logWarning(String resourceId, Object[] resourceVars)
	{
		getLogger().log(Level.WARNING, resourceId, resourceVars);
	}

	public static void logWarning(String resourceId, Object[] resourceVars, Throwable e)
	{
		getLogger().log(Level.WARNING, resourceId, resourceVars, e);
	}

	public static void logWarning(int resourceId, String defaultMessage, Object[] resourceVars, Throwable e)
	{
		// The numeric resource id is passed to the logger as a string, with the default message
		// alongside it.
		getLogger().warning(Integer.toString(resourceId), defaultMessage, resourceVars, e);
	}

	public static void logSevere(String resourceId, Object[] resourceVars, Throwable e)
	{
		getLogger().log(Level.SEVERE, resourceId, resourceVars, e);
	}
}
