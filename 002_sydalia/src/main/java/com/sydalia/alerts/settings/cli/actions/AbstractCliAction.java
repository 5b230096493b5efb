package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * One metric-settings action of the alerts command line: its parameters are checked, then it is
 * performed for the user who runs the command line.
 */
public abstract class AbstractCliAction
{
	private String m_userId;
	private Parameters m_parameters;

	public AbstractCliAction(String userId, Parameters parameters)
	{
		m_userId = userId;
		m_parameters = parameters;
	}

	public void perform() throws PssInternalException
	{
		AdditionalInitAndValidateParameters();
		performAction();
	}

	protected Parameters getParameters()
	{
		return m_parameters;
	}

	protected int getUserId()
	{
		return Integer.parseInt(m_userId);
	}

	protected abstract void performAction() throws PssInternalException;

	/**
	 * Reads and checks the parameters that this action adds to the common ones.
	 */
	protected abstract void AdditionalInitAndValidateParameters() throws PssInternalException;

	protected abstract String getActionDescription();
}
