/*
 * a HarvesterCore that copies whole folders. addFolderTransfer lists matching files in a remote
 * folder, makes sure the local machine has room for their combined size, and adds one simple
 * transfer per file. Stamp file handling is turned off in both constructors, so no stamp names are
 * needed and empty ones are passed.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.Set;

public class HarvesterManager extends HarvesterCore
{
    public HarvesterManager(String uniqueName, DbServer dbServer) throws PssInternalException
    {
        super(uniqueName, dbServer);
        // HarvesterCore reads this flag when deleting remote files and when creating local stamps
        // during harvest.
        m_handleStampFiles = false;
    }

    public HarvesterManager(String uniqueName, String serverName) throws PssInternalException
    {
        super(uniqueName, serverName);
        m_handleStampFiles = false;
    }

    public void addFolderTransfer(String fromFolder, String extension, String toFolder) throws PssInternalException
    {
        FileSet set = new FileSet(m_dbServer);

        set.collectByFolderAndExtension(fromFolder, extension);
        // the check runs before any transfer is added, so a folder that does not fit adds nothing;
        // it covers only this folder's total, not transfers added earlier.
        checkSpace(set.getTotalSize());

        Set<String> files = set.getFiles();

        for (String file : files)
        {
            addSingleFileTransfer(file, fromFolder, toFolder);
        }
    }

    private void addSingleFileTransfer(String file, String fromFolder, String toFolder) throws PssInternalException
    {
        String fromFile = new EnhancedFile(fromFolder + "/" + file).getStandardName(true, false);
        String toFile = new EnhancedFile(toFolder + "/" + file).getStandardName(true, false);
        // source and target use the same file name under their own folders.
        HarvesterTransferDataSimple data = new HarvesterTransferDataSimple(fromFile, "", toFile, "");

        addFileTransfer(data);
    }

    private void checkSpace(long needed) throws PssInternalException
    {
        long myFreeSpace;

        try
        {
            // free space is asked from a FilesHandler at the local bind address and the
            // infrastructure product port, for the current directory ".".
            FilesHandler handler = new FilesHandler(SiteConfigParms.getLocalBindAddress(), new ListenerPortsData().getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()));

            myFreeSpace = handler.freeSpaceBytes(".");
        }
        catch (InfraException ex)
        {
            throw new InfraException(ex, "cannot get local free space");
        }
        // e.g. 400 bytes free and 500 needed throws; equal values pass.
        if (myFreeSpace < needed)
        {
            throw new InfraException(null, "not enough free space on local machine to get files. free space is (" + myFreeSpace + ") required space is (" + needed + ")");
        }
    }
}
