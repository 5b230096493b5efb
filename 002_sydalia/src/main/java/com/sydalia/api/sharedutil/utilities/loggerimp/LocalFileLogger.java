/*
 * Forwards log calls to a logger that LogService.loadLoggerLocal returns. Each trace and
 * isLoggerLevelEnabled call asks for it again, since this class keeps no cache. The product,
 * installation and technology codes come from the three-argument constructor or from init. The
 * instance name and the last argument are always null, and the flag is always false. trace filters
 * by comparing integer level values itself, while isLoggerLevelEnabled uses the logger's own
 * check.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Logger that sends messages to log files created and managed by
 * I3's platform/log module.
 * 
 * 
 */
public class LocalFileLogger implements LoggerInterface {
	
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
	 * C'tor.
	 */
	public LocalFileLogger() {
		super();
	}
	
	public LocalFileLogger(String productCode, String installationCode, String technologyCode) {
		m_productCode = productCode;
		m_installationCode = installationCode;
		m_technologyCode = technologyCode;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.configuration.Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf) throws Exception{
		m_productCode = conf.getString("product-code");
		m_installationCode = conf.getString("installation-code");
		m_technologyCode = conf.getString("technology-code");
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
		// The logger is looked up anew on every call with the codes current at that moment, so a
		// change made through init affects the next call.
		Logger logger = LogService.loadLoggerLocal(context, null, m_productCode, m_installationCode, null, m_technologyCode, false, null);
		// A message passes when its level value is at or above the logger's level value: equal
		// values are logged, a lower value is dropped. The message is turned into a string only
		// after it passes.
		if (level.intValue() >= logger.getLevel().intValue()) {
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
		Logger logger = LogService.loadLoggerLocal(context, null, m_productCode, m_installationCode, null, m_technologyCode, false, null);
		if (level.intValue() >= logger.getLevel().intValue()) {
			String sMsg =  (message != null) ? message.toString() : null;
			logger.log(level, id, sMsg, params, dumpableObjects);
		}
	}

	public boolean isLoggerLevelEnabled(String context,	Level level) {

		// Uses the logger's own isLoggerLevelEnabled instead of the integer comparison that trace
		// does.
		Logger logger = LogService.loadLoggerLocal(context, null, m_productCode, m_installationCode, null, m_technologyCode, false, null);
		
		return logger.isLoggerLevelEnabled( level );
	}

}
