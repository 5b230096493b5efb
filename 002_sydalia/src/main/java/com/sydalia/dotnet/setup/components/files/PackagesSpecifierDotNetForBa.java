/*
 * Lists the archives the .NET "ba" package needs on a given server. A zip meant for every platform
 * is always added first. A second, flavor-specific "ba" zip is added only when the server's OS
 * flavor equals the Windows flavor. The i3fp subclass calls this method and appends to its result,
 * so these entries stay at the head of that list.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDotNetForBa extends PackagesSpecifier
{

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        TransferredFiles transferredFiles = new TransferredFiles();

        TransferredFile transferredFileZipForAll = new TransferredFileZipForAll(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ba");
        transferredFiles.addFile(transferredFileZipForAll);

        // On servers of any other flavor, only the shared "ba" zip is returned.
        if (dbServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
        {
            TransferredFile transferredFileZipPerFlavor = new TransferredFileZipPerFlavor(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "ba");
            transferredFiles.addFile(transferredFileZipPerFlavor);
        }
        return transferredFiles;
    }
}
