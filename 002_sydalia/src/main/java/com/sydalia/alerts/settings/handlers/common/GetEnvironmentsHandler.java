package com.sydalia.alerts.settings.handlers.common;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.tree.core.EnvironmentLink;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the environments of the instances that the user may view, each once.
 */
public class GetEnvironmentsHandler extends AlertsGUIRequestGetHandler
{
	/**
	 * Every user may ask; the list holds only what the user may view.
	 */
	public boolean userHasPermission() throws PssInternalException
	{
		return true;
	}

	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		Set<Integer> environments = new HashSet<Integer>();
		for (I3Instance instance : getViewableInstances(getRequestElement()))
		{
			for (EnvironmentLink link : instance.getEnvironmentLinks())
			{
				// add is false for an environment already listed, so each environment gives one
				// row, named by its first link. Rows follow the order of the instances and their
				// links.
				if (environments.add(Integer.valueOf(link.getEnvironmentId())))
				{
					JaxbInstanceRow row = new JaxbInstanceRow();
					row.setINSTANCEENVID(String.valueOf(link.getEnvironmentId()));
					row.setINSTANCEENVNAME(link.getEnvironmentName());
					responseRowset.getRow().add(row);
				}
			}
		}
	}
}
