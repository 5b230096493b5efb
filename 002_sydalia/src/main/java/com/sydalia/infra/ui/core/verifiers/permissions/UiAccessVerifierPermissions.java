/*
 * Decides full UI access from permission rules read once, at construction, from the registry. Each
 * child of the settings tree is a UI identifier, and those with a permissions element get a
 * PermissionsVerifier kept in a map. At check time the identifier picks its verifier, the
 * request's resource list is parsed, and the verifier decides using the logged-in user.
 */
package com.sydalia.infra.ui.core.verifiers.permissions;

import com.sydalia.infra.ui.core.verifiers.UiAccessVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class UiAccessVerifierPermissions extends UiAccessVerifier
{
	public UiAccessVerifierPermissions() throws PssInternalException
	{
		loadDefinitions();
	}


	private void loadDefinitions() throws PssInternalException
	{
		m_permissionsVerifiers = new HashMap<String, PermissionsVerifier>();
		Element uiAccessSettings = QuickRegistry.getTree(UI_SETTINGS);
		// A later child with the same element name replaces the earlier verifier in the map.
		// Children without permissions are left out, so they are denied later.
		for (Object uiAccessSetting : uiAccessSettings.getChildren())
		{
			Element uiAccessElement = (Element)uiAccessSetting;
			String uiIdentifier = uiAccessElement.getName();
			Element permissions = uiAccessElement.getChild("permissions");
			if (permissions != null)
			{
				PermissionsVerifier verifier = new PermissionsVerifier(uiIdentifier, permissions);
				m_permissionsVerifiers.put(uiIdentifier, verifier);
			}
		}
	}



	public boolean verifyFullAccess(String uiIdentifier, Element request, User loggedInUser) throws PssInternalException
	{
		PermissionsVerifier verifier = m_permissionsVerifiers.get(uiIdentifier);

		// Identifiers with no permission rules are denied rather than allowed.
		if (verifier == null)
			return false;
		
		LinkedList<UiResourceDefinition> resources = getResources(request);
		
		return verifier.verifyFullAccess(resources, loggedInUser);
	}




	private LinkedList<UiResourceDefinition> getResources(Element request)
	{
		Element resources = request.getChild("resources");
		// With no resources element, or with no resource children, null is passed to the verifier
		// instead of an empty list.
		if (resources == null || resources.getChildren("resource").isEmpty())
			return null;
		
		LinkedList<UiResourceDefinition> uiResourcesDefinition = new LinkedList<UiResourceDefinition>();
		
		for (Object resourceDefinition : resources.getChildren("resource"))
		{
			// For a resource element with type x and id 7 this adds the pair (x, 7). JDOM returns
			// null for a missing attribute, so either value may be null.
			String resourceType = ((Element)resourceDefinition).getAttributeValue("type");
			String resourceId = ((Element)resourceDefinition).getAttributeValue("id");
			uiResourcesDefinition.add(new UiResourceDefinition(resourceType, resourceId));
		}
		
		return uiResourcesDefinition;
	}


	private static final String UI_SETTINGS = "/registry/products/infrastructure/ui/settings/";

	
	
	
	
	
	/**
	 * Keyed by UI identifier, which is the settings child's element name. Only loadDefinitions
	 * fills it.
	 */
	private HashMap<String, PermissionsVerifier> m_permissionsVerifiers;
}
