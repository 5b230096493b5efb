/*
 * Provides an add-on entry, always enabled, that uses the install-sap-inter-point parameter to
 * decide whether to install the DB2 SAP inter-point component type. Its default is false, and it
 * runs at syntax priority, unlike the storage add-on, which keeps the base class priority.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2InstallSapInterPoint extends CollectionEntryDetectAddon {

	public EntryDb2InstallSapInterPoint(SetupProcess process) throws PssInternalException{
		super(process);
	}


	@Override
	protected String getAddonParameter() {

		return "install-sap-inter-point";
 	}

	@Override
	protected ComponentInstallationType getAddonType() {

		return RegisteredProductDb2.TYPE_SAP_INTER_POINT;
	}

	protected void handleDefaults() throws PssInternalException {

		// Sets false as the default of the base class's required field, since getRequiredField is
		// not overridden here.
		this.getDefaults().setDefaultValue(this.getRequiredField(), false);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		// Returns true whatever the process or parameters.
		return true;
	}

    protected CollectionEntryPriority getPriority() throws PssInternalException {

        return CollectionEntryPriority.SYNTAX;
    }

}
