/*
 * Static helpers shared by the support code: wrapping query-result reads in InfraException,
 * merging tables, copying streams, replacing text, checking folders and files, building timestamp
 * text, and zipping a folder tree. Zipping goes from makeZipAndDeleteSource to makeZip and then to
 * addFolderToZip. That method recurses through addFileToZip for every file and subfolder, and file
 * contents are copied with copyStream.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * static support-manager functions that can be shared by all.
 */
public class SupportUtil {

	/**
	 * Turns the retriever's RetrieverException into an InfraException that names the column.
	 */
	public static String getRowColumn(Element result, String columnName) throws PssInternalException {
		try {
			return I3DbQuery.getRowColumn(result, columnName);
		} catch (RetrieverException e) {
			throw new InfraException(e, "cannot get column (" + columnName + ") from query result");
		}
	}

	public static int countAffectedRows(Element result) throws PssInternalException {
		try {
			return I3DbQuery.countAffectedRows(result);
		} catch (RetrieverException e) {
			throw new InfraException(e, "cannot count affected rows");
		}
	}

	// add all keys and values in addTable to toTable.
	public static <MyKey, MyValue> void addHashtable(Hashtable<MyKey, MyValue> toTable,
	                                                 Hashtable<MyKey, MyValue> addTable) {

		// Keys already in toTable are overwritten by the values from addTable.
		Iterator<MyKey> iter = addTable.keySet().iterator();
		while (iter.hasNext()) {
			MyKey key = iter.next();
			toTable.put(key, addTable.get(key));
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. Each stream is closed only when its flag
	 * is set, so a caller can keep writing to target, as the zip code does.
	 */
	public static void copyStream(OutputStream target,
	                              InputStream source,
	                              boolean closeIS,
	                              boolean closeOS) throws PssInternalException {
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = source.read(buffer)) != -1) {
				target.write(buffer, 0, n);
			}
			if (closeIS) {
				source.close();
			}

			if (closeOS) {
				target.close();
			}
		} catch (IOException e) {
			throw new InfraException(e, "error copying streams");
		}
	}

	// replace all search instances in str with replace instances.
	public static String replaceText(String str, String search, String replace) {

		int pos;
		int from = 0;

		// continue after the inserted text so a replace containing search is not replaced again
		while ((pos = str.indexOf(search, from)) != -1) {
			str = str.substring(0, pos) +
				  replace +
				  str.substring(pos + search.length());
			// Searching resumes after the inserted text, so replacing "." with ".." in "a.b" gives
			// "a..b" instead of matching the new dots again.
			from = pos + replace.length();
		}

		return str;
	}

	public static void recurseMakeDir(String folder) throws PssInternalException {

		new EnhancedFile(folder).createFoldersForFile();

		File file = new File(folder);
		if (file.exists()) {
			return;
		}
		// If mkdirs fails but the folder exists by now, something else created it in the meantime,
		// and that counts as success.
		if (!file.mkdirs()) {
			// may have been created meanwhile
			if (file.exists()) {
				return;
			}
			throw new InfraException(null, "cannot create folder(" + folder + ")");
		}
	}

	public static void createFolderForFile(String file) throws PssInternalException {
		// Takes the part before the last slash, e.g. "a/b/c.txt" gives "a/b", and creates that
		// folder.
		String folder = file.substring(0, file.lastIndexOf("/"));
		recurseMakeDir(folder);
	}

	// check a file can be written
	public static void checkFile(String toFile) throws PssInternalException {
		SupportLogger.finer("checking file:" + toFile);
		// Writing a file and then deleting it shows that the path can be written; a failure
		// surfaces as the writer's exception.
		new EnhancedFile(toFile).createWithTimestampData();
		new File(toFile).delete();
	}

	// returns a string of the current timestamp in a system date format.
	public static String getTimestampString() {

		// Dashes, colons, spaces and dots become underscores, so the text can be used inside a
		// file name.
		String date = PsDateFormat.format(System.currentTimeMillis());
		date = date.replace('-', '_');
		date = date.replace(':', '_');
		date = date.replace(' ', '_');
		date = date.replace('.', '_');
		return date;
	}

	// add a folder and its contents to a zip file.
	private static void addFolderToZip(ZipOutputStream Zout, File folder, String fileZipPath) throws PssInternalException {
		File[] files = folder.listFiles();

		// listFiles returns null for something that is not a folder or on an I/O error, and then
		// nothing is added.
		if (files == null) {
			return;
		}

		for (int currentFileIndex = 0; currentFileIndex < files.length; currentFileIndex++) {
			File currentFile = files[currentFileIndex];
			addFileToZip(Zout, currentFile, fileZipPath);
		}

	}

	private static void copyFileToStream(File file, OutputStream out) throws PssInternalException {
		FileInputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new InfraException(e, "cannot get file (" + file.getName() + ")");
		}
		// The file's input stream is closed, but the zip stream stays open for the next entry.
		copyStream(out, in, true, false);
	}

	// add a file, or a folder recursively, to a zip file under fileZipPath.
	private static void addFileToZip(ZipOutputStream Zout, File file, String fileZipPath) throws PssInternalException {
		// Folders get no entry of their own, only their files, so an empty folder leaves nothing
		// in the zip; the path grows by the folder name and a slash.
		if (file.isDirectory()) {
			addFolderToZip(Zout, file, fileZipPath + file.getName() + "/");
			return;
		}

		// E.g. file "log.txt" in folder "srv1" under "./" becomes entry "./srv1/log.txt", stamped
		// with the file's modification time.
		String zipEntryName = fileZipPath + file.getName();
		ZipEntry entry = new ZipEntry(zipEntryName);
		entry.setTime(file.lastModified());
		try {
			Zout.putNextEntry(entry);
		} catch (IOException e) {
			throw new InfraException(e, "cannot write zipentry for file (" + file.getName() + ")");
		}

		try {
			copyFileToStream(file, Zout);
		} catch (InfraException e) {
			throw new InfraException(e, "error while adding file(" + file.getPath() + ") to zip file");
		}
	}

	private static void addFolderToZip(ZipOutputStream Zout, String sourceFolder) throws PssInternalException {
		File folder = new File(sourceFolder);
		addFolderToZip(Zout, folder, "./");
	}

	// zip a folder and delete its parent folder.
	// @param zipName - path to a zip file.
	// @param sourceFolder - path to a folder in file system.
	public static void makeZipAndDeleteSource(String zipName, String sourceFolder) throws PssInternalException {
		SupportLogger.fine("creating zip for folder " + sourceFolder);
		makeZip(zipName, sourceFolder);
		// Deletes the parent of sourceFolder, not only the folder itself. With "<base>/servers"
		// the whole "<base>" is removed, as in SupportManager, where the zip sits beside it.
		int lastSlash = sourceFolder.lastIndexOf('/');
		SupportLogger.fine("removing folder " + sourceFolder);
		new LocalFilesUtility().deleteFileRecursive(sourceFolder.substring(0, lastSlash));
	}

	// @param sourceFolder - path to a folder in file system.
	private static void makeZip(String zipName, String sourceFolder) throws PssInternalException {
		ZipOutputStream Zout;
		try {
			Zout = new ZipOutputStream(new FileOutputStream(zipName));
		} catch (IOException e) {
			throw new InfraException(e, "cannot create zip file(" + zipName + ")");
		}
		try {
			addFolderToZip(Zout, sourceFolder);
			try {
				Zout.close();
			} catch (IOException e2) {
				throw new InfraException(e2, "Error in closing zip " + zipName);
			}

		} catch (InfraException e) {
			// On an InfraException the stream is still closed, a failure to close is only logged,
			// and the first error is rethrown.
			SupportLogger.fine(e, "Error in adding folder " + sourceFolder + " to zip " + zipName);
			try {
				Zout.close();
			} catch (IOException e2) {
				SupportLogger.fine(e2, "Error in closing zip " + zipName);
			}
			throw e;
		}
	}

}
