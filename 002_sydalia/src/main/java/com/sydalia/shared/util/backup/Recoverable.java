package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Restores a folder from the backups of a repository.
 */
interface Recoverable {

    /**
     * The repository comes first here, while backupData takes the folder first.
     */
    public boolean recovery(String backupRepositoryDirPath, String dirName2Backup, String fileType) throws PssInternalException;
}
