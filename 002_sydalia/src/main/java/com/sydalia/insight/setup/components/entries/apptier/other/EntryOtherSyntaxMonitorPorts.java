/*
 * Checks that the "other-monitor-ports" parameter holds one of exactly two values, static or
 * dynamic. The accepted strings are taken from the enum, and the check itself is done by
 * validateCollection.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class EntryOtherSyntaxMonitorPorts extends CollectionEntryNoResponse
{

	public EntryOtherSyntaxMonitorPorts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("other-monitor-ports");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// These are the same enum strings that the static-ports entry compares against, ignoring
		// case, to decide whether port ranges must be validated.
		List< String > allowedValues = new ArrayList< String >();
		
		allowedValues.add(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString());
		allowedValues.add(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString());

		getParameters().validateCollection("other-monitor-ports", true, allowedValues, true);
	}

}
