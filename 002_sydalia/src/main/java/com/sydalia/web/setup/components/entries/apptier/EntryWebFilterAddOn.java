/*
 * Add-on entry for install-filters whose default follows whether the resolved web server type has
 * server-side support enabled. isEnabled returns false in every case, and edits to the value are
 * allowed.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebFilterAddOn extends CollectionEntryDetectAddon {

	public EntryWebFilterAddOn(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("web-type");
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// if server side is enabled, then we use the filter by default
		Parameters p = getSetupProcess().getParameters();
		// Example: a server type reporting server-side support gives a default of true, otherwise
		// false. The parent's handleDefaults is not called.
		getDefaults().setDefaultValue("install-filters", CollectorInstallConfiguration.getInstance().getWebServerType(p).isServerSideEnabled(p));
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		// Constant false, independent of the web type and the setup mode.
		return false;
	}

	@Override
	protected ComponentInstallationType getAddonType() {
		return RegisteredProductWeb.TYPE_FILTERS;
	}

	@Override
	protected String getAddonParameter() {
		// This name must match the key used for the default in handleDefaults, since both refer to
		// the same parameter.
		return "install-filters";
	}
}
