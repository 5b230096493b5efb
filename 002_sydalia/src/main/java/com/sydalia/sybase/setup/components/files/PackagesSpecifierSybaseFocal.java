/*
 * Builds the list of files to transfer for the Sybase focal component on a given server. It starts
 * from the Java runtime files for the setup process and server, then adds the DDML file for the
 * Sybase product. After that come the resources archive common to all platforms, the per-platform
 * shared archive and the per-flavor fp archive.
 */
package com.sydalia.sybase.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PackagesSpecifierSybaseFocal extends PackagesSpecifier
{
  @Override
  public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
  {
    TransferredFiles result = new TransferredFiles();
    
    // addFiles merges a whole group of entries, while addFile below adds one. JreFiles and
    // TransferredFileDdml are the only entries built from the setup process; the archives depend
    // only on the server and the product code.
    result.addFiles(new JreFiles(setupProcess, dbServer));
    
    result.addFile(new TransferredFileDdml(setupProcess, RegisteredProductSybase.PRODUCT_CODE));
    
    result.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductSybase.PRODUCT_CODE, "resources"));
    result.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductSybase.PRODUCT_CODE, "shared"));
    result.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductSybase.PRODUCT_CODE, "fp"));
    
    return result;
  }
}
