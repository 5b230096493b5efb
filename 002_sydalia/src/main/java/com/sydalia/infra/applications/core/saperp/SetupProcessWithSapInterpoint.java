package com.sydalia.infra.applications.core.saperp;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The SAP interpoint part of a database tier setup process: the entries that offer the add-on for
 * an SAP ABAP ERP application and ask for the SAP details it needs. The process must implement
 * InterfaceSetupProcessWithSapInterpoint.
 */
public class SetupProcessWithSapInterpoint
{
	/**
	 * Must implement InterfaceSetupProcessWithSapInterpoint; each entry receives it.
	 */
	private final SetupProcess m_process;

	public SetupProcessWithSapInterpoint(SetupProcess process)
	{
		m_process = process;
	}

	public void addEntries(CollectionEntries entries) throws PssInternalException
	{
		// The entries are added in this order: the add-on, its validation, then the forced
		// advanced step.
		entries.addEntry(new EntrySapInterpointAddon(m_process));
		entries.addEntry(new EntrySapInterpointAddonValidate(m_process));
		entries.addEntry(new EntrySapInterpointForceAdvanced(m_process));
	}
}
