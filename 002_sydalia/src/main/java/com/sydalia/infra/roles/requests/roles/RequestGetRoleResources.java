/*
 * Builds the resource grid for a role: every visible resource of the requested scope's resource
 * type, each marked with whether the role holds it, followed by the filter, sort and paging info
 * from EnhancedList. doWork drops hidden instances, sets each resource's selected-in-role flag and
 * lets EnhancedList process that list. It then writes one row per resource, with columns chosen by
 * the concrete kind: instance, app tier, environment or technology code. The request language is
 * kept in m_language for the column helpers, so doWork must set it before they run.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceFieldGetter;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRoleResources implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-resources";
	private UiLanguage m_language;
	
	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		// Stored in a field because addTechnologyColumns and addInstanceColumns read it; each
		// doWork call overwrites it.
		m_language = new UiLanguage(requestElement);
		String roleScope = RequestsCommonData.getScope(requestElement, true);
				
		ResourceType currentType = ResourcesFactory.produce(roleScope);		
	
		List<Resource<?>> resourcesInRole = new LinkedList<Resource<?>>();
		LinkedList<Resource<?>> all = getAllVisibleResources(currentType.getResources());
		int roleId = RequestsCommonData.getRoleId(requestElement);		

		Role role = Roles.getInstance().getById(roleId);
		
		if(role!=null)
		{
			// With an unknown role id the list stays empty and every resource is marked
			// unselected; the role's scope is not compared here.
			resourcesInRole = role.getResources();
		}				
			
		for(Resource<?> resource : all) 
		{
			boolean isChecked = resourcesInRole.contains(resource);
			// The flag is stored on the resource object itself, and the row loop below reads it
			// back through isSelectedInRole.
			resource.setSelectedInRole(isChecked);
		}

		// EnhancedList receives the list after its flags are set, together with a field getter for
		// the request language; the element it returns is appended to the rowset after the rows.
		Element rowSetInfo = new EnhancedList<Resource<?>>(all, new ResourceFieldGetter(m_language))
		.handleFilterSortAndPaging(requestElement, true, true, true);
		
		Element roleRowSet = new Element("rowset");
		
		for(Resource<?> resource : all){
			Element row = new Element("row");
					
			Element	resourceIdElement = new Element("resource-id");  
			resourceIdElement.addContent(resource.getKeyValue());				
			row.addContent(resourceIdElement);			
			
			boolean isAdded=true;
			// The concrete class is matched exactly with getClass().equals, so a subclass of
			// DbInstance would not enter this branch; the Class object is cached in a static field
			// the first time it is needed.
			if(resource.getActualResource().getClass().equals(dbInstanceClass==null?dbInstanceClass=new DbInstance[0].getClass().getComponentType():dbInstanceClass)){
				// addInstanceColumns returns false for a hidden instance, and isAdded then keeps
				// that row out of the rowset.
				isAdded = addInstanceColumns(resource.getActualResource(), row); 	
			}
			else if(resource.getActualResource().getClass().equals(dbAppTierClass==null?dbAppTierClass=new DbAppTier[0].getClass().getComponentType():dbAppTierClass)){
				addApptierColumns(resource.getActualResource(), row);
			}
			else if(resource.getActualResource().getClass().equals(dbEnvironmentClass==null?dbEnvironmentClass=new DbEnvironment[0].getClass().getComponentType():dbEnvironmentClass)){
				addEnvironmentColumns(resource.getActualResource(), row);
			}
			else if(resource.getActualResource() instanceof TechnologyCode){
				addTechnologyColumns(resource.getActualResource(), row);
			}
			else{
				// Any other kind of resource aborts the whole request with an InfraException
				// naming the class.
				throw new InfraException(new Exception(), "Unexpected resource type - "+resource.getActualResource().getClass().toString());
			}
			
			Element	resourceSelectedElement = new Element("selected");  
			resourceSelectedElement.addContent(Boolean.toString(resource.isSelectedInRole()));
			row.addContent(resourceSelectedElement);			

			if(isAdded){
				roleRowSet.addContent(row);		
			}
		
		}
		roleRowSet.addContent(rowSetInfo);
		responseElement.addContent(roleRowSet);
	}
	
	/**
	 * Drops DbInstance resources that isInstanceVisible rejects and keeps every other resource in
	 * its original order; the result is a new list and the input list is only read.
	 */
	private LinkedList<Resource<?>> getAllVisibleResources(LinkedList<Resource<?>> resources) throws PssInternalException {
		LinkedList<Resource<?>> filteredResources = new LinkedList<Resource<?>>();
		for (Resource<?> resource : resources) {
			if (resource.getActualResource().getClass().equals(dbInstanceClass==null?dbInstanceClass=new DbInstance[0].getClass().getComponentType():dbInstanceClass)) {
				DbInstance instance = (DbInstance)resource.getActualResource();
				if (!isInstanceVisible(instance)) {
					continue;
				}
			}
			filteredResources.add(resource);
		}
		return filteredResources;
	}
	
	/**
	 * Writes only the resource-name column, using the technology's text in the request language.
	 */
	private void addTechnologyColumns(Object resource,
			Element row) throws PssInternalException {

		TechnologyCode tech = (TechnologyCode) resource;
		Element resourceNameElement = new Element("resource-name");
		resourceNameElement.addContent(tech.getResourceText(m_language));
		row.addContent(resourceNameElement);
	}

	/**
	 * Writes the environment name and, as PROXY_FULL_NAME, the alias of its proxy.
	 */
	private void addEnvironmentColumns(Object resource,
			Element row) throws PssInternalException {
		
		DbEnvironment env = (DbEnvironment) resource;
		Element resourceNameElement = new Element("resource-name");
		resourceNameElement.addContent(env.getName());
		row.addContent(resourceNameElement);
		
		Element	resourceProxyNameElement = new Element("PROXY_FULL_NAME");  
		resourceProxyNameElement.addContent(env.getProxy().getAlias());				
		row.addContent(resourceProxyNameElement);			
		
	}

	/**
	 * Writes the tier name, the alias of its proxy and the name of its environment.
	 */
	private void addApptierColumns(Object resource, Element row) throws PssInternalException {
		
		DbAppTier tier = (DbAppTier) resource;
		Element resourceNameElement = new Element("resource-name");
		resourceNameElement.addContent(tier.getName());
		row.addContent(resourceNameElement);
		
		Element	resourceProxyNameElement = new Element("PROXY_FULL_NAME");  
		resourceProxyNameElement.addContent(tier.getProxy().getAlias());				
		row.addContent(resourceProxyNameElement);			
		
		Element	resourceEnvNameElement = new Element("ENVIRONMENT_NAME");
		resourceEnvNameElement.addContent(tier.getEnvironment().getName());	
		row.addContent(resourceEnvNameElement);			
	}

	/**
	 * returns true if instance row should be added. 
	 * @param resource
	 * @param row
	 */
	private boolean addInstanceColumns(Object resource, Element row) throws PssInternalException {

		DbInstance instance = (DbInstance) resource;
		if (!isInstanceVisible(instance)) {
			return false;
		}

		Element resourceNameElement = new Element("resource-name");
		resourceNameElement.addContent(instance.getName());
		row.addContent(resourceNameElement);

		Element resourceServerNameElement = new Element("INSTANCE_SERVER");
		resourceServerNameElement.addContent(instance.getServer().getName());
		row.addContent(resourceServerNameElement);

		Element resourceTechNameElement = new Element("INSTANCE_TECHNOLOGY_CODE");
		// The technology column is a UI text looked up under the key tech_ followed by the
		// instance's technology code.
		UiMessageConstants messages = new UiMessageConstants(m_language);
		resourceTechNameElement.addContent(messages.getConstant("tech_" + instance.getTechnologyCode()));
		row.addContent(resourceTechNameElement);

		Element resourceProxyNameElement = new Element("PROXY_FULL_NAME");
		resourceProxyNameElement.addContent(instance.getProxy().getAlias());
		row.addContent(resourceProxyNameElement);

		return true;
	}

	/**
	 * Determines whether an instance should be displayed to the UI 
	 * 
	 * @param instance
	 */
	private boolean isInstanceVisible(DbInstance instance) throws PssInternalException{
		// Hide people soft technology from the permissions page 
		if (instance.getTechnologyCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT)) {
			return false;
		}
		
		// Hide VMware technology from the permissions page
		if (instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Class objects cached lazily by the class comparisons in doWork and getAllVisibleResources;
	 * being static, the cache is shared by all handler instances.
	 */
	private static Class dbEnvironmentClass;
	private static Class dbAppTierClass;
	private static Class dbInstanceClass;



	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
