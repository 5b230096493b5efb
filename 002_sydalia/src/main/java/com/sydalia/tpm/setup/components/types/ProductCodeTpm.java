/*
 * Product code object registered under the code "TP". It maps that product to the folder name
 * "tpm".
 */
package com.sydalia.tpm.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeTpm extends ProductCode
{
	public ProductCodeTpm()
	{
		super("TP");
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "tpm";
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Returns null, so any caller that asks for this product's technology code must handle
		// null.
		return null;
	}
}
