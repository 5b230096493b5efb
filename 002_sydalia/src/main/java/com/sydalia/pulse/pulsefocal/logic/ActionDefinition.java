package com.sydalia.pulse.pulsefocal.logic;

/**
 * An action defined on a metric: its type (mail, program, message box, SNMP trap, MOM, ...), the
 * alert status from which it fires, how long the status must last, its text and parameters, and
 * whether it already fired for the current status.
 */
public class ActionDefinition
{
	public String m_actionType;
	public String m_alertStatus;
	/**
	 * Kept as text, for example "1" for the SNMP action that Node adds.
	 */
	public String m_lastingPeriod;
	public String m_definitionText;
	public Object m_parameters;
	public boolean m_triggeredOnItems = false;
	/**
	 * Starts false: a new definition has not fired yet.
	 */
	public boolean m_actionHandled = false;

	public String getActionType()
	{
		return m_actionType;
	}

	public String getLastingPeriod()
	{
		return m_lastingPeriod;
	}

	public String getDefinitionText()
	{
		return m_definitionText;
	}
}
