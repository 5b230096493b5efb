/*
 * Extends the ba package list for the i3fp component. It takes the list built by
 * PackagesSpecifierSybaseForBa, including that list's Windows-only per-flavor archives. It then
 * appends the i3fp, ini and replication_i3fp archives, which are common to all platforms.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseForI3fp extends PackagesSpecifierSybaseForBa
{
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
  {
    // Calling the parent first places its ba entries ahead of the three added here and keeps the
    // Windows check in one place.
    TransferredFiles result = super.getFilesForInstallationComponent(setupProcess, dbServer);
    
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "i3fp"));
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "ini"));
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "replication_i3fp"));
    
    return result;
  }
}
