package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;

/**
 * The host of a session as a place to put files: a working folder for auto-discovery, folders,
 * and archives unpacked there.
 */
public interface Machine
{
    /**
     * This is the only method that returns a value. Every method reports failure as ADException.
     */
    public String createAndLoginADWorkingFolder() throws ADException;

    public void deleteADWorkingFolder() throws ADException;

    public void extractFiles(String[] zipFilesName, String targetDir) throws ADException;

    public void createDir(String directory) throws ADException;

    public void changeDir(String directory) throws ADException;
}
