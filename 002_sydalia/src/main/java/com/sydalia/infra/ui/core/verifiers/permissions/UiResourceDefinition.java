package com.sydalia.infra.ui.core.verifiers.permissions;

/**
 * A resource a UI access request names: its resource type and its id.
 */
public class UiResourceDefinition
{
	private String m_type;
	private String m_id;

	/**
	 * Both values are stored as given, unchecked.
	 */
	public UiResourceDefinition(String type, String id)
	{
		m_type = type;
		m_id = id;
	}

	public String getType()
	{
		return m_type;
	}

	public String getId()
	{
		return m_id;
	}
}
