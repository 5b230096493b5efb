/*
 * Wraps a database app tier as a permission resource keyed by the tier's id as a string. The id
 * and name are copied at construction and used for the key, XML and description. getNameValue, the
 * context and the sub-parameter read the live DbAppTier instead. Descendant instances come from
 * the instance resource type filtered by this tier, and a deleted tier reports none. Delegation
 * compares keys against another tier, asks ResourcesDelegation about an instance, and for any
 * other kind may ask the other resource the reverse question.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import java.util.LinkedList;
import java.util.Set;

import org.jdom.Element;

public class ResourceApptier extends Resource<DbAppTier>
{
	/**
	 * A snapshot of the id taken at construction. Because it is the key, equals and hashCode stay
	 * stable even if the DbAppTier changes later.
	 */
	private String m_apptierId;
	private String m_apptierName;
	
	public ResourceApptier(DbAppTier dbApptier) throws PssInternalException
	{
		// dbApptier must be non-null, since its id and name are read right after.
		super("APPTIER", dbApptier);
		m_apptierId = Integer.toString(dbApptier.getId());
		m_apptierName = dbApptier.getName();
	}
	
	public Element toXml()
	{
		// Produces <apptier><apptier-id>7</apptier-id><apptier-name>…</apptier-name></apptier>
		// from the construction-time snapshot.
		Element apptier = new Element("apptier");
		Element apptierId = new Element("apptier-id").setText(m_apptierId);
		Element apptierName = new Element("apptier-name").setText(m_apptierName);
		
		apptier.addContent(apptierId);
		apptier.addContent(apptierName);
		
		return apptier;
	}
	
	public boolean isDeleted() throws PssInternalException
	{
		return m_actualResource.getIsDeleted();
	}
	
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		DbAppTier apptier = this.getActualResource();
		String technologyCode = apptier.getTechnologyCode().getCode();
		String environmentName = apptier.getEnvironment().getName();
		String proxyId = Integer.toString(apptier.getProxy().getId());
		
		// Fills proxy id, technology code, environment name and this tier's key, leaving the
		// instance as "?". Example: proxy 3, environment "Prod" and tier 7 give ("3", code,
		// "Prod", "7", "?").
		return new PermissionResourceContext(proxyId, technologyCode, environmentName, this.getKeyValue(), "?");
	}
	
	public String getKeyValue()
	{
		return m_apptierId;
	}

	/**
	 * Returns the name captured at construction, which can differ from getNameValue if the tier
	 * was renamed afterwards.
	 */
	public String getApptierName()
	{
		return m_apptierName;
	}

	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{				
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();

		// A deleted tier returns the empty list before any lookup is made.
		if (isDeleted())
		{
			return directDescendantResources;
		}
		
		Set<DbInstance> instances = ResourceTypeInstance.getInstance().listInstancesByApptier(m_actualResource);
		for (DbInstance dbInstance : instances)
		{
			// Each DbInstance is turned back into its resource wrapper through the instance type's
			// lookup by id.
			Resource<?> instance = ResourceTypeInstance.getInstance().getResourceById(dbInstance.getId());
			directDescendantResources.add(instance);
		}
		return directDescendantResources;
	}
	
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		TechnologyCode code = m_actualResource.getTechnologyCode();
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		codes.add(code);
		
		return codes;
	}
	
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> instances = new LinkedList<DbInstance>();
		// Reads the instance-to-tier links directly. Unlike getDirectDescendantResources, there is
		// no deleted check here.
		for (DbInstanceAppTier instanceAppTier : DbInstanceAppTiers.loadByAppTier(m_actualResource))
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
				append(m_apptierName).
				append("' Apptier in '").
				append(m_actualResource.getEnvironment().getName()).
				append("' Environment").
			toString();
	}
	
	public boolean delegates(Resource<?> resource, boolean checkPartial, ResourceProxy resourceContextProxy) throws PssInternalException
	{
		// Another tier is covered only if the keys match, e.g. "7" against "7".
		if (resource instanceof ResourceApptier)
		{
			return this.getKeyValue().equals(resource.getKeyValue());
		}
		else if (resource instanceof ResourceInstance)
		{
			// Requires the instance resource to wrap a DbInstance; the tier id and instance id are
			// passed as Integers.
			return ResourcesDelegation.isApptierDelegatesInstance( Integer.valueOf(this.m_actualResource.getId()), Integer.valueOf(((DbInstance)resource.getActualResource()).getId()));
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
		// A tier has exactly one proxy, so the result is always a one-element list.
		proxies.add(this.m_actualResource.getProxy());
		
		return proxies;
	}
	
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getName();
	}

	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		DbAppTier apptier = this.getActualResource();
		String apptierName = apptier.getName();
		String apptierEnvironment = apptier.getEnvironment().getName();
		
		ComplexSubParameter subParameter = new ComplexSubParameter();
		// Identifies the tier by its name and environment name, not by its id.
		subParameter.addAttribute(new ComplexParameterAttribute("apptier-name", apptierName));
		subParameter.addAttribute(new ComplexParameterAttribute("environment-name", apptierEnvironment));
		
		return subParameter;
	}
}
