/*
 * Product code for Foresight: code FS, product folder foresight, and a null technology code.
 */
package com.sydalia.foresight.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeForesight extends ProductCode {

	public ProductCodeForesight() {
		super( "FS" );
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		// No technology code is associated with this product.
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException {
		return "foresight";
	}

}
