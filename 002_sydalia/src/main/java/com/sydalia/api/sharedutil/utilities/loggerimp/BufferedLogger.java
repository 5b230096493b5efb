package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.PssFormatter;
import com.sydalia.shared.util.string.StringUtil;

import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * A representative class for a simple buffer logger.
 * This should be used when the decision whether to log or
 * not should be made at a later point.
 * 
 * 
 */
public class BufferedLogger implements LoggerInterface {
	
	/**
	 * The default maximum buffer size.
	 */
	protected static final int DEF_MAX_SIZE = 200;
	
	/**
	 * The maximum buffer size.
	 */
	protected int maxSize;
	
	/**
	 * The buffer.
	 */
	protected LinkedList<InnerMsg> buffer;

	/**
	 * C'tor.
	 */
	public BufferedLogger() {
		super();
		buffer = new LinkedList<InnerMsg>();
	}

	/**
	 * Initializes the calling logger.
	 * @param   configuration
	 * @throws  Exception
	 */
	public void init(Conf configuration) throws Exception {
		
		// The long from configuration is cast to int, so values above Integer.MAX_VALUE wrap
		// around.
		maxSize = (int)configuration.getLong("max-buffer-size", DEF_MAX_SIZE);
	}
	
	/**
	 * Adds a message to the message buffer.
	 * @param   context
	 * @param   level
	 * @param   id
	 * @param   message
	 * @param   dumpableObjects
	 */
	public synchronized void trace(
		String context,
		Level level,
		String id,
		Object message,
		Object[] dumpableObjects) {

		// Once the buffer holds maxSize-1 messages, the ten oldest are printed to stderr and
		// dropped, so at most maxSize-1 are held; if maxSize is 0 or less this check never matches
		// and the buffer grows without limit.
		if (buffer.size() == maxSize-1) {
			flushTop10();
		}
		
		buffer.add(new InnerMsg(context, level, id, message, dumpableObjects)); 
	}

	/**
	 * Adds a formatted message to the message buffer.
	 * @param   context
	 * @param   level
	 * @param   id
	 * @param   message
	 * @param   params
	 * @param   dumpableObjects
	 */
	public synchronized void trace(
		String context,
		Level level,
		String id,
		Object message,
		Object[] params,
		Object[] dumpableObjects) {

		if (buffer.size() == maxSize-1) {
			flushTop10();
		}
		
		buffer.add(new InnerMsg(context, level, id, message, params, dumpableObjects)); 	
	}
	
	/**
	 * Passes all buffered messages to the given logger, emptying the buffer.
	 * @param   otherLogger
	 */
	public void flush(LoggerInterface otherLogger) {
		InnerMsg currMsg = null;
		while (buffer.size() > 0) {
			currMsg = buffer.removeFirst();
			otherLogger.trace(currMsg.context, currMsg.level, currMsg.id,
				currMsg.message, currMsg.params, currMsg.dumpableObjects);
		}
	}

	/**
	 * Dumps the first ten messages in the buffer to the screen (used when
	 * buffer size is reached).
	 */
	protected void flushTop10() {
		InnerMsg currMsg = null;
		int counter = 0;
		while (buffer.size() > 0 && counter < 10) {
			currMsg = buffer.removeFirst();
			flush(currMsg);
			counter++;
		}		
	}

	/**
	 * Flushes a message to the screen.
	 * @param   innerMsg
	 */
	protected void flush(InnerMsg innerMsg) {
		String msg =
			new StringBuffer()
				.append("[ Level=")
				.append(innerMsg.level)
				.append(", Context=")
				.append(innerMsg.context)
				.append(", ID=")
				.append(innerMsg.id)
				.append(" ]")
				.toString();

		System.err.println(msg);
		if (innerMsg.message != null) {
			System.err.println(replaceParams(innerMsg.message, innerMsg.params));
		}

		if (innerMsg.dumpableObjects != null) {
			for (int i = 0; i < innerMsg.dumpableObjects.length; i++) {
				Object temp = innerMsg.dumpableObjects[i];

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

	/**
	 * Generates a log message by replacing the server message placeholders with values.
	 * @param messageObj    The message. 
	 * @param parameters    Array of objects containing values for the message.
	 * @return 
	 */
	protected Object replaceParams(Object messageObj, Object[] parameters) {
		if (messageObj == null || parameters == null) {
			return messageObj;
		}
		String message = messageObj.toString();
		StringBuffer sb = new StringBuffer(message);
		int index = -1;
		String strTmp = null;
		char chrTmp = 'a';
		int i = 0;
		while (i < parameters.length) {
			// Scanning continues one character past the last placeholder match; after a
			// replacement, the index is moved to the end of the inserted text so that a "%" in
			// that text is not read as a placeholder. Example: "a %s b" with "x%d" becomes "a x%d
			// b" and scanning resumes after "x%d".
			index = message.indexOf("%", index + 1);
			// Parameters beyond the number of placeholders are ignored; a trailing "%" ends the
			// scan.
			if (index > -1 && message.length() > (index + 1)) {
				chrTmp = message.charAt(index + 1);
				if (chrTmp == 'd' || chrTmp == 's') { // only %d and %s placeholders consume a parameter
					if (parameters[i] == null) {
						strTmp = "";
					} else {
						strTmp = parameters[i].toString();
					}
					sb.replace(index, index + 2, strTmp);
					index = index - 1 + strTmp.length();
					message = sb.toString();
					i++;
				} else {
					// A "%" not followed by d or s is skipped; the parameter index is not
					// advanced.
					continue;
				}
			} else {
				break;
			}
		}
		// The tilde is replaced in every message, including ones without parameters only when
		// params is non-null; with null params the message comes back unchanged and not as a
		// String.
		return StringUtil.findAndReplace(message, "~", PssFormatter.DELIMETER);
	}

	class InnerMsg {
		String context;
		Level level;
		String id;
		Object message;
		Object[] params;
		Object[] dumpableObjects;

		public InnerMsg(
			String theContext,
			Level theLevel,
			String theId,
			Object theMessage,
			Object[] theDumpableObjects) {

			super();
			context = theContext;
			level = theLevel;
			id = theId;
			message = theMessage;
			params = null;
			dumpableObjects = theDumpableObjects;
		}

		public InnerMsg(
			String theContext,
			Level theLevel,
			String theId,
			Object theMessage,
			Object[] theParams,
			Object[] theDumpableObjects) {

			super();

			context = theContext;
			level = theLevel;
			id = theId;
			message = theMessage;
			params = theParams;
			dumpableObjects = theDumpableObjects;
		}
	}

	/* (non-Javadoc)
	* @see com.sydalia.api.sharedutil.utilities.LoggerInterface#isLoggerLevelEnabled(java.lang.String, com.sydalia.shared.util.logger.Level)
	*/
	public boolean isLoggerLevelEnabled(String context, Level level)
	{
		// Every level is buffered; filtering is left to the logger passed to flush.
		return true;
	}
}
