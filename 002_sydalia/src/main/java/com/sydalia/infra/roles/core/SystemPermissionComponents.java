package com.sydalia.infra.roles.core;

import com.sydalia.infra.roles.core.component.I3PermissionComponent;
import com.sydalia.infra.roles.core.component.PermissionComponentType;
import com.sydalia.infra.roles.core.component.PermissionComponents;
import com.sydalia.infra.roles.core.component.RequestPermissionComponents;
import com.sydalia.infra.roles.core.component.UiPermissionComponents;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * The permission components of the system: the requests and screens that a permission guards, per
 * technology. They are read once and read again after an SDK technology is plugged in or out.
 */
public class SystemPermissionComponents
{
	/** the registry branch that holds the components: ui and requests, per technology */
	public static final String REGISTRY_PATH = "/registry/general/permission-components";

	/**
	 * Null means the branch is read again on next use; volatile, so a reset shows to every thread.
	 */
	private static volatile Element m_components;

	/**
	 * The component that a request names: its "component-type" (ui or requests) and its
	 * "component-key".
	 */
	public static I3PermissionComponent getComponent(Element request) throws PssInternalException
	{
		PermissionComponentType type = PermissionComponentType.getPermissionComponentByValue(
				XmlUtility.getChildTextMandatory(request, "component-type"));
		String key = XmlUtility.getChildTextMandatory(request, "component-key");
		// Any type other than UI is looked up among the requests.
		PermissionComponents components = PermissionComponentType.UI.equals(type)
				? new UiPermissionComponents(getComponents()) : new RequestPermissionComponents(getComponents());
		I3PermissionComponent component = components.get(key);
		// An unknown key fails rather than being taken as permitted or refused.
		if (component == null)
			throw new InfraException(null, "unknown permission component (" + type + " " + key + ")");
		return component;
	}

	/**
	 * Synchronized with the resets, so a reset never falls in the middle of a reload.
	 */
	private static synchronized Element getComponents() throws PssInternalException
	{
		if (m_components == null)
		{
			Element components = QuickRegistry.getTree(REGISTRY_PATH, false);
			// A missing branch gives an empty element, so the registry is not read on every call;
			// every key is then unknown.
			m_components = components != null ? components : new Element("permission-components");
		}
		return m_components;
	}

	/**
	 * A technology was plugged in: its components are read with the others next time.
	 */
	public static synchronized void addSdkTechnology()
	{
		m_components = null;
	}

	/**
	 * A technology was plugged out: its components are dropped next time the components are read.
	 */
	public static synchronized void removeSdkTechnology()
	{
		m_components = null;
	}
}
