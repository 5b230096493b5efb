package com.sydalia.api.retriever.query;

/**
 * One side of a condition: a column (its logical name, the FROM item it comes from and, once
 * translated, its physical name) or a constant value with its database type.
 */
public class OperandInfo
{
	private String m_logName;

	private String m_phyName;

	private String m_source;

	private String m_dbType;

	private boolean m_isConstant = false;

	/**
	 * Simple unless the parser saw simple="false".
	 */
	private boolean m_isSimple = true;

	public String getLogName()
	{
		return m_logName;
	}

	public void setLogName(String logName)
	{
		m_logName = logName;
	}

	public String getPhyName()
	{
		return m_phyName;
	}

	public void setPhyName(String phyName)
	{
		m_phyName = phyName;
	}

	/**
	 * @return the physical name, after the name of its FROM item when it is a column that has one
	 */
	public String getFullPhysicalName()
	{
		// Constants and operands without a source are never prefixed; for example source s and
		// physical name CPU give s.CPU.
		if (m_isConstant || m_source == null || m_source.length() == 0)
		{
			return m_phyName;
		}
		return m_source + "." + m_phyName;
	}

	public String getSource()
	{
		return m_source;
	}

	public void setSource(String source)
	{
		m_source = source;
	}

	public String getDbType()
	{
		return m_dbType;
	}

	public void setDbType(String dbType)
	{
		m_dbType = dbType;
	}

	public boolean isConstant()
	{
		return m_isConstant;
	}

	public void setConstant(boolean isConstant)
	{
		m_isConstant = isConstant;
	}

	/**
	 * @return false for an expression, which is passed on as written
	 */
	public boolean isSimple()
	{
		return m_isSimple;
	}

	public void setSimple(boolean isSimple)
	{
		m_isSimple = isSimple;
	}

	public String toString()
	{
		// Before translation the physical name is null, so the logical name is shown.
		return m_phyName != null ? getFullPhysicalName() : m_logName;
	}
}
