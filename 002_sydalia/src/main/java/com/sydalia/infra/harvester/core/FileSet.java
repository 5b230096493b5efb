/*
 * collects, from one folder on a server, the names of plain files with a given ending and the sum
 * of their sizes, working from the listing FilesHandler returns for that server. Callers read the
 * names and total afterwards.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileSet
{
    private DbServer m_dbServer;
    private HashSet<String> m_files;
    /**
     * running total of getSize over every accepted file; a name seen in two calls is counted twice
     * here but kept once in m_files.
     */
    private long m_size;

    public FileSet(DbServer dbServer)
    {
        m_files = new HashSet<String>();

        m_size = 0;
        m_dbServer = dbServer;
    }

    public void collectByFolderAndExtension(String folder, String extension) throws PssInternalException
    {
        Map<String, FileInfo> files;

        try
        {
            files = new FilesHandler(m_dbServer).listFiles(folder).getMapFiles();
        }
        catch (InfraException ex)
        {
            throw new InfraException(ex, "cannot get file list from server(" + m_dbServer.getName() + ")");
        }
        for (String name : files.keySet())
        {
            FileInfo info = files.get(name);

            collectFileByExtension(folder, info, extension);
        }
    }

    private void collectFileByExtension(String folder, FileInfo info, String extension)
    {
        if (info.isDirectory())
        {
            return;
        }
        // only the file name goes through EnhancedString.lower; the extension is compared as
        // given.
        if (!EnhancedString.lower(info.getName()).endsWith(extension))
        {
            return;
        }
        m_size += info.getSize();
        m_files.add(info.getName());
    }

    public long getTotalSize()
    {
        return m_size;
    }

    /**
     * returns the set itself, not a copy.
     */
    public Set<String> getFiles()
    {
        return m_files;
    }
}
