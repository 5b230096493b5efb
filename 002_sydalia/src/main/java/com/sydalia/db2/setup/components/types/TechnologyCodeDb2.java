/*
 * Declares technology code UD with fixed capability answers: true for isSupportForPwOracle and
 * isDatabase, false for isSupportForPwSqlServer and isShowHistoricalDataSupported.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeDb2 extends TechnologyCode
{

    public TechnologyCodeDb2()
    {
        super("UD");

    }

    @Override
    public ProductCode getFocalProductCode(DbProxy dbProxy)
    {
        return RegisteredProductDb2.PRODUCT_CODE;
    }

    @Override
    public boolean isSupportForPwOracle() throws PssInternalException
    {
        return true;
    }

    @Override
    public boolean isSupportForPwSqlServer() throws PssInternalException
    {
        return false;
    }

    @Override
    public boolean isShowHistoricalDataSupported() throws PssInternalException
    {
        return false;
    }
    
    @Override
    public boolean isDatabase() throws PssInternalException
    {
        return true;
    }
}
