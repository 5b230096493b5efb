/*
 * Verifies the i3 Oracle user in a fixed order. execute checks the name length, then rejects the
 * user already used by the PW installation on the same server and instance. It then makes
 * EntryOracleI3User analyze its detection output and runs the "or-verify-user" script with the
 * shared detection input plus the user's credentials. Finally, for an existing user, it sets the
 * tablespace defaults from that user's settings. An exception from any step skips the steps after
 * it.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleI3UserVerify extends CollectionEntryVerifierNoResponse {

    public EntryOracleI3UserVerify(SetupProcess process) throws PssInternalException {
        super(process, null);

        addScope("collector-server-machine-name");
        addScope("instance-name");
        addScope("oracle-home");
        addScope("oracle-i3-user");
        addScope("oracle-i3-encrypted-password");
        addScope("oracle-port");
        addScope("oracle-version");
        addScope("oracle-create-new-user");

        addScope("oracle-connection-pool-server");
    }

    @Override
    protected boolean isScopeExist(boolean isModification) throws PssInternalException {
        // Passes true where EntryOracleI3User passes false to the same scope rule.
        return OracleDbaUser.isScopeExist(isModification, this, true);
    }

    @Override
    protected void execute() throws PssInternalException {
        Parameters parameters = getParameters();
        // The i3 user name is checked against a length of 30 characters.
        parameters.validateLength("oracle-i3-user", true, 30);

        verifyNotPwUser();

        CollectionEntries entries = getEntries();
        // Makes sure the detected-oracle-* values and the user default are filled from the
        // detection script before the user is verified.
        EntryOracleI3User detect = (EntryOracleI3User) entries.getFirstEntryByClass(EntryOracleI3User.class);
        detect.analyzeScriptStdout();

        runVerifyScript();

        getDefaultTablespace();

    }

    private void getDefaultTablespace() throws PssInternalException {
        // When a new user is to be created there is no existing user whose tablespaces could be
        // read.
        if (getParameters().getParameterValueAsBoolean("oracle-create-new-user", true))
            return;
        ScriptCollection script = EntryOracleUserFilter.runScript(getSetupProcess(), getParameters().getParameterValue(
                "oracle-i3-user", true));
        for (ScriptResult result : script.getScriptResults()) {
            if (result instanceof ScriptResultDetect) {
                ScriptResultDetect detect = (ScriptResultDetect) result;
                String detectName = detect.getDetectedName();
                // Exact name match, unlike the suffix matching in EntryOracleI3User; both
                // tablespace values become defaults only.
                if (detectName.equals("/default-tablespace")) {
                    getDefaults().setDefaultValue("oracle-tablespace-name", detect.getDetectedValue());
                }
                if (detectName.equals("/temporary-tablespace")) {
                    getDefaults().setDefaultValue("oracle-tablespace-temp-name", detect.getDetectedValue());
                }

            }
        }

    }

    // Fails when the i3 user is the user already used by the PW installation on the same instance
    private void verifyNotPwUser() throws PssInternalException {
        DbmsParameters pw = new DbmsParameters(getSetupProcess(), true);
        // All three comparisons ignore case, and the error is raised only when server, instance
        // and user all match. Same server and instance with a different user passes.
        if (!pw.getDbmsServer().equalsIgnoreCase(getParameters().getParameterValue("collector-server-machine-name", true)))
            return;
        if (!pw.getDbmsInstance().equalsIgnoreCase(getParameters().getParameterValue("instance-name", true)))
            return;
        if (!pw.getPwUser().equalsIgnoreCase(getParameters().getParameterValue("oracle-i3-user", true)))
            return;
        throw new InfraException(new UiMessage(11353));
    }

    private void runVerifyScript() throws PssInternalException {
        Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
        String prefix = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
        // Starts from the detection input, so the verify script gets the same connection and
        // server lines before the user-specific ones are added.
        ScriptInput input = EntryOracleI3User.getScriptInput(getSetupProcess());
        input.addLine(new StringBuffer().append(prefix).append("connection/create-new-user").toString(), getParameters()
                .getParameterValue("oracle-create-new-user", true));
        input.addLine(new StringBuffer().append(prefix).append("connection/user").toString(), getParameters().getParameterValue(
                "oracle-i3-user", true));
        // The i3 password is passed in encrypted form, read through
        // getPasswordParameterValueAsEncrypted.
        input.addPasswordLine(new StringBuffer().append(prefix).append("connection/password").toString(), getParameters()
                .getPasswordParameterValueAsEncrypted("oracle-i3-encrypted-password", true));

        // Runs on the DB server of the server named by collector-server-machine-name; its results
        // are not read here.
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-user", input, server
                .getDbServer());
        script.setOldStdoutFormat(true, false);
        script.invoke();

    }

}
