/*
 * Installation code "WWDYN", which reports that it is always connected to an instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebDynamicInstrumentation extends InstallationCode {

	public InstallationCodeWebDynamicInstrumentation() {
		super("WWDYN");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}

}
