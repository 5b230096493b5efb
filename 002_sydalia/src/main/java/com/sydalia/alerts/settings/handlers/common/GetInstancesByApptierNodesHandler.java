package com.sydalia.alerts.settings.handlers.common;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Lists the instances (the tier's nodes) of the request's apptier_id that the user may view.
 */
public class GetInstancesByApptierNodesHandler extends AlertsGUIRequestGetHandler
{
	public boolean userHasPermission() throws PssInternalException
	{
		return true;
	}

	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		String apptierId = getRequestElement().getAttributeValue("apptier_id");
		for (I3Instance instance : getViewableInstances(getRequestElement()))
		{
			// acceptInstance runs only for instances connected to the tier, so a subclass's check
			// is spent only on those.
			if (instance.connectedToApptier(apptierId) && acceptInstance(instance))
			{
				responseRowset.getRow().add(instance.getJaxbRow());
			}
		}
	}

	/**
	 * @return whether the instance of the tier is listed
	 */
	protected boolean acceptInstance(I3Instance instance) throws PssInternalException
	{
		// Here every instance of the tier is listed. Subclasses narrow the list.
		return true;
	}
}
