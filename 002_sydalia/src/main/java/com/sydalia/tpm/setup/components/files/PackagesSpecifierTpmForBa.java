/*
 * Gives the base TPM file set: one ForAll zip under the TPM product code for the "ba" part. The
 * I3fp specifier extends this class and builds on the same list.
 */
package com.sydalia.tpm.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class PackagesSpecifierTpmForBa extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
    {
        TransferredFiles files = new TransferredFiles();

        // Subclasses call this method first and append to the collection it returns, so it must
        // stay a new collection on each call.
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "ba"));

        return files;
    }
}
