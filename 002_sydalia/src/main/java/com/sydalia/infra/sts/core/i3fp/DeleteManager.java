/*
 * Keeps one file of unit ids to delete for each server and subfolder pair, with one manager per
 * pair shared across the process. receiveUnit appends ids one per line. getDeleteUnitsXml reads
 * them back as an XML element that ServerPullTask puts into its pull request, and deleteAllUnits
 * empties the file. Every method that touches the file is synchronized on the manager, and any
 * read failure empties the file before rethrowing.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;
import org.jdom.IllegalDataException;

// keeps the list of unit ids to delete from the specified server
public class DeleteManager 
{
    public static final String UNIQUE_IDS = "unique-ids";

    /**
     * Keyed by server name and subfolder joined by a space; access is serialized by the
     * synchronized getServerManager.
     */
    private static volatile HashMap<String, DeleteManager> m_managers  = new HashMap<String, DeleteManager>();
    
    private String m_deleteFilePath;
    
    private DeleteManager(String serverName, String subFolder) throws PssInternalException
    {
        // For example, server "srv1" and subfolder "IN_SERVERS" give
        // "./infra/sts/delete/IN_SERVERS/srv1", relative to the working directory.
        m_deleteFilePath = new StringBuffer().append("./infra/sts/delete/").append(subFolder).append("/").append(serverName).toString();
        try
        {
            EnhancedFile file = new EnhancedFile(m_deleteFilePath);
            // Parent folders are created first so the file can be written even when the delete
            // folder does not exist yet.
            file.createFoldersForFile();
            file.createWithData("", true);
        }
        catch (Exception e)
        {
            // Any failure is wrapped and thrown, so getServerManager never caches a manager whose
            // file could not be set up.
            throw new InfraException(e, new StringBuffer().append("failed creating delete file ").append(m_deleteFilePath).toString());
        }
    }

    public static synchronized DeleteManager getServerManager(String serverName, String subFolder) throws PssInternalException
    {
        String key = new StringBuffer().append(serverName).append(" ").append(subFolder).toString();
                
        DeleteManager manager = m_managers.get(key);
        if (manager == null)
        {
            manager = new DeleteManager(serverName, subFolder);
            m_managers.put(key, manager);
        }
        return manager;
    }
    
    public synchronized void receiveUnit(String uniqueId) throws PssInternalException
    {
        try
        {
            // Append mode, so ids accumulate across calls until deleteAllUnits runs.
            FileWriter deletedWriter = new FileWriter(m_deleteFilePath, true);
            try
            {
                // One id per line ending in CRLF; readLine in getDeleteUnitsCollection strips the
                // line ending again.
                deletedWriter.write(new StringBuffer().append(uniqueId).append("\r\n").toString());
            }
            finally
            {
                deletedWriter.close();
            }
        }
        catch (IOException e)
        {
            throw new InfraException(e, new StringBuffer().append("failed receiving unit to ").append(m_deleteFilePath).toString());
        }
    }
    
    public synchronized void deleteAllUnits() throws PssInternalException
    {
        try
        {
            EnhancedFile file = new EnhancedFile(m_deleteFilePath);
            file.createFoldersForFile();
            // The file is deleted and recreated empty; folders are ensured again in case they were
            // removed.
            file.delete();
            file.createWithData("");
        }
        catch (Exception e)
        {
            throw new InfraException(e, new StringBuffer().append("failed deleting units in ").append(m_deleteFilePath).toString());
        }
    }
    
    /**
     * Builds <unique-ids> with one <id> child per line, in file order. The file is left as is, so
     * the same ids go out on every pull until deleteAllUnits runs.
     */
    public synchronized Element getDeleteUnitsXml() throws PssInternalException
    {
        Element ids = new Element(UNIQUE_IDS);
        try
        {
            for (String id : getDeleteUnitsCollection())
                ids.addContent(new Element("id").setText(id));
            
            return ids;
        }
        catch (IllegalDataException e)
        {
            // JDOM rejects text containing characters that are illegal in XML. The whole file is
            // emptied, dropping the valid ids too, so the bad id is not read again on every later
            // pull.
            deleteAllUnits();
            throw new InfraException(e, new StringBuffer().append("failed reading units from ").append(m_deleteFilePath).toString());
        }
    }
    
    private Collection<String> getDeleteUnitsCollection() throws PssInternalException
    {
        LinkedList<String> ids = new LinkedList<String>();
        try
        {
            FileReader fileReader = null;
            BufferedReader buffReader = null;
            
            try
            {
                fileReader = new FileReader(m_deleteFilePath);
                buffReader = new BufferedReader(fileReader);
        
                String id;
                while ((id = buffReader.readLine()) != null)
                    ids.add(id);
            }
            finally
            {
                // Closing the BufferedReader also closes the FileReader; the second close covers
                // the case where the reader was opened but wrapping it failed.
                if (buffReader != null)
                    buffReader.close();
                if (fileReader != null)
                    fileReader.close();
            }

            return ids;
        }
        catch (Exception e)
        {
            // Any read failure, such as a missing file, also empties the file before rethrowing.
            deleteAllUnits();
            throw new InfraException(e, new StringBuffer().append("failed reading units from ").append(m_deleteFilePath).toString());
        }
    }
}
