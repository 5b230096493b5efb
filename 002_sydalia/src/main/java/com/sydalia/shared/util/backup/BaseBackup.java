/*
 * Abstract base joining CanBackup and Recoverable; subclasses supply backupData by path strings
 * and type, and by File objects and zip name.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

abstract class BaseBackup implements CanBackup, Recoverable {

    public abstract boolean backupData(String dirName2Backup, String fullPathRepositoryName, String fileType) throws PssInternalException;

    public abstract boolean backupData(File folder, File backupRepository, String zipFile);

}
