/*
 * Detects the default i3 Oracle user for a collector instance. From the same detection script it
 * also fills the detected-oracle-* parameters: NLS language and charset, bit width, database id
 * and name, cluster type and instance number, and host/instance recommendations. createScript
 * builds the "or-detect-default-user" script only in install mode, from the static getScriptInput
 * that EntryOracleI3UserVerify reuses and extends. getDetectedSection and the verifier both call
 * analyzeScriptStdout. It reuses the script held in m_script, or creates and invokes one, then
 * parses its results or writes fixed values when the script need not run. The entry is disabled in
 * manual-schema mode.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class EntryOracleI3User extends CollectionEntryDetectScript {

    /**
     * Last script built by createScript; when set, analyzeScriptStdout reads its results without
     * invoking it again.
     */
    private ScriptCollection m_script;

    /**
     * Key under which the detected user name is connected to the oracle-i3-user parameter in
     * getConnections.
     */
    private static final String NAME = "name";

    public EntryOracleI3User(SetupProcess process) throws PssInternalException {
        super(process);
        addScope("collector-server-machine-name");
        addScope("instance-name");
        addScope("oracle-home");

        addScope("oracle-port");
        addScope("oracle-version");
        addScope("oracle-connection-pool-server");
    }

    @Override
    protected boolean isScopeExist(boolean isModification) throws PssInternalException {
        // Same scope rule as the verifier, which passes true as the last argument where this entry
        // passes false.
        return OracleDbaUser.isScopeExist(isModification, this, false);
    }

    @Override
    protected boolean isEnabled() throws PssInternalException {
        // In manual-schema mode the i3 user is copied from the DBA user by
        // EntryOracleI3UserManualSchema, so no detection is done.
        if (InstallerOracleCollector.isManualSchema(getSetupProcess()))
            return false;
        return super.isEnabled();
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        connections.addConnection(NAME, "oracle-i3-user");

        SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) getSetupProcess();
        // Restricts detected users to this collector server and instance. For example, server SRV1
        // and instance ORCL give "/instances/oracle/SRV1/ORCL/users".
        connections.setFilter(new StringBuffer().append("/instances/oracle/").append(process.getCollectorServerName())
                .append("/").append(process.getInstanceName()).append("/users").toString());
        return connections;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-i3-user";
    }

    @Override
    protected Element getDetectedSection() throws PssInternalException {
        Element result = super.getDetectedSection();

        // Runs after the base section is built, so each call also refreshes the detected-oracle-*
        // parameters and the oracle-i3-user default from the script output.
        analyzeScriptStdout();
        return result;
    }

    protected ScriptCollection createScript() throws PssInternalException {
        // Outside install mode no detection script is built and null is returned.
        if (!(getSetupProcess().getMode() instanceof SetupModeInstall)) {
            return null;
        }
        SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) getSetupProcess();
        ScriptInput input = getScriptInput(process);
        // The script runs on the collector's DB server and is kept in m_script, so
        // analyzeScriptStdout reads this same script's results.
        m_script = new ScriptCollection(process, "or-detect-default-user", input, process.getCollectorDbServer());
        m_script.setOldStdoutFormat(true, true);
        return m_script;
    }

    /**
     * Static so EntryOracleI3UserVerify can start from the same input and append its own lines;
     * the process must be a SetupProcessTierOracle or the cast fails.
     */
    public static ScriptInput getScriptInput(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessTierOracle process = (SetupProcessTierOracle) setupProcess;
        Parameters parameters = process.getParameters();

        DbServer collectorServer = process.getCollectorDbServer();
        DbServer i3fpServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(process.getProxy());

        // Registry prefix of the instance; each instance-specific key is built as prefix plus a
        // relative path, for example prefix + "home".
        String prefix = RegisteredProductOracle.getRegistryInstance(process);

        ScriptInput input = new ScriptInput();
        // Auto input is off, so the script receives only the lines added here.
        input.setAutoInput(false);
        input.addLine("connect_type", OracleDbaUser.getConnectAs(process));
        // The prefix itself is written as a key with no value, ahead of its sub-keys.
        input.addLineWithoutValue(prefix);
        input.addLine(new StringBuffer().append(prefix).append("home").toString(), parameters
                .getParameterValue("oracle-home", true));
        input.addLine(new StringBuffer().append(prefix).append("connection/dba-user").toString(), OracleDbaUser
                .getDbaUser(process));
        // Password line carrying the already encrypted DBA password.
        input.addPasswordLine(new StringBuffer().append(prefix).append("connection/dba-password").toString(), OracleDbaUser
                .getDbaEncryptedPassword(process));

        input.addLine(new StringBuffer().append(prefix).append("connection/oracle-listener-port").toString(), parameters
                .getParameterValue("oracle-port", true));
        input.addLine(new StringBuffer().append(prefix).append("connection/version").toString(), parameters.getParameterValue(
                "oracle-version", true));

        // The i3fp server is the DB server of the installed focal product, found through the
        // process proxy.
        input.addLine("i3fp-name", i3fpServer.getName());
        input.addLine("i3fp-port", i3fpServer.getPort());

        input.addLine("server-name", collectorServer.getName());
        input.addLine("server-port", collectorServer.getPort());

        input.addLine("server-full-name", parameters.getParameterValue("oracle-connection-pool-server", true));

        // Passes the current setup mode to the script as text.
        input.addLine("setup-mode", process.getMode().toString());

        return input;
    }

    public void analyzeScriptStdout() throws PssInternalException {
        // In edit mode the previously detected values are kept and no script is read.
        if (getSetupProcess().getMode() instanceof SetupModeEdit) {
            return;
        }

        // Creates and invokes a script only if none was built yet; otherwise the existing script's
        // results are used as they are.
        if (m_script == null) {
            m_script = createScript();
            m_script.invoke();
        }

        // A script that need not really run falls back to the fixed values in
        // analyzeScriptStdoutBypass.
        if (m_script.isRunScriptRequired()) {
            analyzeScriptStdoutReal();
        } else {
            analyzeScriptStdoutBypass();
        }
    }

    // Fixed sample values used when the detection script is not really run
    private void analyzeScriptStdoutBypass() throws PssInternalException {
        SetupLogger.trace("bypass set values from detector");
        // In manual-schema mode the user default is left alone, because the user comes from the
        // DBA user.
        if (!InstallerOracleCollector.isManualSchema(getSetupProcess()))
            getDefaults().setDefaultValue("oracle-i3-user", "I3_DETECTED_USER");
        setParameterAndForceDefaults("detected-oracle-nls-language", "AMERICAN_AMERICA.WE8MSWIN1252");
        setParameterAndForceDefaults("detected-oracle-nls-charset", "WE8MSWIN1252");
        setParameterAndForceDefaults("detected-oracle-bits", "32");
        setParameterAndForceDefaults("detected-oracle-database-id", "1141102091");
        setParameterAndForceDefaults("detected-oracle-cluster-type", ClusterType.STANDALONE.toString());
        setParameterAndForceDefaults("detected-oracle-cluster-instance-sequence", "1");
        // The database name here is taken from the instance-name parameter rather than detected.
        setParameterAndForceDefaults("detected-oracle-database-name", getParameters().getParameterValue(
                "instance-name", true));
        ComplexParameter recommend = new ComplexParameter("detected-oracle-recommendations", "");
        recommend.addSubParameter(new String[] { "host", "instance" }, "db-node-b.example", "VIS2");
        setParameterAndForceDefaults(recommend);
    }

    private void analyzeScriptStdoutReal() throws PssInternalException {
        // Cleared first because handleRecommend appends to any existing recommendations parameter;
        // without this, pairs from an earlier analysis would pile up.
        removeDefaultsAndParameter("detected-oracle-recommendations");
        // Only ScriptResultDetect results are read. Each is matched by the suffix of its detected
        // name, so any path ending in, for example, "/nls-lang" qualifies.
        for (ScriptResult result : m_script.getScriptResults()) {
            if (result instanceof ScriptResultDetect) {
                ScriptResultDetect detect = (ScriptResultDetect) result;
                String detectName = detect.getDetectedName();

                // Checked apart from the chain below. It sets only a default, so the user can
                // still enter another name, and it is skipped in manual-schema mode.
                if (detectName.endsWith("/default-user") && !InstallerOracleCollector.isManualSchema(getSetupProcess()))
                    getDefaults().setDefaultValue("oracle-i3-user", detect.getDetectedValue());

                if (detectName.endsWith("/nls-lang")) {
                    setParameterAndForceDefaults("detected-oracle-nls-language", detect.getDetectedValue());
                } else if (detectName.endsWith("/nls-charset")) {
                    setParameterAndForceDefaults("detected-oracle-nls-charset", detect.getDetectedValue());

                } else if (detectName.endsWith("/number-bits")) {
                    setParameterAndForceDefaults("detected-oracle-bits", detect.getDetectedValue());

                } else if (detectName.endsWith("/oracle-dbid")) {
                    setParameterAndForceDefaults("detected-oracle-database-id", detect.getDetectedValue());
                } else if (detectName.endsWith("/oracle-database-name")) {
                    setParameterAndForceDefaults("detected-oracle-database-name", detect.getDetectedValue());

                } else if (detectName.endsWith("/cluster-type")) {
                    setParameterAndForceDefaults("detected-oracle-cluster-type", detect.getDetectedValue());

                } else if (detectName.endsWith("/instance-number")) {
                    setParameterAndForceDefaults("detected-oracle-cluster-instance-sequence", detect
                            .getDetectedValue());

                } else if (detectName.endsWith("/recommend")) {
                    // Each "/recommend" result adds one host/instance pair.
                    handleRecommend(detect.getDetectedValue());
                }
            }
        }
    }

    // The detected value has the form "<instance> <server>"
    private void handleRecommend(String detectedValue) throws PssInternalException {
        // Reuses the existing parameter so several recommend results build one list; a new one is
        // made only when none exists.
        ComplexParameter recommend = getParameters().getParameterVerifyComplex("detected-oracle-recommendations",
                false);
        if (recommend == null) {
            recommend = new ComplexParameter("detected-oracle-recommendations", "");
        }

        // Splits at the first space: "VIS2 db-node-b.example" gives instance "VIS2" and server
        // "db-node-b.example", and any further spaces stay in the server part. A value with no
        // space is rejected.
        int position = detectedValue.indexOf(" ");
        if (position == -1) {
            throw new InfraException(null, "invalid recommend format " + detectedValue);
        }
        String instance = detectedValue.substring(0, position);
        String server = detectedValue.substring(position + 1);

        // Sub-parameter order is host, then instance, the reverse of the order in the input
        // string.
        recommend.addSubParameter(new String[] { "host", "instance" }, server, instance);
        setParameterAndForceDefaults(recommend);
    }

    @Override
    protected Script getScript() throws PssInternalException {
        // Builds a new script on every call, replacing the one held in m_script.
        return createScript();
    }
}
