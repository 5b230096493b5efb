/*
 * Lists the packages to transfer to a server for the Sybase replication server collector. These
 * are the per-platform replication_collector archive, the replication_resources archive common to
 * all platforms, and the same per-platform shared archive that the plain Sybase collector sends.
 * Only the server and the product code are used to build the entries.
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

public class PackagesSpecifierSybaseReplicationServerCollector extends PackagesSpecifier
{
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
  {
    TransferredFiles result = new TransferredFiles();
    
    // Unlike PackagesSpecifierSybaseCollector, the collector archive comes first and the resources
    // archive is the replication variant.
    result.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSybase.PRODUCT_CODE, "replication_collector"));
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "replication_resources"));
    result.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));

    return result;
  }
}
