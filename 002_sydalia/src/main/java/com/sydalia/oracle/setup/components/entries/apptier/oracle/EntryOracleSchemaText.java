/*
 * Computes the default for "oracle-schema-text" by running the "or-get-schema" script against the
 * collector database server, and does so only in install mode. In that mode, handleDefaults first
 * passes the defaults' entries for the tablespace folder, file, name, temp file and temp name to
 * setParameterAndForceDefaults. It then runs the script and stores the text of its first result as
 * the field's default. Whether the scope exists is decided by OracleDbaUser, using the connection
 * parameters added as scope.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptFullTextOldApi;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionText;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSchemaText extends CollectionEntryDetectOneField {

    public EntryOracleSchemaText(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("collector-server-machine-name");
        addScope("instance-name");
        addScope("oracle-home");
        addScope("oracle-i3-user");
        addScope("oracle-i3-encrypted-password");
        addScope("oracle-port");
        addScope("oracle-version");
    }

    @Override
    protected boolean isScopeExist(boolean mandatoryScope) throws PssInternalException {
        return OracleDbaUser.isScopeExist(mandatoryScope, this, true);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-schema-text";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {

        // In any mode other than SetupModeInstall, nothing is forced and the script is never
        // started.
        if (! (getSetupProcess().getMode() instanceof SetupModeInstall)) {
            return;
        }

        setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespaces-folder"));
        setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-file"));
        setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-name"));
        setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-temp-file"));
        setParameterAndForceDefaults(getDefaults().getParameter("oracle-tablespace-temp-name"));

        String schemaText = getSchemaText();

        // Null means the script returned no results, and the existing default for the field is
        // then left as it was.
        if (schemaText != null) {
            getDefaults().setDefaultValue(getRequiredField(), schemaText);
        }
    }

    private String getSchemaText() throws PssInternalException {

        // The cast requires the process to be a SetupProcessTierOracle, or a ClassCastException is
        // thrown.
        SetupProcessTierOracle setupProcess = (SetupProcessTierOracle) getSetupProcess();
        ScriptFullTextOldApi script = new ScriptFullTextOldApi(getSetupProcess(), "or-get-schema",
        		SetupProcessTierOracle.getSchemaScriptInput(getSetupProcess(), false),
        		setupProcess.getCollectorDbServer());
        script.setExpectedTimeSeconds(0);
        script.invoke();

        if (0 == script.getScriptResults().size()) {
            return null;
        }

        // Only the first result is read, and it must be a ScriptResultActionText or the cast
        // throws.
        ScriptResultActionText result = (ScriptResultActionText) script.getScriptResults().getFirst();
        return result.getActionItemsText();
    }
}
