/*
 * Declares the "OT" technology code, linked to the product's focal code and flagged for Oracle,
 * SQL Server and historical data. It is the only code in these files that limits its valid
 * applications, to a single entry.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class TechnologyCodeOther extends TechnologyCode
{
    public TechnologyCodeOther()
    {
        super("OT");
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy i_dbProxy)
    {
        return RegisteredProductInsight.PRODUCT_CODE;
    }

    @Override
    public LinkedList<ApplicationCode> getValidApplications()
    {
        // A new list is built on each call, so a caller that changes it affects no other caller;
        // it holds exactly one element, ApplicationCode.CTX.
        LinkedList<ApplicationCode> l_app = new LinkedList<ApplicationCode>();
        l_app.add(ApplicationCode.CTX);
        return l_app;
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
