package com.sydalia.foresight.setup.components;

import com.sydalia.foresight.setup.components.types.ComponentInstallationTypeForesightFocal;
import com.sydalia.foresight.setup.components.types.ProductCodeForesight;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductForesight extends RegisteredProduct {
	
	/**
	 * These are shared single instances, created once when the class is initialized. Callers
	 * compare installation types and product codes against them.
	 */
	public static final ProductCode PRODUCT_CODE;

	static {
		PRODUCT_CODE = new ProductCodeForesight();
	}

	public static final ComponentInstallationTypeForesightFocal TYPE_FOCAL;

	static {
		TYPE_FOCAL = new ComponentInstallationTypeForesightFocal();
	}

	/**
	 * Job: This method is used to get product code.
	 * 
	 */
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * Job: This method is used to get component installation type.
	 * 
	 */
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		// Foresight registers exactly one component installation type, the focal type that the
		// setup handler and the report copy rely on.
		ComponentInstallationTypes types = new ComponentInstallationTypes();

		types.addType(TYPE_FOCAL);
		
		return types;
	}

	/**
	 * Job: This method is used to get the setup handler of product.
	 * 
	 */
	public ProductSetupHandler getSetupHandler() {
		return new ProductSetupHandlerForesight();
	}

	/**
	 * Job: This method is used to get the technologies list.
	 * 
	 */
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		// No technology list is provided for this product, so callers receive null.
		return null;
	}
}
