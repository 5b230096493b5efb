/*
 * Checks that the "other-monitor-method" parameter holds one of exactly two values, local or
 * remote. The accepted strings are taken from the enum, and the check itself is done by
 * validateCollection.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

public class EntryOtherSyntaxMonitorMethod extends CollectionEntryNoResponse
{

	public EntryOtherSyntaxMonitorMethod(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("other-monitor-method");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// The allowed list is rebuilt from the enum's toString values on each execute. Renaming an
		// enum value therefore changes which input strings are accepted.
		List< String > allowedValues = new ArrayList< String >();
		
		allowedValues.add(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString());
		allowedValues.add(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString());

		getParameters().validateCollection("other-monitor-method", true, allowedValues, true);
	}
}
