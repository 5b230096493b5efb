package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Iterable over the array's elements, each seen as thin data.
 */
public interface InterfaceThinDataArray extends Iterable<InterfaceThinData> {
	// adds an array value to the current array
	public InterfaceThinDataArray addArray() throws PssInternalException;

	// adds a single elementary value to the current array
	public void addValue(String value) throws PssInternalException;

	// adds an object value to the current array
	public InterfaceThinDataElement addChild() throws PssInternalException;

	// returns all the current values as a string array
	public String[] getAsStringArray();
}
