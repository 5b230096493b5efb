/*
 * Offers two ways to get packages for this product on a technology server. The two-argument
 * override returns the shared and per-platform "ba" zips. The three-argument overload returns a
 * separate set only when productType equals JreFiles.JRE, and that set is built by addJreFiles. No
 * JreFiles group is added anywhere in this class: a JRE request gets the "sdk_shared" and
 * "resources" zips instead.
 */
package com.sydalia.insight.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierInsightForBa extends PackagesSpecifier {
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer dbServerTechnology) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        files.addFile(new TransferredFileZipForAll(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "ba"));
        files.addFile(new TransferredFileZipPerPlatform(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "ba"));

        return files;
    }

    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer dbServerTechnology, String productType) throws PssInternalException {
        TransferredFiles files = null;

        // productType must be non-null because equals is called on it. Any value other than
        // JreFiles.JRE leaves files null, and that null is returned, so callers must handle a null
        // result.
        if (productType.equals(JreFiles.JRE)) {
            files = addJreFiles(dbServerTechnology);
        }

        return files;
    }

    /**
     * Builds a new collection on each call holding two zips shared by all platforms; the process
     * argument of the caller is not needed here.
     */
    private TransferredFiles addJreFiles(DbServer dbServerTechnology) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        files.addFile(new TransferredFileZipForAll(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "sdk_shared"));
        files.addFile(new TransferredFileZipForAll(dbServerTechnology, RegisteredProductInsight.PRODUCT_CODE, "resources"));

        return files;
    }
}
