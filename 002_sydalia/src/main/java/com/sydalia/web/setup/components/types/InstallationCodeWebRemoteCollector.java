/*
 * Installation code "WWREM", which reports that it is not always connected to an instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebRemoteCollector extends InstallationCode {

	public InstallationCodeWebRemoteCollector() {
		super("WWREM");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}

}
