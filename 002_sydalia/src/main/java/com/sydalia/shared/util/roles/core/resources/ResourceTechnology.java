/*
 * Represents a technology code as a "TECHNOLOGY" resource whose deleted flag is fixed at
 * construction. Its descendants and instances are the instances of that technology loaded across
 * all proxies, and a deleted technology has no descendants. Answers that involve proxies depend on
 * the calling thread. On the main thread it reports all proxies and "?" as the proxy context;
 * elsewhere it reports only the proxy of the locally installed focal. Whether it delegates another
 * type is decided by comparing that resource's technology list with this code, optionally limited
 * to one proxy.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceTechnology extends Resource<TechnologyCode>
{
	/**
	 * Set only by the constructor; isDeleted returns it and getDirectDescendantResources checks
	 * it.
	 */
	private boolean m_deleted;
	
	public ResourceTechnology(TechnologyCode technologyCode, boolean deleted) throws PssInternalException
	{
		super("TECHNOLOGY", technologyCode);
		
		m_deleted = deleted;
	}
	
	/**
	 * The name text is taken in UiLanguage.DEFAULT, as in getNameValue.
	 */
	public Element toXml() throws PssInternalException
	{
		Element technology = new Element("technology");
		
		//technology code
		Element technologyCode = new Element("technology-code").setText(m_actualResource.getCode());
		
		//technology name
		Element technologyName = new Element("technology-name").setText(m_actualResource.getResourceText(UiLanguage.DEFAULT));
		
		//add the child elements
		technology.addContent(technologyCode);
		technology.addContent(technologyName);
		
		return(technology);
	}
	
	public boolean isDeleted() throws PssInternalException
	{
		return(m_deleted);
	}
	
	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		TechnologyCode technology	= getActualResource();

		String technologyCode	= technology.getCode(); 
		
		//create sub parameter
		ComplexSubParameter subParameterComplex = new ComplexSubParameter();

		subParameterComplex.addAttribute(new ComplexParameterAttribute ("technology-code", technologyCode));
		
		return (subParameterComplex);
		
		
	}
	
	/**
	 * The code goes in the second slot. The proxy slot stays "?" on the main thread and otherwise
	 * holds the focal installation's proxy id.
	 */
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		String proxyContext = "?";
		
		if(MainThread.isMainThread() == false)
		{
			// outside the main thread, use the proxy of the locally installed focal
			proxyContext = Integer.toString(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getProxy().getId());
		}
		
		return(new PermissionResourceContext(proxyContext, getKeyValue(), "?", "?", "?"));
	}
	
	@Override
	public String getKeyValue()
	{
		// The key is the code string itself, which delegates compares between two technology
		// resources.
		return(m_actualResource.getCode());
	}
	
	/**
	 * get list of all resources under this technology
	 * @return list of resources
	 * @throws PssInternalException
	 */
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();
		
		if(isDeleted() == true)
		{
			//if technology code is marked as deleted, then it doesn't have descendants
			return(directDescendantResources);
		}
		
		LinkedList<DbInstance> dbInstances = DbInstances.loadByTechnologyOnAllProxies(m_actualResource, true);
		
		//iterate all instances
		for(DbInstance dbInstance : dbInstances)
		{
			Resource<?> resource = ResourceTypeInstance.getInstance().getResourceById(dbInstance.getId());
			//add the instance resource
			directDescendantResources.add(resource);
		}

		return(directDescendantResources);
	}
	
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		
		codes.add(m_actualResource);
		
		return(codes);
	}
	
	/**
	 * Loaded again from the database on each call; this is the same query that feeds
	 * getDirectDescendantResources.
	 */
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return(DbInstances.loadByTechnologyOnAllProxies(m_actualResource, true));
	}

	/**
	 * Uses getResourceText() with no language argument, unlike toXml and getNameValue, which pass
	 * UiLanguage.DEFAULT.
	 */
	@Override
	public String getDescription() throws PssInternalException
	{
		//return technology text
		return(new StringBuffer().append("'").append(m_actualResource.getResourceText()).append("' Technology").toString());
	}
	
	/**
	 * Two technologies match only on equal codes. Any other resource is tested against an optional
	 * proxy filter, then against its technology list. checkPartial asks whether this code is among
	 * them, and otherwise whether every listed code is this one.
	 */
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		//verify the resource is of technology type
		if(otherResource instanceof ResourceTechnology)
		{
			return(getKeyValue().equals(otherResource.getKeyValue()));
		}
		else
		{
			//check proxy belonging
			if(myProxy != null)
			{
				//get other proxies
				LinkedList<DbProxy> otherProxies = otherResource.getResourceProxies();
				
				//iterate all proxies of other resources
				for(DbProxy otherProxy:otherProxies)
				{
					if(otherProxy.getId() != myProxy.getActualResource().getId())
					{
						return(false);
					}
				}
			}
			
			//assume delegation
			boolean fullyDelegates = true;
			boolean partiallyDelegates = false;
			
			//get the resource's technologies
			LinkedList<TechnologyCode> otherResourceTechnologyCodes = otherResource.getResourceTechnologies();
			
			//iterate all the technology codes
			for(TechnologyCode otherTechnologyCode:otherResourceTechnologyCodes)
			{
				if(otherTechnologyCode.equals(m_actualResource) == false)
				{
					fullyDelegates = false;
				}
				else
				{
					partiallyDelegates = true;
				}
			}
			
			if(checkPartial == true)
			{
				return(partiallyDelegates);
			}
			else
			{
				return(fullyDelegates);
			}
		}
	}

	/**
	 * On the main thread it returns every proxy from DbProxies.loadAll(false), so
	 * ResourceProxy.delegates matches any of them. Elsewhere it returns a one-element list.
	 */
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		if(MainThread.isMainThread() == false)
		{
			LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();

			// outside the main thread, use the proxy of the locally installed focal
			proxies.add(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getProxy());
			
			return(proxies);
		}
		
		return(DbProxies.loadAll(false));
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return (m_actualResource.getResourceText(UiLanguage.DEFAULT));
	}

}
