package com.sydalia.fs.util;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The log of the Foresight focal point: a message has a resource id, whose text the message
 * resources hold, a default text and the values of the text's parameters.
 */
public class ForesightLogger
{
	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARN = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level CONFIG = Level.CONFIG;
	public static final Level FINE = Level.FINE;
	/**
	 * DEBUG maps to the finest level, below FINE.
	 */
	public static final Level DEBUG = Level.FINEST;

	/**
	 * Loaded once, when the class is first used, and shared by every caller.
	 */
	private static final Logger m_logger = LogService.loadLogger("com.sydalia.fs", null, "FS", "FP", null, null, false, null);

	public static void log(Level level, String resourceId, String defaultMessage)
	{
		// A message with no parameters passes null for their values.
		log(level, resourceId, defaultMessage, null);
	}

	public static void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars)
	{
		m_logger.log(level, resourceId, defaultMessage, resourceVars);
	}

	public static void log(Throwable thrown, Level level, String resourceId, String defaultMessage)
	{
		log(thrown, level, resourceId, defaultMessage, null);
	}

	public static void log(Throwable thrown, Level level, String resourceId, String defaultMessage, Object[] resourceVars)
	{
		// The throwable goes last in the logger's call, after the values, unlike the order of this
		// method's arguments.
		m_logger.log(level, resourceId, defaultMessage, resourceVars, thrown);
	}

	/**
	 * @return the text of the resource
	 */
	public static String getMSGTranslation(String resourceId)
	{
		return m_logger.getMSGTranslation(resourceId, null, null);
	}
}
