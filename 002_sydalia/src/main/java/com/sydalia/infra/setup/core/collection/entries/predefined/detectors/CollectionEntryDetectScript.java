package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class CollectionEntryDetectScript extends CollectionEntryDetect
{
	public CollectionEntryDetectScript(SetupProcess collection) throws PssInternalException 
	{
		super(collection);
	}
	
	/**@return the script that will run the detection and may influence on the list of the detected fields*/
	protected abstract Script getScript() throws PssInternalException;
	
	@Override
	protected Element getDetectedSection() throws PssInternalException
	{
		Script script = getScript();
		if(script == null)
			return null;
			
		// Sets the expected running time to zero before the script runs.
		script.setExpectedTimeSeconds(0);
		
		script.invoke();
		
		// Subclasses may edit the script results here, after the run and before formatting.
		changeScriptResults(script);
		
		return UiResponseFormatter.getDetectedResponse(script, getConnections());
	}
	
	protected void changeScriptResults(Script script) throws PssInternalException
	{
		//for overriding
	}
}
