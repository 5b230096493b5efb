/*
 * Product code "PF" with no technology code, returning null from getTechnologyCode, and using
 * "pulse" as its product folder.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeAlertsFocal extends ProductCode
{

	public ProductCodeAlertsFocal()
	{
		super("PF");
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

}
