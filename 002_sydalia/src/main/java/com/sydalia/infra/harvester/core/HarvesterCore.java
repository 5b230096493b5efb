package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

import org.jdom.Element;

/**
 * class responsible on getting and deleting files from servers.
 *
 */
public class HarvesterCore
{
    protected DbServer m_dbServer;
    protected boolean m_handleStampFiles = true;
    protected boolean m_joinResultToOneFile = false;
    protected String m_joinedFileName;
    private HashSet<HarvesterTransferDataInterface> m_transfers;
    private String m_uniqueName;
    private boolean m_sendDeleteFilesRequest = true;
    /**
     * The zip-compress-faster flag is passed on to every copy request.
     */
    private boolean m_zipCompressFaster;
    private boolean m_checkAllDone;
    private boolean m_checkServerWasUpgraded = false;

    /**
     * initialize the information needed to harvest from the given dbserver
     */
    public HarvesterCore(String uniqueName, DbServer dbServer) throws PssInternalException
    {
        init(uniqueName, dbServer);
    }

    public HarvesterCore(String uniqueName, String serverName) throws PssInternalException
    {
        // Loading the server by name must not run on the main thread.
        MainThread.verifyNotMainThread();
        init(uniqueName, DbServer.loadByNameIfOnlyOne(serverName, true, false));
    }

    /**
     * initialize the core fields
     *
     * @param dbServer
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    private void init(String uniqueName, DbServer dbServer) throws PssInternalException
    {
        m_transfers = new HashSet<HarvesterTransferDataInterface>();
        m_uniqueName = uniqueName;
        m_dbServer = dbServer;
        m_checkAllDone = true;
        HarvesterLogger.logFine("instance of harvester created for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")");
    }

    /**
     * when set, transfers marked as delete only for non upgraded servers are not copied and get no local stamp file.
     * their remote files are still deleted.
     * @param checkServerWasUpgraded
     */
    public void setCheckServerWasUpgraded(boolean checkServerWasUpgraded)
    {
        m_checkServerWasUpgraded = checkServerWasUpgraded;
    }

    /**
     * return the dbserver of which the files will be harvested
     * @return
     */
    public DbServer getServer()
    {
        return m_dbServer;
    }

    /**
     * the data of all transfers will be appended to the given local file
     */
    public void setAllResultToOneFile(String fileName)
    {
        m_joinResultToOneFile = true;
        m_joinedFileName = fileName;
    }

    public void addFileTransfer(HarvesterTransferDataInterface data)
    {
        m_transfers.add(data);
    }

    public String getDirectUniqueName()
    {
        return m_uniqueName;
    }

    public void setDeleteFiles(boolean deletefiles)
    {
        m_sendDeleteFilesRequest = deletefiles;
    }

    public void setZipCompressFaster(boolean compressFaster)
    {
        m_zipCompressFaster = compressFaster;
    }

    /**
     * set the check-all-done flag passed on to the requests
     * @param checkAllDone
     */
    public void setCheckAllDone(boolean checkAllDone)
    {
        m_checkAllDone = checkAllDone;
    }
    
    /////////////////////////////////////////////////////////////
    //handle getting file and deleting from server
    /////////////////////////////////////////////////////////////
    /**
     * gathers a request for deleting old zip files and a copy request per transfer, and performs them all at once.
     * @param requestor
     * @param requests
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    private void getFiles(HarvesterRequestor requestor, Requests requests) throws PssInternalException
    {
        RequestDeleteOldZipFiles requestNew = new RequestDeleteOldZipFiles();
        requests.append(requestNew);
        for(HarvesterTransferDataInterface dataInterface: m_transfers)
        {
            if(m_checkServerWasUpgraded && (dataInterface instanceof HarvesterTransferDataInterfaceHandleUpgrade))
            {
                HarvesterTransferDataInterfaceHandleUpgrade dataTx = (HarvesterTransferDataInterfaceHandleUpgrade) dataInterface;
                if(dataTx.getNonUpgradedServerDeleteOnly())
                {
                    continue;
                }
            }
            addCopyRequest(requests, dataInterface);
        }
        
        requestor.perform(requests);
    }

    /**
     * When all results are joined, every transfer writes to the same local file in append mode.
     */
    private void addCopyRequest(Requests requests, HarvesterTransferDataInterface dataInterface) throws PssInternalException
    {
        String toFileName;
        if (m_joinResultToOneFile)
        {
            toFileName = m_joinedFileName;
        }
        else
        {
            toFileName = dataInterface.getTargetDataFileName();
        }

        RequestCopyRemoteFile request = new RequestCopyRemoteFile(dataInterface.getSourceDataFileName(), toFileName);

        if (m_joinResultToOneFile)
        {
            request.setAppendToLocalFile(true);
        }
        request.setZipCompressFaster(m_zipCompressFaster);
        requests.append(request);
    }

