package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * The link of an instance to an application tier of an environment, as one row of the instances
 * query gives it.
 */
public class EnvironmentLink
	{
	static final public String ENVIRONMENT_ID = "ENVIRONMENT_ID";
	static final public String ENVIRONMENT_NAME = "ENVIRONMENT_NAME";
	static final public String APPTIER_ID = "APPTIER_ID";
	static final public String APPTIER_NAME = "APPTIER_NAME";

	private int m_environmentId;
	private String m_environmentName;
	private int m_tierId;
	private String m_appTierName;

	public EnvironmentLink(HashMap<String, String> columns) throws PssInternalException
		{
		// Both ids go through DbField to become ints; the names stay as the row's text, null when
		// the column is absent.
		m_environmentId = new DbField(columns.get(ENVIRONMENT_ID)).getInteger();
		m_environmentName = columns.get(ENVIRONMENT_NAME);
		m_tierId = new DbField(columns.get(APPTIER_ID)).getInteger();
		m_appTierName = columns.get(APPTIER_NAME);
		}

	public int getEnvironmentId()
		{
		return m_environmentId;
		}

	public String getEnvironmentName()
		{
		return m_environmentName;
		}

	public int getTierId()
		{
		return m_tierId;
		}

	public String getAppTierName()
		{
		return m_appTierName;
		}

	/**
	 * The link as the tree shows it: "environment / tier".
	 */
	public String getDisplayName()
		{
		// A null name shows as "null", since StringBuffer appends it as that text.
		return new StringBuffer().append(m_environmentName).append(" / ").append(m_appTierName).toString();
		}

	/**
	 * Two links are equal when they link to the same tier of the same environment.
	 */
	public boolean equals(Object object)
		{
		if (!(object instanceof EnvironmentLink))
			{
			return false;
			}
		EnvironmentLink other = (EnvironmentLink) object;
		return m_environmentId == other.m_environmentId && m_tierId == other.m_tierId;
		}

	public int hashCode()
		{
		// Consistent with equals: only the two ids count, names are ignored; environment 2, tier 5
		// gives 67.
		return m_environmentId * 31 + m_tierId;
		}
	}
