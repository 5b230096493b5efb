/*
 * Component type that keeps its database data on the way out. setNotMonitored and dbRemove are
 * no-ops, so remove() only runs the subclass's registryRemove, and no pending action items are
 * cleared. Adding still goes through the inherited dbAdd, so records are created.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class ComponentInstallationTypeInterpoint extends ComponentInstallationType
{
    public ComponentInstallationTypeInterpoint(ProductCode productCode, InstallationCode installationCode)
    {
        super(productCode, installationCode);
    }

    @Override
    public void setNotMonitored(DbServer dbServer) throws PssInternalException
    {
        // nothing. dont remove data.
    }

    @Override
    protected void dbRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        // nothing
    }
}
