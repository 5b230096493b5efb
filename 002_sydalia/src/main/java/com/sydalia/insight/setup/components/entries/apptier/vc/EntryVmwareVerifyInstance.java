/*
 * Verifies the VMware instance settings by running the "is-vc-verify" script on the collector
 * server. The constructor scopes every parameter the script input reads, plus "detected-proxy-id".
 * execute then resolves the server, builds the input lines from those parameters and runs the
 * script.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareVerifyInstance extends CollectionEntryVerifierNoResponse {

	/**
	 * A fixed value sent as "vmware-center-server-type" in the script input.
	 */
	public static final String SERVER_TYPE_VENDOR_VMWARE = "10";
	
	public EntryVmwareVerifyInstance(SetupProcess process) throws PssInternalException {
		super(process, null);	
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-server-machine-name");
		addScope("vmware-center-port");		
		addScope("vmware-center-user");
		addScope("vmware-center-encrypted-password");
	}
	
	

	@Override
	protected void execute() throws PssInternalException {
		// Resolves the collector server from "collector-server-machine-name"; the script runs on
		// that server's DbServer.
		Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);

		ScriptInput input = new ScriptInput();
		
		input.setAutoInput(false);		

		input.addLine("vmware-center-server-type", SERVER_TYPE_VENDOR_VMWARE);		
		// Copies the host, port, user and encrypted password from the setup process by their
		// parameter names. Each of these is in the constructor's scope.
		input.addLineDirect("instance-server-machine-name", getSetupProcess());
		input.addLineDirect("vmware-center-port", getSetupProcess());		
		input.addLineDirect("vmware-center-user", getSetupProcess());
		input.addLineDirect("vmware-center-encrypted-password", getSetupProcess());
		
		runScript(getSetupProcess(), "is-vc-verify", input, server.getDbServer());
	}

}
