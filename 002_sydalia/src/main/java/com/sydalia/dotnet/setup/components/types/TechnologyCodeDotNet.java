/*
 * Describes the .NET technology, code DN, for the setup core. It names TPM as the focal product,
 * lists the ASP and DNT application codes, returns true from every feature flag it overrides, and
 * points remote monitoring at the .NET remote installation code.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

import java.util.LinkedList;

public class TechnologyCodeDotNet extends TechnologyCode {
    public TechnologyCodeDotNet() {
        super("DN");
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy dbProxy) {
        return RegisteredProductTpm.PRODUCT_CODE;
    }

    @Override
    public LinkedList<ApplicationCode> getValidApplications() {
        // A new list is built on each call, so a caller that changes it does not affect other
        // callers; the order is ASP, then DNT.
        LinkedList<ApplicationCode> list = new LinkedList<>();
        list.add(ApplicationCode.ASP);
        list.add(ApplicationCode.DNT);
        return list;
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
    public boolean isShowHistoricalDataSupported() {
        return true;
    }

    @Override
    public boolean isSmartlinkForEnvironment() {
        return true;
    }

    @Override
    public boolean isSts() {
        return true;
    }

    @Override
    public boolean isTransactionColoring() throws PssInternalException {
        return true;
    }

    @Override
    public boolean isSprOrdering() {
        return true;
    }

    @Override
    public InstallationCode getRemoteMonitoringInstallationCode() throws PssInternalException {
        // The same installation code is passed to the remote collector type's constructor, which
        // ties this technology to that type.
        return RegisteredProductDotNet.INSTALLATION_REMOTE;
    }
}
