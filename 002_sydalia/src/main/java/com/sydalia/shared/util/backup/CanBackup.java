package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Backs a folder up into a repository, as files of the given type.
 */
interface CanBackup {

    /**
     * Package-private, so only classes of the backup package can implement it.
     */
    public boolean backupData(String dirName2Backup, String fullPathRepositoryName, String fileType) throws PssInternalException;
}
