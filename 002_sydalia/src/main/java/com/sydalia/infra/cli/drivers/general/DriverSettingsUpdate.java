/*
 * Stores one setup setting in the registry from the CLI, running as the main. The setting name and
 * the value are both required arguments, and the cached settings are refreshed after the write.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

/**
 * Sets one of the infrastructure setup settings (/registry/products/infrastructure/setup/settings),
 * such as enable-local-server-cli, on the main.
 */
public class DriverSettingsUpdate extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("setting");
		getArguments().addValidArgument("value");
		super.addValidArguments();
	}

	protected void doWorkOnMainJvm() throws PssInternalException {
		String setting = getArguments().getArgument("setting", true);
		String value = getArguments().getArgument("value", true);
		// The key is the settings path, then "/", then the name, so setting
		// enable-local-server-cli is stored at REGISTRY_PATH_SETTINGS +
		// "/enable-local-server-cli".
		QuickRegistry.setValue(SetupRegistrySettings.REGISTRY_PATH_SETTINGS + "/" + setting, value);
		// Called only after the value is stored, so the refresh sees the new value.
		SetupRegistrySettings.refresh();
	}
}
