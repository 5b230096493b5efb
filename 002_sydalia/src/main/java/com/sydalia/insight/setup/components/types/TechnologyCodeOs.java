/*
 * Declares the "OS" technology code with fixed answers only. Besides the Oracle, SQL Server and
 * historical data flags, it reports itself as part of a template and as STS, and it names a remote
 * monitoring installation code. The database proxy passed to getFocalProductCode is ignored.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeOs extends TechnologyCode
{
    public TechnologyCodeOs()
    {
        super("OS");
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
    public boolean isPartOfTemplate() throws PssInternalException
    {
        return true;
    }

    @Override
    public boolean isSts() throws PssInternalException
    {
        return true;
    }

    @Override
    public InstallationCode getRemoteMonitoringInstallationCode() throws PssInternalException
    {
        // Returns the remote installation code registered for the product, overriding whatever
        // TechnologyCode supplies by default for remote monitoring.
        return RegisteredProductInsight.INSTALLATION_REMOTE;
    }

}
