package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.registry.ReqParameters;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * Zips a folder into timestamped archives and restores the newest archive back over the source
 * folder.
 */
public class BackupService {

    private static Logger m_logger = LogService.loadLoggerUniqueComponent(
            "com.sydalia.shared.util.backup", "IN", "FP", "IN");

    /**
     * The registry source folder is backed up before the registry-specific folder, each under its
     * own file type.
     */
    public void backupRegistry() throws PssInternalException {
        backupRegistryProxy();
        backupRegistryMain();
    }

    public void backupRegistryProxy() throws PssInternalException {
        backupData(
                BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH,
                BackupParameters.DEFAULT_BACKUP_FOLDER,
                BackupParameters.DEFAULT_REGISTRY_FILE_TYPE);
    }

    public void backupRegistryMain() throws PssInternalException {
        backupData(
                BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH,
                BackupParameters.DEFAULT_BACKUP_FOLDER,
                BackupParameters.DEFAULT_REGISTRY_SPECIFIC_FILE_TYPE);
    }

    /**
     * Both registry folders are restored from the same backup folder, told apart only by file type
     * in the archive names.
     */
    public void recoverRegistry() throws PssInternalException {
        recovery(
                BackupParameters.DEFAULT_BACKUP_FOLDER,
                BackupParameters.DEFAULT_REGISTRY_SOURCE_PATH,
                BackupParameters.DEFAULT_REGISTRY_FILE_TYPE);
        recovery(
                BackupParameters.DEFAULT_BACKUP_FOLDER,
                BackupParameters.DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH,
                BackupParameters.DEFAULT_REGISTRY_SPECIFIC_FILE_TYPE);
    }

    /**
     * Here the argument is the folder to zip, not a backup folder, and the zip goes to the default
     * backup folder.
     */
    public void backupDb(String backupFolder) throws PssInternalException{
         backupData(backupFolder,
                    BackupParameters.DEFAULT_BACKUP_FOLDER,
                    BackupParameters.DEFAULT_DB_TYPE);
    }

