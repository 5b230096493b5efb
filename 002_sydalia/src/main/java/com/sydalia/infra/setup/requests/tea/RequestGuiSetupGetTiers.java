/*
 * Answers a GUI request for the application tiers of one named environment that match a technology
 * code and that the user may administer for install. The tier names are sorted alphabetically and
 * returned as one collection parameter with a preselected default. For some technologies the
 * collection is marked disabled and the default is forced to NA.
 */
package com.sydalia.infra.setup.requests.tea;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestGuiSetupGetTiers extends GuiApi
	{
	public static final String REQUEST_CODE = "setup-get-apptiers" ;
	private static final String APPTIER = "apptier-name" ;
	
	@Override
    public void performRequest(Element request, Element response) throws Throwable
		{
		// Reads the environment under the same element name that the environments request uses for
		// its output.
		String environment = XmlUtility.getChildTextMandatory(request, RequestGuiSetupGetApplications.ENVIRONMENT);
		String technology = XmlUtility.getChildTextMandatory(request, "technology-code");
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		
		User user = RequestsCommonData.getUserLoggedIn(request);  
		DbAppTiers appTiers = getAppTiers(technology, environment, user);
		
		LinkedList<String> sorted = new LinkedList<String>();
		for (DbAppTier dbAppTier : appTiers)
			sorted.add(dbAppTier.getName());
		
		// getAppTiers keeps the stored tier order; this sort replaces it with alphabetical order.
		Collections.sort(sorted);
		
		ComplexParameter parameter = new ComplexParameter(APPTIER, "");
		String[] names = new String[]{APPTIER};
		for (String name : sorted)
			parameter.addSubParameter(names, name);
			
		Parameters defaults = new Parameters();
		
		// With no matching tiers, the default comes from EntryTierName for this environment and
		// technology, so the field still has a value; otherwise the alphabetically first tier is
		// preselected.
		if (sorted.isEmpty())
			defaults.setParameter(APPTIER, EntryTierName.getDefaultApptierName(environment, technologyCode));
		else
			defaults.setParameter(APPTIER, sorted.getFirst());
		
		boolean enabled = true;

		// The three checks below can only turn enabled off, and the last two overwrite the default
		// chosen above with NA.
		if ((technologyCode.isPartOfTemplate()))
			enabled = false;
		
		if (RegisteredProductInsight.TECHNOLOGY_OTHER.equals(technologyCode))
			{
			enabled = false;
			defaults.setParameter(APPTIER, "NA");
			}

		// Compared against the raw request string, not the TechnologyCode produced from it.
		if (technology.equals("ADDSDK"))
			{
			enabled = false;
			defaults.setParameter(APPTIER, "NA");
			}

		response.addContent(parameter.toCollectionXmlFormat(defaults, false, names, enabled));    
		}

	/**
	 * Keeps the tiers of the named environment that pass the ADMINISTRATE_INSTALL permission check
	 * and whose stored technology code string exactly equals the requested one; loading order is
	 * preserved.
	 */
	public DbAppTiers getAppTiers(String technology, String environment, User user) throws PssInternalException
		{
		DbAppTiers result = new DbAppTiers();
		
		for (DbAppTier dbApptier : DbAppTiers.loadByEnvironmentSortedByOrder(DbEnvironment.loadByName(environment, true)))
			if (user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,  ResourceTypeApptier.getInstance().getResourceById(dbApptier.getId())))
				if (dbApptier.getTechnologyCode().equals(technology))
					result.add(dbApptier);
		
		return result;
	}
	}
