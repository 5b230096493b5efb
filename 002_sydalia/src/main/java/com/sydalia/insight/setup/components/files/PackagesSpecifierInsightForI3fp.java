/*
 * Extends the "ba" package list with what this specific setup needs. The parent override supplies
 * the shared and per-platform "ba" zips, and this class appends the "i3fp" and "ini" shared zips
 * plus two raw archives. The three-argument JRE overload is inherited unchanged.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierInsightForI3fp extends PackagesSpecifierInsightForBa {
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer dbServerTechnology) throws PssInternalException {
        // Reuses the collection returned by the parent and appends to it, so the two "ba" zips
        // always come before the entries added here.
        TransferredFiles files = super.getFilesForInstallationComponent(process, dbServerTechnology);

        files.addFile(new TransferredFileZipForAll(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "i3fp"));
        files.addFile(new TransferredFileZipForAll(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "ini"));

        // Both remote archives are built as plain TransferredFile entries by exact file name and
        // flagged with setExtract(false). The Windows and Unix archives are both added whatever
        // the target server's platform is.
        TransferredFile windowsZip = new TransferredFile(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "remote_WIN.zip");
        windowsZip.setExtract(false);
        files.addFile(windowsZip);

        TransferredFile unixZip = new TransferredFile(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "remote_UNIX.zip");
        unixZip.setExtract(false);
        files.addFile(unixZip);

        return files;
    }
}
