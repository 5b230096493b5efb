package com.sydalia.insight.setup.components.entries.apptier.oa;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * An OA instance found by the is-oa-detect script: its name, the J2EE instance it runs in (when
 * the script could tell) and its listener ports.
 */
public class OaDetectedInstance
{
	private String m_name;
	private String m_j2eeInstanceName;
	private LinkedList<String> m_ports = new LinkedList<String>();

	/**
	 * The placeholder instance, used when insight is not installed or nothing was detected.
	 */
	public OaDetectedInstance()
	{
		// The placeholder has no J2EE instance name and an empty port list.
		m_name = EntryInsightOaRealInstance.DEFAULT_INSTANCE_NAME_NO_INSIGHT;
	}

	/**
	 * Reads one instance element of the script's result: its name, j2eeInstanceName and ports/port
	 * children.
	 */
	public OaDetectedInstance(Element instanceXml)
	{
		// A missing child element leaves the name or the J2EE instance name null. Present text is
		// trimmed.
		m_name = instanceXml.getChildTextTrim("name");
		m_j2eeInstanceName = instanceXml.getChildTextTrim("j2eeInstanceName");
		// Without a ports element the port list stays empty, never null.
		Element ports = instanceXml.getChild("ports");
		if (ports != null)
		{
			for (Object port : ports.getChildren("port"))
			{
				m_ports.add(((Element)port).getTextTrim());
			}
		}
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Null when the J2EE instance was not detected.
	 */
	public String getJ2eeInstanceName()
	{
		return m_j2eeInstanceName;
	}

	/**
	 * This returns the live list, so a caller's changes alter this instance.
	 */
	public LinkedList<String> getPorts()
	{
		return m_ports;
	}
}
