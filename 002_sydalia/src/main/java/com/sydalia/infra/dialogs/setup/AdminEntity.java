/*
 * Holds one entity's definitions as XML elements. The DB access element is always built by the
 * constructor. The grouping and SLA elements exist only after their setters run. The getters hand
 * out the held elements themselves rather than copies.
 */
package com.sydalia.infra.dialogs.setup;

import org.jdom.Element;

/**
 * One entity of a technology as the admin dialogs see it: where its values are stored, and its
 * grouping and SLA definitions when it has them.
 */
public class AdminEntity
{
	private String m_id;
	private Element m_dbAccessDefinition;
	private Element m_groupingDefinition;
	private Element m_slaDefinition;

	public AdminEntity(String id, String valueColumn, String table, String condition)
	{
		m_id = id;
		// The access element is named in lower case, "entity", while the grouping and SLA elements
		// are upper-case "ENTITY". Callers that search by name must match each form.
		m_dbAccessDefinition = new Element("entity");
		m_dbAccessDefinition.setAttribute("id", id);
		m_dbAccessDefinition.setAttribute("column", valueColumn);
		m_dbAccessDefinition.setAttribute("table", table);
		m_dbAccessDefinition.setAttribute("condition", condition);
	}

	public String getId()
	{
		return m_id;
	}

	public void setSlaDefinition(String title, String pluralTitle, int type, String unitTitle, int threshold, int length)
	{
		// Each call builds a fresh element and replaces any earlier SLA definition. The int
		// arguments are stored as their decimal text, so a threshold of 30 becomes "30".
		m_slaDefinition = new Element("ENTITY");
		m_slaDefinition.setAttribute("id", m_id);
		m_slaDefinition.setAttribute("title", title);
		m_slaDefinition.setAttribute("plural-title", pluralTitle);
		m_slaDefinition.setAttribute("type", String.valueOf(type));
		m_slaDefinition.setAttribute("unit-title", unitTitle);
		m_slaDefinition.setAttribute("threshold", String.valueOf(threshold));
		m_slaDefinition.setAttribute("length", String.valueOf(length));
	}

	public void setGroupingDefinition(String title, int length)
	{
		m_groupingDefinition = new Element("ENTITY");
		m_groupingDefinition.setAttribute("id", m_id);
		m_groupingDefinition.setAttribute("title", title);
		m_groupingDefinition.setAttribute("length", String.valueOf(length));
	}

	public Element getDbAccessDefinition()
	{
		return m_dbAccessDefinition;
	}

	public Element getGroupingDefinitions()
	{
		// This is null until setGroupingDefinition has run, and likewise the SLA getter until
		// setSlaDefinition has run.
		return m_groupingDefinition;
	}

	public Element getSlaDefinitions()
	{
		return m_slaDefinition;
	}
}
