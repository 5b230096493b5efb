/*
 * Defines the storage mapping technology, code SM, which is supported with Oracle and SQL Server,
 * shows no historical data, and takes its focal product from the proxy's environment.
 * isTechnologySupported accepts exactly the Oracle and SQL Server technologies, the same two that
 * the focal product choice can return.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeStorageMapping extends TechnologyCode {
    public TechnologyCodeStorageMapping() {
        super("SM");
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
    public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException {
        ProxyConfiguration proxyConf = new ProxyConfiguration(dbProxy);
        // Any non-Oracle environment maps to the SQL Server product, the same rule as in
        // ProductCodeStorage.getFocalProduct.
        if (proxyConf.isOracleEnvironment()) {
            return RegisteredProductOracle.PRODUCT_CODE;
        }
        return RegisteredProductSqlServer.PRODUCT_CODE;
    }

    public boolean isTechnologySupported(TechnologyCode technologyCode) throws PssInternalException {
        // The check calls equals on technologyCode, so it must not be null, and every technology
        // other than the two listed returns false.
        if ( technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE) ) {
            return true;
        }
        if ( technologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL) ) {
            return true;
        }
        return false;
    }
}
