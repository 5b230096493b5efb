package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Makes the action that the metric-settings-action parameter names. The actions are found by class
 * name, each made with the user id and the parameters.
 */
public class CliActionsFactory
{
	/**
	 * Each row pairs the command line name with a class in this package. A new action needs a row
	 * here and a public (String, Parameters) constructor.
	 */
	private static final String[][] ACTIONS = {
		{ "configure-actions", "ConfigureActionsAction" },
		{ "copy-settings-from-instance", "CopySettingsFromInstanceAction" },
		{ "modify-metrics-activation", "ModifyMetricsActivationAction" },
		{ "remove-actions", "RemoveActionsAction" } };

	/**
	 * @throws PssInternalException when no action has the name, or it cannot be made
	 */
	public static AbstractCliAction getAction(String userId, String actionName, Parameters parameters) throws PssInternalException
	{
		for (String[] action : ACTIONS)
		{
			if (action[0].equals(actionName))
			{
				try
				{
					// Classes are loaded by name, so a renamed class fails only when its action is
					// asked for.
					Class<?> type = Class.forName(CliActionsFactory.class.getPackage().getName() + "." + action[1]);
					return (AbstractCliAction) type.getConstructor(String.class, Parameters.class).newInstance(userId, parameters);
				}
				catch (Exception e)
				{
					// Any load or construction failure, including one thrown inside the
					// constructor, is reported as the action not being available.
					throw new PssInternalException(e, "the metric settings action " + actionName + " is not available");
				}
			}
		}
		throw new PssInternalException("No metric settings action " + actionName);
	}
}
