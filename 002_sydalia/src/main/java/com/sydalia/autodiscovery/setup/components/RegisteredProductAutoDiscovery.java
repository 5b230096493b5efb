/*
 * Registers auto-discovery as a product with the setup framework. It reports an AD product code
 * and hands out a fresh ProductSetupHandlerAutoDiscovery on each call. It reports null for
 * component installation types and technologies.
 */
package com.sydalia.autodiscovery.setup.components;

import com.sydalia.autodiscovery.setup.components.types.ProductCodeAutoDiscovery;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductAutoDiscovery  extends RegisteredProduct 
{
	/**
	 * Shared static instance; getProductCode below builds a new instance instead of returning this
	 * one.
	 */
	public static final ProductCodeAutoDiscovery PRODUCT_CODE = new ProductCodeAutoDiscovery();

	@Override
	public ProductCode getProductCode()
	{
		return new ProductCodeAutoDiscovery();
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes()
			throws PssInternalException
	{
		return null;
	}

	@Override
	public TechnologiesCodes getTechnologies()
	{
		return null;
	}

    public ProductSetupHandler getSetupHandler() {
        return new ProductSetupHandlerAutoDiscovery();
    }
}
