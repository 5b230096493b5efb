/*
 * Wraps one database instance record as a permission resource of type "INSTANCE" and exposes it as
 * XML, a description string, a permission context and parameter attributes. Each list query
 * (technologies, instances, proxies) returns a new one-element list built from the wrapped record,
 * and it has no descendants. Delegation compares keys with another instance. Otherwise, when
 * checkPartial is set, it asks the other resource whether it delegates this one, with partial
 * checking off so the question is not reversed again.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceInstance extends Resource<DbInstance>
{
	public ResourceInstance(DbInstance instance) throws PssInternalException
	{
		super("INSTANCE", instance);
	}

	/**
	 * Builds an instance element whose children are id, name, server name and technology code,
	 * added in that order.
	 */
	public Element toXml() throws PssInternalException
	{
		Element instance = new Element("instance");
		
		//instance id
		Element instanceId = new Element("instance-id").setText(Integer.toString(m_actualResource.getId()));
		
		//instance name
		Element instanceName = new Element("instance-name").setText(m_actualResource.getName());
		
		//instance server
		Element instanceServer = new Element("instance-server-name").setText(m_actualResource.getServer().getName());
		
		//instance technology code
		Element instanceTechnology = new Element("instance-technology-code").setText(m_actualResource.getTechnologyCode().getCode());
		
		//add the child elements
		instance.addContent(instanceId);
		instance.addContent(instanceName);
		instance.addContent(instanceServer);
		instance.addContent(instanceTechnology);
		
		return(instance);
	}
	
	public boolean isDeleted() throws PssInternalException
	{
		return(m_actualResource.getIsDeleted());
	}
	
	/**
	 * The proxy id goes in the first slot and the technology code in the second, "?" fills the
	 * next two, and this instance's key goes last. ResourceProxy and ResourceTechnology fill the
	 * same constructor with their own key in the first and second slots.
	 */
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		String technologyCode = m_actualResource.getTechnologyCode().getCode();
		String proxyId = Integer.toString(m_actualResource.getProxy().getId());
		
		return(new PermissionResourceContext(proxyId, technologyCode, "?", "?", getKeyValue()));
	}
	
	/**
	 * The key is the decimal id, so id 42 gives "42"; delegates compares these strings.
	 */
	public String getKeyValue()
	{
		return(Integer.toString(m_actualResource.getId()));
	}

	/**
	 * An instance is a leaf, so the result is always a new empty list.
	 */
	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		return(new LinkedList<Resource<?>>());
	}

	/**
	 * Resolves the stored code string to a TechnologyCode through the registered products, so
	 * ResourceTechnology.delegates can compare it with equals against its own code.
	 */
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		String strCode = m_actualResource.getTechnologyCode().getCode();
		TechnologyCode code = RegisteredProducts.getInstance().produceTechnologyDynamic(strCode);
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		
		codes.add(code);
		
		return(codes);
	}
	
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> instances = new LinkedList<DbInstance>();
		
		instances.add(m_actualResource);
		
		return(instances);
	}

	public String getDescription() throws PssInternalException
	{
		//return instance info
		return(new StringBuffer().append("'").append(m_actualResource.getTechnologyCode().getCode()).append("' Instance '").append(m_actualResource.getName()).append("' installed on '").append(m_actualResource.getServer().getName()).append("'").toString());
	}
	
	/**
	 * Two instances match only when their keys are equal. For another type with checkPartial true,
	 * the question is reversed: for example, a technology resource is asked whether it fully
	 * delegates this instance. Passing false stops that call from reversing again, and the null
	 * proxy makes ResourceTechnology skip its proxy filter. Without checkPartial, any non-instance
	 * gives false; myProxy is not read here.
	 */
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		if(otherResource instanceof ResourceInstance)
		{
			return(getKeyValue().equals(otherResource.getKeyValue()));
		}
		else
		{
			if(checkPartial)
			{
				return(otherResource.delegates(this, false, null));
			}
			else
			{
				return(false);
			}
		}
	}

	/**
	 * One-element list holding the instance's proxy; ResourceProxy.delegates searches this list
	 * for its own id.
	 */
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		
		proxies.add(m_actualResource.getProxy());
		
		return(proxies);
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return(m_actualResource.getName());
	}
	
	/**
	 * The attribute names are instance-name, server-name and technology-code, which differ from
	 * the element names used in toXml.
	 */
	@Override
	public ComplexSubParameter getComplexSubParameter()throws PssInternalException
	{
		DbInstance instance = getActualResource();
		
		String instanceName = instance.getName();
		String instanceServer = instance.getServer().getName();
		String instanceTechnology = instance.getTechnologyCode().getCode(); 

		ComplexSubParameter subParameterComplex = new ComplexSubParameter();
		subParameterComplex.addAttribute(new ComplexParameterAttribute("instance-name", instanceName));
		subParameterComplex.addAttribute(new ComplexParameterAttribute("server-name", instanceServer));
		subParameterComplex.addAttribute(new ComplexParameterAttribute("technology-code", instanceTechnology));

		return (subParameterComplex);

	}

}
