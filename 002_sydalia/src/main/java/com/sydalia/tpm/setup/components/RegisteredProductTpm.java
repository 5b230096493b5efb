/*
 * Registers TPM as a product with the setup framework. It exposes a shared product code and a
 * single focal installation type, and hands out the handler that supplies TPM's components,
 * entries and files. The two static constants are single shared instances that the handler, the
 * entries and the package specifiers all refer to.
 */
package com.sydalia.tpm.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.types.ComponentInstallationTypeTpmFocal;
import com.sydalia.tpm.setup.components.types.ProductCodeTpm;

public class RegisteredProductTpm extends RegisteredProduct
{
    /**
     * Product code that the package specifiers use to say which product's zips to transfer.
     */
    public final static ProductCodeTpm                   PRODUCT_CODE                        = new ProductCodeTpm();

    public final static ComponentInstallationTypeTpmFocal TYPE_FOCAL                          = new ComponentInstallationTypeTpmFocal();

    @Override
    public ProductCode getProductCode()
    {
        return PRODUCT_CODE;
    }

    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
    {
        // Builds a new collection on each call, holding only the focal type.
        ComponentInstallationTypes types = new ComponentInstallationTypes();

        types.addType(TYPE_FOCAL);

        return types;
    }

    @Override
    public ProductSetupHandler getSetupHandler()
    {
        // Returns a fresh handler on each call; the handler has no fields, so nothing is shared
        // between instances.
        return new ProductSetupHandlerTpm();
    }

    @Override
    public TechnologiesCodes getTechnologies() throws PssInternalException
    {
        // Returns null, so callers must handle a product with no technology codes.
        return null;
    }

}
