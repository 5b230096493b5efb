/*
 * Technology code built from a fixed code string. It is auto-added, not installed by setup,
 * supports both the Oracle and SQL Server PW paths, and does not show historical data.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeSmartLink extends TechnologyCode {
    public TechnologyCodeSmartLink() {
        super("TC");
    }

    /* methods */

    @Override
    public boolean isAutoAdded() throws PssInternalException {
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
        return true;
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
