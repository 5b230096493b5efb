/*
 * Lists the archives a .NET collector installation needs. getFilesForInstallationComponent builds
 * a new TransferredFiles, adds two per-platform zips under the .NET product code, "collector" and
 * then "instr", and returns the set.
 */
package com.sydalia.dotnet.setup.components.files;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDotNetCollector extends PackagesSpecifier 
{

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {

        // A new container is built on each call, so entries added here never carry over between
        // calls.
        TransferredFiles transferredFiles = new TransferredFiles();
        
        TransferredFile transferredFileArchives = new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "collector");
        transferredFiles.addFile(transferredFileArchives);
        
        TransferredFile transferredFileArchives2 = new TransferredFileZipPerPlatform(dbServer, RegisteredProductDotNet.PRODUCT_CODE, "instr");
        transferredFiles.addFile(transferredFileArchives2);

        return transferredFiles;
        
    }
    
    
}
