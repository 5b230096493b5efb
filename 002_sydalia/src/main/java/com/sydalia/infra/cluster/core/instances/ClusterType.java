package com.sydalia.infra.cluster.core.instances;

import com.sydalia.shared.util.enums.base.I3Enum;

/**
 * The kind of a cluster of instances, as the cluster rows hold it: a standalone instance (a
 * cluster of its own), an Oracle RAC, or a real cluster of another technology (such as a web
 * farm).
 */
public class ClusterType extends I3Enum
{
	/**
	 * The private constructor keeps these three the only cluster types; the value string is the
	 * one kept in the cluster row.
	 */
	public static final ClusterType STANDALONE = new ClusterType("STANDALONE");
	public static final ClusterType RAC = new ClusterType("RAC");
	public static final ClusterType REAL = new ClusterType("REAL");

	private ClusterType(String value)
	{
		super(ClusterType.class, value);
	}
}
