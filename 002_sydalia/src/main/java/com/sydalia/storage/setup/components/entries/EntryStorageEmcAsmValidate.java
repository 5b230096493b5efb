/*
 * Checks the ASM settings together once every ASM field is in scope, and is declared
 * non-mandatory. Nothing is done when emc-asm-enabled is false. Otherwise the instance, user and
 * encrypted password are checked as non-empty and the port is checked as a port. Then the
 * st-verify-asm script is run on the collector server with all the ASM values.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

/**
 * Asm validate (collection entry).
 * only when asm is enabled: validates the asm fields and runs the verify script.
 */
public class EntryStorageEmcAsmValidate extends CollectionEntryVerifierNoResponse
{
	public EntryStorageEmcAsmValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		
		addScope("emc-asm-enabled");
		addScope("emc-asm-instance");
		addScope("emc-asm-port");
		addScope("emc-asm-home");
		addScope("emc-asm-user");
		addScope("emc-asm-encrypted-password");
	}

	@Override
    protected boolean isMandatory() throws PssInternalException
    {
        return false;
    }
	
	@Override
	protected void execute() throws PssInternalException
	{
		if (!getParameters().getParameterValueAsBoolean("emc-asm-enabled", true))
		{
			return;
		}
		
		validateSyntax();
		
		verifyScript();
	}

	private void verifyScript() throws PssInternalException
	{
		// The cast ties this entry to the storage-mapping setup process. Verification runs on the
		// collector server, whereas instance detection uses the instance server.
		SetupProcessTierStorageMapping setupProcess = (SetupProcessTierStorageMapping) getSetupProcess();
		DbServer server = setupProcess.getCollectorDbServer();
		ScriptInput input = new ScriptInput();
		// The first input line is the collector's installation folder, given without a name.
		input.addLineWithoutValue(server.getInstallationFolder());
		input.addLine("oracle-asm-instance", getParameters().getParameterValue("emc-asm-instance", true));
		input.addLine("oracle-asm-port", getParameters().getParameterValue("emc-asm-port", true));
		input.addLine("oracle-asm-home", getParameters().getParameterValue("emc-asm-home", true));
		input.addLine("oracle-asm-user", getParameters().getParameterValue("emc-asm-user", true));
		// The stored encrypted password is passed through addPasswordLine under the name
		// oracle-asm-clear-password.
		input.addPasswordLine("oracle-asm-clear-password", 
				getParameters().getParameterValue("emc-asm-encrypted-password", true));
		
		runScript(setupProcess, "st-verify-asm", input, server);
	}

	private void validateSyntax() throws PssInternalException
	{
		getParameters().validateNotEmpty("emc-asm-instance");
		getParameters().validatePort("emc-asm-port", true);
		getParameters().validateNotEmpty("emc-asm-user");
		getParameters().validateNotEmpty("emc-asm-encrypted-password");
	}
}
