/*
 * Writes log entries to System.err. Each entry is a bracketed header with level, context and id,
 * then the message if it is not null, then each dumpable object on its own. Throwables print as
 * stack traces, JDOM Documents and Elements print through XMLUtil, and anything else prints
 * through toString. The threshold and the context filter come from the two-argument constructor or
 * from init. Both trace overloads and isLoggerLevelEnabled share the isOK filter.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.shared.util.logger.Level;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A representative class for a simple stream logger.
 * 
 */
public class StreamLogger implements LoggerInterface {
	
	/**
	 * The default minimal logging level.
	 */
	protected static final long DEF_LEVEL = Level.FINE.intValue();
	
	/**
	 * The current minimal logging level.
	 */
	protected int currLevel;
	
	/**
	 * The current logging context (or null if you want all contexts to be logged).
	 */
	protected String currContext;

	/**
	 * C'tor.
	 */
	public StreamLogger() {
		// Leaves currLevel at 0 and currContext null until init is called.
		super();
	}

	/**
	 * C'tor.
	 * 
	 * @param	levelThreshold
	 * @param	context
	 */
	public StreamLogger(int levelThreshold, String context) {
		super();
		
		currLevel = levelThreshold;
		currContext = context;
	}
	
	/**
	 * Initializes the calling logger.
	 * @param	configuration
	 */
	public void init(Conf configuration) throws Exception {
		// DEF_LEVEL is a long taken from Level.FINE and cast back to int here; without "context"
		// every context passes the context test.
		currLevel = (int)configuration.getLong("level", DEF_LEVEL);
		currContext = configuration.getString("context", null);
	}
	
	/**
	 * Logs a message to the screen.
	 */
	public synchronized void trace(
		String context,
		Level level,
		String id,
		Object message,
		Object[] dumpableObjects) {

		if (!isOK(context, level)) {
			return;
		}

		String msg =
			new StringBuffer()
				.append("[ Level=")
				.append(level)
				.append(", Context=")
				.append(context)
				.append(", ID=")
				.append(id)
				.append(" ]")
				.toString();
				
		System.err.println(msg);
		if (message != null) {
			System.err.println(message);
		}

		if (dumpableObjects != null) {
			for (int i = 0; i < dumpableObjects.length; i++) {
				Object temp = dumpableObjects[i];

				// A null entry prints the word "null" so the output keeps one item per dumpable
				// object.
				if (temp == null) {
					System.err.println("null");
				} else if (temp instanceof Throwable) {
					((Throwable) temp).printStackTrace(System.err);
				} else if (temp instanceof Document) {
					System.err.println(XMLUtil.XMLStructureToString((Document) temp));
				} else if (temp instanceof Element) {
					System.err.println(XMLUtil.XMLStructureToString((Element) temp));
				} else {
					System.err.println(temp.toString());
				}
			}
		}
	}

	
	public synchronized void trace(
		String context,
		Level level,
		String id,
		Object message,
		Object[] params,
		Object[] dumpableObjects) {
			
		// The params are dropped: no placeholder substitution is done, and the raw message is
		// printed.
		trace(context, level, id, message, dumpableObjects);
	}

	protected boolean isOK(String contextName, Level level) {
		// An entry passes if its level reaches currLevel and currContext is null or equals the
		// context. Any entry at INFO or above passes whatever the threshold and context. For
		// example, with currLevel set above INFO's value, an INFO entry from another context is
		// still printed.
		return (level.intValue() >= currLevel && 
				(currContext == null || currContext.equals(contextName))) ||
				(level.intValue() >= Level.INFO.intValue());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.api.sharedutil.utilities.LoggerInterface#isLoggerLevelEnabled(java.lang.String, com.sydalia.shared.util.logger.Level)
	 */
	public boolean isLoggerLevelEnabled(String context,	Level level) {
		return isOK(context, level);		
	}
}
