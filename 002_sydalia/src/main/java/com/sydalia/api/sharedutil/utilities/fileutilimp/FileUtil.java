package com.sydalia.api.sharedutil.utilities.fileutilimp;

import com.sydalia.api.dataloader.inputmanagement.SuffixFilenameFilter;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;

/**
 * File system helper methods.
 */
public class FileUtil {

	// matches files of any extension
	private static final String ASTERISK = "*";
	
	private static LocalFilesUtility localFilesUtility = new LocalFilesUtility();

	// A Utility class, not allowed to create instances
	private FileUtil() {}

	/**
	 * Delete the given file. If the file does not exist, return true.
	 * @param   file
	 * @return
	 */
	public static boolean deleteFile(File file){
		boolean result = true;
		if(file.exists()){
			result = file.delete();
		}
		return result;
	}
	
	/**
	 * An overloaded function that gets a file name and deletes the file
	 * 
	 * @param	filename The file to be erased
	 * @return  true on a successful deletion, false otherwise
	 */
	public static boolean deleteFile(final String filename) {
		return deleteFile(new File(filename));
	}

	/**
	 * Delete the given file and its corresponding "pair" file: delete
	 * the corresponding dat file when deleting the tok file, delete
	 * the tok file when deleting the dat file.
	 * 
	 * @param file
	 * @param tokExt
	 * @param datExt
	 * @return
	 */
	public static boolean deleteFilePair(File file, String tokExt, String datExt) {
		// The pair file is worked out before the original is deleted; its name comes only from the
		// original's name.
		File datFile = file.getName().endsWith(datExt)
			? getFileFromTok(file, datExt, tokExt)
			: getFileFromTok(file, tokExt, datExt);
		boolean result = deleteFile(file);
		// If the first delete fails, short-circuiting skips the pair delete and false is returned;
		// a missing file counts as deleted.
		return (result && deleteFile(datFile));
		
	}

	/**
	 * Get the corresponding dat file for the given tok file.
	 * Do it by changing the file name's extension to be the "dat" extension.
	 * 
	 * @param tokFile 
	 * @param tokExt
	 * @param dstExt
	 * @return
	 */
	public static File getFileFromTok(File tokFile, String tokExt, String dstExt) {
		
		String tokFileName = tokFile.getName();
		String newFileName = new StringBuffer()
		.append(tokFileName.substring(0, tokFileName.length() - tokExt.length()))
		.append(dstExt)
		.toString();
		return new File(tokFile.getParent(), newFileName);
	}

	/**
	 * Check if a file exists.
	 * 
	 * @param	filePath
	 * @return	true if the file exists and accessible, false otherwise.
	 */
	public static boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Empties the files in a directory.
	 * @param directoryName The directory to work up on.
	 */
	public static void emptyDirectory(String directoryName) {
		File directory = new File(directoryName);
		File[] dirFiles = directory.listFiles();
		// listFiles returns null for a missing path or a non-directory, so nothing is done.
		if (dirFiles == null) {
			return;
		}
		for (int i=0; i<dirFiles.length; ++i) {
			File currentFile = dirFiles[i];
			// A subdirectory is emptied first because File.delete removes only empty directories;
			// a failed delete is ignored silently.
			if (currentFile.isDirectory()) {
				emptyDirectory(currentFile.getAbsolutePath());
			}
			currentFile.delete();
		}
	}

	/**
	 * Reads a file content and returns it as a string.
	 * @param fileAbsolutePath 
	 * @return The file content.
	 * @throws Exception
	 */
	public static String readFileContentsToString(String fileAbsolutePath) throws Exception {
		FileReader fileReader = new FileReader(fileAbsolutePath);
		BufferedReader buffReader = new BufferedReader(fileReader);
		StringBuffer sbf = new StringBuffer();
		String readStr;
		// readLine strips line terminators, and every line gets "\n" back, so the result always
		// ends with a newline when the file is not empty.
		while ((readStr = buffReader.readLine()) != null) {
			sbf.append(readStr);
			sbf.append("\n");
		}
		buffReader.close();
		fileReader.close();
		return sbf.toString();
	}

