package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * 
 * import settings (locations, grouping, sla) into Focal
 * 
 */
public abstract class ImportSettings
{
	/**
	 * Local container of the input settings file name.
	 */
	protected String m_settingsFile;
	
	/**
	 * Local container of CLI arguments.
	 */
	protected Arguments m_arguments;
	
	/**
	 * Returns the mode of correlation information.
	 * @return Mode of correlation information.
	 */
	protected abstract String getInformerMode();

	/**
	 * Constructs a new definition in memory.
	 * @param definition The XML representation of the definition.
	 * @return Instantiated object.
	 */
	protected abstract DialogEntity<?> extractDefinition(Element definition) throws PssInternalException;
	
	/**
	 * Extracts definition's rules.
	 * @param definition	The XML definition.
	 * @param dialogEntity The definition object.
	 */
	protected abstract void extractDialogEntityRules(Element definition, DialogEntity<?> dialogEntity) throws PssInternalException;
	
	
	/**
	 * Inserts the input objects into the database.
	 * @param dialogEntities The input objects.
	 */
	protected abstract void insertDialogEntities(List<DialogEntity<?>> dialogEntities) throws PssInternalException;
	
	/**
	 * Imports the input XML file containing definitions. Backs up existing definitions first.
	 * @throws PssInternalException Thrown in case of any error.
	 */
	public void doImport(
			int userId) throws PssInternalException
	{
		// Retrieve arguments.
		m_settingsFile = m_arguments.getArgument("settingsfile", true);

		// Backup original definitions.
		backupOriginalSettings();

		// Load from the XML file the definitions.
		Element settings = loadSettings();

		// Add definitions and rules actually importing definitions.
		addSettings(settings, userId);
	}

	/**
	 * Backs up original definitions. This method currently uses the same export driver we use for normal
	 * exporting. The dialog for which we are backing up is extracted from the input arguments.
	 * @throws PssInternalException	Thrown in case of error.
	 */
	protected void backupOriginalSettings() throws PssInternalException
	{
		// Get the driver for exporting this dialog settings.
		ExportSettings exportSettings = (new ExportFactory()).getDriver(m_arguments);

		// Extract dialog from input arguments.
		String dialogName = m_arguments.getArgument("dialog", true);
		
		// Build dynamically the name of the backup settings file.
		String backupSettings =
			"infra/cli2/backups" + 
			File.separator +
			dialogName +
			"_settings_" +
			(new EnhancedTime()).getTimeForFileName() +
			"_backup.xml";

		// Build the new arguments.
		Arguments arguments =
			new Arguments
				(new String[] {"-settingsfile", backupSettings});
		// Now trigger the export.
		exportSettings.setArguments(arguments);
		// The backup runs before the new file is loaded, so existing definitions get written to a
		// timestamped file under infra/cli2/backups even if the import fails later. A failed
		// backup stops the import.
		exportSettings.doExport();
	}

	/**
	 * Add definitions and the rules to the database.
	 * @param settings	The XML definitions.
	 * @throws PssInternalException	Thrown in case of error.
	 */
	private void addSettings(Element settings, int userId) throws PssInternalException
	{
		// All definitions are validated and built in memory before anything is inserted, so one
		// invalid definition stops the import before any database write.
		List<DialogEntity<?>> dialogEntities = new ArrayList<DialogEntity<?>>();
		// Iterate on all definitions.
		List<Element> children = XmlUtility.getChildren(settings);
		for (Element definition : children)
		{
			// Validate current definition.
			validateDefinition(definition);
			
			// Validation is OK. Create the definition and its rules in memory.
			dialogEntities.add(extractDefinition(definition));
		}
		
		// Insert all definitions and rules.
		insertDialogEntities(dialogEntities);

		// Sync all proxies.
		SyncProxy.syncToAllProxies(false, true, true);
		
		// Inform each proxy of the import.
		Iterator<DbProxy> proxies = DbProxies.loadAll(true).iterator();
		// Each proxy is informed only after the proxies have been synced, so each one reloads the
		// new settings.
		while (proxies.hasNext())
		{
			DbProxy dbProxy = proxies.next();
			this.informProxy(dbProxy.getId());
		}
	}

