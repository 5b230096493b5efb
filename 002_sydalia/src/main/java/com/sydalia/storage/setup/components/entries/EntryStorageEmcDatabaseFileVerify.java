/*
 * Verifies the chosen EMC database file. The emc-database-file value is passed as the path input
 * line to the st-verify-emc collection script, which runs on the collector server of the
 * storage-mapping setup process. The script is only invoked; its results are not read here.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

/**
 * EMC database file (collection verify).
 * verified by the st-verify-emc script on the collector server.
 */
public class EntryStorageEmcDatabaseFileVerify extends CollectionEntryVerifierNoResponse
{
	public EntryStorageEmcDatabaseFileVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		addScope("emc-database-file");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        // Unlike the detect entry, which casts to SetupProcessTierWithCollector, this entry
        // requires SetupProcessTierStorageMapping.
        SetupProcessTierStorageMapping setupProcess = (SetupProcessTierStorageMapping) getSetupProcess();
		
		// invoke script st-verify-emc.
		ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("path", getParameters().getParameterValue("emc-database-file", true));
        ScriptCollection script = new ScriptCollection(setupProcess, "st-verify-emc",
                input, setupProcess.getCollectorDbServer());
        // The second flag is false here, while the detect script passes true for both flags.
        script.setOldStdoutFormat(true, false);
        script.invoke();
        // the results are not used.
	}
}
