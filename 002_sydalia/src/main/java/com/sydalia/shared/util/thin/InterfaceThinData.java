package com.sydalia.shared.util.thin;

/**
 * One value of thin data, seen as an object or as an array.
 */
public interface InterfaceThinData {
	public InterfaceThinDataElement getAsElement();

	public InterfaceThinDataArray getAsArray();
}
