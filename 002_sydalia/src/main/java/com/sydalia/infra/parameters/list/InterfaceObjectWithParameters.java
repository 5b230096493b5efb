package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An object that shows itself as parameters, named values that a list prints and sorts by. The
 * configuration, such as the ui language, is the one the list was given.
 */
public interface InterfaceObjectWithParameters {

	/**
	 * The list calls this once for filtering and sorting and again for printing each row, so both
	 * calls should give the same values.
	 */
	public Parameters getParameters(Object configuration) throws PssInternalException;
}
