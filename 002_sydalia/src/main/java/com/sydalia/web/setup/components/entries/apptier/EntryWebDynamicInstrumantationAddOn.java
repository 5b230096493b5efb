/*
 * Add-on entry controlling install-dynamic-instrumentation for a web instance. It is enabled when
 * the resolved web server type allows dynamic instrumentation for the current parameters.
 * isChecked also looks in the database for an existing installation of that component on the
 * instance named by the parameters. The server and instance are looked up through the setup
 * process's proxy, by machine name and instance name.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebDynamicInstrumantationAddOn extends CollectionEntryDetectAddon {

	public EntryWebDynamicInstrumantationAddOn(SetupProcess setup) throws PssInternalException {
		super(setup);

		// These scopes tie the entry to the proxy, instance name and web type values that
		// isChecked and isEnabled read.
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("web-type");		
	}

	@Override
	protected ComponentInstallationType getAddonType() {
		return RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION;
	}

	@Override
	protected String getAddonParameter() {
		return "install-dynamic-instrumentation";
	}

	@Override
	public boolean isEnabled() throws PssInternalException {

		Parameters params = getSetupProcess().getParameters();
		// Public here and also called by isChecked, so the same server type answer decides both
		// enabling and the default check state.
		return CollectorInstallConfiguration.getInstance().getWebServerType(params).isDynamicInstEnabled(params);

	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isChecked() throws PssInternalException {

		boolean installed = false;
		DbProxy proxy = getSetupProcess().getProxy();

		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		// A server name unknown to the proxy gives null, and the result then falls through to
		// isEnabled alone.
		DbServer server = DbServer.loadByProxyAndName(proxy, serverName, true, false);

		if (server != null) {
			String instanceName = getParameters().getParameterValue("instance-name", true);
			DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, true, false);
			if (instance != null) {
				// The instance is matched by server, web technology and name; a null instance
				// likewise skips the installation check.
				DbInstanceInstallations installations = instance.getInstanceInstallations(true);

				// check whether dynamic instrumentation is already installed on the instance
				DbInstanceInstallations filtered = installations.filterByComponentType(RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION);
				// A single installation of the dynamic instrumentation type on the instance counts
				// as installed.
				if (filtered.size() > 0) {
					installed = true;
				}
			}
		}

		// Checked when the component is already installed or when the server type allows it. For
		// example, an existing installation keeps the entry checked even for a type that does not
		// support the add-on.
		return installed || isEnabled();
	}

}
