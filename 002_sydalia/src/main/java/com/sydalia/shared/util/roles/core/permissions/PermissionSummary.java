/*
 * Captures, when built, one permission's description and the descriptions of the resources it is
 * given on for a preferred resource type, then renders them as a permission element. The
 * permission's resource list sets the all-resources flag: a null list means every resource, and
 * then no resource descriptions are kept.
 */
package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * What one permission of a role allows, for display: its description and the resources it is
 * given on (all resources of the role's type when it is given on all).
 */
public class PermissionSummary
{
	public static final String PERMISSION_ELEMENT = "permission";
	public static final String RESOURCE_ELEMENT = "resource";
	public static final String ALL_RESOURCES_ATTRIBUTE = "all-resources";

	private final String m_description;
	private final LinkedList<String> m_resources = new LinkedList<String>();
	private final boolean m_allResources;

	public PermissionSummary(Permission permission, ResourceType preferredRT) throws PssInternalException
	{
		m_description = permission.getKeyDescription(preferredRT);
		LinkedList<Resource<?>> resources = permission.getResources(preferredRT, true);
		// A null list, not an empty one, marks the permission as given on all resources; an empty
		// list yields false with no resources.
		m_allResources = resources == null;
		if (resources != null)
		{
			for (Resource<?> resource : resources)
				m_resources.add(resource.getDescription());
		}
	}

	public String getDescription()
	{
		return m_description;
	}

	public boolean isOnAllResources()
	{
		return m_allResources;
	}

	public LinkedList<String> getResourceDescriptions()
	{
		return m_resources;
	}

	/**
	 * &lt;permission permission-description=".." all-resources="true|false"&gt;&lt;resource&gt;..&lt;/resource&gt;...
	 */
	public Element getXml()
	{
		Element element = new Element(PERMISSION_ELEMENT);
		element.setAttribute(Permission.PERMISSION_DESCRIPTION_PARAMETER, m_description);
		element.setAttribute(ALL_RESOURCES_ATTRIBUTE, String.valueOf(m_allResources));
		// Resource children appear only when a list was returned, so all-resources="true" always
		// comes with no children.
		for (String resource : m_resources)
			element.addContent(new Element(RESOURCE_ELEMENT).setText(resource));
		return element;
	}
}
