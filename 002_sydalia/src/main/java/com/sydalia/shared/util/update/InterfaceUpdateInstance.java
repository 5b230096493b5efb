/*
 * Exposes an instance to update classes as getters only, each of which may fail with
 * PssInternalException.
 */
package com.sydalia.shared.util.update;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

/**
 * The details of an instance that an update class may read.
 */
public interface InterfaceUpdateInstance {
	public int getInstanceIdOnMain() throws PssInternalException;
	public int getInstanceIdOnProxy() throws PssInternalException;
	public String getInstanceName() throws PssInternalException;
	public String getInstanceServerName() throws PssInternalException;
	public String getInstanceTechnology() throws PssInternalException;
	/**
	 * Minor instances come back as this same interface, so an update class can walk them
	 * recursively.
	 */
	public List<? extends InterfaceUpdateInstance> getMinorInstances() throws PssInternalException;
	public boolean isInstancePartOfCluster() throws PssInternalException;
	public String getInstanceClusterName() throws PssInternalException;
}
