/*
 * Technology code built from a fixed code string. It is auto-added, not installed by setup,
 * supports both the Oracle and SQL Server PW paths, and does not show historical data. It differs
 * from the other technology codes here in choosing a focal product code from the proxy's
 * configuration.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodePeopleSoft extends TechnologyCode {
    public TechnologyCodePeopleSoft() {
        super("PS");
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
        return true;
    }

    @Override
    public boolean isShowHistoricalDataSupported() throws PssInternalException {
        return false;
    }

    @Override
    public ProductCode getFocalProductCode(final DbProxy dbProxy) throws PssInternalException {
        // A new ProxyConfiguration is built from the given proxy on each call. An Oracle
        // environment yields RegisteredProductOracle's code, and any other environment yields
        // RegisteredProductSqlServer's code.
        if (new ProxyConfiguration(dbProxy).isOracleEnvironment()) {
            return RegisteredProductOracle.PRODUCT_CODE; // (under an Oracle environment - use only Oracle connector)
        }
        return RegisteredProductSqlServer.PRODUCT_CODE;
    }
}
