/*
 * Extends the "ba" file list with what the i3fp component needs. It takes the parent's list, which
 * holds the shared "ba" zip plus the flavor zip on Windows. It then appends three zips meant for
 * every platform ("i3fp", "ini", "ui") and one named file that is transferred without extraction.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDotNetForI3fp extends PackagesSpecifierDotNetForBa
{


    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        // Starting from the parent's result keeps the "ba" entries first, and any change to the
        // parent's list also reaches i3fp.
        TransferredFiles transferredFiles = super.getFilesForInstallationComponent(setupProcess, dbServer);

        TransferredFile transferredFileZipForAll2 = new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "i3fp");
        transferredFiles.addFile(transferredFileZipForAll2);
        
        TransferredFile transferredFileZipForAll3 = new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ini");
        transferredFiles.addFile(transferredFileZipForAll3);
        
        TransferredFile transferredFileZipForAll4 = new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ui");
        transferredFiles.addFile(transferredFileZipForAll4);

        TransferredFile transferredFile5 = new TransferredFile(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "deployment_ssl_package_WIN.zip");
        // With extraction off, this zip stays on the target as a file instead of being unpacked.
        transferredFile5.setExtract(false);
        transferredFiles.addFile(transferredFile5);

        
        return transferredFiles;
    }


}
