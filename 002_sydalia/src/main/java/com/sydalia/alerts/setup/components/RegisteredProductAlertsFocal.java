/*
 * Describes the focal product to the setup framework: its product code, its two component
 * installation types and the handler that sets it up. The constants are shared static instances.
 * The alerts handlers use TYPE_FOCAL to produce the focal component and to test whether a focal is
 * installed on a proxy or a server.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsFocal;
import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsSnmp;
import com.sydalia.alerts.setup.components.types.InstallationCodeAlertsSnmp;
import com.sydalia.alerts.setup.components.types.ProductCodeAlertsFocal;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Registers the alerts focal product ("PF"): its focal and its SNMP component.
 */
public class RegisteredProductAlertsFocal extends RegisteredProduct
{
	public static final ProductCodeAlertsFocal PRODUCT_CODE = new ProductCodeAlertsFocal();

	public static final InstallationCodeAlertsSnmp INSTALLATION_SNMP = new InstallationCodeAlertsSnmp();

	public static final ComponentInstallationTypeAlertsFocal TYPE_FOCAL = new ComponentInstallationTypeAlertsFocal();
	public static final ComponentInstallationTypeAlertsSnmp TYPE_SNMP = new ComponentInstallationTypeAlertsSnmp();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		// The focal type is added before the SNMP type, and a new collection is built on each
		// call.
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_SNMP);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// A new handler is built on each call. The handler keeps no fields, so any instance serves
		// equally.
		return new ProductSetupHandlerAlertsFocal();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// No technologies are declared for this product; the method returns null.
		return null;
	}
}
