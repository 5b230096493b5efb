/*
 * Collects, for one technology code, the XML for database access, grouping, SLA and UI constants,
 * then writes each to a fixed relative path derived from that code. Callers construct it, register
 * agents with setRequiredAgent and entities with setAdminEntity, and then call add. add merges
 * each entity's definitions into the three root elements before printing the four files.
 * removeAdminEntities rebuilds only the paths from the code and deletes the same four files.
 */
package com.sydalia.infra.dialogs.setup;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class TechnologyAdminEntities
{
	private String m_techCode;

	private Element m_dbAccessDefinitions;

	private Element m_groupingDefinitions;

	private Element m_slaDefinitions;

	private Element m_serverSideRequirement;
	private Element m_uiConstants;

	/**
	 * Registered entities in insertion order, at most one per id (see setAdminEntity).
	 */
	private List<AdminEntity> m_entities = new LinkedList<AdminEntity>();

	private String m_groupingFilePath;

	private String m_sla_FilePath;

	private String m_dbAccessFilePath;

	public TechnologyAdminEntities(String techCode, String connectionPool,
			String predefinedQueryFile, String focal, TechnologyAdminUIConstants uiConstants)
	{
		m_techCode = techCode;

		// Paths are relative to the working directory and depend only on the technology code,
		// which lets removeAdminEntities find the files without the other constructor arguments.
		m_groupingFilePath = new StringBuffer()
				.append("./products/i3fp/dialogs/etc/grouping/").append(
						EnhancedString.lower(m_techCode)).append("_grouping")
				.append(".xml").toString();
		m_sla_FilePath = new StringBuffer().append(
				"./products/i3fp/dialogs/etc/sla/service/").append(
				EnhancedString.lower(m_techCode)).append("_service_time_sla")
				.append(".xml").toString();
		m_dbAccessFilePath = new StringBuffer().append(
				"./products/i3fp/dialogs/etc/db/").append(
				EnhancedString.lower(m_techCode)).append("_db_access").append(
				".xml").toString();

		initDbDefinitions(connectionPool, predefinedQueryFile, focal);
		m_groupingDefinitions = new Element("TECHNOLOGY");
		m_groupingDefinitions.setAttribute("type", m_techCode);
		m_slaDefinitions = new Element("TECHNOLOGY");
		m_slaDefinitions.setAttribute("type", m_techCode);
		m_serverSideRequirement = new Element("SERVER_SIDE_DATA");
		if (uiConstants != null)
		{
			m_uiConstants = uiConstants.toXml();
		}
	}
	/**
	 * Each call appends another CONNECTED_AGENT element, and duplicates are kept. The collected
	 * element reaches the SLA and grouping files only if at least one agent was set.
	 */
	public void setRequiredAgent(String product, String agent)
	{
		Element connectedAgent = new Element("CONNECTED_AGENT");
		connectedAgent.setAttribute("product", product);
		connectedAgent.setAttribute("installation", agent);
		m_serverSideRequirement.addContent(connectedAgent);

	}
	/**
	 * Replaces by id. Registering entities A, B and then a new A leaves the list as B, A, so a
	 * later entity with the same id wins and moves to the end.
	 */
	public void setAdminEntity(AdminEntity newEntity)
	{
		Iterator<AdminEntity> iterator = m_entities.iterator();
		while (iterator.hasNext())
		{
			AdminEntity existingEntity = iterator.next();
			if (existingEntity.getId().equals(newEntity.getId()))
			{
				iterator.remove();
			}
		}

		m_entities.add(newEntity);
	}

	/**
	 * Entities and agents are merged only here, so they must all be registered first. Files are
	 * written in the order db access, grouping, SLA, English resources, and the first failing
	 * write stops the rest.
	 */
	public void add() throws PssInternalException
	{
		prepareDefinitionFiles();

		addFile(m_dbAccessDefinitions, m_dbAccessFilePath);
		addFile(m_groupingDefinitions, m_groupingFilePath);
		addFile(m_slaDefinitions, m_sla_FilePath);
		addFile(m_uiConstants, getResourcesFileName("en"));
	}

	private String getResourcesFileName(String lanugauge)
	{
		// For technology code XY and language en this gives
		// ./products/gui/website/webapps/i3/Admin/language/en/resSDKXY.xml, with the code inserted
		// as given.
		String path = new StringBuffer().append("./products/gui/website/webapps/i3/Admin/language/").append(lanugauge).append("/resSDK").append(m_techCode).append(".xml").toString();
		return path;
	}
	private void initDbDefinitions(String connectionPool,
			String predefinedQueryFile, String focal)
	{
		// The root element is named after the technology code and holds connection-pool, pq-file,
		// focal and an empty entities child that prepareDefinitionFiles later fills.
		m_dbAccessDefinitions = new Element(m_techCode);

		Element connectionPoolElement = new Element("connection-pool")
				.addContent(connectionPool);
		m_dbAccessDefinitions.addContent(connectionPoolElement);

		Element predefinedQueryFileElement = new Element("pq-file")
				.addContent(predefinedQueryFile);
		m_dbAccessDefinitions.addContent(predefinedQueryFileElement);

		Element focalElement = new Element("focal").addContent(focal);
		m_dbAccessDefinitions.addContent(focalElement);

		Element entities = new Element("entities");
		m_dbAccessDefinitions.addContent(entities);
	}
	private void prepareDefinitionFiles() throws PssInternalException
	{
		Iterator<AdminEntity> iterator = m_entities.iterator();
		while (iterator.hasNext())
		{
			AdminEntity entity = iterator.next();
			Element groupingDefinition = entity.getGroupingDefinitions();
			if (groupingDefinition != null)
			{
				m_groupingDefinitions.addContent(groupingDefinition);
			}
			Element slaDefinition = entity.getSlaDefinitions();
			if (slaDefinition != null)
			{
				m_slaDefinitions.addContent(slaDefinition);
			}
			m_dbAccessDefinitions.getChild("entities").addContent(entity.getDbAccessDefinition());
		}
		if (m_serverSideRequirement.getChildren().size() > 0)
		{
			m_slaDefinitions.addContent(m_serverSideRequirement);
			// A JDOM element can have only one parent, so the grouping root gets a clone of the
			// element already attached to the SLA root.
			m_groupingDefinitions.addContent((Element)m_serverSideRequirement.clone());
		}
	}
	public static void removeAdminEntities(String techCode) throws PssInternalException
	{
		// Empty strings and null UI constants suffice here because remove uses only the paths.
		TechnologyAdminEntities entities = new TechnologyAdminEntities(techCode, "", "", "", null);
		entities.remove();
	}

	private void remove() throws PssInternalException
	{
		removeFile(m_dbAccessFilePath);
		removeFile(m_groupingFilePath);
		removeFile(m_sla_FilePath);
		removeFile(getResourcesFileName("en"));
	}
	protected void removeFile(String fileName) throws PssInternalException
	{
		File file = new File(fileName);
		// A missing file is not an error, and the boolean result of delete is not checked.
		if (file.exists())
		{
			file.delete();
		}
	}

	private void addFile(Element fileContent, String fileName) throws PssInternalException
	{
		try
		{
			new XmlPrinter(fileContent).print(fileName);
		} catch (Exception e)
		{
			// Any printing failure is wrapped together with the name of the file.
			throw new InfraException(e, new StringBuffer().append(" error creating file ").append(fileName).toString());
		}

	}
}