    /**
     * delete files from target machine.
     *
     * @param requestor
     * @param requests
     * @throws com.sydalia.shared.util.exception.PssInternalException
     */
    private void deleteFiles(HarvesterRequestor requestor, Requests requests) throws PssInternalException
    {
        RequestDeleteMyZipFile requestNew=new RequestDeleteMyZipFile();
        requests.append(requestNew);
        for (HarvesterTransferDataInterface dataInterface : m_transfers)
        {
            String fromData = dataInterface.getSourceDataFileName();
            requests.append(new RequestDeleteRemoteFile(fromData));

            if (m_handleStampFiles)
            {
                String fromStamp = dataInterface.getSourceStampFileName();
                requests.append(new RequestDeleteRemoteFile(fromStamp));
            }
        }
        requestor.perform(requests);
    }

    private void createLocalStampFile(String fileName) throws PssInternalException
    {
        try
        {
            // An empty file is enough; only its existence marks the transfer as received.
            FileOutputStream out = new FileOutputStream(fileName);

            out.close();
        }
        catch (IOException ex)
        {
            throw new InfraException(ex, "cannot create stamp file (" + fileName + ")");
        }
    }

    private void createLocalStampFiles() throws PssInternalException
    {
        for (HarvesterTransferDataInterface dataInterface : m_transfers)
        {
            if(m_checkServerWasUpgraded && (dataInterface instanceof HarvesterTransferDataInterfaceHandleUpgrade))
            {
                HarvesterTransferDataInterfaceHandleUpgrade dataTx = (HarvesterTransferDataInterfaceHandleUpgrade) dataInterface;
                if(dataTx.getNonUpgradedServerDeleteOnly())
                {
                    continue;
                }
            }
            createLocalStampFile(dataInterface.getTargetStampFileName());
        }
    }

    /**
     * harvest will do the following steps:
     *  - send the copy requests to the server and receive the data
     *  - save the list of transfers to a local commit file
     *  - send the delete requests (if enabled) and create the local stamp files (if handled)
     *  - remove the local commit file; if a step fails, the commit file is kept and lists the transfers
     */
    public void harvest() throws PssInternalException
    {
        if (m_transfers.size() == 0)
        {
            return;
        }
        HarvesterRequestor requestor = new HarvesterRequestor(m_dbServer);
        Requests requests=new Requests(m_uniqueName,  m_checkAllDone);
              
        HarvesterLogger.logFine("getting files for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")");

        getFiles(requestor, requests);

        // The same Requests object, with the same id, is reused for the delete step, so its lists
        // must be emptied first or the copy requests would be sent again.
        requests.clear();// making sure no lists are still left
        // The commit file is written after the copy and before any remote delete, so if a delete
        // or stamp step fails, the copied transfers are still listed on disk.
        saveUnCommittedData(requests.getId());
        try
        {
            HarvesterLogger.logFine("deleting files for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")");
            if (m_sendDeleteFilesRequest)
            {
                deleteFiles(requestor, requests);
            }
            if (m_handleStampFiles)
            {
                createLocalStampFiles();
            }
            // Reached only when every step above succeeded; on failure the commit file stays and
            // its name is in the error.
            deleteUnCommittedData(requests.getId());
        }
        catch(Exception ex)
        {
            throw new InfraException(ex, "error during harvesting. some data files might have been lost" +
                    "list of files is listed in file " + getCommitFileName(requests.getId()));
        }
        
        HarvesterLogger.logFine("done for server(" + m_dbServer.getName() + ") unique (" + m_uniqueName + ")");
    }
    private void writeUnCommittedData(PrintStream out) throws PssInternalException
    {
        out.println("<main>");
        out.println("<server>" + m_dbServer.getName() + "</server>");
        out.println("<files>");
        for (HarvesterTransferDataInterface dataInterface : m_transfers)
        {
            try
            {
                Element xml = dataInterface.toXml();
                XmlPrinter printer = new XmlPrinter(xml);
                printer.print(out);
            }
            catch (Exception ex)
            {
                throw new InfraException(ex, "cannot write data to commit data file");
            }
        }
        out.println("</files>");
        out.println("</main>");
    }

    private void saveUnCommittedData(String id) throws PssInternalException
    {
        String fileName = getCommitFileName(id);
        try
        {
            FileOutputStream fout = new FileOutputStream(fileName);
            PrintStream out = new EnhancedOutputStream(fout).getUtf8PrintStream();

            writeUnCommittedData(out);
            // Only the underlying file stream is closed, and only when writing succeeded.
            fout.close();
        }
        catch (Exception ex)
        {
            throw new InfraException(ex, "cannot create commit data file");
        }
    }

    private void deleteUnCommittedData(String id) throws PssInternalException
    {
        String fileName = getCommitFileName(id);
        File f = new File(fileName);

        // The result of delete is ignored, so a commit file that cannot be removed is left behind
        // without an error.
        f.delete();
    }

    private String getCommitFileName(String id) throws PssInternalException
    {
        return "./infra/harvester/lost/" + m_dbServer.getName() + "_" + id + ".xml";
    }
}
