package com.sydalia.infra.parameters.list;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

/**
 * An object with parameters that prints more xml of its own after them, such as its children.
 */
public interface ObjectWithParametersAndExtensionInterface extends InterfaceObjectWithParameters {

	/**
	 * @param internalData the data that the list was given for its printing
	 */
	public void printExtension(PrintStream out, Object internalData) throws PssInternalException;
}
