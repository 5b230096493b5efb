/*
 * Defines the storage technology, code ST, as auto-added and not installed by setup. It is
 * supported with both Oracle and SQL Server and does not show historical data.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeStorage extends TechnologyCode {
    public TechnologyCodeStorage() {
        super("ST");
    }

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
    public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException {
        // Callers get null for every proxy, whereas the storage mapping technology derives a
        // product from the proxy environment.
        return null; // never focal on its own...
    }
}
