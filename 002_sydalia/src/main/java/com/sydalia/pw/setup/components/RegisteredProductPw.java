/*
 * Registers the product with the setup mechanism by exposing its product code, its single
 * component installation type and its setup handler. TYPE_FOCAL is shared state:
 * ProductSetupHandlerPw uses this constant to produce its component and to load parameters.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.pw.setup.components.types.ComponentInstallationTypePwFocal;
import com.sydalia.pw.setup.components.types.ProductCodePw;
import com.sydalia.shared.util.exception.PssInternalException;

// To register this product in the products setup mechanism...
public class RegisteredProductPw extends RegisteredProduct {
	
	/**
	 * One instance is created when the class loads, so getProductCode returns the same object on
	 * every call.
	 */
	public static final ProductCodePw PRODUCT_CODE = new ProductCodePw();
	public static final ComponentInstallationTypePwFocal TYPE_FOCAL = new ComponentInstallationTypePwFocal();
	
	@Override
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * Builds a new collection on each call that contains only TYPE_FOCAL.
	 */
	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		ComponentInstallationTypes ccomponentInstallationTypes = new ComponentInstallationTypes();

		// Add each type of component installation belonging to this product
		ccomponentInstallationTypes.addType(TYPE_FOCAL);
		return ccomponentInstallationTypes;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		return new ProductSetupHandlerPw();
	}

	/**
	 * No technologies are declared, and the result is null rather than an empty TechnologiesCodes.
	 */
	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {

        return null;
	}
}
