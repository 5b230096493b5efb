/*
 * Declares the "MQ" technology code with fixed answers: it points to the product code held by
 * RegisteredProductInsight and reports support for Oracle, SQL Server and historical data display.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeMq extends TechnologyCode
{
    public TechnologyCodeMq()
    {
        super("MQ");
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

}
