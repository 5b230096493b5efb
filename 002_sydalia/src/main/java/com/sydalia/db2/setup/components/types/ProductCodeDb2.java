/*
 * Declares product code UD, tied to RegisteredProductDb2.TECHNOLOGY_DB2 as its technology code and
 * to db2 as its product folder.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductCodeDb2 extends ProductCode
{
    public ProductCodeDb2()
    {
        super("UD");
    }

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        return RegisteredProductDb2.TECHNOLOGY_DB2;
    }

    @Override
    public String getProductFolder() throws PssInternalException
    {
        // A fixed folder name, not derived from the product code.
        return "db2";
    }
}
