/*
 * Product code "OR" for Oracle, which reports the registered Oracle technology and the "oracle"
 * product folder.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeOracle extends ProductCode
{

	public ProductCodeOracle()
	{
		super("OR");
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// The technology is taken from RegisteredProductOracle, not built here.
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

	public String getProductFolder() throws PssInternalException
	{
		return "oracle";
	}

}
