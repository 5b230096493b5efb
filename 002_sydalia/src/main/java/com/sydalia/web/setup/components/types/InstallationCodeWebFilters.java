/*
 * Installation code "WWWEB", which reports it is always connected to an instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebFilters extends InstallationCode {

	public InstallationCodeWebFilters() {
		super("WWWEB");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}

	
}
