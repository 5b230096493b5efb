/*
 * Declares the "VC" technology code with fixed answers. It is supported for Oracle and SQL Server,
 * shows historical data and reports itself as STS. It refuses tier setting, because
 * isSetTiersAllowed returns false.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeVc extends TechnologyCode
{
    public TechnologyCodeVc()
    {
        super("VC");
    }

    @Override
    public boolean isSupportForPwOracle() throws PssInternalException
    {
        return true;
    }

    @Override
    public boolean isSupportForPwSqlServer() throws PssInternalException
    {
        return true;
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy i_dbProxy)
    {
        return RegisteredProductInsight.PRODUCT_CODE;
    }

    @Override
    public boolean isShowHistoricalDataSupported()
    {
        return true;
    }

    @Override
    public boolean isSts()
    {
        return true;
    }

    @Override
    public boolean isSetTiersAllowed()
    {
        return false;
    }

}
