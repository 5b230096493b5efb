package com.sydalia.api.retriever.execution.pw;

/**
 *
 * The HSQLExecuter contains the behavior of the jdbc utilities concerning the
 * hsql db.
 *
 */
public class HSQLExecuter extends PWExecuter {
	
	/**
	 * Names the pool this executer draws connections from.
	 */
	protected String getPoolName() {
		return "hsql";
	}

}
