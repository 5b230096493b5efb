package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * 
 * Abstract class for exporting definitions from one dialog
 * 
 */

public abstract class ExportSettings
{
	protected static final String PROXY_ALIAS			= "PROXY_ALIAS";
	protected static final String PROXY_ID				= "PROXY_ID";
	protected static final String ID					= "ID";
	protected static final String NAME					= "NAME";
	protected static final String ENTITY				= "ENTITY";
	protected static final String TECHNOLOGY			= "TECHNOLOGY";
	
	protected static final String RULE_NAME				= "RULE_NAME";
	
	/**
	 * This alias stands for proxy id -1, meaning the definition applies to all proxies. Import
	 * turns it back into -1.
	 */
	public final static String PROXY_ALL_FICTIVE_ALIAS = "*";
	
	// main structs
	/**
	 * full name of the file path where the result will be stored
	 */
	private String m_settingsFile;
	
	private String m_dialogName;
	private String m_dialogsEntityName;
	private String m_dialogEntitySonName;
	
	private Arguments m_arguments;
	
	/**
	 * Constructor.
	 */
	public ExportSettings(String dialogName
				, String dialogsEntityName
				, String dialogEntitySonName)
	{
		m_dialogName = dialogName;
		m_dialogsEntityName = dialogsEntityName;
		m_dialogEntitySonName = dialogEntitySonName;
	}
	
	protected abstract String getDefinitionsPredefinedQueryFileName();
	protected abstract String getDefinitionsPredefinedQueryName();
	protected abstract String getDefinitionsDatabasePool() throws PssInternalException;
	
	/**
	 * needs to be implemented by the derived classes to reflect their proprietary DB fields to the output XML structure 
	 * @param sonName
	 * @param row
	 * @return
	 */
	protected abstract Element initSon(String sonName, Element row);

	
	/**
	 * needs to be implemented by the derived classes to reflect their proprietary DB fields to the output XML structure 
	 * @param entityName
	 * @param row
	 * @return
	 */
	protected abstract Element initDefinition(String entityName, Element row);
	
	public void doExport() throws PssInternalException
	{
		// Retrieve input arguments.
		m_settingsFile = m_arguments.getArgument("settingsfile", true);

		// Retrieve definitions from database.
		List<Element> settings = getSettingsDefinitionsFromDb();
		// Build settings object and save to file.
		Element hierarchicalSettings = buildHierarchicalSettings(settings);
		// Writes the file only after the whole tree has been built, so a database failure leaves
		// no partial file.
		exportSettings(hierarchicalSettings);
	}
	
	/**
	 * Export the parametric input settings (e.g. list of ordered settings)
	 * @param rules
	 * @param exportFileName
	 * @throws PssInternalException
	 */
	public void doExport(List<DbDefinitionRule> rules, String exportFileName) throws PssInternalException
	{
		// This overload skips the "settingsfile" argument and exports the given rules directly, so
		// setArguments is not needed first.
		m_settingsFile = exportFileName;
	
		// Convert DB definitions to lists.
		List<Element> settings = getSettingsDefinitionsFromParameter(rules);
		// Build settings objects and save to file.
		Element hierarchicalSettings = buildHierarchicalSettings(settings);
		exportSettings(hierarchicalSettings);
	}
	
	/**
	 * Converts the input setting rules to lists that represent the default ones.
	 * @param rules Input list of settings.
	 * @return List of setting objects.
	 * @throws PssInternalException Thrown in case of errors.
	 */
	private List<Element> getSettingsDefinitionsFromParameter(List<DbDefinitionRule> rules) throws PssInternalException
	{
		List<Element> settings = new LinkedList<Element> ();	

		// Order definitions for later building hierarchical settings.
		Map<Integer, List<DbDefinitionRule>> rulesOrdered = orderSettingsParameter(rules);
		// Iterate over all definitions.
		Collection<List<DbDefinitionRule>> defRuleGroups = rulesOrdered.values();
		Iterator<List<DbDefinitionRule>> defRuleGroupsIter = defRuleGroups.iterator();
		while (defRuleGroupsIter.hasNext())
		{
			List<DbDefinitionRule> defRules = defRuleGroupsIter.next(); 
			Iterator<DbDefinitionRule> defRulesIter = defRules.iterator();
			while (defRulesIter.hasNext())
			{
				DbDefinitionRule rule = defRulesIter.next();
				Element row = new Element("row");
				setExportRowAttributesFromDbObject(row, rule);
				settings.add(row);
			}
		}

		return settings;
	}
	
	private Map<Integer, List<DbDefinitionRule>> orderSettingsParameter(List<DbDefinitionRule> rules) throws PssInternalException
	{
		Map<Integer, List<DbDefinitionRule>> definitions = new HashMap<Integer, List<DbDefinitionRule>> ();
		Iterator<DbDefinitionRule> rulesIter = rules.iterator();
		while (rulesIter.hasNext())
		{
			DbDefinitionRule rule = rulesIter.next();
			List<DbDefinitionRule> defRules = definitions.get(rule.getDefinitionId());
			if (defRules == null)
			{
				defRules = new LinkedList<DbDefinitionRule>();
				definitions.put(rule.getDefinitionId(), defRules);
			}
			defRules.add(rule);
		}

		return definitions;
	}
	
