package com.sydalia.api.retriever.execution.pw;

/**
 * The MainExecuter execute a request based on the pool manager with the
 * "main" poolName.
 *
 */
public class MainExecuter extends PWExecuter {
	
	/**
	 * Names the pool this executer draws connections from.
	 */
	protected String getPoolName() {
		return "main";
	}

}
