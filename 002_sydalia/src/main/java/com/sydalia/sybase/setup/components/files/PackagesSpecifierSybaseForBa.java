/*
 * Lists the ba and replication_ba packages to transfer to a server for the Sybase ba component.
 * Both are always added as archives common to all platforms. On the Windows flavor, per-flavor
 * archives with the same two names are added too, so the list holds four entries instead of two.
 * PackagesSpecifierSybaseForI3fp builds on this result.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseForBa extends PackagesSpecifier
{
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
  {
    // A fresh list is created on each call, so a subclass calling this method can append to it
    // freely.
    TransferredFiles result = new TransferredFiles();
    
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "ba"));
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "replication_ba"));

    // On Windows the per-flavor packages are transferred as well.
    if (dbServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
    {
      // These use the same package names as the common archives above, so on Windows each package
      // is sent both in its common form and in its flavor-specific form.
      result.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductSybase.PRODUCT_CODE, "ba"));
      result.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductSybase.PRODUCT_CODE, "replication_ba"));    
    }
    
    return result;
  }
}
