/*
 * Product code "WW" for the web product, linked to the web technology code and to the "www"
 * product folder.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class ProductCodeWeb extends ProductCode {

	public ProductCodeWeb() {
		super("WW");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	@Override
	public String getProductFolder() throws PssInternalException {
		// The folder name is a fixed string and differs from the "WW" product code.
		return "www";
	}

}
