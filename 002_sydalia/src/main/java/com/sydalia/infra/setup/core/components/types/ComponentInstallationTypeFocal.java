/*
 * Base for types whose installation code is fixed to InstallationCode.FOCAL, so subclasses give
 * only the product code. A server counts as valid when JreFiles.isStandardJreAgentSupported
 * accepts it with the flag true.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class ComponentInstallationTypeFocal extends ComponentInstallationTypeUnique
{
    public ComponentInstallationTypeFocal(ProductCode productCode)
    {
        super(productCode, InstallationCode.FOCAL);
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        return JreFiles.isStandardJreAgentSupported(dbServer, true);
    }
}
