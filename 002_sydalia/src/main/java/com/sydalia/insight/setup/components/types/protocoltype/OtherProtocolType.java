/*
 * Base protocol type: a Code holding an ordered list of protocol names, the first of which serves
 * as the display name.
 */
package com.sydalia.insight.setup.components.types.protocoltype;

import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

/**
 * the top class for other protocol types
 */
public class OtherProtocolType extends Code
{
	LinkedList<String> m_protocolType;

	public OtherProtocolType(String type, String... protocolType )
	{
		super(type);

		m_protocolType = new LinkedList<String>();
		for (String string : protocolType)
		{
			m_protocolType.add(string);
		}
	}

	public LinkedList<String> getProtocolType()
	{
		return m_protocolType;
	}

	public String getProtocolTypeDisplay()
	{
		// Throws IndexOutOfBoundsException when the constructor was given no protocol names.
		return m_protocolType.get(0);
	}

	protected String getResourceTextPrefix()
	{
		return "PROTOCOL_TYPE_";
	}
}
