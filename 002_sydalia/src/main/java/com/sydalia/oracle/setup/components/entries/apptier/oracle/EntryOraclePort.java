/*
 * Offers the ports of the chosen Oracle instance as a list for the oracle-port field, with the
 * first port as the default. The ports come from the collection's EntryOracleInstance entry, which
 * is queried with the current instance-name parameter.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOraclePort extends CollectionEntryDetectList
{
	public EntryOraclePort(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("instance-name");
	}

	/**
	 * Holds the EntryOracleInstance class once it is resolved. The field is static, so it is
	 * shared by every EntryOraclePort.
	 */
	private static Class oracleInstanceClass = null;
	
	private LinkedList<String> getPorts() throws PssInternalException
	{
		CollectionEntries collection = getEntries();

		// Resolve the entry class lazily and cache it
		Class c = oracleInstanceClass;
		if (c == null)
		{
			EntryOracleInstance[] instances = {};
			// The component type of an empty typed array is the EntryOracleInstance class itself.
			c = instances.getClass().getComponentType();
			oracleInstanceClass = c; 
		}
		// The cast and the getPorts call rely on the collection holding an EntryOracleInstance
		// entry.
		EntryOracleInstance oracleInstance = (EntryOracleInstance) collection.getFirstEntryByClass(c);
		LinkedList<String> ports = oracleInstance.getPorts(getParameters().getParameterValue("instance-name", true));
		return ports;
	}
	
	protected void handleDefaults() throws PssInternalException
	{
		LinkedList<String> ports = getPorts();
		// A null or empty port list leaves the default unset.
		if (ports == null || ports.size() == 0)
			return;

		getDefaults().setDefaultValue(getRequiredField(), ports.getFirst());
	}

	protected List<String> getList() throws PssInternalException
	{
		return getPorts();
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-port";
	}

	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
