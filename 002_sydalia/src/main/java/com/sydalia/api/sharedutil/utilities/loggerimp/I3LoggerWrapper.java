/*
 * Adapts an already built Logger to LoggerInterface. Every call goes straight to the wrapped
 * logger and ignores the context argument. Because init does nothing, the logger can only come in
 * through the constructor.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;

public class I3LoggerWrapper implements LoggerInterface {
	Logger logger = null;
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.configuration.Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf) throws Exception{
		
	}
	
	public I3LoggerWrapper(Logger i3Logger) {
		logger = i3Logger;
	}

	/**
	 * Only this method allows a null logger, and then it returns msgId unchanged; trace and
	 * isLoggerLevelEnabled need a non-null logger.
	 */
	public String getMSGTranslation(String msgId, String msg, Object[] msgParameters) {
		if (logger != null) {
			return logger.getMSGTranslation(msgId, msg, msgParameters);
		} else {
			return msgId;
		}
	}
	
	public void trace(	String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects) {		
		String sMsg =  (message != null) ? message.toString() : null;
		logger.log(level, id, sMsg, params, dumpableObjects);
	}

	public void trace(	String context, Level level, String id, Object message, Object[] dumpableObjects) {		
		String sMsg =  (message != null) ? message.toString() : null;
		logger.log(level, id, sMsg, null, dumpableObjects);
	}

	public boolean isLoggerLevelEnabled(String context,	Level level) {
		return logger.isLoggerLevelEnabled(level);		
	}

}
