/*
 * Technology code built from a fixed code string. It is auto-added, not installed by setup,
 * supports the Oracle PW path but not the SQL Server one, and does not show historical data.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeSapInterPoint extends TechnologyCode {
    /* code */

    public TechnologyCodeSapInterPoint() {
        super("SI");
    }

    /* methods */

    @Override
    public boolean isAutoAdded() {
        return true;
    }

    @Override
    public boolean isSetupInstall() throws PssInternalException {
        return false;
    }

    @Override
    public boolean isSupportForPwOracle() throws PssInternalException {
        return true;
    }

    @Override
    public boolean isSupportForPwSqlServer() throws PssInternalException {
        // This is the only technology code here that reports no SQL Server PW support.
        return false;
    }

    @Override
    public boolean isShowHistoricalDataSupported() throws PssInternalException {
        return false;
    }

    /**
     * No focal product is given for this technology, and null is returned whatever the proxy is.
     */
    @Override
    public ProductCode getFocalProductCode(final DbProxy dbProxy) throws PssInternalException {
        return null;
    }
}
