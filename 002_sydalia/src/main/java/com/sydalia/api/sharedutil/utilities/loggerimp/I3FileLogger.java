/*
 * Sends log calls to per-context Logger objects obtained from LogService and keeps each one in a
 * Hashtable keyed by context name, so a context's logger is loaded only on its first use. The
 * codes, instance name and folder flags come from the four-argument constructor or from init. They
 * must be set before a context is first used, because the cached logger is built from the values
 * present at that moment. Both trace overloads and isLoggerLevelEnabled go through getLogger. A
 * message is forwarded only when the logger reports its level as enabled.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.util.Hashtable;

/**
 * Logger that sends messages to log files created and managed by
 * I3's platform/log module.
 * 
 * 
 */
public class I3FileLogger implements LoggerInterface {
	
	/**
	 *  The current product's code.
	 */
	protected String m_productCode;
	
	/**
	 *  The current installation's code.
	 */
	protected String m_installationCode;
	
	/**
	 *  The current technology's code.
	 */
	protected String m_technologyCode;	
	
	/**
	 * Instance name passed to LogService when loading; init sets it to null when "instance-name"
	 * is absent.
	 */
	protected String m_instanceName;

	
	/**
	 * Read from "use-sub-folders-per-instance" in init and passed to loadLogger for each new
	 * context.
	 */
	protected boolean m_useSubFoldersPerInstance = false;
	
	/**
	 * Pushed to LogService through setUseServerSubFolder right before each load, so each load gets
	 * this instance's value.
	 */
	protected boolean m_useServerSubFolder = true;

	
	/**
	 * Cache of loaded loggers by context name; entries are added but never removed, and a null
	 * context cannot be a key.
	 */
	private Hashtable<String, Logger> m_contextLoggers = new Hashtable<String, Logger>();

	/**
	 * C'tor.
	 */
	public I3FileLogger() {
		super();
	}
	
	public I3FileLogger(String productCode, String installationCode, String technologyCode, String instanceName) {
		m_productCode = productCode;
		m_installationCode = installationCode;
		m_technologyCode = technologyCode;
		m_instanceName = instanceName;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.configuration.Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf) throws Exception{
		m_productCode = conf.getString("product-code");
		m_installationCode = conf.getString("installation-code");
		m_technologyCode = conf.getString("technology-code");
		m_instanceName = conf.getString("instance-name", null);
		m_useSubFoldersPerInstance = conf.getBoolean("use-sub-folders-per-instance", false);
		m_useServerSubFolder = conf.getBoolean("use-server-sub-folder", true);
	}

	/**
	 * Returns the cached logger for the context, or loads one with the context name as both the
	 * first and the last argument and caches it.
	 */
	private Logger getLogger(String context) {
		Logger logger = m_contextLoggers.get(context);
		if (logger == null) {
			LogService.setUseServerSubFolder(m_useServerSubFolder);
			logger = LogService.loadLogger(context, null, m_productCode, m_installationCode, m_instanceName, m_technologyCode, m_useSubFoldersPerInstance, context);
			m_contextLoggers.put(context, logger);
		}
		return logger;
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.utilities.LoggerInterface#trace(
	 *      java.lang.String,
	 *      com.sydalia.shared.util.logger.Level,
	 *      java.lang.String,
	 *      java.lang.Object,
	 *      java.lang.Object[])
	 */
	public synchronized void trace(String context,
			Level level,
			String id,
			Object message,
			Object[] dumpableObjects) {
		Logger logger = getLogger(context);

		// message.toString() runs only for enabled levels; the five-argument form passes null
		// params.
		if (logger.isLoggerLevelEnabled(level)) {
			String sMsg =  (message != null) ? message.toString() : null;
			logger.log(level, id, sMsg, null, dumpableObjects);
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.utilities.LoggerInterface#trace(
	 *      java.lang.String,
	 *      com.sydalia.shared.util.logger.Level,
	 *      java.lang.String,
	 *      java.lang.Object,
	 *      java.lang.Object[],
	 *      java.lang.Object[])
	 */
	public synchronized void trace(String context,
			Level level,
			String id,
			Object message,
			Object[] params,
			Object[] dumpableObjects) {
		Logger logger = getLogger(context);

		if (logger.isLoggerLevelEnabled(level)) {
			String sMsg =  (message != null) ? message.toString() : null;
			logger.log(level, id, sMsg, params, dumpableObjects);
		}
	}
	

	/**
	 * Like trace, this can load and cache a logger for a context not seen before.
	 */
	public boolean isLoggerLevelEnabled(String context,	Level level) {
		Logger logger = getLogger(context);

		return logger.isLoggerLevelEnabled(level);
	}

}
