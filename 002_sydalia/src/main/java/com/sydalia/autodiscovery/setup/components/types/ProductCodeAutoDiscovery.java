/*
 * Product code for auto-discovery: it passes "AD" to ProductCode, names the folder
 * "auto-discovery" and returns null as its technology code.
 */
package com.sydalia.autodiscovery.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeAutoDiscovery extends ProductCode
{
	public ProductCodeAutoDiscovery()
	{
		super("AD");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "auto-discovery";
	}
}
