/*
 * Defines the product code "IS", giving "insight" as its folder and supplying no technology code
 * of its own.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeInsight extends ProductCode
{
    public ProductCodeInsight()
    {
        super("IS");
    }

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        // Returns null, so callers get no technology code for this product and receive null
        // instead.
        return null;
    }

    @Override
    public String getProductFolder() throws PssInternalException
    {
        return "insight";
    }
}
