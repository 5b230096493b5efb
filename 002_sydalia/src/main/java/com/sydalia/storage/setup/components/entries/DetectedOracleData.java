/*
 * The element is parsed once, in the constructor. getPorts returns the stored list itself, so a
 * caller that changes it changes this object.
 */
package com.sydalia.storage.setup.components.entries;

import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * One Oracle instance of the auto-discovery answer: its instanceName, homeDir and the
 * space-separated ports, e.g. "1521 1522".
 */
public class DetectedOracleData
{
	private final String m_name;
	private final String m_home;
	private final LinkedList<String> m_ports = new LinkedList<String>();

	public DetectedOracleData(Element instanceXml)
	{
		m_name = instanceXml.getChildText("instanceName");
		m_home = instanceXml.getChildText("homeDir");
		String ports = instanceXml.getChildText("ports");
		// A missing ports child makes getChildText return null, which leaves the list empty.
		if (ports != null)
		{
			// The string splits on spaces only, so "1521  1522" gives [1521, 1522] with no empty
			// token. A tab would stay inside a token.
			StringTokenizer tokenizer = new StringTokenizer(ports, " ");
			while (tokenizer.hasMoreTokens())
			{
				m_ports.add(tokenizer.nextToken());
			}
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getHome()
	{
		return m_home;
	}

	public LinkedList<String> getPorts()
	{
		return m_ports;
	}
}
