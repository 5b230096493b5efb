/*
 * Describes the point product to the setup framework: its product code, one installation code, its
 * single component installation type and its setup handler. TYPE_POINT is the type that
 * ProductSetupHandlerAlertsPoint produces for both the framework point and a tier's point.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsPoint;
import com.sydalia.alerts.setup.components.types.InstallationCodeAlertsPoint;
import com.sydalia.alerts.setup.components.types.ProductCodeAlertsPoint;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Registers the alerts point product ("PU"), whose point runs on the servers of the monitored
 * instances and reports to the alerts focal.
 */
public class RegisteredProductAlertsPoint extends RegisteredProduct
{
	public static final ProductCodeAlertsPoint PRODUCT_CODE = new ProductCodeAlertsPoint();

	public static final InstallationCodeAlertsPoint INSTALLATION_POINT = new InstallationCodeAlertsPoint();

	public static final ComponentInstallationTypeAlertsPoint TYPE_POINT = new ComponentInstallationTypeAlertsPoint();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		// Only the point type is registered; unlike the focal product, there is no SNMP type here.
		types.addType(TYPE_POINT);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Each call returns a new ProductSetupHandlerAlertsPoint, which keeps no state between
		// calls.
		return new ProductSetupHandlerAlertsPoint();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		return null;
	}
}
