/*
 * Answers a GUI request for the environments that a logged-in user may install into for a given
 * technology code. getEnvironments collects the qualifying environments, using isDisplayed as the
 * filter for each stored one. performRequest sorts their names alphabetically and writes them as
 * one collection parameter. getDefaults picks the preselected name, preferring the environment of
 * the tree node found from the current request or session (getEnvironmentFromTree).
 */
package com.sydalia.infra.setup.requests.tea;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.AvailableTechnologies;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestGuiSetupGetApplications extends GuiApi
	{
	public static final String REQUEST_CODE = "setup-get-environments" ;
	/**
	 * XML name used for the collection parameter and for each of its entries; the tiers request
	 * also reads its mandatory environment input under this same element name.
	 */
	public static final String ENVIRONMENT = "environment-name" ;
	
	@Override
    public void performRequest(Element request, Element response) throws Throwable
		{
		
		String technology = XmlUtility.getChildTextMandatory(request, "technology-code");
		User user = RequestsCommonData.getUserLoggedIn(request);  
		DbEnvironments environments = getEnvironments(technology, user);
		
		LinkedList<String> sorted = new LinkedList<String>();
		for (DbEnvironment dbEnvironment : environments)
			sorted.add(dbEnvironment.getName());
		
		// Sorting here makes both the output order and the fallback default in getDefaults (the
		// first entry) alphabetical, whatever order the environments were loaded in.
		Collections.sort(sorted);
		
		ComplexParameter parameter = new ComplexParameter(ENVIRONMENT, "");
		String[] names = new String[]{ENVIRONMENT};
		for (String name : sorted)
			parameter.addSubParameter(names, name);
			
		// The trailing true is the enabled flag; the tiers request passes false in this position
		// for some technologies.
		response.addContent(parameter.toCollectionXmlFormat(getDefaults(sorted), false, names, true));    
		}

	/**
	 * Returns null when no tree node is found, which getDefaults treats as having no preferred
	 * environment.
	 */
	private String getEnvironmentFromTree()throws PssInternalException
		{
		TreeNode node = TreeNode.getFromRequestOrSession(getRequest(), getSession());
		if (node == null)
			return null;

		return node.getEnvironmentName();
		}
	
	/**
	 * Chooses in order: the tree node's environment, then a name starting with Default, then the
	 * first name. For Default-A and Default-B, the loop keeps overwriting, so Default-B wins. An
	 * empty list sets no environment parameter at all.
	 */
	private Parameters getDefaults(LinkedList<String> sorted) throws PssInternalException 
		{
		Parameters defaults = new Parameters();
		
		String defaultEnvironment = null;
		defaultEnvironment = getEnvironmentFromTree(); 
		// An environment from the tree that was filtered out of this list is discarded, and a null
		// from the tree also fails this check and stays null.
		if (!sorted.contains(defaultEnvironment))
			defaultEnvironment = null;
		
		if (defaultEnvironment == null)
			for (String name : sorted)
				if (name.startsWith("Default"))
					defaultEnvironment = name;
		
		if ((defaultEnvironment == null) && (sorted.size() > 0))
			defaultEnvironment = sorted.getFirst();
		
		if (defaultEnvironment != null)
			defaults.setParameter(ENVIRONMENT, defaultEnvironment);
		
		return defaults;
		}

	private DbEnvironments getEnvironments(String technologyCode, User user) throws PssInternalException
		{
		DbEnvironments result = new DbEnvironments();
		
		// When the store holds no environments at all, one named Default is added on the first
		// proxy before filtering. loadAll is called again below so that this new entry is seen.
		if (DbEnvironments.loadAll().size() == 0)
			new EntityApplication("Default").add(DbProxy.loadFirst(), null , true, true);
		
		// Enabled proxies are loaded once here and shared by every isDisplayed call in the loop.
		DbProxies enabledProxies = DbProxies.loadAll(true);
		for (DbEnvironment dbEnvironment :DbEnvironments.loadAll())
			if (isDisplayed(dbEnvironment, technologyCode, user, enabledProxies))
						result.add(dbEnvironment);
		
		return result;
	}

	/**
	 * Rejects first on a disabled proxy, then on a missing ADMINISTRATE_INSTALL permission for
	 * this environment. Show-all mode then accepts without technology checks. Otherwise the
	 * proxy's configuration decides between the Oracle rules and the SQL Server rules.
	 */
	private boolean isDisplayed(DbEnvironment dbEnvironment, String technology, User user, DbProxies enabledProxies) throws PssInternalException
		{
		if (!enabledProxies.contains(dbEnvironment.getProxy()))
			return false;
		
		if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,  ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId())))
			return false;
		
		if (AvailableTechnologies.isShowAll())
			return true;
		
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		ProxyConfiguration configuration = new ProxyConfiguration(dbEnvironment.getProxy());
		if (configuration.isOracleEnvironment())
			{
			if (!technologyCode.isSupportForPwOracle())
				return false;

			// Siebel and TechnologyCodeOa additionally require an Oracle technology instance to
			// exist on the proxy; other Oracle-capable technologies are accepted as is.
			if ((technologyCode instanceof TechnologyCodeSiebel) || (technologyCode instanceof TechnologyCodeOa))
				return configuration.isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, false);

			return true;
			}

		// Any proxy not configured as Oracle is checked against SQL Server support; only Siebel
		// additionally needs an existing SQL Server instance.
		if (!technologyCode.isSupportForPwSqlServer())
			return false;
		
		if (technologyCode instanceof TechnologyCodeSiebel)
			return configuration.isInstanceExistsByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL, false);
		
		return true;
		}
	}
