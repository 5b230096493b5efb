package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A product that RegisteredProducts knows: its code, the technologies and component installation
 * types it brings, and its setup handler.
 */
public abstract class RegisteredProduct {

    /**
     * The code that identifies this product.
     */
    public abstract ProductCode getProductCode();

    /**
     * @return the component installation types of the product, or null
     */
    public abstract ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException;

    /**
     * The handler that carries out this product's setup.
     */
    public abstract ProductSetupHandler getSetupHandler();

    /**
     * @return the technologies of the product, or null
     */
    public abstract TechnologiesCodes getTechnologies() throws PssInternalException;
}
