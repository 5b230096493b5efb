/*
 * Placeholder resource whose key, name and every context segment are "?". All of its descendant,
 * instance, proxy and technology lists are empty. It delegates exactly those resources whose
 * getType equals its own TECHNOLOGY type, so it matches technology resources but not ResourceAll,
 * whose getType is null.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceAny extends Resource<ResourceAny>
{
	public ResourceAny() throws PssInternalException
	{
		super("TECHNOLOGY");
	}

	public boolean delegates(Resource<?> resource, boolean checkPartial,ResourceProxy resourceContextProxy) throws PssInternalException
	{
		// Uses getType rather than the key, so any resource of the same type is covered, whatever
		// its key.
		return getType().equals(resource.getType());
	}

	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		// "?" is the same filler that ResourceApptier and ResourceEnvironment put in the context
		// segments they leave unspecified.
		return new PermissionResourceContext("?.?.?.?.?");
	}

	public String getDescription() throws PssInternalException
	{
		return "any resource";
	}

	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		// A fresh empty list is built on each call, so a caller that adds to it affects no one
		// else.
		return new LinkedList<Resource<?>>();
	}

	public String getKeyValue() { return "?"; }

	public String getNameValue() throws PssInternalException
	{
		return "?";
	}

	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return new LinkedList<DbInstance>();
	}

	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		return new LinkedList<DbProxy>();
	}

	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		return new LinkedList<TechnologyCode>();
	}

	public boolean isDeleted() throws PssInternalException
	{
		return false;
	}

	public Element toXml() throws PssInternalException
	{
		return new Element("any-resource");
	}

	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		return null;
	}
}
