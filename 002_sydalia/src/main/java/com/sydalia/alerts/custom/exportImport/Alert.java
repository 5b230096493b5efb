package com.sydalia.alerts.custom.exportImport;

/**
 * A custom alert (a group 8 indicator): its indicator id and its technology.
 */
public class Alert
{
	/**
	 * A plain holder: no value is checked, and the tech type may be null.
	 */
	private int m_indicatorId;
	private String m_techType;

	public int getIndicatorId()
	{
		return m_indicatorId;
	}

	public void setIndicatorId(int indicatorId)
	{
		m_indicatorId = indicatorId;
	}

	public String getTechType()
	{
		return m_techType;
	}

	public void setTechType(String techType)
	{
		m_techType = techType;
	}
}
