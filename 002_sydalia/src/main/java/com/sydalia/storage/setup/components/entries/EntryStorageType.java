/*
 * Collection entry that picks the storage type from a one-row table and defaults the storage-type
 * parameter to EMC. Both isEnabled and isAllowEditChange return false.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;
import com.sydalia.storage.setup.components.types.StorageType;

public class EntryStorageType extends CollectionEntryDetectTable
{
	public EntryStorageType(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		return false;
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return false;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessTierStorageMapping.PARAMETER_STORAGE_TYPE;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		getDefaults().setDefaultValue(getRequiredField(),StorageType.EMC);
	}
	
	@Override
	protected void buildTable() throws PssInternalException
	{
		UiLanguage language=new UiLanguage(getParameters());
		
		// The column names are the parameter name and that name with "-display" appended, which
		// gives "storage-type" and "storage-type-display".
		setNames(getRequiredField(),getRequiredField()+"-display");
		
		// EMC is the only row, so the table has a single choice. Its display text is resolved with
		// the UiLanguage built from the current parameters.
		addRow(StorageType.EMC.getCode(),StorageType.EMC.getResourceText(language));
	}
}
