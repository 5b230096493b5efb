/*
 * Auto-discovers Tuxedo on the instance server by running the "ad-detect-tuxedo" script and maps
 * the detected attributes onto entry parameters. getScript builds input that names the instance
 * DbServer by its name and id. getXmlDetectorConnections pairs each detected attribute with a
 * parameter, and getRequiredField names tuxedo-domain. The setup process must be a
 * SetupProcessTierTuxedo, because getScript casts it.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTuxedoServer extends CollectionEntryDetectAutoDiscoveryScript {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("collector-server-machine-name");
	}
	
	/** {@inheritDoc} */
	@Override
	protected Script getScript() throws PssInternalException {
		
		// get setup process
		SetupProcessTierTuxedo setupProcess = (SetupProcessTierTuxedo)getSetupProcess();
		DbServer server = setupProcess.getInstanceDbServer();
		
		// input the instance server
		ScriptInput scriptInput = new ScriptInput(); 
		// The script receives both the name and the id of the instance DbServer, as named lines
		// rather than bare values.
		scriptInput.addLine("server-name", server.getName());
		scriptInput.addLine("server-id", server.getId());
		scriptInput.setAutoInput(false);
		ScriptAutoDiscovery detectServerScript = new ScriptAutoDiscovery(getSetupProcess(), "ad-detect-tuxedo", scriptInput);
		
		// prepare script
		detectServerScript.setOptionalDetection(true);
		return detectServerScript;
	}
	
	/** {@inheritDoc} */
	@Override
	protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
		
		// generate the connections between the detected parameter and the entry's parameter
		DetectorParametersConnections connections = new DetectorParametersConnections();
		// The detected instanceName fills tuxedo-domain, the field that getRequiredField names,
		// rather than the instance-name parameter.
		connections.addConnection("instanceName", "tuxedo-domain");
		connections.addConnection("configFile", "tuxedo-config-file");
		connections.addConnection("homeDir", "tuxedo-directory");
		// tuxedo-version receives a code that EntryTuxedoVersionSyntax later checks against the
		// version codes FactoryTuxedoVersion lists.
		connections.addConnection("version", "tuxedo-version");
		return connections;
	}
	/** {@inheritDoc} */
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "tuxedo-domain";
	}
}
