package com.sydalia.api.dataloader.steps;

/**
 * The outcome of a step on a record: OK, OK with debug output, or a failure with its message.
 */
public class StepStatus
{
	/**
	 * Shared instances that carry no message. Only a failure status is built from outside the
	 * class.
	 */
	public static final StepStatus OK = new StepStatus(true, false, null);
	public static final StepStatus OK_WITH_DEBUG = new StepStatus(true, true, null);

	private final boolean m_ok;
	private final boolean m_debug;
	private final String m_message;

	/**
	 * A failure with its message.
	 */
	public StepStatus(String message)
	{
		// A failure never has the debug flag set.
		this(false, false, message);
	}

	private StepStatus(boolean ok, boolean debug, String message)
	{
		m_ok = ok;
		m_debug = debug;
		m_message = message;
	}

	public boolean isOK()
	{
		return m_ok;
	}

	public boolean isDebug()
	{
		return m_debug;
	}

	public String getMessage()
	{
		return m_message;
	}
}