    /**
     * Compress the selected folder using zip
     *
     * @param sourcePath
     *            dir to backup
     * @param fullPathRepositoryName
     *            the directory which contains the backup files
     * @param fileType fileType
     * @throws PssInternalException
     *             on error
     */
    public void backupData(String sourcePath,
            String fullPathRepositoryName,
            String fileType) throws PssInternalException {
        m_logger.finer("Starting backup process....");
        m_logger.finer("Backuping registry from " + sourcePath + " to "
                + fullPathRepositoryName);
        File folder = new File(sourcePath);

        if (folder.exists() != true) {
            throw new
                    InfraException(null, "BackUp Failed : the requested path "
                    + sourcePath + " for backup doesn't exist.");
        }

        if (folder.isDirectory() != true) {
            throw new
                    InfraException(null,
                    "BackUp Failed : the requested path for backup is not a directory");
        }

        if (folder.canRead() != true) {
            throw new
                    InfraException(null,
                    "BackUp Failed : the requested path for backup has no "
                    + "read permissions");
        }

        File backupRepository = new File(fullPathRepositoryName);

        if (backupRepository.exists() != true) {
            throw new
                    InfraException(null,
                    "BackUp Failed : the requested path "
                    + fullPathRepositoryName
                    + " doesn't exist.existing backup process.");
        }

        if (backupRepository.isDirectory() != true) {
            throw new
                    InfraException(null,
                    "BackUp Failed : the backup repository for backup is not a directory");
        }

        if (backupRepository.canWrite() != true) {
            throw new
                    InfraException(null,
                    "BackUp Failed : the requested path for backup can not be read");
        }

        // delete the old files in the backup directory
        try {
            // Pruning runs before the new zip is written, so after this call the folder can
            // briefly hold one file more than the configured limit. A pruning failure is only
            // logged and never stops the backup.
            deleteOldFiles(fullPathRepositoryName, fileType);
        } catch (Exception e) {
            m_logger.finer("Failed to delete old files in " + fullPathRepositoryName);
        }

        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            File dailyBackupRepository = new File(fullPathRepositoryName);
            // The first 10 characters of the timestamp are the date, for example "2024-03-05", so
            // this lists any daily zip already made today.
            File[] dailyBackupRepositoryListOfFiles =
                    dailyBackupRepository.listFiles(new FileNameFilterImplementation(
                    BackupParameters.DAILY_BACKUP_FILE_PREFIX + "_" + fileType + "_" +
                    df.format(new Date()).substring(0, 10)));
            File backupFile; // name of .zip file to create
            // Only the first backup of each day gets the daily prefix, and every later one that
            // day gets the plain prefix. Daily and plain zips are pruned against separate limits.
            if (dailyBackupRepositoryListOfFiles.length == 0) {
                backupFile = new File(fullPathRepositoryName +
                        ReqParameters.getSystemSeparator() +
                        BackupParameters.DAILY_BACKUP_FILE_PREFIX +
                        "_" + fileType + "_" +
                        df.format(new Date()) +
                        BackupParameters.ZIP_FILE_EXTENSION);
            } else {
                backupFile = new File(fullPathRepositoryName +
                        ReqParameters.getSystemSeparator() +
                        BackupParameters.BACKUP_FILE_PREFIX +
                        "_" + fileType + "_" +
                        df.format(new Date()) +
                        BackupParameters.ZIP_FILE_EXTENSION);
            }
            FileOutputStream fos = new FileOutputStream(backupFile);
            // The stream is only closed on success; if compressing throws, the partial zip file
            // and its stream are left behind.
            ZipOutputStream out = new ZipOutputStream(fos);

            m_logger.finer("Starting compresssing...");
            compressFolder(folder, out);
            out.close();
            m_logger.finer("Backup process succeeded." +
                    "cleanning and  exiting backup process.");
        } catch (IOException e) {
            throw new InfraException(e, "Failed to create output zip file");
        }
    }

    /**
     * compress the selected folder and add it to the zip
     * ZipOutputStream
     *
     * @param folder
     *            the directory to compress
     * @param out
     *            zip ZipOutputStream on the current zip file or sub
     *            directory
     * @throws PssInternalException
     *             if error occur.
     */
    public void compressFolder(File folder, ZipOutputStream out)
            throws PssInternalException {
        m_logger.finer("handling " + folder.getPath());
        // An empty folder adds nothing to the zip and only logs, so an empty source folder yields
        // a zip with no entries.
        Collection<File> subFiles = new EnhancedFile(folder.getPath()).listFilesJreBugBypass();

        if (subFiles.size() == 0) {
            // no files to compress stopping compress.
            m_logger.finer("Backup Error: Stopping Compress process."
                    + " the requested path : " + folder.getPath()
                    + " for backup has no files");
            return;
        }

        if (m_logger.isLoggerLevelEnabled(Level.FINEST)){
            String list = "";
            for (File subFile : subFiles) {
                list += subFile.getAbsolutePath() + "\n";
            }

            m_logger.finest("list of files in " + folder + ":\n" + list);

        }

        for(File subFile : subFiles) {
            compressSubFile(out, subFile);
        }
    }

    /**
     * Recurses into directories and skips anything that is not a regular file, is filtered out by
     * extension, or cannot be read.
     */
    public void compressSubFile(ZipOutputStream out, File file) throws InfraException, PssInternalException {
        if (file.isDirectory()) {
            compressFolder(file, out);
            return;
        } else if (file.isFile() == false) {
            return;
        }

        if (isRequired(file.getName()) == false) {
            return;
        }

        if (file.canRead() != true) {
            return;
        }

        try{
            FileInputStream in = new FileInputStream(file);
            // The entry name is the file path as passed in, relative to the working directory, and
            // unZip writes each entry back to that same path.
            ZipEntry entry =
                    new ZipEntry(file.getPath());

            out.putNextEntry(entry);

            byte[] buffer = new byte[BackupParameters.DATA_BLOCK_SIZE];
            int bytes_read;
            while ((bytes_read = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytes_read);
            }

            in.close();
        }catch(Exception e){
            throw new InfraException(e, "compress process failed");
        }
    }

    /**
     * isRequired returns false if file extension should be
     * excluded from backup
     *
     *
     * @param name
     *            the file name
     * @return true if file is required in backup zip file else
     *         false
     */
    private boolean isRequired(String name) {
       
        // Scripts, executables and temp files are kept out of the backup, matched without regard
        // to case.
        if (EnhancedString.lower(name).endsWith(".bat")) {
            return false;
        }

        if (EnhancedString.lower(name).endsWith(".exe")) {
            return false;
        }

        if(EnhancedString.lower(name).endsWith(".vbs")){
            return false;
        }

        if(EnhancedString.lower(name).endsWith(".tmp")){
            return false;
        }

        return true;
    }

    /**
     * Recovery from backup repository directory to the indicated
     * directory
     *
     * @param backupRepositoryDirPath
     *            the directory which contains the backup files
     * @param dirName2Backup
     * 			dir to backup
     * @return true on success
     * @throws PssInternalException
     *             on error
     */
    public boolean recovery(String backupRepositoryDirPath,
            String dirName2Backup, String fileType) throws PssInternalException {
        File tempFile = null;
        String strTmpRegistryFileName = null;
        File backupRepository = new File(backupRepositoryDirPath);

        if (!backupRepository.exists()) {
            m_logger.log(Level.SEVERE, "1000906",
                    "Failed to recover repository files : "
                    + backupRepositoryDirPath
                    + " doesn't exist.can't proceed recovery process.",
                    new Object[]{backupRepositoryDirPath});
            throw new
                    InfraException(null,
                    "Recovery Error : the requested path "
                    + backupRepositoryDirPath
                    + " for recovery doesn't exist");
        }

        if (!backupRepository.isDirectory()) {
            m_logger.finer("Stopping Recovery process...."
                    + "the backup repository : "
                    + backupRepositoryDirPath
                    + " for recovery is not a directory");

            throw new
                    InfraException(null,
                    "Recovery Error : the backup repository for recovery is not a directory");
        }

        if (backupRepository.canRead() != true) {
            m_logger.finer("Stopping Recovery process...."
                    + "the backup repository : "
                    + backupRepositoryDirPath
                    + " for Recovery can not be read");
            throw new
                    InfraException(null,
                    "BackUp Error : the requested path for backup can not be read");
        }
        String TempDirName = backupRepositoryDirPath +
                ReqParameters.getSystemSeparator() +
                BackupParameters.BACKUP_FILE_PREFIX +
                "_" + fileType + "_" +
                BackupParameters.DEFAULT_REGISTRY_TEMP;
        File RegistryTmpDir =
                new File(TempDirName);
        // A temp folder left by an earlier run is removed first, so createNewFile below can
        // succeed.
        if (RegistryTmpDir.exists()) {
            try {
                RegistryUtils.deleteDirContent(RegistryTmpDir);
                RegistryUtils.directoryDeleter(RegistryTmpDir);
            } catch (InfraException re) {
                throw new
                        InfraException(null,
                        "Recovery Error: Failed to delete temp directory content!!");
            }
        }

        File[] backupRepositoryListOfFiles = backupRepository.listFiles(
                new FileNameFilterImplementation(BackupParameters.BACKUP_FILE_PREFIX +
                "_" + fileType + "_2"));
        File[] dailyBackupRepositoryListOfFiles = backupRepository.listFiles(
                new FileNameFilterImplementation(BackupParameters.DAILY_BACKUP_FILE_PREFIX +
                "_" + fileType + "_2"));
        File[] allBackupFiles = new File[backupRepositoryListOfFiles.length
                + dailyBackupRepositoryListOfFiles.length];
        System.arraycopy(backupRepositoryListOfFiles, 0, allBackupFiles, 0,
                backupRepositoryListOfFiles.length);
        System.arraycopy(dailyBackupRepositoryListOfFiles, 0, allBackupFiles,
                backupRepositoryListOfFiles.length, dailyBackupRepositoryListOfFiles.length);
        backupRepositoryListOfFiles = allBackupFiles;
        final String sortFileType = fileType;
        // The timestamp format sorts in date order, so sorting on the timestamp part of the name
        // leaves the newest backup, daily or not, as the last element.
        Arrays.sort(backupRepositoryListOfFiles, new Comparator<File>() {
            public int compare(File first, File second) {
                return backupTimestamp(first, sortFileType).compareTo(
                        backupTimestamp(second, sortFileType));
            }
        });
        int numOfBackupedFiles = backupRepositoryListOfFiles.length;
        if (numOfBackupedFiles == 0) {
            throw new
                    InfraException(null,
                    "backup repository directory is empty. "
                    + "can't continue recovery process");
        }
        strTmpRegistryFileName = backupRepositoryDirPath + ReqParameters.getSystemSeparator() +
                BackupParameters.BACKUP_FILE_PREFIX + "_" + fileType + "_" +
                BackupParameters.DEFAULT_REGISTRY_TEMP +
                ReqParameters.getSystemSeparator() +
                backupRepositoryListOfFiles[numOfBackupedFiles - 1].getName();
        m_logger.fine("1000902", "The last backup file is : " + backupRepositoryListOfFiles[numOfBackupedFiles - 1],
                new Object[]{backupRepositoryListOfFiles[numOfBackupedFiles - 1]});
        /* try to create the registry temporary directory */
        RegistryTmpDir.mkdir();
        if (!RegistryTmpDir.canWrite()) {
            throw new
                    InfraException(null,
                    "fail to write to the registry temporary directory");
        }

        /* try to create the temporary file and copy the */
        /* backuped file to it for recovery the registry */
        try {
            tempFile = new File(strTmpRegistryFileName);
            if (!tempFile.createNewFile()) {
                throw new
                        InfraException(null, "fail to create new registry temporary file");
            }
        } catch (IOException ioe) {
            throw new
                    InfraException(ioe, "Recovery IO Error : File Copy failed");
        }
        EnhancedFile tmpForCopy = new EnhancedFile(backupRepositoryListOfFiles[numOfBackupedFiles - 1].
                    getAbsolutePath());
        tmpForCopy.copyToFile(tempFile.getAbsolutePath());
        /* make a backup before delete the original registry */
        try {
            // If this backup fails, the temp folder is removed and recovery aborts before anything
            // is deleted.
            if (new File(dirName2Backup).exists()) {
                backupData(dirName2Backup, backupRepositoryDirPath, fileType);
            }
        } catch (PssInternalException re) {
            m_logger.log(Level.SEVERE, "1000903", "Failed to backup registry", null, re);
            try {
                RegistryUtils.deleteDirContent(RegistryTmpDir);
                RegistryUtils.directoryDeleter(RegistryTmpDir);
            } catch (Exception e) {
            // This exception is cached because the directory will be
            // deleted later.
            }
            throw new
                    InfraException(re, "Failed to backup registry !!");
        }

        /* try to delete original registry*/
        try {
            // Any path containing "db" is not deleted, so the unzip writes over its existing files
            // instead.
            if (dirName2Backup.indexOf("db") == -1){
                File Dir2Delete = new File(dirName2Backup);
                if (Dir2Delete.exists()){
                    RegistryUtils.directoryDeleter(Dir2Delete);
                }
                Dir2Delete = null;
            }
        } catch (Exception e) {
            m_logger.log(Level.WARNING, "1000904", "Failed to delete "
                    + dirName2Backup + " directory in recovery process",
                    new Object[]{dirName2Backup}, e);
            try {
                RegistryUtils.deleteDirContent(RegistryTmpDir);
            } catch (InfraException re) {
                throw new
                        InfraException(null,
                        "Recovery Error: Failed to delete temp directory content!!");
            }
        }
        // The extracted entries overwrite files at their stored paths, which assumes the working
        // directory is the same as it was at backup time.
        unZip(strTmpRegistryFileName);
        try {
            RegistryUtils.deleteDirContent(RegistryTmpDir);
            RegistryUtils.directoryDeleter(RegistryTmpDir);
        } catch (InfraException re) {
            throw new
                    InfraException(null,
                    "Recovery Error: Failed to delete directory content!!");
        }

        return true;
    }

    /**
     * <p>
     * retrive the zip file @file2UnZip and unzip its entries to their
     * stored paths. the directories of each entry are created under
     * the communication root folder
     * </p>
     * <p>
     * preconditions: the zip file is valid and the working process
     * have privilleges to write to the target directories
     * </p>
     *
     * @param file2UnZip
     *            String represent the zip file that contains all
     *            the files required to recovery the registry
     * @return true is process have succeed
     * @throws PssInternalException
     *             if fails to get entry from zip buackup file
     */
    public boolean unZip(String file2UnZip) throws PssInternalException {
        FileInputStream fis = null; //input object to retrive @file2UnZip content as a stream
        FileOutputStream fos = null; //this object is used to enable creation of none existing
        // files and writing to them
        ZipInputStream source = null; //zip stream to read from @file2UnZip
        BufferedOutputStream targetStream = null; //output buffered stream to be used to construct while
        // fos
        ZipEntry theEntry = null; //contain the current zip file entry
        StringTokenizer strToken = null; //tokenize the entry file name + path, and create the correct
        // directory to the entry file name
        int byteCount = 0; //convinience
        int numOfTokens = 0;
        byte[] buffer = new byte[BackupParameters.DATA_BLOCK_SIZE]; //data block size is 4K defining to speeding
        // up the performance
        String currentPath = null;
        String currentToken = null;


        m_logger.finer(
                "Starting to unzip the registry backuped files to the registry directory.....");
        try {
            fis = new FileInputStream(file2UnZip);
            source = new ZipInputStream(fis);

            while ((theEntry = source.getNextEntry()) != null) {
                //reset variable values
                String fullFileNamePath = theEntry.getName();

                //create the entry file name hiraky route
                strToken = new StringTokenizer(fullFileNamePath, "" +
                        ReqParameters.getSystemSeparator(), false);
                numOfTokens = strToken.countTokens();
                // All tokens except the last, which is the file name, are joined into the parent
                // folder path. For "a/b/c.xml" this gives "a/b/".
                for (int counter = 1; counter < numOfTokens; counter++) {
                    currentToken = strToken.nextToken().concat("" +
                            ReqParameters.getSystemSeparator());
                    if (currentPath == null) {
                        currentPath = currentToken;
                    } else {
                        currentPath = currentPath.concat(currentToken);
                    }
                }
                currentPath = CommunicationRootFolder.getRootFolder() +
                        ReqParameters.getSystemSeparator() + currentPath;
                File path2Build = new File(currentPath);
                if (!path2Build.exists()) {
                    path2Build.mkdirs();
                }
                //reset currentPaht
                currentPath = null;

                //create the file
                File f = new
                        File(fullFileNamePath);
                f.createNewFile();

                //initalizing the target stream for wrighting
                fos = new FileOutputStream(fullFileNamePath);
                targetStream =
                        new BufferedOutputStream(fos, BackupParameters.DATA_BLOCK_SIZE);

                while ((byteCount =
                        source.read(buffer, 0, BackupParameters.DATA_BLOCK_SIZE)) !=
                        -1) {
                    targetStream.write(buffer, 0, byteCount);
                }
                targetStream.flush();
                targetStream.close();
            }
            source.close();
        } catch (IOException e) {
            throw new
                    InfraException(e, "UnZip Error: fail to get file entry from backup zip file !");
        }

        m_logger.finer("Finish and succeed to unzip the registry backuped "
                + "files to the registry directory");
        return true;
    }

    /**
     * Filters on prefix only, so callers add "_" and a type so that, for example, "registry" and
     * "registry_specific" do not overlap.
     */
    public class FileNameFilterImplementation implements FilenameFilter {

        String filePrefix;

        // constructor
        public FileNameFilterImplementation(String iFilePrefix) {
            filePrefix = iFilePrefix;
        }

        public boolean accept(java.io.File pathname, String fileName) {
            if (fileName.startsWith(filePrefix)) {
                return true;
            }
            return false;
        }
    }

    private static String backupTimestamp(File file, String fileType) {
        String name = file.getName();
        String dailyPrefix = BackupParameters.DAILY_BACKUP_FILE_PREFIX + "_" + fileType + "_";
        if (name.startsWith(dailyPrefix)) {
            return name.substring(dailyPrefix.length());
        }
        return name.substring((BackupParameters.BACKUP_FILE_PREFIX + "_" + fileType + "_").length());
    }

    /**
     * delete old files :
     * by default keeps up to 10 backup files and up to 2 daily backup files.
     * the limits are read from the registry when available.
     * @param fullPathRepositoryName
     *            the directory which contains the backup files
     * @return true on success
     * @throws PssInternalException
     *             on error
     */
    private boolean deleteOldFiles(String fullPathRepositoryName, String fileType)
    throws PssInternalException {
        int numOfBackupFiles = 0;
        int numOfDailyBackupFiles = 0;

        File backupRepository = new File(fullPathRepositoryName);

        // These are the defaults, used when the cache.xml settings cannot be read.
        numOfBackupFiles = 10;
        numOfDailyBackupFiles = 2;

        File[] fileList;
        File[] fileDailyList;
        try {

            //get backup cinfigurations from cache.xml

            Element infraBackup = QuickRegistry.getTree("/registry/products/infrastructure/backup/settings/", "./infra/backup/cache.xml");
            if (fileType.equalsIgnoreCase(BackupParameters.DEFAULT_REGISTRY_FILE_TYPE)) {
                numOfBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-backup-registry-files");
                numOfDailyBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-daily-backup-registry-files");
            } else if (fileType.equalsIgnoreCase(BackupParameters.DEFAULT_REGISTRY_SPECIFIC_FILE_TYPE)) {
                numOfBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-backup-registry-specific-files");
                numOfDailyBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-daily-backup-registry-specific-files");
            } else if (fileType.equalsIgnoreCase(BackupParameters.DEFAULT_DB_TYPE)) {
                numOfBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-backup-db-files");
                numOfDailyBackupFiles = XmlUtility.getChildTextAsInteger(infraBackup, "max-daily-backup-db-files");
            }
        } catch (Exception e) {
            m_logger.log(Level.WARNING, "1000905", "unable to retrieve default parameters from registry", null, e);
        }

        fileList = backupRepository.listFiles(
                new FileNameFilterImplementation(BackupParameters.BACKUP_FILE_PREFIX + "_" + fileType + "_2"));

        if (fileList.length > numOfBackupFiles) {
            /* sort the files by thier alpha numbers*/
            /* if we can don't trust the file system */
            /* to save the order of the rows*/
            Arrays.sort(fileList);
            //if number of files is greater than max allowed to back delete old files
            for (int i = 0; i < fileList.length - numOfBackupFiles; i++) {
                if (!(fileList[i].delete())) {
                    m_logger.log(Level.SEVERE, "1000907", "Failed to delete old backup files : "+fileList[i].getName(),
                            new Object[]{fileList[i].getName()});
                }
            }
        }

        fileDailyList = backupRepository.listFiles(
                new FileNameFilterImplementation(BackupParameters.DAILY_BACKUP_FILE_PREFIX + "_" + fileType + "_2"));

        if (fileDailyList.length > numOfDailyBackupFiles) {
            /* sort the files by thier alpha numbers*/
            /* if we can't trust the file system */
            /* to save the order of the rows*/
            Arrays.sort(fileDailyList);
            //if number of files is greater than max allowed to back delete old files
            for (int i = 0; i < fileDailyList.length - numOfDailyBackupFiles; i++) {
                if (!(fileDailyList[i].delete())) {
                    m_logger.log(Level.SEVERE, "1000907", "Failed to delete old daily backup files : "+fileDailyList[i].getName(),
                            new Object[]{fileDailyList[i].getName()});
                }
            }
        }
        return true;
    }
}