	/**
	 * Copy files from "from" directory to "to" directory.
	 * @param fromDirName  directory name to copy files from
	 * @param toDirName    directory name to copy files to
	 */
	public static void copyFiles(String fromDirName, String toDirName)
	throws PssInternalException {
		File fromDir = new File(fromDirName);
		File[] fromDirFiles = fromDir.listFiles();
		if (fromDirFiles == null) {
			return;
		}
		for (int i = 0; i < fromDirFiles.length; i++) {
			String fromFileAbsoluteName = fromDirFiles[i].getAbsolutePath();
			String fromFileName = fromDirFiles[i].getName();
			String destinationFileName = new StringBuffer()
			.append(toDirName)
			.append(File.separator)
			.append(fromFileName)
			.toString();
			// Copy the file
			LocalFilesUtility fileUtil = new LocalFilesUtility();
			fileUtil.copyFile(fromFileAbsoluteName, destinationFileName);
		}
	}

	/**
	 * Writes a string to a file.
	 * @param str                   String to write to file
	 * @param fileAbsolutePath      The absolute to write to
	 * @throws Exception            In case of file writing exception
	 */
	public static void writeSingleStringFile(String str, String fileAbsolutePath)
		throws Exception {
		File outputFile = new File(fileAbsolutePath);
		FileOutputStream fos = new FileOutputStream(outputFile);
		// getBytes uses the platform default charset; an existing file is overwritten.
		fos.write(str.getBytes());
		fos.close();
	}

	/**
	 * List files from specified directory with names that begin with a given prefix.
	 * @param dirName            
	 * @param prefix
	 * @return array of matching file objects
	 */
	public static File[] listFilesByNamePrefix(String dirName, String prefix) {

		File dir = new File(dirName);
		PrefixSuffixFilenameFilter filenameFilter = new PrefixSuffixFilenameFilter(prefix, "");
		return dir.listFiles(filenameFilter);
	}

	/**
	 * List files from specified directory with names that end with a given suffix.
	 * @param dirName
	 * @param suffix
	 * @return
	 */
	public static File[] listFilesByNameSuffix(String dirName, String suffix) {

		File dir = new File(dirName);
		SuffixFilenameFilter filenameFilter = new SuffixFilenameFilter(suffix);

		return dir.listFiles(filenameFilter);
	}

	/**
	 * List files from specified directory with names that begin with a given prefix
	 * and end with a given suffix.
	 * @param dirName
	 * @param prefix
	 * @param suffix
	 * @return
	 */
	public static File[] listFilesByNamePrefixSuffix(
		String dirName, 
		String prefix,
		String suffix
	) {
		File dir = new File(dirName);
		PrefixSuffixFilenameFilter filenameFilter =
			new PrefixSuffixFilenameFilter(prefix, suffix);

		return dir.listFiles(filenameFilter);
	}

	/**
	 * Return the absolute name of the first file that begins with the given prefix.
	 * @param	dirName
	 * @param	prefix
	 * @return	String 
	 */
	public static String getFirstFileNameByPrefix(String dirName, String prefix) {
		File[] files = listFilesByNamePrefix(dirName, prefix);
		// listFiles returns null for a missing directory, and that would throw
		// NullPointerException here; the "first" file follows listing order, not name order.
		if (files.length > 0) {
			return files[0].getAbsolutePath();
		}
		return null;
	}

	/**
	 * Copy the file which is represented by fromFilename
	 * to the path which is specified by toFilename.
	 * @param fromFilename
	 * @param toFilename
	 * @throws PssInternalException
	 */
	public static void copyFile(String fromFilename, String toFilename)
	throws PssInternalException {
		
		localFilesUtility.copyFile(fromFilename, toFilename);
	}

	/**
	 * Get a file name without its full path
	 * @param absoluteFileName
	 * @return  The relative name of the given file.
	 */
	public static String getRelativeFileName(String absoluteFileName) {
		return
			absoluteFileName.substring(
				absoluteFileName.lastIndexOf(File.separator) + 1, 
				absoluteFileName.length()
			);
	}

