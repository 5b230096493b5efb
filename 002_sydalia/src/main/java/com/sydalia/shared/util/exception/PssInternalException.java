/*
 * Carries a platform error through throw and catch: a UiMessage with the error number, default
 * text and parameters, plus log data that ExceptionHandler reads, a flag to close the GUI, a
 * notify icon and a map of internal data. The constructors build the message from a number and
 * text, and wrapping another platform exception, checked or runtime, takes over its state so the
 * outer exception reports the inner error. Instance setters change that message in place. The
 * static helpers read the same values from any Throwable, with fallbacks for non-platform
 * exceptions, and render the cause chain as text.
 */
package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * The checked exception of the platform: a message with an error number and parameters
 * (UiMessage), log data for the logger, GUI hints and internal data. The checked twin of
 * PssInternalRuntimeException, which copies this state when it wraps one.
 */
public class PssInternalException
	extends java.lang.Exception
{

	/**
	 * Read through getCloseGui(Throwable), which gives false for any exception that is not a
	 * platform one.
	 */
	protected boolean m_closeGui = false;

	/**
	 * When false, ExceptionHandler still builds the error reply but does not log it.
	 */
	protected boolean m_doLog = true;

	/**
	 * Set only by setLogData; while false, ExceptionHandler logs under resource "-1" with the
	 * plain message and no resource parameters.
	 */
	private boolean m_logDataExists = false;

	private String m_logResource = "-1";

	private Object[] m_logResourceParms = null;

	/**
	 * Null until the first addLogAdditionalParameter, then grows by one slot per call.
	 */
	private Object[] m_logAdditionalParameters = null;

	/**
	 * When this exception wraps another PssInternalException, this is the same map object, so
	 * entries set on either exception show in both.
	 */
	private HashMap<String, Object> m_internalData = new HashMap<String, Object>();

	/**
	 * WARNING by default here, while getNotifyIconGeneral gives ERROR for exceptions that are not
	 * platform ones.
	 */
	private NotifyRequestIcon m_icon = NotifyRequestIcon.WARNING;

	/**
	 * The parameter and error-number setters act on this object, so setUiMessage replaces
	 * everything they changed before.
	 */
	private UiMessage m_uiMessage;

	public PssInternalException()
	{
		this(UiMessage.CODE_GENERAL_ERROR, null, null);
	}

	public PssInternalException(String msg)
	{
		this(UiMessage.CODE_GENERAL_ERROR, msg, null);
	}

	public PssInternalException(String msg, Throwable exception)
	{
		this(UiMessage.CODE_GENERAL_ERROR, msg, exception);
	}

	/**
	 * Same as the (msg, exception) form with the arguments swapped.
	 */
	public PssInternalException(Throwable exception, String msg)
	{
		this(UiMessage.CODE_GENERAL_ERROR, msg, exception);
	}

	public PssInternalException(Throwable exception)
	{
		this(UiMessage.CODE_GENERAL_ERROR, null, exception);
	}

	public PssInternalException(int errNumber, String msg)
	{
		this(errNumber, msg, null);
	}

	public PssInternalException(int errorNumber, String defaultText, Throwable exception)
	{
		// getMessage keeps this level's text even when the error number below is taken from the
		// cause: wrapping a cause with code 42 as new PssInternalException(7, "save failed",
		// cause) gives getErrorNumber 42 and getMessage "save failed".
		super(defaultText, exception);
		m_uiMessage = new UiMessage(errorNumber, defaultText);
		// Wrapping another platform exception takes over its error number, parameters and log
		// data, so the wrapper reports the same error as the wrapped one.
		if (exception instanceof PssInternalException)
		{
			copyData((PssInternalException)exception);
		}
		else if (exception instanceof PssInternalRuntimeException)
		{
			PssInternalRuntimeException other = (PssInternalRuntimeException)exception;
			m_closeGui = other.getCloseGui();
			m_doLog = other.logError();
			m_logDataExists = other.logDataExists();
			m_logResource = other.getLogResource();
			m_logResourceParms = other.getLogResourceParms();
			m_logAdditionalParameters = other.getLogAdditionalParameters();
			m_internalData = other.getInternalAll();
			// The runtime exception's UiMessage object itself is taken, not a clone, so parameter
			// or code changes made here also show on the wrapped exception.
			m_uiMessage = other.getUiMessage();
			m_icon = other.getNotifyIcon();
		}
	}

	public PssInternalException(UiMessage message)
	{
		// No cause is attached, and getMessage returns the message's default text.
		super(message.getDefaultText());
		m_uiMessage = message;
	}

	private void copyData(PssInternalException other)
	{
		m_closeGui = other.m_closeGui;
		m_doLog = other.m_doLog;
		m_logDataExists = other.m_logDataExists;
		m_logResource = other.m_logResource;
		m_logResourceParms = other.m_logResourceParms;
		m_logAdditionalParameters = other.m_logAdditionalParameters;
		// The map and both arrays are shared with the wrapped exception by reference.
		m_internalData = other.m_internalData;
		m_icon = other.m_icon;
		try
		{
			// A deep clone lets setParameter or setErrorNumber on the wrapper leave the wrapped
			// exception's message untouched; if cloning fails, the message is shared instead.
			m_uiMessage = other.m_uiMessage.deepClone();
		}
		catch (Exception exception)
		{
			m_uiMessage = other.m_uiMessage;
		}
	}

	public void setPerformLog(boolean perform)
	{
		m_doLog = perform;
	}

	public boolean logError()
	{
		return m_doLog;
	}

	public void setParameter(String name, String value)
	{
		m_uiMessage.setParameterSafe(name, value);
	}

	public void setParameter(String name, int value)
	{
		m_uiMessage.setParameterSafe(name, value);
	}

	public void setParameter(String name, long value)
	{
		m_uiMessage.setParameterSafe(name, value);
	}

	public void setParameter(String name, Code value)
	{
		m_uiMessage.setParameterSafe(name, value);
	}

	public Parameters getParameters()
	{
		return m_uiMessage.getParameters();
	}

	public void setParameters(Parameters parameters)
	{
		m_uiMessage.setParameters(parameters);
	}

	public UiMessage getUiMessage()
	{
		return m_uiMessage;
	}

	public void setUiMessage(UiMessage message)
	{
		m_uiMessage = message;
	}

	public void setErrorNumber(int number)
	{
		m_uiMessage.setCode(number);
	}

	/**
	 * Sets the number only while the message still has the general error number.
	 */
	public boolean setErrorNumberIfNotSet(int number)
	{
		return m_uiMessage.setCodeIfNotSet(number);
	}

	public int getErrorNumber()
	{
		return m_uiMessage.getCode();
	}

	public void setCloseGui(boolean close)
	{
		m_closeGui = close;
	}

	public boolean getCloseGui()
	{
		return m_closeGui;
	}

	public void setLogData(String logResourceNumber, Object[] resourceParms)
	{
		// From now on ExceptionHandler logs with this resource number and its parameters instead
		// of "-1".
		m_logDataExists = true;
		m_logResource = logResourceNumber;
		m_logResourceParms = resourceParms;
	}

	public boolean logDataExists()
	{
		return m_logDataExists;
	}

	public String getLogResource()
	{
		return m_logResource;
	}

	public Object[] getLogResourceParms()
	{
		return m_logResourceParms;
	}

	public void addLogAdditionalParameter(Object o)
	{
		if (m_logAdditionalParameters == null)
		{
			m_logAdditionalParameters = new Object[] {o};
		}
		else
		{
			// Appends by copying into an array one longer: with two entries a new array of three
			// is made and o goes at index 2.
			Object[] temp = m_logAdditionalParameters;
			m_logAdditionalParameters = new Object[temp.length + 1];
			System.arraycopy(temp, 0, m_logAdditionalParameters, 0, temp.length);
			m_logAdditionalParameters[temp.length] = o;
		}
	}

	public Object[] getLogAdditionalParameters()
	{
		return m_logAdditionalParameters;
	}

	public void setInternalData(String name, Object value)
	{
		m_internalData.put(name, value);
	}

	public Object getInternalData(String name)
	{
		return m_internalData.get(name);
	}

	public HashMap<String, Object> getInternalAll()
	{
		return m_internalData;
	}

	public NotifyRequestIcon getNotifyIcon()
	{
		return m_icon;
	}

	/**
	 * The error number and default text, then the message stack of the causes.
	 */
	public String getDebugMessage()
	{
		// With withStack false, the root cause appears as its toString alone, with no frames.
		return m_uiMessage.toString() + "\n" + getMessageStackTrace(this, false);
	}

	public String getMessageStackTrace()
	{
		return getMessageStackTrace(this, true);
	}

	public void printMessageStackTrace()
	{
		printMessageStackTrace(this, System.err, true);
	}

	public void printMessageStackTrace(PrintStream print)
	{
		printMessageStackTrace(this, print, true);
	}

	public void printMessageStackTrace(PrintWriter writer)
	{
		writer.print(getMessageStackTrace(this, true));
		writer.flush();
	}

	/**
	 * The class name is matched as a substring of the printed message trace.
	 */
	public boolean stackContainsClass(String className)
	{
		// The full root stack trace is searched, so a class named only in a stack frame also
		// matches, as well as one named in a message.
		return getMessageStackTrace(this, true).indexOf(className) != -1;
	}

	/**
	 * One "caused by: " line for each wrapping level, then the root cause: its whole stack trace
	 * when withStack is set, else its message alone.
	 */
	public static String getMessageStackTrace(Throwable e, boolean withStack)
	{
		StringBuffer text = new StringBuffer();
		Throwable current = e;
		// The walk stops at a throwable whose cause is null or is itself, so a self-referencing
		// cause does not loop forever.
		while (current.getCause() != null && current.getCause() != current)
		{
			// For A wrapping B wrapping C, this writes "caused by: " lines for A's and B's
			// messages, then "root cause: " followed by C.
			text.append("caused by: ").append(current.getMessage()).append("\n");
			current = current.getCause();
		}
		text.append("root cause: ");
		if (withStack)
		{
			StringWriter stack = new StringWriter();
			current.printStackTrace(new PrintWriter(stack));
			text.append(stack.toString());
		}
		else
		{
			// toString gives the class name followed by the message.
			text.append(current.toString()).append("\n");
		}
		return text.toString();
	}

	public static void printMessageStackTrace(Throwable e)
	{
		printMessageStackTrace(e, System.err, true);
	}

	public static void printMessageStackTrace(Throwable e, PrintStream print)
	{
		printMessageStackTrace(e, print, true);
	}

	public static void printMessageStackTrace(Throwable e, PrintStream print, boolean withStack)
	{
		print.print(getMessageStackTrace(e, withStack));
		print.flush();
	}

	/**
	 * The message of a platform exception, else a general error message with the exception's text.
	 */
	public static UiMessage getError(Throwable e)
	{
		if (e instanceof PssInternalException)
		{
			return ((PssInternalException)e).getUiMessage();
		}
		if (e instanceof PssInternalRuntimeException)
		{
			return ((PssInternalRuntimeException)e).getUiMessage();
		}
		return new UiMessage(e);
	}

	public static boolean getCloseGui(Throwable e)
	{
		if (e instanceof PssInternalException)
		{
			return ((PssInternalException)e).getCloseGui();
		}
		if (e instanceof PssInternalRuntimeException)
		{
			return ((PssInternalRuntimeException)e).getCloseGui();
		}
		return false;
	}

	public static Object getInternalData(Throwable e, String name)
	{
		if (e instanceof PssInternalException)
		{
			return ((PssInternalException)e).getInternalData(name);
		}
		if (e instanceof PssInternalRuntimeException)
		{
			return ((PssInternalRuntimeException)e).getInternalData(name);
		}
		return null;
	}

	public static Object[] getAdditionalLogParameters(Throwable e)
	{
		if (e instanceof PssInternalException)
		{
			return ((PssInternalException)e).getLogAdditionalParameters();
		}
		if (e instanceof PssInternalRuntimeException)
		{
			return ((PssInternalRuntimeException)e).getLogAdditionalParameters();
		}
		return null;
	}

	public static NotifyRequestIcon getNotifyIconGeneral(Throwable e)
	{
		if (e instanceof PssInternalException)
		{
			return ((PssInternalException)e).getNotifyIcon();
		}
		if (e instanceof PssInternalRuntimeException)
		{
			return ((PssInternalRuntimeException)e).getNotifyIcon();
		}
		// Non-platform exceptions get ERROR, a stronger icon than the WARNING that platform
		// exceptions start with.
		return NotifyRequestIcon.ERROR;
	}

	/**
	 * The innermost cause of the chain.
	 */
	public static Throwable getFirstCause(Throwable e)
	{
		Throwable current = e;
		// Same stop condition as getMessageStackTrace, so this returns the throwable printed after
		// "root cause: ".
		while (current.getCause() != null && current.getCause() != current)
		{
			current = current.getCause();
		}
		return current;
	}
}
