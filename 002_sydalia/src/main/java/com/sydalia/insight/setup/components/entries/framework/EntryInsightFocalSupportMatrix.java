/*
 * Support-matrix check for the Insight focal component. It is configured with the
 * "install-insight" flag and with the server named by "insight-server-machine-name".
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightFocalSupportMatrix extends EntrySupportMatrixForServerParameterOptional {

	
	public EntryInsightFocalSupportMatrix(SetupProcess process) throws PssInternalException {
		super(process,"install-insight");
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductInsight.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		return "insight-server-machine-name";
	}

}
