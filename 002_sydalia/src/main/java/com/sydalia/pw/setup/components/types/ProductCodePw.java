package com.sydalia.pw.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Product code "PW" with product folder "pw" and no technology code.
 */
public class ProductCodePw extends ProductCode
{
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Callers of getTechnologyCode must be ready for null here.
		return null;
	}

	public ProductCodePw()
	{
		super("PW");
	}
	
	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "pw";
	}
}
