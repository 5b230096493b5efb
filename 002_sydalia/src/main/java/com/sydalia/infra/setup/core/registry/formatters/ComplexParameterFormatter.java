package com.sydalia.infra.setup.core.registry.formatters;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Reads and writes a complex setup parameter in the registry, in the form that the registry
 * branch holds it.
 */
public interface ComplexParameterFormatter {

	/**
	 * @return the parameter's value read from the registry branch at the path
	 */
	String getFromRegistry(String name, String path) throws PssInternalException;

	/**
	 * Writes the parameter's value to the registry branch at the path, replacing the branch or
	 * merging into it.
	 */
	void setToRegistry(String name, String parameters, String path, boolean replaceParameterData) throws PssInternalException;
}
