/*
 * Declares the "VM" technology code, which answers true to isAutoAdded and false to
 * isSetupInstall. It also shares the Oracle, SQL Server and historical data flags used by the
 * other codes in this package.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeVm extends TechnologyCode
{
    public TechnologyCodeVm()
    {
        super("VM");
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
    public boolean isAutoAdded()
    {
        return true;
    }

    @Override
    public boolean isSetupInstall() throws PssInternalException
    {
        return false;
    }

    @Override
    public boolean isShowHistoricalDataSupported()
    {
        return true;
    }

}
