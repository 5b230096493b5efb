package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The FileUtils class contains helpful methods used for file
 * manipulation.
 *
 */

public class FileUtils {

    /** ZIP_READ_BUFFER - read buffer size used when adding files to a zip */
    private static final int ZIP_READ_BUFFER = 2048;

    /** uniqueNameCounter - sequence appended to generated file names within this process */
    private static final AtomicLong uniqueNameCounter = new AtomicLong();

    /** FILE_NAME_SPECIAL_CHARS - All special character, to be used in regular expression */
    public static final String FILE_NAME_SPECIAL_CHARS = "[\\p{Punct}\\s]";


    /**
     * UniqueFileName generates a filename using a
     * fixed prefix concatenated with a safe form of the thread name and the current timestamp.
     * @return String containing the generated unique filename
     */
    public static String generateUniqueFileName() {
		/* the thread name may contain unsafe chars such as ':' etc, we
		   do not want the file name to contain such character */
        long startTime = System.currentTimeMillis();
        String threadName = Thread.currentThread().getName();
        threadName = getSafeFileName(threadName);

        // The suffix is the full current time in milliseconds followed by a process-wide sequence
        // number, so calls in the same millisecond still give different names.
        return new StringBuffer().append("ad-tmp_").append(threadName).append("_").
                append(startTime).append("_").append(uniqueNameCounter.incrementAndGet()).toString();
    }

	/**
	 * Convert a given string to safe file name.
	 * Using special regular expression char to calculate each special char.
	 * This method can take some time, do not use it on large strings!
	 *
	 * @param   originalName origin string which is used to calculate safe file name
	 * @return  safe file name
	 */
	public static String getSafeFileName(String originalName) {
		// Every punctuation or whitespace character becomes '_', so "main:1 x" becomes "main_1_x";
		// a null name throws NullPointerException.
		return originalName.replaceAll(FileUtils.FILE_NAME_SPECIAL_CHARS, "_");
	}

