/*
 * Abstract base for product codes. Subclasses supply the product's technology and folder. The
 * shared methods load the matching database record and map a product to its Focal product.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

///////////////////////////////////////////////////////////////////////////////
// Class: ProductCode
//
// Purpose: Base interface for a product code.
//
///////////////////////////////////////////////////////////////////////////////

public abstract class ProductCode extends Code
{
    // CONSTRUCTORS **************************************************************
    protected ProductCode(String stringRepresentation)
    {
        super(stringRepresentation);
    }

    // ABSTRACT METHODS **********************************************************
    /**
     * Returns the product's technology
     * @return the product's technology
     */
    public abstract TechnologyCode getTechnologyCode() throws PssInternalException;

    public abstract String getProductFolder() throws PssInternalException;

    // COMMON METHODS ************************************************************
    public DbProduct getDbProduct() throws PssInternalException
    {
        // Each call delegates to DbProduct.loadByCode with this code; nothing is cached here.
        return DbProduct.loadByCode(this, true);
    }

    // ALTERED ANCESTOR METHODS **************************************************
    protected String getResourceTextPrefix()
    {
        // Empty prefix, the same value InstallationCode returns.
        return "";
    }

    // VIRTUAL METHODS ***********************************************************
    public ProductCode getFocalProduct(DbProxy dbProxy) throws PssInternalException
    {
        // By default a product is its own Focal product and dbProxy is not used; subclasses can
        // override this to resolve a different one.
        return this;
    }
}
