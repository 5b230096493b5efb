package com.sydalia.infra.cluster.core.install;

/**
 * Marks the tier setup processes whose instances may belong to a cluster (the "is-cluster"
 * parameter); SetupProcessTierWithCluster handles their clusters.
 */
public interface InterfaceSetupProcessWithCluster
{
}
