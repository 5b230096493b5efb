/*
 * Offers a list of database users for the optional "oracle-user-filter" field by running
 * "or-detect-users" with the field's current value as the filter. getList calls the static
 * runScript, then keeps the values of detect results whose names end with "/name". runScript
 * builds its input from EntryOracleI3User plus one filter line. Unlike
 * EntryOracleTablespacesDetect, it creates and invokes a new script on every call, and other code
 * can call it directly with any filter.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleUserFilter extends CollectionEntryDetectList {

	public EntryOracleUserFilter(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("oracle-home");
		addScope("oracle-port");
		addScope("oracle-version");
		addScope("oracle-version");
		addScope("oracle-connection-pool-server");
	}

	@Override
	protected boolean isScopeExist(boolean mandatoryScope) throws PssInternalException {
		 return OracleDbaUser.isScopeExist(mandatoryScope, this, true);
	}

    @Override
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-user-filter";
	}

	@Override
	protected List<String> getList() throws PssInternalException {
	    // The field's own current value serves as the filter, so the list offered depends on what
	    // was entered before.
	    String filter = getParameters().getParameterValue(getRequiredField(), true);
	    ScriptCollection script = runScript(getSetupProcess(), filter);
		List<String> users = new LinkedList<String>();
		for (ScriptResult scriptResult : script.getScriptResults()) {
			// Results that are not ScriptResultDetect are skipped rather than cast. Of the detect
			// results, only names ending with "/name" add a user. For example, ".../name" is kept
			// and ".../id" is ignored.
			if (scriptResult instanceof ScriptResultDetect) {
				ScriptResultDetect dr = (ScriptResultDetect) scriptResult;
				String detectedName = dr.getDetectedName();
				if (detectedName.endsWith("/name")) {
					users.add(dr.getDetectedValue());
				}
			}
		}

		return users;
	}

    public static ScriptCollection runScript(SetupProcess setupProcess, String filter) throws PssInternalException {

        SetupProcessTierWithCollector setupProcessTier = (SetupProcessTierWithCollector) setupProcess;
        String registry = RegisteredProductOracle.getRegistryInstance(setupProcessTier);
        ScriptInput scriptInput = EntryOracleI3User.getScriptInput(setupProcessTier);
        // The key is the registry instance string with "filter" appended directly, with no
        // separator added here.
        scriptInput.addLine(registry + "filter", filter);
        // The script targets the collector database server, so the cast above requires a
        // SetupProcessTierWithCollector.
        ScriptCollection script = new ScriptCollection(setupProcessTier, "or-detect-users",
                                                   scriptInput,
                                                   setupProcessTier.getCollectorDbServer());
        script.setOldStdoutFormat(true, true);
        script.invoke();
        return script;
    }
}