	/**
	 * Retrieves XML nodes with the input definitions from the database using the provided queries.
	 * @return	List of settings XML nodes.
	 * @throws PssInternalException Thrown in case of error.
	 */
	private List<Element> getSettingsDefinitionsFromDb() throws PssInternalException
	{
		// Retrieve settings definitions using the provided predefined query.
		InfraQueriesBuilder qb = new InfraQueriesBuilder(	getDefinitionsDatabasePool()
													, false );
		// Runs one predefined query; each subclass supplies the query name, its file and the
		// database pool.
		qb.addPredefinedInfra(	"id1"
								,getDefinitionsPredefinedQueryName()
								,null
								,null
								,getDefinitionsPredefinedQueryFileName()
								,null
								,null
								,null );
		// Execute this predefined and get result.
		Element result;
		try
		{
			// Errors at any level of the answer are turned into one InfraException, together with
			// transport failures.
			result = qb.sendRequestToFocal().getRootElement();
			XmlAnswer.checkNoErrorAllLevels(result);
		}
		catch (Exception e)
		{
			// An error has occurred.
			throw new InfraException(e, "Unable to retrieve setting definitions from database.");
		}
		// Get all rows.
		List<Element> rows = XmlUtility.getChildren(result.getChild("rowset"), "row");

		return rows;
	}

	/**
	 * Exports an XML element to a settings file.
	 * @param settingsForExport The XML element.
	 * @throws PssInternalException Thrown in case of errors.
	 */
	private void exportSettings(Element settingsForExport)  throws PssInternalException
	{
		try
		{
			new XmlPrinter(settingsForExport).print(m_settingsFile);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "Unable to write the exported settings to file ("+m_settingsFile+").");
		}
	}
	
	/**
	 * Build a hierarchical (xml) representation of the input settings. Base class includes only the common tags
	 * as in all derived classes which in return add their customized tags.
	 * @param settings	List of settings XML nodes.
	 * @return			XML element with the hierarchical settings.
	 * @throws PssInternalException Thrown in case of errors.
	 */
	protected Element buildHierarchicalSettings(List<Element> settings) throws PssInternalException
	{
		Element definitions = new Element(m_dialogName);

		// Build a hierarchical structure out of this query's result.
		// The query's results are ordered by definition id.
		String lastId = "";
		Element definition = null;
		// Rows must arrive grouped by ID. If the same ID shows up again later, the export gets a
		// second, separate definition element with that ID.
		for(Element row : settings)
		{
			String currentId = row.getChildText(ID);
			// Throws NullPointerException if a row has no ID child.
			if (!currentId.equals(lastId))
			{
				if (definition != null)
				{
					// A new definition found. Add current definition.
					definitions.addContent(definition);
				}
				// Initialize current definition's information.
				definition = initDefinition(m_dialogsEntityName, row);
			}

			// Add current entry as it is.
			definition.addContent(initSon(m_dialogEntitySonName, row));
			// Empty settings produce just the root element named after the dialog.
			lastId = currentId;
		}
		if (definition != null)
		{
			// Last definition found. Add definition to settings.
			definitions.addContent(definition);
		}
		
		return definitions;
	}
	
	public void setArguments(Arguments arguments)
	{
		m_arguments = arguments;
	}
	
	public Arguments getArguments()
	{
		return m_arguments;
	}
	
	protected void exportProxy(
			Element definition,
			Element row)
	{
		// Get proxy info.
		String proxyAlias = row.getChildText(PROXY_ALIAS);
		String proxyId = row.getChildText(PROXY_ID);
		// A proxy id of -1 is written as "*". A non-numeric id throws NumberFormatException.
		if ((proxyId != null) && (Integer.valueOf(proxyId).intValue() == -1))
		{
			proxyAlias = PROXY_ALL_FICTIVE_ALIAS;
		}
		// Add to current definition.
		definition.setAttribute("proxy_alias", proxyAlias);
	}
	
	protected void exportProxy(Element exportRow, DbDefinition definition) throws PssInternalException
	{
		// The exported row keeps the numeric id along with the alias. Every id other than -1 looks
		// up the proxy to get its alias.
		exportRow.addContent(new Element(PROXY_ID).setText(String.valueOf(definition.getProxyId())));						
		if (definition.getProxyId() == -1) 
			exportRow.addContent(new Element(PROXY_ALIAS).setText(PROXY_ALL_FICTIVE_ALIAS));
		else
			exportRow.addContent(new Element(PROXY_ALIAS).setText(DbProxy.loadById(definition.getProxyId(), true).getAlias()));		
	}
	
	protected abstract void setExportRowAttributesFromDbObject(Element row, DbDefinitionRule rule) throws PssInternalException;
	
}
