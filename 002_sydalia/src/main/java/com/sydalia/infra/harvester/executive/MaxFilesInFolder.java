/*
 * Holds a folder path, a limit on how many files it may hold, and the data and stamp extensions
 * used there; two instances count as equal when their paths match, whatever their limits or
 * extensions.
 */
package com.sydalia.infra.harvester.executive;

public class MaxFilesInFolder {
    // Members
    // ------------------------------------------------------------------------
    private String m_filePath;
    private int m_maxFiles;
    private String m_dataExtension;
    private String m_stampExtension;

    // Constructors
    // ------------------------------------------------------------------------
    public MaxFilesInFolder(String filePath, int maxFiles, String dataExtension, String stampExtension) {
        m_filePath = filePath;
        m_maxFiles = maxFiles;
        m_dataExtension = dataExtension;
        m_stampExtension =stampExtension;
    }
    public String getFilePath() {
        return m_filePath;
    }
    public int getMaxFiles() {
        return m_maxFiles;
    }
    public String getDataExtension() {
        return m_dataExtension;
    }
    public String getStampExtension() {
        return m_stampExtension;
    }

   /**
    * Equality uses the path alone, so list lookups such as contains or indexOf find an entry by
    * folder.
    */
   public boolean equals(Object comp) {
        MaxFilesInFolder mfif = (MaxFilesInFolder)comp;
        return m_filePath.equals(mfif.getFilePath());
    }

    /**
     * Any hash-based collection calls this and gets the exception, so these objects work only in
     * collections that rely on equals alone.
     */
    public int hashCode() {
        throw new RuntimeException("not supported");
    }

}
