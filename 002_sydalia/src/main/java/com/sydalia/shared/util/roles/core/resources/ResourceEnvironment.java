/*
 * Wraps a database environment as a permission resource keyed by its id as a string, with the id
 * and name copied at construction. The context carries only the proxy id and environment name.
 * Descendants are the apptier resources of this environment unless it is deleted. Technologies and
 * instances come from its tiers and instance links. Delegation compares ids between environments,
 * but passes the environment name to ResourcesDelegation for tiers and instances, and otherwise
 * may ask the other resource the reverse question.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceEnvironment extends Resource<DbEnvironment>
{
	/**
	 * A snapshot id used as the key, so identity does not change if the underlying record does.
	 */
	private String m_environmentId;
	private String m_environmentName;
	
	public ResourceEnvironment(DbEnvironment dbEnvironment) throws PssInternalException{
		super("ENVIRONMENT", dbEnvironment);
		m_environmentId = Integer.toString(dbEnvironment.getId());
		m_environmentName = dbEnvironment.getName();
	}
	
	public Element toXml()
	{
		Element environment = new Element("environment");
		Element environmentId = new Element("environment-id").setText(m_environmentId);
		Element environmentName = new Element("environment-name").setText(m_environmentName);
		
		environment.addContent(environmentId);
		environment.addContent(environmentName);
		
		return environment;
	}
	
	public boolean isDeleted() throws PssInternalException
	{
		return m_actualResource.getIsDeleted();
	}
	
	public String getEnvironmentName()
	{
		return m_environmentName;
	}
	
	/**
	 * An exact, case-sensitive comparison against the name captured at construction.
	 */
	public boolean name (String environmentName)
	{
		return m_environmentName.equals(environmentName);
	}
	
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		// Only proxy and environment are specific; technology, apptier and instance stay "?", so
		// the context spans every tier and instance in the environment.
		return new PermissionResourceContext
		(
			Integer.toString(m_actualResource.getProxy().getId()),	//proxy
			"?",														//technology
			this.m_environmentName,									//environment
			"?",														//apptier
			"?"														//instance
		);
	}
	
	public String getKeyValue()
	{
		return m_environmentId;
	}
	
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException 
	{
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();
		
		// A deleted environment yields an empty list without asking the apptier type.
		if (this.isDeleted())
		{
			return directDescendantResources;
		}
		
		// The apptier type builds the list of this environment's tier resources.
		return ResourceTypeApptier.getInstance().getApptiersByEnvironment(this);
	}
	
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		// Adds one code per tier in the tier order. Duplicates are kept, so two tiers of the same
		// technology give that code twice.
		for(DbAppTier dbApptier : m_actualResource.getTiersSortedByOrder())
		{
			codes.add(dbApptier.getTechnologyCode());
		}
		return codes;
	}

	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> instances = new LinkedList<DbInstance>();
		// Collects the instance side of every instance-tier link loaded for this environment.
		for (DbInstanceAppTier instanceAppTier : DbInstanceAppTiers.loadByEnvironment(m_actualResource))
		{
			instances.add(instanceAppTier.getInstance());
		}
		return instances;
	}
	
	public String getDescription() throws PssInternalException
	{
		return
			new StringBuffer().
			append("'").
			append(m_environmentName).
			append("' Environment").
			toString();
	}

	public boolean delegates(Resource<?> resource, boolean checkPartial, ResourceProxy resourceContextProxy) throws PssInternalException
	{
		if (resource instanceof ResourceEnvironment)
		{
			// Environments are compared by id key. Tiers and instances below use the name instead.
			return this.getKeyValue().equals(resource.getKeyValue());
		}
		else if (resource instanceof ResourceApptier)
		{
			// The environment name and the tier id go to ResourcesDelegation; this requires the
			// resource to wrap a DbAppTier.
			return ResourcesDelegation.isEnvironmentDelegatesApptier(m_environmentName, Integer.valueOf(((DbAppTier)resource.getActualResource()).getId()));
		}
		else if (resource instanceof ResourceInstance)
		{
			return ResourcesDelegation.isEnvironmentDelegatesInstance(m_environmentName, Integer.valueOf(((DbInstance)resource.getActualResource()).getId()));
		}
		else
		{
			// partial check: ask whether the other resource delegates this one
			return
				(checkPartial) ? resource.delegates(this, false, null) : false;
		}
	}
	
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		proxies.add(this.m_actualResource.getProxy());
		
		return proxies;
	}
	
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getName();
	}

	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		DbEnvironment environment = this.getActualResource();
		String environmentName = environment.getName();
		
		ComplexSubParameter subParameter = new ComplexSubParameter();
		// The environment is identified only by its name.
		subParameter.addAttribute(new ComplexParameterAttribute("environment-name", environmentName));
		
		return subParameter;
	}
}
