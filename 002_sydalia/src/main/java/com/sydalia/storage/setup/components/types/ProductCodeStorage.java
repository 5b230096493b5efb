/*
 * Defines the storage product with code ST. Its technology is storage mapping, its files live in a
 * folder named storage, and its focal product depends on the proxy's database environment.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class ProductCodeStorage extends ProductCode {
    public ProductCodeStorage() {
        super("ST");
    }

    public TechnologyCode getTechnologyCode() throws PssInternalException {
        return RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
    }

    public String getProductFolder() throws PssInternalException {
        return "storage";
    }
    
    public ProductCode getFocalProduct(DbProxy proxy) throws PssInternalException {
        // An Oracle environment gives the Oracle product, and any other proxy, not only a SQL
        // Server one, falls back to the SQL Server product.
        ProxyConfiguration proxyConf = new ProxyConfiguration(proxy);
        if (proxyConf.isOracleEnvironment()) {
            return RegisteredProductOracle.PRODUCT_CODE;
        }
        return RegisteredProductSqlServer.PRODUCT_CODE;
    }
}
