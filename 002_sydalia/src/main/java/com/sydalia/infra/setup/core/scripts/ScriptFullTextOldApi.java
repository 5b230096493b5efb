package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionText;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * class used to activities which has like old full text api - one row of data that we need to identify failure/success and senf to user
 *
 */
public class ScriptFullTextOldApi extends ScriptCollection {

	private String m_result ;
	
	/**
	 * @param setupProcess
	 * @param serviceId
	 * @param input
	 * @param server
	 * @throws PssInternalException
	 */
	public ScriptFullTextOldApi(SetupProcess setupProcess, String serviceId, ScriptInput input,  DbServer server) throws PssInternalException {
		super(setupProcess, serviceId, input, server);
	}

	/**
	 * handle one row of data
	 * 
	 * @throws PssInternalException 
	 */
	protected void loopOnScriptResults() throws PssInternalException {
		ScriptResultActionText result = new ScriptResultActionText();
		result.setScript(this);
		result.setSetupProcess(getSetupProcess());
		// Unlike ScriptAutoDiscovery, the result is always kept, without checking saveResult.
		result.analyzeResult(false);
		m_result = result.getActionItemsText();
		getScriptResults().addLast(result);
		
		// Marked finished right after the single row, so no further result loop runs.
		setFinished(); // the script is finished
	}
	
	/**
	 * get retured text
	 * 
	 */
	public String getText() {
		// The text of the single row, null until the script ran.
		return m_result ;
	}
}
