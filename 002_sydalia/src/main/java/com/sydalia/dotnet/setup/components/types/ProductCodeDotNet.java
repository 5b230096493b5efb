/*
 * Describes the .NET product, code DN. Its technology is the .NET technology code from
 * RegisteredProductDotNet, its files live under the dotnet folder, and its focal product is the
 * TPM product.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class ProductCodeDotNet extends ProductCode {
    public ProductCodeDotNet() {
        super("DN");
    }

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException {
        return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
    }

    @Override
    public String getProductFolder() throws PssInternalException {
        return "dotnet";
    }

    @Override
    public ProductCode getFocalProduct(DbProxy dbProxy) throws PssInternalException {
        // The proxy argument is ignored, so every proxy gets the same focal product.
        return RegisteredProductTpm.PRODUCT_CODE;
    }
}
