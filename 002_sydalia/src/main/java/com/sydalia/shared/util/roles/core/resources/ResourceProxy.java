/*
 * Represents a proxy record as a "PROXY" resource whose direct descendants are the environments
 * loaded for that proxy. It delegates another resource when the ids match or when its own id
 * appears among the other resource's proxies, and can otherwise reverse the check. Instances are
 * loaded from the database on each call, technologies are every resource held by the technology
 * type, and it never reports itself deleted.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceProxy extends Resource<DbProxy>
{
	/**
	 * constructor
	 * @param proxy proxy to represent
	 * @throws PssInternalException
	 */
	public ResourceProxy(DbProxy proxy) throws PssInternalException
	{
		super("PROXY", proxy);
	}
	
	/**
	 * check if this resource delegates the other resource
	 * @param otherResource resource to check
	 * @return true if this resource proxy delegates the other resource
	 * @throws PssInternalException
	 */
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		// Same type: the decimal id keys must be equal.
		if(otherResource instanceof ResourceProxy)
		{
			return(getKeyValue().equals(otherResource.getKeyValue()));
		}
		else
		{
			// check if other resources' proxies contains also current resource
			for(DbProxy dbProxy:otherResource.getResourceProxies())
			{
				if(dbProxy.getId() == m_actualResource.getId())
				{
					return(true);
				}
			}

			// Reversed with checkPartial false so the call cannot bounce back. The null myProxy
			// means ResourceTechnology applies no proxy filter.
			if(checkPartial)
			{
				return(otherResource.delegates(this, false, null));
			}
			
			return(false);
		}
	}
	
	/**
	 * Only the first slot is filled, with the proxy id; every other slot is "?".
	 */
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		return(new PermissionResourceContext(getKeyValue(), "?", "?", "?", "?"));
	}
	
	public String getDescription() throws PssInternalException
	{
		return(new StringBuffer().append("'").append(m_actualResource.getFullName()).append("' proxy").toString());
	}
	
	/**
	 * get list of all resources under this proxy
	 * @return list of resources
	 * @throws PssInternalException
	 */
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();
		
		//iterate all environments
		for(DbEnvironment dbEnvironment : DbEnvironments.loadByProxy(m_actualResource))
		{
			Resource<?> resource = ResourceTypeEnvironment.getInstance().getResourceById(dbEnvironment.getId());
			//add the environment resource
			directDescendantResources.add(resource);
		}
		
		return(directDescendantResources);
	}

	/**
	 * get key of this resource
	 * @return resource key
	 */
	public String getKeyValue()
	{
		return(Integer.toString(m_actualResource.getId()));
	}
	
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return(DbInstances.loadByProxy(m_actualResource, true));
	}

	/**
	 * Not filtered by proxy: every resource held by ResourceTypeTechnology is included, and each
	 * is cast to TechnologyCode.
	 */
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		//all known technologies
		
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		
		for(Resource<?> resource:ResourceTypeTechnology.getInstance().getResources())
		{
			TechnologyCode code = (TechnologyCode)resource.getActualResource();

			codes.add(code);
		}
		
		return(codes);
	}
	
	public boolean isDeleted() throws PssInternalException
	{
		return(false);
	}
	
	public Element toXml() throws PssInternalException
	{
		Element proxy = new Element("proxy");
		
		//proxy id
		Element proxyId = new Element("proxy-id").setText(Integer.toString(m_actualResource.getId()));
		
		//proxy full name
		Element proxyFullName = new Element("proxy-full-name").setText(m_actualResource.getFullName());
		
		//add the child elements
		proxy.addContent(proxyId);
		proxy.addContent(proxyFullName);
		
		return(proxy);
	}
	
	/**
	 * One-element list holding this proxy, so another proxy's delegates loop finds a match only on
	 * equal ids.
	 */
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		
		proxies.add(m_actualResource);
		
		return(proxies);
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return (m_actualResource.getFullName());
	}

	/**
	 * The only attribute is node-name, taken from the proxy alias and set with setAttribute rather
	 * than addAttribute.
	 */
	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		ComplexSubParameter subParameterComplex = new ComplexSubParameter();
		
		subParameterComplex.setAttribute("node-name", m_actualResource.getAlias());

		return (subParameterComplex);
	
	}
}
