/*
 * Gives the Insight VMware collector installation the code ISVC and marks it always connected to
 * an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeInsightVmwareCollector extends InstallationCode {

	public InstallationCodeInsightVmwareCollector() {
		super("ISVC");
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
