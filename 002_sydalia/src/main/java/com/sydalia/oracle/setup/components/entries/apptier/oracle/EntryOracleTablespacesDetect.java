/*
 * Runs the "or-detect-tablespaces" script against the collector database server and keeps the
 * results for the tablespace name entries. The script is created and invoked at most once per
 * instance. execute and updateResults both go through runScript, which returns as soon as m_script
 * is set, so whichever is called first starts the run. updateResults appends to the caller's list
 * the detected values whose names contain a given substring.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntryOracleTablespacesDetect extends CollectionEntryNoResponse {

	/**
	 * Holds the detection script after its first run. It is null until then and is reused by later
	 * calls.
	 */
	private ScriptCollection m_script;

	public EntryOracleTablespacesDetect(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("oracle-home");
		addScope("oracle-port");
		addScope("oracle-version");
		addScope("oracle-connection-pool-server");
    }

    @Override
    protected boolean isScopeExist(boolean mandatoryScope) throws PssInternalException {
        return OracleDbaUser.isScopeExist(mandatoryScope, this, true);
    }

	@Override
	protected void execute() throws PssInternalException {
		runScript();
	}

	private void runScript() throws PssInternalException {

        if (m_script != null) {
             return;
        }

        // The cast requires a SetupProcessTierWithCollector, which provides the collector database
        // server used below.
        SetupProcessTierWithCollector setupProcessTier = (SetupProcessTierWithCollector) getSetupProcess();

		// The script input is the same one EntryOracleI3User builds for this tier, so detection
		// uses the same connection data.
		ScriptInput scriptInput = EntryOracleI3User.getScriptInput(setupProcessTier);

		m_script = new ScriptCollection(getSetupProcess(), "or-detect-tablespaces",
                        		        scriptInput,
                        		        setupProcessTier.getCollectorDbServer()
		);

        m_script.setOldStdoutFormat(true, true);
		m_script.invoke();
	}

	/**
	 * The list is appended to and never cleared. Each result is cast to ScriptResultDetect, so a
	 * result of another type throws. Example: with "/tablespaces/", a name containing
	 * "/tablespaces/" adds its value, and names without it are skipped.
	 */
	public void updateResults(LinkedList<String> list, final String STR_CONTAINS) throws PssInternalException {

        runScript();

        for (ScriptResult scriptResult : m_script.getScriptResults()) {

             ScriptResultDetect dr = (ScriptResultDetect) scriptResult;
             if (dr.getDetectedName().contains(STR_CONTAINS)) {
                     list.add(dr.getDetectedValue());
             }
        }
	}
}
