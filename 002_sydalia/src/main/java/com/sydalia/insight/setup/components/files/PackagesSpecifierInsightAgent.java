/*
 * Builds the package list copied to a server for an agent installation. It starts with the runtime
 * group gathered by JreFiles, then adds the product's "resources" and "common" zips shared by all
 * platforms and the "agent" zip chosen per platform. Every entry is tied to the same DbServer
 * passed in. The filled TransferredFiles is returned to the caller of this PackagesSpecifier
 * override.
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

public class PackagesSpecifierInsightAgent extends PackagesSpecifier {
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer dbServerAgent) throws PssInternalException {
        TransferredFiles files = new TransferredFiles();

        files.addFiles(new JreFiles(process, dbServerAgent));

        files.addFile(new TransferredFileZipForAll(dbServerAgent, RegisteredProductInsight.PRODUCT_CODE, "resources"));
        files.addFile(new TransferredFileZipPerPlatform(dbServerAgent, RegisteredProductInsight.PRODUCT_CODE, "agent"));
        files.addFile(new TransferredFileZipForAll(dbServerAgent, RegisteredProductInsight.PRODUCT_CODE, "common"));

        return files;
    }
}
