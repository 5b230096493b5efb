/*
 * Wildcard resource that stands for everything. It delegates any resource, reports an all-"*"
 * permission context, and builds its lists globally: all instances on all proxies, every
 * technology code, and every instance-type resource as its direct descendants. It is constructed
 * with the TECHNOLOGY type but has no wrapped object, and getType returns null. As a result,
 * equals and hashCode see TECHNOLOGY with key "*", while callers that compare through getType
 * never match it.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceAll extends Resource<ResourceAll>
{
	public ResourceAll() throws PssInternalException
	{
		// No wrapped object is passed, so getActualResource returns null for this class.
		super("TECHNOLOGY");
	}

	public boolean delegates(Resource<?> resource, boolean checkPartial, ResourceProxy resourceContextProxy) throws PssInternalException
	{
		// Returns true for every argument, without looking at checkPartial or the proxy.
		return true;
	}

	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		// There is one "*" per context segment: proxy, technology, environment, apptier and
		// instance. This is the same order ResourceEnvironment passes to this constructor.
		return new PermissionResourceContext("*.*.*.*.*");
	}

	public String getDescription() throws PssInternalException
	{
		return "all resources";
	}

	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		// Descendants are the instance-level resources directly, with no environment or apptier
		// level in between.
		return ResourceTypeInstance.getInstance().getResources();
	}

	public String getKeyValue() { return "*"; }

	public String getNameValue() throws PssInternalException
	{
		return "*";
	}

	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return DbInstances.loadAllOnAllProxies(true);
	}

	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		// Off the main thread, the result is a one-element list holding the proxy of the installed
		// TYPE_FOCAL infrastructure. Only on the main thread are all proxies loaded.
		if (!MainThread.isMainThread()){
			LinkedList<DbProxy> result = new LinkedList<DbProxy>();
			result.add(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getProxy());
			return result;
		}
		return DbProxies.loadAll(false);
	}

	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> technologies = new LinkedList<TechnologyCode>();

		for (Resource<?> nextResource : ResourceTypeTechnology.getInstance().getResources())
		{
			// This cast requires every technology-type resource to wrap a TechnologyCode; any
			// other wrapped object throws ClassCastException.
			TechnologyCode nextTechnology = ((TechnologyCode)nextResource.getActualResource());
			technologies.add(nextTechnology);
		}
		return technologies;
	}

	public boolean isDeleted() throws PssInternalException
	{
		return false;
	}

	public Element toXml() throws PssInternalException
	{
		return new Element("all-resources");
	}

    public ResourceType getType() throws PssInternalException
    {
        // Null even though m_resourceType is set. ResourceAny.delegates therefore compares its
        // type against null for this resource and returns false.
        return null;
    }
    
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		return null;
	}
}
