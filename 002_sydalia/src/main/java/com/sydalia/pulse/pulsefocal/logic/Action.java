package com.sydalia.pulse.pulsefocal.logic;

/**
 * An action that a metric's alert set off (mail, message, program, SCOM, MOM, ...), queued by
 * the ActionManager and run by activate on its worker thread.
 */
public abstract class Action
{
	protected String m_actionType;
	protected String m_displayText;
	protected String m_instanceName;
	protected String m_metricName;
	protected String m_serverMachineName;

	/**
	 * m_actionType and m_displayText are left for the subclass constructor to set; until then
	 * their getters return null.
	 */
	protected Action(String instanceName, String metricName, String serverMachineName)
	{
		m_instanceName = instanceName;
		m_metricName = metricName;
		m_serverMachineName = serverMachineName;
	}

	/**
	 * Declares no checked exception, so a subclass must handle its own failures, as SnmpAction
	 * does.
	 */
	public abstract void activate();

	public String getActionType()
	{
		return m_actionType;
	}

	public String getDisplayText()
	{
		return m_displayText;
	}

	public String getInstanceName()
	{
		return m_instanceName;
	}

	public String getMetricName()
	{
		return m_metricName;
	}

	public String getServerMachineName()
	{
		return m_serverMachineName;
	}
}
