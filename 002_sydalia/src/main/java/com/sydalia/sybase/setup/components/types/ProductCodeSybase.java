/*
 * Product code for Sybase, built on the string SY. It maps to the registered Sybase technology
 * code and to the fixed product folder sybase.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class ProductCodeSybase extends ProductCode
{
	public ProductCodeSybase()
	{
		super("SY");
	}
	
	/**
	 * Resolves through the shared constant in RegisteredProductSybase instead of building a new
	 * technology code.
	 */
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductSybase.TECHNOLOGY_SYBASE;
	}

	public String getProductFolder() throws PssInternalException
	{
		return "sybase";
	}      
}
