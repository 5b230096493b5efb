/*
 * Checks the chosen "oa-real-instance-name" against a list of allowed names. When
 * "install-insight" is false, the only allowed name is "Other". Otherwise the list is whatever the
 * EntryInsightOaRealInstance entry in the same collection has detected. The constructor registers
 * the four parameters it reads as its scope, and the entry runs at HIGH priority.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntryInsightOaRealInstanceVerify extends CollectionEntryNoResponse {

	public EntryInsightOaRealInstanceVerify(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("detected-proxy-id");
		addScope("install-insight");
		addScope("oa-real-instance-name");
		addScope("instance-server-machine-name");
	}

	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGH;
	}

	/**
	 * Static, so every instance of this entry shares it. It stays null until the first run that
	 * takes the install-insight branch.
	 */
	private static Class entryInsightOaRealInstanceClass = null;
	
	@Override
	@SuppressWarnings("unchecked")
	protected void execute() throws PssInternalException {
		LinkedList<String> detected = new LinkedList<String>();
		
		if(!getParameters().getParameterValueAsBoolean("install-insight",true)) {
			detected.add("Other");
		} else {
            CollectionEntries entries = getEntries();
            // the entry class is resolved lazily and cached
            if(entryInsightOaRealInstanceClass==null) entryInsightOaRealInstanceClass = new EntryInsightOaRealInstance[]{}.getClass().getComponentType();
            EntryInsightOaRealInstance detect = (EntryInsightOaRealInstance) entries.getFirstEntryByClass(entryInsightOaRealInstanceClass);            
            // This replaces the empty list built above with the detector's own list of names.
            detected = detect.getDetectedInstancesNames();
		}

		// Both branches end here, so the chosen name is always validated against the list chosen
		// above.
		getParameters().validateCollection("oa-real-instance-name", true, detected, true);
	}

}
