package com.sydalia.shared.unloader;

/**
 * A bind variable of an unload query: the retriever's bind variable under the name the unloader
 * uses.
 */
public class BindVariable extends com.sydalia.shared.retriever.BindVariable {

	/**
	 * All three arguments pass unchanged to the retriever's constructor.
	 */
	public BindVariable(int varID, String varValue, String varType) {
		super(varID, varValue, varType);
	}
}
