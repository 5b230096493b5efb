package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An object that the tree groups under its nodes: an instance, or a cluster of instances.
 */
public interface InterfaceTreeObject extends InterfaceObjectWithParameters
	{
	public TechnologyCode getTechnology() throws PssInternalException;

	public String getProxyName();

	/**
	 * For a cluster, the links of all its members, each tier once.
	 */
	public EnvironmentsLinks getEnvironmentLinks();
	}