	protected void informProxy(int proxyId) throws PssInternalException
	{
		// Build parameters.
		InformerParameters parameters = 
			new InformerParameters(
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				InstallationCode.FOCAL.getCode(),
				null,
				proxyId,
				this.getInformerMode());
		
		// Create requestor, add request and send.
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}
	
	/**
	 * Validates a settings definition.
	 * @param definition The definition's XML representation.
	 * @throws PssInternalException Validation has failed.
	 */
	protected void validateDefinition(Element definition) throws PssInternalException
	{
		// Validation is default implemented - get current definition's name.
		String name = definition.getAttributeValue("name");
		// A missing or empty name fails. The next check limits names to 50 characters, so 51
		// fails.
		if ((name == null) ||
			(name.equals("")))
		{
			throw new InfraException(
					null,
					"Missing definition name.");
		}
		
		// name cannot exceed 50 chars
		if ( name.length() > 50 )
		{
			throw new InfraException(
					null,
					"The definition name " +name +" must be no longer than 50 characters");
		}
		
		// extract the proxy alias from the setting, and validate that it exists
		// in multiple-nodes installation a proxy alias must be set 
		String proxyAlias = definition.getAttributeValue("proxy_alias");
		// With one proxy or none, an empty alias defaults to "*", meaning all proxies, and is
		// written back to the element so later steps see it. With more than one proxy the alias is
		// required.
		if ( new EnhancedString(proxyAlias).isEmptyOrNull())
		{
			if ( DbProxies.loadAll(true).size() > 1)
				throw new InfraException(
						null,
						"In a multiple nodes configuration, proxy_alias is mandatory in the definition");
			proxyAlias = "*";
			definition.setAttribute("proxy_alias", proxyAlias);
		}
		{
			// Every alias except "*" must resolve to an existing proxy. Any lookup failure is
			// reported as "not found".
			try
			{
				if ( proxyAlias.equals("*"))
				{
					
				}
				else
					DbProxy.loadByAlias(proxyAlias, true);
			}
			catch (Exception e)
			{
				throw new InfraException(
						null,
						"proxy_alias " + proxyAlias + " not found");
			}
		}
	}

	/**
	 * Loads the settings definitions XML file.
	 * @return	XML element laoded from file.
	 * @throws PssInternalException	Thrown in case of any error.
	 */
	protected Element loadSettings() throws PssInternalException
	{
		// Loads the input file.
		XmlBuilder builder = new XmlBuilder(m_settingsFile);
		return builder.getRoot();
	}

	/**
	 * Sets the input arguments to local container.
	 */
	public void setArguments(Arguments arguments)
	{
		m_arguments = arguments;
	}
	
	/**
	 * Creates a parameter element with the given name and value.
	 * @param name
	 * @param value
	 * @return
	 */
	public Element initializeParameter(String name, String value)
	{
		Element	parameter = new Element("parameter");
		parameter.setAttribute("name", name);
		parameter.setAttribute("value", value);
		return parameter;
	}

	
	protected void importProxy(Element dialogDefinition, Element parameters) throws PssInternalException
	{
		
		// Get proxy id.
		int proxyId = getDefinitionProxyId(dialogDefinition);
		
		String proxyAlias = dialogDefinition.getAttributeValue("proxy_alias");
		parameters.addContent(initializeParameter("proxy_id", Integer.valueOf(proxyId).toString()));
		parameters.addContent(initializeParameter("proxy_alias", proxyAlias));
	}
	
	/**
	 * "*" maps to -1. Any other alias is looked up, and a missing alias attribute throws
	 * NullPointerException, so validateDefinition must run first.
	 */
	public static int getDefinitionProxyId(Element dialogDefinition) throws PssInternalException
	{
		// Get proxy id.
		int proxyId = -1;
		String proxyAlias = dialogDefinition.getAttributeValue("proxy_alias");
		if ( !proxyAlias.equals("*"))
		{
			DbProxy proxy = DbProxy.loadByAlias(proxyAlias, true);
			proxyId = Integer.valueOf(proxy.getId());
		}
		
		return proxyId;
	}
}
