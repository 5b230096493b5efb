package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Collection entry that registers the current setup process with the parallel notifier so that
 * sessions colliding on the same proxy are detected.
 */
public class EntryParallelism extends CollectionEntryNoResponse
{
	public EntryParallelism(SetupProcess process) throws PssInternalException
	{
		super(process);

		// run the parallelism for each proxy detected. 
		// this will detect the collisions of cli-gui on the same proxy
		addScope("detected-proxy-id");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.PARALLELISM;
	}

	@Override
	protected boolean isAlwaysRunOncePerRequest()
	{
		// Runs once per request even when nothing changed, so every collection refreshes the
		// process registration.
		return true;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// handle the parallel shared information sent as parameter
		ParallelRequest information = new ParallelRequest(getSetupProcess().getGuiApi(),getParameters(),ParallelAction.COLLECTION);		
		
		// add the current process into the list and leave the parallelism to update it if needed
		new ParallelNotifier().update(information);
	}

}
