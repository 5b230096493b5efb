/*
 * Wraps one underlying object (MyType) as a permission resource, pairing it with a ResourceType
 * looked up from a type name. Subclasses supply the key, name, XML form, permission context,
 * delegation test and the lists of descendant resources, technologies, instances and proxies.
 * Equality and hashing use only the stored type plus getKeyValue, so two wrappers with the same
 * type and key count as the same resource in sets and maps. A mutable selected-in-role flag sits
 * beside that identity and is read by ResourceFieldGetter for its "selected" column.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

import org.jdom.Element;

public abstract class Resource<MyType>
{
	/**
	 * Set once in the constructor and read directly by equals and hashCode, not through getType.
	 * This matters because subclasses such as ResourceAll override getType.
	 */
	protected ResourceType m_resourceType;
	protected MyType m_actualResource;

	private boolean m_selectedInRole;
	public static final String RESOURCE_ID_PARAMETER = "resource-id";
	public static final String RESOURCE_NAME_PARAMETER = "resource-name";
	
    
	public String toString()	{
		return new StringBuffer().append("Resource type - ").append(m_resourceType).append(" actual resource - ").append(m_actualResource.toString()).toString();
	}
	
	/**
	 * Leaves m_actualResource null, so getActualResource returns null for subclasses built this
	 * way.
	 */
	public Resource(String type) throws PssInternalException
	{
        this.setResourceType(type);
	}
	
	public Resource(String type, MyType actualResource) throws PssInternalException
	{
		this.setResourceType(type);
		m_actualResource = actualResource;
	}
	
	private void setResourceType(String type) throws PssInternalException
	{
		// The type name is upper-cased before lookup, so "apptier" and "APPTIER" resolve to the
		// same ResourceType. Any exception from the factory escapes the constructor.
		m_resourceType = ResourcesFactory.produce(EnhancedString.upper(type));
	}

	public abstract Element toXml() throws PssInternalException;
	public abstract boolean isDeleted() throws PssInternalException;
	public abstract ComplexSubParameter getComplexSubParameter() throws PssInternalException;
	public MyType getActualResource() throws PssInternalException { return m_actualResource; }
	public abstract PermissionResourceContext getContextValue() throws PssInternalException;
	public abstract String getKeyValue();
	public abstract String getNameValue() throws PssInternalException;
	public abstract LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException;
    public abstract LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException;
	public abstract LinkedList<DbInstance> getResourceInstances() throws PssInternalException;
	public abstract LinkedList<DbProxy> getResourceProxies() throws PssInternalException;
	public abstract String getDescription() throws PssInternalException;
    /**
     * Tells whether this resource covers the given one. The shown subclasses use checkPartial to
     * decide whether to retry in the reverse direction when the other kind is not handled
     * directly.
     */
    public abstract boolean delegates(Resource<?> resource, boolean checkPartial, ResourceProxy resourceContextProxy) throws PssInternalException;

	public boolean type(ResourceType type) throws PssInternalException
	{
		return m_resourceType.equals(type.getName());
	}
	
    public ResourceType getType() throws PssInternalException
    {
        return m_resourceType;
    }
    
    /**
     * Example: ResourceAll and ResourceAny both store the TECHNOLOGY type, but their keys are "*"
     * and "?", so they are never equal.
     */
    public boolean equals (Object other)
	{
    	if (other instanceof Resource)
    	{
    		Resource<?> o = (Resource<?>)other;
    		return (o.m_resourceType.equals(m_resourceType)) &&
    			   (o.getKeyValue().equals(getKeyValue()));
    	}
    	else
    	{
    		return false;
    	}
	}
    
	public int hashCode()
	{
		// Matches equals by combining the same two parts. Key "7" gives "7_" followed by the
		// type's string form, so equal resources always hash alike.
		return (getKeyValue() + "_" + m_resourceType).hashCode();
	}

	public boolean isSelectedInRole()
	{
		return m_selectedInRole;
	}

	/**
	 * The flag is not part of equals or hashCode, so changing it never moves a resource within a
	 * hash-based collection.
	 */
	public void setSelectedInRole(boolean selectedInRole)
	{
		m_selectedInRole = selectedInRole;
	}

}
