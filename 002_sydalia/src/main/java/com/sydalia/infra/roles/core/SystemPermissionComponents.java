package com.sydalia.infra.roles.core;

import org.jdom.Element;

/**
 * The permission components of the system: the requests and screens that a permission guards, per
 * technology. They are read once and read again after an SDK technology is plugged in or out.
 */
public class SystemPermissionComponents
{
	private static volatile Element m_components;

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
