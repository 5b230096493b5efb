/*
 * Answers a GUI request with the application tiers of one environment. It walks each instance the
 * user may view, as the inherited getViewableInstances gives them, and each of that instance's
 * environment links, adding one row per tier id.
 */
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
 * Lists the application tiers of the request's environment_id that hold instances the user may
 * view, each once.
 */
public class GetApptiersByEnvironmentHandler extends AlertsGUIRequestGetHandler
{
	public boolean userHasPermission() throws PssInternalException
	{
		// Every user may ask, since only the instances the user may view feed the list.
		return true;
	}

	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		String environmentId = getRequestElement().getAttributeValue("environment_id");
		Set<Integer> apptiers = new HashSet<Integer>();
		for (I3Instance instance : getViewableInstances(getRequestElement()))
		{
			for (EnvironmentLink link : instance.getEnvironmentLinks())
			{
				// Ids are compared as text, so a missing environment_id gives no rows. add runs
				// only after the match, so a tier that a second instance links to this environment
				// is skipped.
				if (String.valueOf(link.getEnvironmentId()).equals(environmentId) && apptiers.add(Integer.valueOf(link.getTierId())))
				{
					JaxbInstanceRow row = new JaxbInstanceRow();
					row.setINSTANCEENVID(environmentId);
					row.setINSTANCEENVNAME(link.getEnvironmentName());
					row.setINSTANCEAPPTIERID(String.valueOf(link.getTierId()));
					row.setINSTANCEAPPTIERNAME(link.getAppTierName());
					responseRowset.getRow().add(row);
				}
			}
		}
	}
}