    /**
     * convertFileToString converts given file into String.
     * @param fileName String containing the relative or full path and file name for the file to get
     * @throws IOException when unable to convert the file into a string
     * @return String containing the file's content
     */
    public static String convertFileToString(String fileName) throws IOException {
        BufferedReader br    = null;

        try {
            int chunkSize = 4096;
            // The file is always decoded as UTF-8, whatever the platform default.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            char[] cbuf   = new char[chunkSize];
            StringBuffer buff = new StringBuffer(chunkSize);

            // A read of 0 would also end the loop, but a blocking reader returns -1 only at end of
            // stream, so the whole file is read.
            for (int  numOfChars = br.read(cbuf, 0, chunkSize); numOfChars > 0;
                        numOfChars = br.read(cbuf, 0, chunkSize)) {

                buff.append(cbuf, 0, numOfChars);
            }

            
            return buff.toString();
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception e) {
                    
                }
            }
            
        }
    } // convertFileToString


    /**
     * writeStringToFile writes the given string to the given file name.
     *
     * @param resultToWrite String to write in the file
     * @param fileName String containing the relative or full path and file name for the file to write to
     * @throws IOException if unable to write the given string to the file
     */
    public static void writeStringToFile(String resultToWrite, String fileName) throws IOException {
        FileWriter fw = null;

        // FileWriter truncates an existing file and encodes with the platform default charset,
        // unlike convertFileToString, which reads UTF-8.
        fw = new FileWriter(fileName);
        fw.write(resultToWrite.toCharArray());
        fw.flush();
        // Close is reached only when write and flush succeed; an IOException from either leaves
        // the writer open.
        fw.close();
    }

	/**
	 * deleteFolder deletes given folder and all the files under it.
	 * @param folderName String containing the relative or full path for the folder to delete
	 */
	public static void deleteFolder(String folderName) {

		File dir = new File(folderName);
		// Children are deleted depth first, because File.delete removes a directory only when it
		// is empty.
		if (dir.isDirectory()) {
			// list returns null when the directory cannot be read, and the loop then throws
			// NullPointerException.
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				deleteFolder(new File(dir, children[i]).getPath());
			}
		}
		// The result of delete is ignored, so a failure to delete leaves the folder in place
		// silently.
		dir.delete();
	}


    /**
     * deleteFile deletes the given file name.
     * @param fileName String containing the relative or full path for the file to delete
     */
    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        // Only regular files are deleted; a directory or missing path is left alone.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }


    /**
     * createFolder creates the given folder struct.
     *
     * @param folderName String containing the relative or full path for the folder to create
     * @return boolean result is true if the folder was created by this call.
     */
	public static boolean createFolder(String folderName) {
		File dir = new File(folderName);

		// mkdirs returns false when the folder already exists, so false does not mean failure.
		return dir.mkdirs();
	}

    /**
     * readFileFromJar reads a file from the jar into the given directory
     *
     * @param fileName String containing the file to read from
     * @param createInDir String containing the directory to put the file in.
     * @return File Containing the file that was read
     * @throws IOException if unable to read the given file.
     */
	public static File readFileFromJar(String fileName, String createInDir) throws IOException {
        InputStream fileIS;
        File file       = null;

        // A null stream means the resource was not found and ends in the IOException below.
        fileIS  = ResourceUtils.getResource(fileName, null);

        if (fileIS != null) {
            Writer tmpWriter = new StringWriter();

            // copy the input stream to the writer
            StringUtils.readInputStreamToWriter(fileIS, tmpWriter);
            // write the data to the file
            String tmpFileName = extractFileNameFromFullPath(fileName);
            String fullFileName = new StringBuffer().append(createInDir).append(File.separator).append(tmpFileName).toString();
            file = new File(fullFileName);
            // The file is created empty first, then overwritten in full by writeStringToFile.
            if (!file.exists()) {
                file.createNewFile();
            }
            writeStringToFile(tmpWriter.toString(), fullFileName);
        }

        // file is non-null only when the resource stream was found, so this check covers the
        // missing-resource case.
        if (file == null) {
            throw new IOException(new StringBuffer().append("unable to load file from jar!").
                             append(" Filename: ").append(fileName).
                             append(" Target dir: ").append(createInDir).toString());
        } else {
            return file;
        }

	}

    /**
     * getPathFromFullPath returns the given path without the filename
     *
     * @param fullFileName String containing the full path and the filename
     * @return String containing the full path without the filename.
     */
	public static String getPathFromFullPath(String fullFileName) {
        String delim = "/";
        // '/' is preferred; '\' is used only when the path has no '/', so "a\b/c" gives "a\b".
        int lastIndexOfDelim  = fullFileName.lastIndexOf(delim);
        String rcPath    = "";

        if (lastIndexOfDelim < 0) {
            delim             = "\\";
            lastIndexOfDelim  = fullFileName.lastIndexOf(delim);

        }

        if (lastIndexOfDelim >= 0) {
            rcPath = fullFileName.substring(0, lastIndexOfDelim);
        }
        return rcPath;
	}

	public static String extractFileNameFromFullPath(String fullFileName) {
        String folders[];

        // Splitting on a separator that ends the path drops trailing empty tokens, so "a/b/"
        // yields "b", while "/" alone yields an empty array and an index exception.
        if (fullFileName.indexOf("/") > -1) {
            folders= fullFileName.split("/");
        } else  if (fullFileName.indexOf("\\") > -1){
            folders= fullFileName.split("\\\\");
        } else {
            folders = new String[] {fullFileName};

        }

        return folders[folders.length - 1];
	}

   /**
     * getFilesInDirectory returns a listing of all files under the directory
     *
     * @param dirName String containing the directory name
     * @return File[] containing the list of all files in the directory or null if the dirName is not a directory.
     */
	public static File[] getFilesInDirectory(String dirName) {
        File nfsDirectory = new File(dirName);
        File files[]          = null;

		if (nfsDirectory.isDirectory()) {
			// listFiles may also return null when the directory cannot be read.
			files = nfsDirectory.listFiles();
		}
        return files;
	}

	/**
	 * getRelativeFolderFromFile gets the relative path folder name from a file name
	 * @param fileName String containing the relative or full path and file name
	 * @return String containing the relative folder that the file is in.
	 */
	public static String getRelativeFolderFromFile(String fileName) {
		String path = "";
		// This tries '\' first, the opposite order of getPathFromFullPath, so mixed paths split at
		// different places.
		int index = fileName.lastIndexOf("\\");
		if (index >= 0) {
			path = fileName.substring(0, index);
		} else {
			index = fileName.lastIndexOf("/");
			if (index >= 0) {
				path = fileName.substring(0, index);
			}
		}
		return path;
	}

    /**
     * getCompactPath return a compact canonical form of the given fileName.
     * The following elements are removed from the path, sym links are not resolved:
     * A single dot ("."), that represents the current directory.
     * A double dot (".."), that represents the parent directory.
     * for Windows based systems change to capital letter the drive letter
     * Replace the slash separator (/) for a backslash (\).
     *
     * The function gets a filename return the canonical path by one of
     * the following formats:
     * For Unix based systems: /<...path...>
     * For Windows based systems: DRIVE_LETTER:\<..path..>
     *
     * @param  fileName - The filename that its compact should be returned.
     * @return The canonical path
     * @throws IOException - in case the file name is invalid
     */
    public static String getCompactPath(String fileName) throws IOException {
        String compactPath = null;
        String filePrefix  = "";
        String fileSeparator = null;
        String fileSeparatorRegex  = null;
        int fileOSType = -1; // 1- unix, 2-Windows

        try {
            filePrefix = getFilePrefix(fileName, true);

            // A path with no prefix is treated as Unix only when it has no backslash; "a\b" and
            // any prefix other than "/" are handled as Windows.
            if (filePrefix.equals("/") || (filePrefix.equals("") && fileName.indexOf("\\") == -1)) {
                fileOSType = 1;
                fileSeparator = "/";
                fileSeparatorRegex = "/";
            } else {
                fileOSType = 2;
                fileSeparator = "\\";
                fileSeparatorRegex = "\\\\";
                // Turns "C:/" into "C:\" so the Windows prefix always ends with a backslash.
                filePrefix = StringUtils.replaceAll(filePrefix, ":/", ":\\");
            }

            String fileWithoutPrefix = fileName.substring(filePrefix.length());

            if (fileOSType == 2) {
                fileWithoutPrefix = StringUtils.replaceAll(fileWithoutPrefix, "/", "\\");
                // On Windows paths everything after the prefix is lower-cased, so "C:\Dir\File"
                // becomes "C:\dir\file".
                fileWithoutPrefix = EnhancedString.lower(fileWithoutPrefix);
            }
            String fileWithoutPrefixTokens[] = fileWithoutPrefix.split(fileSeparatorRegex);

            for (int i=0; i < fileWithoutPrefixTokens.length; i++) {
                if (fileWithoutPrefixTokens[i].equals(".")) {
                    fileWithoutPrefixTokens[i] = null;
                } else if (fileWithoutPrefixTokens[i].equals("..")) {
                    // remove 2 tokens from result. previous to current and current token
                    fileWithoutPrefixTokens[i] = null;
                    int previousTokenIndex;
                    // Walks back to the nearest token not yet removed; with ".." as the first
                    // token, index -1 throws, which the catch below turns into "Invalid filename".
                    for (previousTokenIndex = i-1; (fileWithoutPrefixTokens[previousTokenIndex] == null) && (previousTokenIndex > 0);
                         previousTokenIndex--);
                    // All earlier tokens are already removed, so ".." would go above the root.
                    if (fileWithoutPrefixTokens[previousTokenIndex] == null) {
                        // something wrong, we got all tokens even though we have '..'
                        throw new IOException(new StringBuffer().append("Invalid filename: ").append(fileName).toString());
                    }
                    // handle previous token - set to null
                    fileWithoutPrefixTokens[previousTokenIndex] = null;
                }
            }

            StringBuffer canonicalPathSB = new StringBuffer(filePrefix);
            for (int i=0; i < fileWithoutPrefixTokens.length; i++) {
                if (fileWithoutPrefixTokens[i] != null) {
                    canonicalPathSB.append(fileWithoutPrefixTokens[i]).append(fileSeparator);
                }
            }

            // Drops the final separator; for "/a/./b/../c" the buffer "/a/c/" becomes "/a/c". When
            // no token is left, this removes the last character of the prefix instead.
            compactPath = canonicalPathSB.substring(0, canonicalPathSB.length()-1);
        } catch (Throwable t) {
            throw new IOException(new StringBuffer().append("Invalid filename: ").append(fileName).toString());
        }

        return compactPath;
    } // getCompactPath

    /**
     * getFilePrefix returns the file prefix for the given file.
     *
     * If the file name starts with a slash or a series of slashes (immediately after the drive letter for Windows)
     * then this prefix is considered the file prefix.
     *
     * @param fileName The file name to extract its prefix
     * @param getCanonicalForm whether to return the drive letter in upper case
     * @return String containing the file prefix for the given file.
     */
    public static String getFilePrefix(String fileName, boolean getCanonicalForm) {
        String filePrefix = "";
        if (fileName.startsWith("/")) {
            filePrefix = "/";
        } else if (fileName.startsWith("\\\\")) {
            filePrefix = "\\\\";
        } else {
            // Matches one character, a colon and a slash of either kind, e.g. "c:/x"; the prefix
            // is then the first three characters.
            String driveLetterPrefixRegex = ".:[\\\\/].*";
            if (fileName.matches(driveLetterPrefixRegex)) {
                if (getCanonicalForm) {
                    // Only the drive letter is upper-cased: "c:/x" gives "C:/".
                    filePrefix = new StringBuffer().append(EnhancedString.upper(fileName.substring(0,1))).
                                                append(fileName.substring(1, 3)).toString();
                } else {
                    filePrefix = fileName.substring(0, 3); // for example "C:\"
                }
            }
        }

        return filePrefix;
    } // getFilePrefix

	/**
	 * getPathSeperatorByOs return the current path separator by OS parameter
	 * @param osType String  containing the osType - unix or windows
	 * @return String containing the relative path seperator.
	 */
	public static String getPathSeperatorByOs(String osType) {
		String rcPathSeperator;

		// Any osType other than exactly "unix" is treated as Windows.
		if (osType.equals("unix")) {
			rcPathSeperator = "/";
		} else {
			rcPathSeperator = "\\";
		}

		return rcPathSeperator;
	}

	/**
	 * convertPathByOsType return the path converted by OS type
	 * @param osType String containing the osType - unix or windows
	 * @param path String containing path to be converted
	 * @return String containing the converted path.
	 */
	public static String convertPathByOsType(String osType, String path) {
		String rcPath;

		if (osType.equals("unix")) {
			rcPath = StringUtils.replaceAll(path, "\\", "/");
		} else {
			rcPath = StringUtils.replaceAll(path, "/", "\\");
		}


		return rcPath;
	}


    /**
     * getFilePrefix returns the file prefix for the given file.
     *
     * If the file name starts with a slash or a series of slashes (immediately after the drive letter for Windows)
     * then this prefix is considered the file prefix.
     *
     * @param fileName The file name to extract its prefix
     * @return String containing the file prefix for the given file.
     */
    public static String getFilePrefix(String fileName) {
        String filePrefix = getFilePrefix(fileName, false);

        return filePrefix;
    }

    /**
     * Add all the file's from the folder to a zip file
     *
     * @param zipOutputStream the stream to write to
     * @param fileName String containing either a file in being compressed
     *        or a directory where all file's under the directory will be compressed
     * @throws IOException if unable add file's to zip.
     */
    public static void addFileToZip(ZipOutputStream zipOutputStream, String fileName) throws IOException {
        byte data[]  = new byte[ZIP_READ_BUFFER];
        File f       = new File(fileName);

        if (f.isDirectory()) {
            // list returns null for an unreadable directory, which makes the loop throw
            // NullPointerException.
            String files[] = f.list(new ExcludeEmptyAndLockedFilesFilter());
            // add all subdirectories and files to zip
            for (int i=0; i<files.length; i++) {
                addFileToZip(zipOutputStream, new StringBuffer().append(f.getPath()).append(File.separator).append(files[i]).toString());
            }
        } else {
            BufferedInputStream origin = null;

            try {
                FileInputStream fi = new FileInputStream(fileName);
                origin = new BufferedInputStream(fi, ZIP_READ_BUFFER);
                // The entry name is the path as given, so absolute paths and separators are stored
                // in the zip unchanged.
                ZipEntry entry = new ZipEntry(fileName);
                // The entry is not closed here; the next putNextEntry or closing the stream ends
                // it.
                zipOutputStream.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, ZIP_READ_BUFFER)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
            } finally {
                if (origin != null) {
                    origin.close();
                }
            }
        }
    } //addFileToZip

    /**
     * extractZipToDirectory extracts the given zip file to the given directory
     * @param fileToExtract File containing the name of the zipped file to extract
     * @param fullPathTargetDir String containing the directory to extract the file to.
     * @throws IOException if unable to extract the file.
     */
    public static void extractZipToDirectory(File fileToExtract, String fullPathTargetDir) throws IOException {
        ZipFile zipFile   = null;

        try {
            zipFile = new ZipFile(fileToExtract);
            // Fetch all the zip entries
			Enumeration entries = zipFile.entries();
			ZipEntry entry;
            String entryName   = null;
            String targetEntryDir = null;
            int lastIndexOfPath = -1;

            // Iterate through all of the zip file's entries
            // copy each of the entries to the correct dir and file name under the fullPathTargetDir
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				entryName = entry.getName();
				if (entry.isDirectory()) {
					// Make directory
					resolveZipEntryFile(fullPathTargetDir, entryName).mkdirs();
					continue;
				}

                // workaround to prevent file name and file path with / or \ to not fail unzipping it, we split to dir and file
                lastIndexOfPath = entryName.lastIndexOf("/");
                if (lastIndexOfPath == -1) {
                    lastIndexOfPath = entryName.lastIndexOf("\\");
                }

                if (lastIndexOfPath > -1) {
                	targetEntryDir = entryName.substring(0, lastIndexOfPath);
                    // make sure dir exists
                	resolveZipEntryFile(fullPathTargetDir, targetEntryDir).mkdirs();
                }

                // Every entry path is checked by resolveZipEntryFile before anything is created or
                // written.
                File targetFile = resolveZipEntryFile(fullPathTargetDir, entryName);
                copyInputStream(zipFile.getInputStream(entry),
				                          new BufferedOutputStream(new FileOutputStream(targetFile)));
			}
		} finally {
			if (zipFile != null) {
				try{
                    zipFile.close();
                }
				catch(IOException e){
                    ADLogger.ADTLogger.log(Level.INFO, "1006541", new Object[] {zipFile.getName()}, e);
                }
			}
		}
    }//extractZipToDirectory

    /**
     * Resolves the given zip entry name under the given target directory, making sure
     * the resulting file stays inside that directory.
     */
    private static File resolveZipEntryFile(String fullPathTargetDir, String entryName) throws IOException {
        // Both sides are canonicalised so ".." segments and symbolic links are resolved before the
        // comparison.
        String basePath = new File(fullPathTargetDir + File.separatorChar).getCanonicalPath();
        File target = new File(new StringBuffer().append(fullPathTargetDir).append(File.separatorChar).
                                                  append(entryName).toString());
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as "/tmp/outx" from passing as inside
        // "/tmp/out".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException(new StringBuffer().append("Zip entry is outside of the target directory: ").
                                                     append(entryName).toString());
        }
        return target;
    }


	/**
	 *  copyInputStream copy the given source {@link java.io.InputStream} to the given target {@link java.io.OutputStream}.
     *
	 * @param in InputStream The source input stream
     * @param out OutputStream The target output stream
     * @throws IOException if unable to copy
     */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// Both streams are closed only when copying succeeds; an exception leaves them open.
		while((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
    }

		out.flush();
		// Both streams are closed here, so callers must not reuse them.
		in.close();
		out.close();
	}

}
