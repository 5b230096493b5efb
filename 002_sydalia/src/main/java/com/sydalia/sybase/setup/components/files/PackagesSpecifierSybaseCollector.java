/*
 * Lists the packages to transfer to a database server when installing the Sybase collector
 * component. One resources archive common to all platforms is added, then the shared and collector
 * archives chosen for the server's platform. The setup process argument is not read.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseCollector extends PackagesSpecifier
{
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
  {
    TransferredFiles result = new TransferredFiles();
    
    // All three entries use the same product code, so they differ only in archive kind and package
    // name.
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "resources"));
    result.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));
    result.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSybase.PRODUCT_CODE, "collector"));

    return result;
  }
}
