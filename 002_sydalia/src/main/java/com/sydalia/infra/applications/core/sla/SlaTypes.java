/*
 * Builds the list of SLA types a user may pick in one environment. load runs the private
 * constructor, which reads every XML file in the response and service definition folders and adds
 * an RFC variant for each SAP response type. It then keeps only types whose technology and agent
 * types the environment has, drops SAP chain types when no SAP instance is marked BI, and drops
 * types the user may not view. Finally it sorts by display name. The availability entry is held
 * apart from the list and joined only in print and get.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.GuiOnlyAdminResources;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class SlaTypes extends LinkedList<SlaType>
	{
	/**
	 * Type codes passed to each SlaType; SlaType compares against SLA_TYPE_CODE_RESPONSE to choose
	 * the SAP indicator.
	 */
	public static final String	SLA_TYPE_CODE_RESPONSE="R";
	public static final String	SLA_TYPE_CODE_SERVICE="S";
	
	private SlaTypeAvailability 	m_availability;

	private SlaTypes(UiLanguage language, DbEnvironment environment, int userId) throws PssInternalException
		{
		m_availability=new SlaTypeAvailability(language,environment,userId);

		GuiOnlyAdminResources	resources=new GuiOnlyAdminResources(language);
		addFolder(resources,"./products/i3fp/dialogs/etc/sla/response",SLA_TYPE_CODE_RESPONSE);
		addFolder(resources,"./products/i3fp/dialogs/etc/sla/service",SLA_TYPE_CODE_SERVICE);
		}

	/**
	 * Non-XML files are skipped. A SAP response type (indicator T) is followed in the list by its
	 * RFC clone, so one file can add two entries; load sorts afterwards, so the file listing order
	 * is not kept.
	 */
	private void addFolder(GuiOnlyAdminResources resources, String folder, String slaTypeCode) throws PssInternalException
		{
		File[]	files=new File(folder).listFiles();
		for (File file : files)
			{
			if (!new EnhancedFile(file).isXml())
				{
				continue;
				}

			SlaType	slaType=new SlaType(file.getPath(),resources,slaTypeCode);
			add(slaType);

			if (slaType.getRfcInd()!=null && slaType.getRfcInd().equals(SlaType.RFC_IND_TRANSACTIONS))
				{
				add(slaType.createRfcSap());
				}
			}
		}
	
	public String toString()
		{
		return new EnhancedList(this).toNiceString();
		}
	
	/**
	 * Removes through the iterator so entries can be dropped during the loop; a type must pass
	 * includes before the SAP BI check runs.
	 */
	public void filter(TechnologiesCodes technologies, ComponentInstallationTypes componentInstallationTypes) throws PssInternalException
		{
		for (Iterator it=iterator(); it.hasNext(); )
			{
			SlaType	slaType=(SlaType)it.next();
			if (!slaType.includes(technologies,componentInstallationTypes))
				{
				it.remove();
				continue;
				}
			
			if (excludeSapBI(slaType))
				{
				it.remove();
				continue;
				}
			}
		}
	
	private boolean excludeSapBI(SlaType slaType) throws PssInternalException
		{
		// SAP chain SLA types are dropped unless some SAP instance is marked as BI
		//
		if (slaType.getTechnologyCode().equals(RegisteredProductSap.TECHNOLOGY_SAP.getCode()) &&
			slaType.getRfcInd().equals(SlaType.RFC_IND_CHAIN)  &&
			!isSapBiInstanceExists())
			{
			return true;
			}
		return false;
		}
	
	/**
	 * Called once per candidate type, it reloads the SAP instances and reads each instance's
	 * general registry tree from its server's proxy. A missing is-bi child counts as false, and
	 * Boolean parsing treats only "true", in any letter case, as true. The first BI instance ends
	 * the search.
	 */
	private boolean isSapBiInstanceExists() throws PssInternalException
		{
		DbInstances	instances=DbInstances.loadByTechnologyOnAllProxies(RegisteredProductSap.TECHNOLOGY_SAP,true);
		
		for (DbInstance instance : instances)
			{
			String	path=new StringBuffer()
				.append("/registry/instances/sap/")
				.append(instance.getServer().getName())
				.append("/")
				.append(instance.getName())
				.append("/general")
				.toString();
			Element	general=QuickRegistry.getTree(path,instance.getServer().getProxy());
			Element	isBiElem=general.getChild("is-bi");
			boolean	isBi=false;
			if (isBiElem!=null)
				{
				isBi=new Boolean(isBiElem.getText()).booleanValue();
				}
			if (isBi)
				{
				return true;
				}
			}

		return false;
		}
	
	/**
	 * The types and a one-element list holding the availability entry go to the list handler as
	 * separate arguments, so the availability entry is never part of this list.
	 */
	public void print(Element request, PrintStream ps) throws PssInternalException
		{
		ObjectWithParametersList<SlaType>	objectList=new ObjectWithParametersList();
		objectList.addAll(this);
		LinkedList<SlaTypeAvailability>	availability=new LinkedList();
		availability.add(m_availability);
		objectList.handleListOrFilterRequest(request,ps,null,null,null,availability);
		}

	/**
	 * Matches the availability entry's name first, then the first list entry with that display
	 * name; an unknown name throws InfraException.
	 */
	public SlaType get(String slaTypeName) throws PssInternalException
		{
		if (slaTypeName.equals(m_availability.getDisplayName()))
			{
			return m_availability;
			}

		for (SlaType slaType : this)
			{
			if (slaType.getDisplayName().equals(slaTypeName))
				{
				return slaType;
				}
			}
		
		throw new InfraException(null,new StringBuffer().append("sla type ").append(slaTypeName).append(" not found").toString());
		}
	
	/**
	 * Returns the first match in list order, which after load is display-name order; returns null
	 * when none matches.
	 */
	public SlaType getFirstByTechnology(TechnologyCode technology)
		{
		for (SlaType slaType : this)
			{
			if (slaType.getTechnologyCode().equals(technology))
				{
				return slaType;
				}
			}

		return null;
		}
	
	/**
	 * Filtering runs before sorting, and each filter step removes entries in place.
	 */
	public static SlaTypes load(UiLanguage language, DbEnvironment environment, int userId)
	throws PssInternalException
		{
		SlaTypes	slaTypes=new SlaTypes(language,environment,userId);

		TechnologiesCodes	technologies=getEnvironmentTechnologies(environment);
		ComponentInstallationTypes	componentInstallationTypes=getEnvironmentTypes(environment);
		slaTypes.filter(technologies,componentInstallationTypes);
		slaTypes.filterByUser(userId);

		// Sort by display name
		Collections.sort(slaTypes);
		
		return slaTypes;
		}
	
	private void filterByUser(int userId) throws PssInternalException
		{
		UserPermissionsManager permissionsManager=new UserPermissionsManager(userId);
		for (Iterator<SlaType> iterator=iterator(); iterator.hasNext();)
			{
			SlaType slaType=iterator.next();
			if (!slaType.hasViewPermissions(permissionsManager))
				{
				iterator.remove();
				}
			}
		}
	
	/**
	 * Adds one installation type per environment installation, resolved from its product and type
	 * codes.
	 */
	private static ComponentInstallationTypes getEnvironmentTypes(DbEnvironment environment)
	throws PssInternalException
		{
		ComponentInstallationTypes	componentInstallationTypes=new ComponentInstallationTypes();

		RegisteredProducts products=RegisteredProducts.getInstance();

		DbInstallations	dbInstallations=DbInstallations.loadByEnvironment(environment,true);
		for (DbInstallation installation : dbInstallations)
			{
			ComponentInstallationType	componentInstallationType=products.getTypes().getType(installation.getProduct().getCode(),installation.getType().getCode(),true);
			componentInstallationTypes.addType(componentInstallationType);
			}
		
		return componentInstallationTypes;
		}
	
	/**
	 * Only tiers with at least one instance app tier contribute their technology.
	 */
	private static TechnologiesCodes getEnvironmentTechnologies(DbEnvironment environment)
	throws PssInternalException
		{
		DbAppTiers	appTiers=environment.getTiersSortedByOrder();
		TechnologiesCodes technologies=new TechnologiesCodes();
		for (DbAppTier appTier : appTiers)
			{
			if (appTier.getInstanceAppTiers().size()>0)
				{
				technologies.add(appTier.getTechnologyCode());
				}
			}
		return technologies;
		}

	}
