/*
 * Provides an add-on entry, always enabled, for the install-storage parameter. It is tied to the
 * symmetric-mapping installation type and defaults to false. It keeps the priority of its base
 * class.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2InstallStorage extends CollectionEntryDetectAddon{

	public EntryDb2InstallStorage(SetupProcess process) throws PssInternalException {
		super(process);
	}

	@Override
	protected String getAddonParameter() {

		return "install-storage";
	}


	@Override
	protected void handleDefaults() throws PssInternalException {
		
		this.getDefaults().setDefaultValue(this.getRequiredField(), false);	
	}
	@Override
	protected ComponentInstallationType getAddonType()  {

		// The storage add-on maps to TYPE_SYMMETRIC_MAPPING; no separate storage type exists among
		// the DB2 types.
		return RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING;
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException {

		return true;
	}

}
