/*
 * Registers the product with code "UI" with the setup framework and pairs its product code with
 * ProductSetupHandlerUi. Component installation types and technologies are returned as null.
 */
package com.sydalia.ui.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.ui.setup.components.types.ProductCodeUi;

public class RegisteredProductUi extends RegisteredProduct
{
	/**
	 * Shared instance that PackagesSpecifierUiForI3fp passes for every file entry it builds.
	 */
	public static final ProductCodeUi PRODUCT_CODE = new ProductCodeUi();
	
	public RegisteredProductUi()
	{
		super();
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException 
	{
		return null;
	}

	@Override
	public ProductCode getProductCode() 
	{
		// Returns a new ProductCodeUi on each call, not the shared PRODUCT_CODE constant above.
		return new ProductCodeUi();
	}

	@Override
	public ProductSetupHandler getSetupHandler() 
	{
		return new ProductSetupHandlerUi();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException 
	{
		return null;
	}
}
