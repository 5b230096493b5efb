/*
 * Constants that BackupService uses to name, size and place backup archives. An archive name is a
 * prefix, "_", one of the type values, "_", a yyyy-MM-dd-HH-mm-ss timestamp and
 * ZIP_FILE_EXTENSION; the daily prefix marks the first archive written on a given day.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.files.I3Paths;

import java.io.File;

public class BackupParameters {

    public final static String DAILY_BACKUP_FILE_PREFIX = "daily_backup";
    public final static String BACKUP_FILE_PREFIX = "backup";
    public final static String ZIP_FILE_EXTENSION = ".zip";
    /**
     * Byte size of the buffer used for each read and write when zipping and unzipping.
     */
    public final static int DATA_BLOCK_SIZE = 4096;
    public final static String DEFAULT_REGISTRY_TEMP = "temporary";
    /**
     * Each path is put into OS form and ends in a separator, so file names can be appended to it
     * directly.
     */
    public final static String DEFAULT_REGISTRY_SOURCE_PATH = I3Paths
            .toOsFormat("./products/i3fp/registry") + File.separatorChar;
    public final static String DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH = I3Paths
            .toOsFormat("./products/i3fp/main/registry_proxies")
            + File.separatorChar;
    public final static String DEFAULT_EVENTS_DB_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/events") + File.separatorChar + File.separatorChar + "db" + File.separatorChar;
    public final static String DEFAULT_BACKUP_FOLDER = I3Paths
            .toOsFormat("./products/i3fp/backup") + File.separatorChar;
    public final static String DEFAULT_REGISTRY_FILE_TYPE = "registry";
    public final static String DEFAULT_REGISTRY_SPECIFIC_FILE_TYPE = "registry_specific";
    public final static String DEFAULT_DB_TYPE = "db";
}
