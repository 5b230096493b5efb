/*
 * Builds the package list for a focal installation. It adds the JreFiles group, then the "fp"
 * package twice (once as a zip shared by all targets, once as a per-flavor zip), then the shared
 * "common" zip, and finally a TransferredFileDdml entry for this product.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierInsightFocal extends PackagesSpecifier {
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer dbFocalServer) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        files.addFiles(new JreFiles(process, dbFocalServer));

        files.addFile(new TransferredFileZipForAll(dbFocalServer, RegisteredProductInsight.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipPerFlavor(dbFocalServer, RegisteredProductInsight.PRODUCT_CODE, "fp"));
        files.addFile(new TransferredFileZipForAll(dbFocalServer, RegisteredProductInsight.PRODUCT_CODE, "common"));
        // Unlike the zips, this entry is constructed only from the SetupProcess and the product
        // code, so the focal server argument is not passed to it.
        files.addFile(new TransferredFileDdml(process, RegisteredProductInsight.PRODUCT_CODE));

        return files;
    }
}
