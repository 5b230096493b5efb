/*
 * Detects the EMC database file path by running the st-detect-emc collection script on the
 * collector server of the setup process, and the user may edit the result. The value is the
 * detected value of the first script result, or an empty string when the script produced no
 * results. EntryStorageEmcDatabaseFileVerify later checks whatever value ends up in
 * emc-database-file.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * EMC database file (collection entry).
 * detected by the st-detect-emc script on the collector server.
 */
public class EntryStorageEmcDatabaseFile extends CollectionEntryDetectOneField
{
	public EntryStorageEmcDatabaseFile(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-database-file";
	}
	
	@Override
	protected String getValue() throws PssInternalException
	{
		// The cast requires a setup process that has a collector; any other process type fails
		// here with a ClassCastException.
		SetupProcessTierWithCollector setupProcess = (SetupProcessTierWithCollector) getSetupProcess();
		
		// invoke script st-detect-emc.
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue("/products/i3fp/install/properties/results/");
		ScriptCollection script = new ScriptCollection(setupProcess, 
		            "st-detect-emc", input, setupProcess.getCollectorDbServer());
		script.setOldStdoutFormat(true, true);        
	    script.invoke();
	    
	    // use result.
	    if (script.getScriptResults().size() == 0)
	    {
	    	return "";
	    }
	    // Only the first result is read, cast to ScriptResultDetect; any further results are
	    // ignored.
	    ScriptResultDetect result = (ScriptResultDetect) script.getScriptResults().getFirst();
	    return result.getDetectedValue();
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
