/*
 * Product code "PU", which shares the "pulse" product folder and has a null technology code.
 * getFocalProduct always returns the alerts focal product code and ignores the proxy it is given,
 * so every point installation maps to that one focal product.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeAlertsPoint extends ProductCode
{

	public ProductCodeAlertsPoint()
	{
		super("PU");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "pulse";
	}

	@Override
	public ProductCode getFocalProduct(DbProxy proxy)
	{
		return RegisteredProductAlertsFocal.PRODUCT_CODE;
	}

}
