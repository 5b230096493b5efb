/*
 * Extends the BA file set for focal components. It takes the parent's list and appends the TPM
 * "i3fp", "ini" and "ui" zips.
 */
package com.sydalia.tpm.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class PackagesSpecifierTpmForI3fp extends PackagesSpecifierTpmForBa
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
    {
        // Starting from super puts the "ba" zip first. The result is four zips in this order: ba,
        // i3fp, ini, ui.
        TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, server);

        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "i3fp"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "ini"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "ui"));

        return files;
    }
}
