/*
 * Installs the connection add-on for an instance, ties it to the Insight focal framework type, and
 * adds one condition to the base requirement check: the instance technology's focal product must
 * support Insight.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceAddOnConnection;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.ProductSetupHandlerInsight;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceConnectionInsight extends InstallerInstanceAddOnConnection {
	
	public InstallerInstanceConnectionInsight(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * Supplies the Insight focal type as the framework installation type for this connection.
	 */
	protected ComponentInstallationType getFrameworkInstallationType() {
		return RegisteredProductInsight.TYPE_FOCAL;
	}
	
	/**
	 * The base check runs first, so the focal product is looked up in the database only when the
	 * base already requires the step.
	 */
	protected boolean isRequired() throws PssInternalException {
		if (!super.isRequired()) {
			return false;
		}
		
		// Only required when the focal product of the instance technology supports Insight
		SetupProcessTier process = (SetupProcessTier)getSetupProcess();
		DbProxy dbProxy = process.getProxy();
		TechnologyCode technology = process.getInstanceTechnology();
		return ProductSetupHandlerInsight.isInsightSupported(technology.getFocalProductCode(dbProxy));
	}
}
