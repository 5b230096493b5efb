/*
 * Product code of the infrastructure product, built from a fixed code string.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeInfrastructure extends ProductCode {
    /* code */

    public ProductCodeInfrastructure() {
        super("IN");
    }

    /* methods */

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException {
        // No technology code is tied to this product, so callers receive null.
        return null;
    }

    @Override
    public String getProductFolder() throws PssInternalException {
        // Returns a fixed product folder name that does not depend on the server or the process.
        return "i3fp";
    }
}
