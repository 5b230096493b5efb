/*
 * Unchecked exception that carries a UiMessage (error code, default text, parameters) with logging
 * data, a close-GUI flag, a named-data map and a notify icon. When the main constructor is given a
 * PssInternalRuntimeException or PssInternalException as its cause, it copies that exception's
 * flags, log data, data map and message, so the wrapper reports the same error as the wrapped one.
 * The printing methods walk the cause chain: printStackTrace prints the deepest cause first, while
 * printMessageStackTrace writes one "caused by" line per nested instance and ends with a "root
 * cause:" trace. stackContainsClass searches that message trace as text.
 */
package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;

public class PssInternalRuntimeException
	extends java.lang.RuntimeException
{

	/**
	 * Returned by getCause in place of Throwable's own cause, and drives both print chains; only
	 * the main constructor sets it.
	 */
	private java.lang.Throwable m_cause = null;

	protected boolean m_closeGui = false;

	protected boolean m_doLog = true;

	private boolean m_logDataExists = false;

	/**
	 * Stays "-1" until setLogData runs or an exception is copied.
	 */
	private String m_logResource = "-1";

	private Object[] m_logResourceParms = null;

	private Object[] m_logAdditionalParameters = null;

	private HashMap<String, Object> m_internalData = new HashMap<String, Object>();

	/**
	 * Not copied when wrapping another exception, so a wrapper shows WARNING unless setNotifyIcon
	 * is called.
	 */
	private NotifyRequestIcon m_icon = NotifyRequestIcon.WARNING;

    private UiMessage m_uiMessage;

   public PssInternalRuntimeException()
   {
      this(-1, null, null);
   }

   public PssInternalRuntimeException(java.lang.String msg)
   {

      this(-1, msg, null);
   }

   public PssInternalRuntimeException(String msg, Throwable exception)
   {

      this(-1, msg, exception);
   }

   /**
    * Same as the (String, Throwable) constructor with the arguments in the other order.
    */
   public PssInternalRuntimeException(Throwable exception, String msg)
   {

      this(-1, msg, exception);
   }

   public PssInternalRuntimeException(int errNumber)
   {
      this(errNumber, null, null);
   }

   public PssInternalRuntimeException(int errNumber, Throwable exception)
   {
      this(errNumber, null, exception);
   }

   public PssInternalRuntimeException(int errNumber, String msg)
   {
      this(errNumber, msg, null);
   }

   /**
    * The -1 code is replaced when copyData takes the wrapped exception's UiMessage, but getMessage
    * stays null because null goes to super.
    */
   public PssInternalRuntimeException(PssInternalRuntimeException e)
   {
      this(-1, null, e);
   }

	public PssInternalRuntimeException(int errorNumber, String defaultText, Throwable exception)
	{
		super(defaultText);
		m_cause = exception;
		// checkCopyData runs after this, so for a known wrapped type this new UiMessage and its
		// errorNumber/defaultText are discarded in favour of the wrapped one's.
		m_uiMessage = new UiMessage(errorNumber, defaultText);
		checkCopyData(exception);
	}

	public PssInternalRuntimeException(UiMessage message)
	{
		// message must be non-null; no cause is set and nothing is copied, so getCause returns
		// null.
		super(message.getDefaultText());
		m_uiMessage = message;
	}

	public void setPerformLog(boolean perform)
	{
		m_doLog = perform;
	}

	public void setParameter(String name, String value)
	{
		// When built by wrapping another PssInternalRuntimeException, the UiMessage object is
		// shared, so the parameter also shows up on the wrapped exception.
		m_uiMessage.setParameterSafe(name,value);
	}

	public UiMessage getUiMessage()
	{
		return m_uiMessage;
	}

	private void checkCopyData(Throwable e)
	{
		// A null or any other Throwable fails both instanceof checks and nothing is copied.
		if (e instanceof PssInternalRuntimeException)
		{
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			copyData(pe);
		}
		if (e instanceof PssInternalException)
		{
			PssInternalException pe = (PssInternalException)e;
			copyData(pe);
		}

	}
	private void copyData(PssInternalException other)
	{
		m_closeGui = other.getCloseGui();
		m_doLog = other.logError();
		m_logDataExists = other.logDataExists();
		m_logResource = other.getLogResource();
		m_logResourceParms = other.getLogResourceParms();
		m_logAdditionalParameters = other.getLogAdditionalParameters();
		m_internalData = other.getInternalAll();
		try
		{
			// A deep copy keeps later parameter changes on this exception apart from the wrapped
			// one; if cloning throws, the same UiMessage is shared instead.
			m_uiMessage = other.getUiMessage().deepClone();
		}
		catch (Exception exception)
		{
			m_uiMessage = other.getUiMessage();
		}
	}


	private void copyData(PssInternalRuntimeException other)
	{

		m_closeGui = other.getCloseGui();
		m_cause = other;
		m_doLog = other.m_doLog;
		// The UiMessage, data map and parameter arrays are shared, not copied, so changes through
		// either exception affect both.
		m_uiMessage = other.m_uiMessage;
		m_logDataExists = other.m_logDataExists;
		m_logResource = other.m_logResource;
		m_logResourceParms = other.m_logResourceParms;
		m_internalData = other.m_internalData;
		m_logAdditionalParameters = other.m_logAdditionalParameters;

	}

	public void setCloseGui(boolean close)
	{
		m_closeGui = close;
	}


	public void setErrorNumber(int number)
	{
		m_uiMessage.setCode(number);
	}


	public int getErrorNumber()
	{
		return m_uiMessage.getCode();
	}


	public Throwable getCause()
	{
		return m_cause;
	}


	public boolean getCloseGui()
	{
		return m_closeGui;
	}

	public boolean logError()
	{
		return m_doLog;
	}


	public void printStackTrace()
	{
		printStackTrace(System.err);
	}


	public void printStackTrace(java.io.PrintStream stream)
	{
		// The cause's trace is printed first, followed by this exception's own trace
		synchronized(stream)
		{
			// With no cause a header line is printed instead; when the cause is another instance
			// its printStackTrace recurses, so the innermost trace comes out first.
			if (m_cause == null)
			{
				stream.println("Begin of complicated error:");
			}
			else
			{
				m_cause.printStackTrace(stream);
			}

			super.printStackTrace(stream);
		}
	}


	public void printMessageStackTrace()
	{
		printMessageStackTrace(System.err);
	}


	public void printMessageStackTrace(java.io.PrintStream print)
	{
		// The writer is flushed by the overload it calls, so the text reaches the stream before
		// this returns.
		java.io.PrintWriter writer = new java.io.PrintWriter(print);
		printMessageStackTrace(writer);
	}

	public void printMessageStackTrace(java.io.PrintWriter writer)
	{
		synchronized (writer)
		{
			final String ROOT = "root cause: ";

			if (m_cause == null)
			{
				writer.print(ROOT);
				super.printStackTrace(writer);
				writer.flush();
				return;
			}

			// Example: A wraps B (both this type), which wraps an IOException; the output is
			// "caused by: " plus A's message, "caused by: " plus B's message, then "root cause: "
			// and the IOException trace.
			writer.println("caused by: " + getMessage());

			if (m_cause instanceof PssInternalRuntimeException)
			{
				PssInternalRuntimeException th = (PssInternalRuntimeException)m_cause;
				th.printMessageStackTrace(writer);
			}
			else
			{
				writer.print(ROOT);
				m_cause.printStackTrace(writer);
			}
			writer.flush();
		}
	}

	/**
	 * Removes stack frame lines ("at ...") from the text, keeping any
	 * non-blank prefix that precedes the frame marker.
	 */
	public static String toMsgString(java.lang.String messageMixedText)
	{
		java.lang.StringBuffer strTmp = new StringBuffer();

		String str = null;

		try
		{
			if (messageMixedText != null)
			{
				BufferedReader reader = new BufferedReader(new StringReader(messageMixedText));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// A frame line such as a tab followed by "at com.x.Y.run(Y.java:10)" has "at "
					// at index 1; its prefix is only a tab, so the line is dropped.
					int atPosition = line.indexOf("at ");
					if (atPosition >= 0 && atPosition <= 2)
					{
						str = line.substring(0, atPosition);
						if (!str.trim().equals(""))
						{
							strTmp.append(str + "\n");
						}
					}
					else
					{
						// Every kept line gets a trailing newline, and null input returns an empty
						// string.
						strTmp.append(line + "\n");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reading from a StringReader is not expected to fail; if it does, the partial text
			// gathered so far is returned.
			e.printStackTrace();
		}
		return strTmp.toString();
	}


	public void setLogData(String logResourceNumber, Object [] resourceParms )
	{
		// Additional log parameters are kept separately and are not cleared here.
		m_logDataExists = true;
		m_logResource = logResourceNumber;
		m_logResourceParms = resourceParms;
	}


	public boolean logDataExists()
	{
		return m_logDataExists;
	}


	public java.lang.String getLogResource()
	{
		return m_logResource;
	}


	public Object [] getLogResourceParms()
	{
		return m_logResourceParms;
	}


	public boolean stackContainsClass(java.lang.String className) throws PssInternalException
	{
		// The search is a plain substring match on the printed message trace, so "Foo" also
		// matches "FooBar".
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		String stack = print.getResultString();
		if (stack.indexOf(className) != -1)
		{
			return true;
		}
		return false;

	}

	public Parameters getParameters()
	{
		return m_uiMessage.getParameters();
	}


	public void setParameters(Parameters parameters)
	{
		m_uiMessage.setParameters(parameters);
	}


	public void setInternalData(java.lang.String name, Object value)
	{
		m_internalData.put(name, value);
	}


	public java.lang.Object getInternalData(java.lang.String name)
	{
		return m_internalData.get(name);
	}


	/**
	 * Returns the field itself, so changes made by the caller alter this exception's data.
	 */
	public HashMap<String, Object> getInternalAll()
	{
		return m_internalData;
	}


	public void addLogAdditionalParameter(Object o)
	{
		if (m_logAdditionalParameters == null)
		{
			m_logAdditionalParameters = new Object[] {o};
		}
		else
		{
			Object[] temp = m_logAdditionalParameters;
			// The array grows by one on each call by copying, e.g. [a, b] plus c gives a new array
			// [a, b, c]; the first call makes [o].
			m_logAdditionalParameters = new Object[temp.length + 1];
			for (int parameter = 0; parameter < temp.length; parameter++)
			{
				m_logAdditionalParameters[parameter] = temp[parameter];
			}
			m_logAdditionalParameters[temp.length] = o;
		}

	}


	public Object [] getLogAdditionalParameters()
	{
		return m_logAdditionalParameters;
	}


	public NotifyRequestIcon getNotifyIcon()
	{
		return m_icon;
	}


	public void setNotifyIcon(NotifyRequestIcon icon)
	{
		m_icon = icon;
	}

}
