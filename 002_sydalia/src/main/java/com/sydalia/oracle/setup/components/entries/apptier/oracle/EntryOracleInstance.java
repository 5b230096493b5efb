/*
 * Discovers Oracle instances on the instance DB server through the "ad-detect-oracle"
 * auto-discovery service. Each found instance's name, home directory and version are mapped to
 * instance-name, oracle-home and oracle-version. Before the base class handles the results,
 * changeScriptResults walks every XML result, drops instances whose name starts with "+", and
 * records each instance's listener ports in m_ports for getPorts. When the script need not run, a
 * fixed XML response for the collector server is added first and then goes through the same
 * processing.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

public class EntryOracleInstance extends CollectionEntryDetectAutoDiscoveryScript {

    /**
     * Public so other code can refer to the same service id.
     */
    public static final String AD_SERVICE_ID = "ad-detect-oracle";

    /**
     * Maps an instance name to its listener ports and is filled during changeScriptResults; a
     * later instance with the same name replaces the earlier list.
     */
    private HashMap<String, LinkedList<String>> m_ports = new HashMap<>();

    public EntryOracleInstance(SetupProcess process) throws PssInternalException {
        super(process);
        addScope("collector-server-machine-name");
    }

    @Override
    protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        connections.addConnection("instanceName", "instance-name");
        connections.addConnection("homeDir", "oracle-home");
        connections.addConnection("version", "oracle-version");
        return connections;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "instance-name";
    }

    @Override
    protected Script getScript() throws PssInternalException {
        SetupProcessTierOracle process = (SetupProcessTierOracle) getSetupProcess();
        // Discovery targets the instance DB server, which is identified to the service by name and
        // id.
        DbServer dbServer = process.getInstanceDbServer();

        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("server-name", dbServer.getName());
        input.addLine("server-id", dbServer.getId());
        ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), AD_SERVICE_ID, input);
        script.setOptionalDetection(true);
        return script;
    }

    @Override
    protected void changeScriptResults(Script script) throws PssInternalException {
        // Runs before the loop so that a fixed result, when added, is filtered and scanned like a
        // real one.
        debug(script);
        for (ScriptResult result : script.getScriptResults()) {
            if (result instanceof ScriptResultXml) {
                ScriptResultXml xml = (ScriptResultXml) result;
                handleResultFromScript(xml.getXmlResult());
            }
        }
        // Called last, so the base class sees the instance lists with ASM entries already removed,
        // since the XML is changed in place.
        super.changeScriptResults(script);
    }

    // Adds a fixed sample detection result when the script is not really run
    private void debug(Script script) throws PssInternalException {
        // A script that really runs keeps only its own results.
        if (script.isRunScriptRequired()) {
            return;
        }
        String server = getParameters().getParameterValue("collector-server-machine-name", true);
        String result = new StringBuffer()
                .append(
                        "<detectResponse><error><code>0</code><description>No error</description><parameters /></error><servers><server name=\"")
                .append(server)
                .append(
                        "\"> <instances><instance technology=\"AD\"><adDetectedVersion>10.x</adDetectedVersion><homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir><instanceName>ORCL</instanceName><listenersVersions>10.1.0.2.0</listenersVersions><ports>1521</ports><productName>oracle</productName><services>orcl orclXDB</services><version>100</version><versionBitsNum>32</versionBitsNum></instance> </instances></server></servers> </detectResponse>")
                .toString();
        ScriptResultXml xml = new ScriptResultXml();
        // The response is parsed and its root element appended to the script's results, with the
        // collector-server-machine-name value as the server name.
        xml.setResult(XmlBuilder.loadString(result).getRoot());

        script.getScriptResults().add(xml);
    }

    @SuppressWarnings("unchecked")
    private void handleResultFromScript(Element xml) throws PssInternalException {
        // Removal comes before the recursion, so removed instances are never visited and their
        // ports are not recorded.
        removeAsmInstances(xml);
        // Any element named "instance", at any depth, has its ports saved.
        if (xml.getName().equals("instance")) {
            saveInstancePorts(xml);
        }
        for (Object child : xml.getChildren()) {
            handleResultFromScript((Element) child);
        }
    }

    // ASM instance names start with "+"
    private void removeAsmInstances(Element xml) throws PssInternalException {
        // Looks for servers/server/instances below the current element; an element without that
        // path is left unchanged.
        xml = (new XmlFlat(xml)).getElement("servers/server/instances");
        if (xml == null) {
            return;
        }

        // Iterator.remove deletes from the live child list during iteration without a concurrent
        // modification error.
        Iterator<Object> children = xml.getChildren().iterator();
        while (children.hasNext()) {
            Element child = (Element) children.next();
            String instanceName = child.getChildText("instanceName");
            if (instanceName.startsWith("+")) {
                children.remove();
            }
        }
    }

    private void saveInstancePorts(Element instanceXml) throws PssInternalException {
        String instanceName = instanceXml.getChildText("instanceName");
        String ports = instanceXml.getChildText("ports");
        // An instance without a ports element gets no entry, so getPorts returns null for it.
        if (ports == null) {
            return;
        }
        LinkedList<String> portsList = new LinkedList<>();
        // Ports are separated by spaces: "1521 1522" gives ["1521", "1522"], and repeated spaces
        // produce no empty entries.
        StringTokenizer tokenizer = new StringTokenizer(ports, " ");
        while (tokenizer.hasMoreTokens()) {
            String port = tokenizer.nextToken();
            portsList.add(port);
        }
        m_ports.put(instanceName, portsList);
    }

    public LinkedList<String> getPorts(String instanceName) {
        // Returns null for an instance that was never recorded, including removed ASM instances.
        return m_ports.get(instanceName);
    }

}
