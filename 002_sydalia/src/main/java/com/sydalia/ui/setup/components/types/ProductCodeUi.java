/*
 * Product code object with code "UI", whose product folder is "gui". It returns null for its
 * technology code.
 */
package com.sydalia.ui.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeUi extends ProductCode
{
	public ProductCodeUi()
	{
		super("UI");
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "gui";
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return null;
	}
}
