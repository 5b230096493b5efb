/*
 * Lists the files to send to a server for a TPM focal installation. The list holds the JRE files,
 * TPM's "fp" package in both ForAll and PerFlavor zip form, TPM's DDML file, and three J2EE zips.
 * A new collection is built on each call, filled in the order shown.
 */
package com.sydalia.tpm.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class PackagesSpecifierTpmFocal extends PackagesSpecifier
{
    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException
    {
        TransferredFiles files = new TransferredFiles();

        files.addFiles(new JreFiles(setupProcess, server));

        // TPM's "fp" package is added twice, once as a ForAll zip and once as a PerFlavor zip.
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductTpm.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductTpm.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductTpm.PRODUCT_CODE));

        // The resources, fp and ixp zips are taken under the J2EE product code, not TPM's.
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "resources"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipForAll(server, RegisteredProductJ2ee.PRODUCT_CODE, "ixp"));

        return files;
    }
}