	/**
	 *  Get files which are in a given directory and end with the given
	 *  extension ("*" returns all files).
	 *  If the directory does not exist, return an empty array.
	 */
	public static File[] getAllDirectoryFilesByExtension(String dirPath, String fileExtension) {
		File[] resultFiles = new File[0];
		File dir = new File(dirPath);
		if (dir.exists()) {
			// The extension is matched by suffix only; "*" is the only wildcard.
			if (fileExtension.equals(ASTERISK)) {
				resultFiles = dir.listFiles();
			} else {
				resultFiles = listFilesByNameSuffix(dirPath, fileExtension);
			}
		}
		return resultFiles;
	}
	
	/**
	 * Sums the file sizes for the files in a given directory.
	 * @param dirPath An existing non empty directory.
	 * @return The size of the files (in bytes).
	 */
	public static long getDirectoryTotalSizeInBytes(String dirPath) {
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			File[] dirFiles = dir.listFiles();
			long totalDirSize = 0;
			// iterate all files in the directory
			for (int i=0; i<dirFiles.length; ++i) {
				totalDirSize += dirFiles[i].length();
			}	
			return totalDirSize;
		} else {
			throw new ApiRTException(
				new StringBuffer()
				.append("Illegal directory name: ")
				.append(dirPath)
				.toString());
		}
	}
	
	/**
	 * Counts the number of files in a given directory.
	 * @param dirPath An existing directory.
	 * @return The number of files in the directory. 
	 */
	public static long getDirectoryFilesNumber(String dirPath) {
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			String[] dirFiles = dir.list();
			return dirFiles.length;
		} else {
			throw new ApiRTException(
				new StringBuffer()
				.append("Illegal directory name: ")
				.append(dirPath)
				.toString());
		}
	}
	
	/**
	 * Checks if a directory limits reaches maximum capacity. 
	 * @param dirPath    An existing directory.
	 * @param maxFiles   A maximum files directory can contain.
	 * @param maxDirSize A maximum size directory can consume.
	 * @return <code>true</code> if the directory files or its total size exceed a limit,
	 *         otherwise <code>false</code>.
	 */
	public static boolean isDirectoryReachMaxCapacity(
		String dirPath, 
		long maxFiles, 
		long maxDirSize
	) {
		// If the directory files exceed a limit, return true
		if (maxFiles > 0 && getDirectoryFilesNumber(dirPath) > maxFiles) {
			return true;
		} 
		// If the directory size exceed a limit, return true
		if (maxDirSize > 0 && getDirectoryTotalSizeInBytes(dirPath) > maxDirSize) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tries to free space in a directory which full capacity has been reached, 
	 * according to a given limits.
	 * @param dirPath    An existing directory.
	 * @param errorFileExt   
	 * @param maxFiles   A maximum files directory can contain.
	 * @param maxDirSize A maximum size directory can consume.
	 * @return true if the handling succeeded, false otherwise (operation failed
	 * 		   or no files to delete)
	 */
	public static boolean handleDirectoryOutOfCapacity(
		String dirPath, 
		String errorFileExt,
		long maxFiles, 
		long maxDirSize
	) {
		Logger.warning("9070001", dirPath);				
		File dir = new File(dirPath);
		File[] errorFiles = dir.listFiles(new SuffixFilenameFilter(errorFileExt));
		// listFiles returns null for a missing directory, which would throw NullPointerException
		// here.
		int errorFilesNumber = errorFiles.length;
		// sort files by their last modification time.
		Arrays.sort(errorFiles, new FileByTimeComparator());
		// Starts at -1 so the pre-increment check points at index 0 first; the loop deletes oldest
		// first, one file at a time, until the directory drops under its limits. If every matching
		// file is deleted and the limit is still reached, false is returned.
		int fileCounter = -1;
		do {
			// All files in the directory were deleted, directory can't be emptied
			if (++fileCounter == errorFilesNumber) {
				return false;
			}
			Logger.info("9070002", errorFiles[fileCounter].getName());
			boolean deleteStatus = errorFiles[fileCounter].delete();
			
			// The delete operation failed, we will not try to continue and delete more files.
			if (!deleteStatus) {
				Logger.info("9070003", errorFiles[fileCounter].getName());
				return false;
			}
		}
		// Check if the directory freed enough space
		while (isDirectoryReachMaxCapacity(dirPath, maxFiles, maxDirSize));

		return true;
	}
}
