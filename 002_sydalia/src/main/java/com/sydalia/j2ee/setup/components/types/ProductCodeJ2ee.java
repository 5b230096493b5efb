/*
 * Product code JE for the J2EE product. It maps the product to the J2EE technology code, to the
 * j2ee product folder, and to RegisteredProductTpm.PRODUCT_CODE as its focal product for any
 * proxy, since the proxy argument is ignored.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class ProductCodeJ2ee extends ProductCode
{
	public ProductCodeJ2ee()
	{
		super("JE");
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}

	public String getProductFolder() throws PssInternalException
	{
		return "j2ee";
	}

	public ProductCode getFocalProduct(DbProxy proxy)
	{
		return RegisteredProductTpm.PRODUCT_CODE;
	}
}
