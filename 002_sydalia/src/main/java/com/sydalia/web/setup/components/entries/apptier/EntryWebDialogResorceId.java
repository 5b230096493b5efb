/*
 * Setup entry whose value, web-dialog-resource-id, defaults to the dialog resource id that the
 * resolved web server type provides, so the default follows whatever web-type is set.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebDialogResorceId extends CollectionEntryDetectOneField {

	public EntryWebDialogResorceId(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("web-type");

	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-dialog-resource-id";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {

		// The server type is resolved from web-type, the entry's only scope. The parent's
		// handleDefaults is not called.
		String res = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters()).getDialogResorceId();
		getDefaults().setDefaultValue("web-dialog-resource-id", res);
	}
}
