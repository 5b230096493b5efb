/*
 * Installation code "WWNCL", which reports that it is always connected to an instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebNewCollector extends InstallationCode {

	public InstallationCodeWebNewCollector() {
		super("WWNCL");		
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}

}
