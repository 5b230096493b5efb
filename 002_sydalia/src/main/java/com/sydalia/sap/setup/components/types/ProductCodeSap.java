/*
 * Product code SP for SAP, which links the product to RegisteredProductSap.TECHNOLOGY_SAP and to
 * the fixed folder name sap.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeSap extends ProductCode
{
	public ProductCodeSap()
	{
		super("SP");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		// This is the same folder name used as the prefix of the focal point registry file.
		return "sap";
	}

}
