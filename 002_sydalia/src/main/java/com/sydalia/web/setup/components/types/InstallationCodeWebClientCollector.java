/*
 * Installation code "WWCOL", which reports that it is not always connected to an instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebClientCollector extends InstallationCode {

	public InstallationCodeWebClientCollector() {
		super("WWCOL");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}

}
