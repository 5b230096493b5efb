/*
 * Declares the "TU" technology code, bound to the product's focal code and flagged for Oracle, SQL
 * Server and historical data. It is the only code in these files whose isPeoplesoft override
 * returns true.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeTuxedo extends TechnologyCode
{
    public TechnologyCodeTuxedo()
    {
        super("TU");
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy i_dbProxy)
    {
        return RegisteredProductInsight.PRODUCT_CODE;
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
    public boolean isShowHistoricalDataSupported()
    {
        return true;
    }

    @Override
    public boolean isPeoplesoft() throws PssInternalException
    {
        return true;
    }

}
