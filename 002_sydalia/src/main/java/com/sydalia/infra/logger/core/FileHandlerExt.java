package com.sydalia.infra.logger.core;

import com.javelin.util.logging.FileHandler;
import com.javelin.util.logging.Level;
import com.javelin.util.logging.LogRecord;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.streams.NoClosingOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Simple file logging <tt>Handler</tt> that simply prints the string of the
 * matched record as a new line to an external file.
 * <p>
 *  
 */
public class FileHandlerExt extends FileHandler {
	private static final String ADD2ZIP_SUFFIX = ".add2zip";
	private static final String PREV_SUFIX = ".prev";
	private static final String ZIP_SUFIX = ".zip";
	private static final String HISTORY = "history";
	private static SimpleDateFormat stDformat = new SimpleDateFormat(
			"yyyy'_'MM'_'dd'_'HH'_'mm'_'ss'_'SSS'_'");
	private static Hashtable logFiles = new Hashtable();
	protected File m_historyfile = null;
	/**
	 * Constructor
	 * 
	 * @param _pattern -
	 *            log file name with a standard pattern name1name2, or
	 *            name1number name2
	 * @throws IOException
	 */
	public FileHandlerExt(String _pattern) throws IOException {
		super(_pattern);
	} // FileHandlerExt

	/**
	 * Constructor
	 * 
	 * @param _pattern -
	 *            log file name with a standard pattern name1name2, or
	 *            name1number name2
	 * @param _limit -
	 *            limit size
	 * @param _count -
	 *            count of files to create
	 * @throws IOException
	 */
	public FileHandlerExt(String _pattern, int _limit, int _count)
			throws IOException {
		super(_pattern, _limit, _count);
	} // FileHandlerExt()

	/**
	 * Constructor
	 */
	public FileHandlerExt() {
		super();
	} // FileHandlerExt()

	/**
	 * init
	 */
	protected void init(String defaultFormatter, Level defaultLevel,
			String defaultPattern, int defaultLimit, int defaultCount) {
		try {
			// Only pattern, limit and count are taken; defaultFormatter and defaultLevel are not
			// applied here.
			pattern = defaultPattern;
			limit = defaultLimit;
			count = defaultCount;
		} // try
		catch (Exception e) {
			// something goes wrong
			e.printStackTrace();
		} // catch
	} // init()

	/**
	 * Allocate file name.
	 * 
	 * @return Allocated string concluded in StringBuffer
	 * @throws Exception
	 */
	protected String allocateFileName() throws Exception {
		StringBuffer nameBuf = new StringBuffer();
		// Only the first %h is replaced, and %t is ignored when %h is present.
		if (pattern.indexOf("%h") >= 0) {
			nameBuf.append(pattern.substring(0, pattern.indexOf("%h")));
			nameBuf.append(System.getProperty("user.home"));
			nameBuf.append(pattern.substring(pattern.indexOf("%h") + 2));
		} // if
		else if (pattern.indexOf("%t") >= 0) {
			nameBuf.append(pattern.substring(0, pattern.indexOf("%t")));
			if (File.separatorChar == '/') {
				nameBuf.append("/var/tmp");
			} // if
			else {
				nameBuf.append("C:/temp");
			} // else
			nameBuf.append(pattern.substring(pattern.indexOf("%t") + 2));
		} // else if
		else {
			nameBuf.append(pattern);
		} // else

		if (limit > 0 && count > 0) {

			// The count index goes before the last dot of the built name. For example,
			// "%h/app.log" with user.home /home/u and countIndex 2 gives /home/u/app2.log.
			if (pattern.lastIndexOf('.') > 0) {
				String string = nameBuf.toString();
				nameBuf = new StringBuffer(string.substring(0, string
						.lastIndexOf('.')));
				nameBuf.append(countIndex);
				nameBuf
						.append(pattern.substring(pattern.lastIndexOf('.')));
			} // if

			else {
				nameBuf.append(countIndex);
			} // else

		} // if

		// The index advances on every call and wraps at count. With count 3 it goes 0, 1, 2, 0;
		// with count 0 it stays 0.
		if (++countIndex >= count) {
			countIndex = 0;
		} // if

		return nameBuf.toString();
	} // allocateFileName()

	/**
	 * Create a new file
	 * 
	 * @return - new file
	 * @throws Exception
	 */
	public File newFile(String myFileName) throws Exception {
		if (myFileName == null) {
			throw new IllegalStateException("File Name is null.");
		} // if

		boolean chmodRequired = false;
		
		// The history folder is fixed on the first call only. Later calls with another name
		// replace the file but keep that folder.
		if (file == null) {
			file = new File(myFileName);
			if (file.getParentFile() != null)
				m_historyfile = new File(file.getParentFile().getPath()
							+ File.separatorChar + HISTORY);		
			else
				m_historyfile = null;
			chmodRequired = true;
		} // if
		else 
			if (!file.getPath().equals(myFileName)) {
				file = new File(myFileName);				
			} //if not equals

		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		} // if
				
		if (handleFileSizeLimit())			
			chmodRequired = true;

		// Failures opening the stream are ignored, and the header is still published.
		try {
			setOutputStream(newOutputStream(file));
			
			if (chmodRequired)
				setFileMode();
		} // try
		catch (Exception ex) {
		} // catch
		publishHead();
		return file;
	} // newFile()

	/**
	 * 
	 * @return - false if the log file does not need to be rotated, otherwise
	 *         true after trying to move the log file to the history zip file
	 */
	private boolean handleFileSizeLimit() {
		
		
		if (limit == 0)
			return false;

		if (file.length() < limit) {			
			return false;			
		}
						
		// Rotation here happens only when count is 0; with count above 0, numbered files are used
		// instead and this returns false.
		if (count != 0) {			
			return false;			
		}
		
		if (m_historyfile != null && !m_historyfile.exists())	
			m_historyfile.mkdirs();

		synchronized (this) {
			// One SafeFile per absolute path is kept in a static table, so all handler instances
			// writing the same log share one lock object.
			SafeFile sf = (SafeFile) logFiles.get(file.getAbsolutePath());
			if (sf == null) {
				sf = new SafeFile(file);
				logFiles.put(file.getAbsolutePath(), sf);
			} // if

			try {
				sf.lock();
				// The SafeFile is passed as the log file itself.
				handleFileSizeLimit(sf, limit);
			} // try 
			catch (Exception exlock) {
			} // catch
			finally {
				sf.unLock();
			} // finally			
		} // sync

		// Returns true even when rotation failed, because errors inside the lock are swallowed;
		// newFile then still chmods the file.
		return true;
	} // handleFileSizeLimit()

	/**
	 * setFileMode()
	 */
	private void setFileMode() {
		try {
			// The file and its folders below the nearest "logs" folder; a file outside one alone.
			File logs = file.getParentFile();
			while (logs != null && !logs.getName().equals("logs"))
				logs = logs.getParentFile();
			File current = file;
			do {
				(new EnhancedFile(current)).chmodToDefault();
				// The loop stops before the logs folder itself, so for /a/logs/x/app.log only
				// app.log and x are changed.
				current = current.getParentFile();
			} while (logs != null && current != null && !current.equals(logs));

		} // try
		catch (Exception e) {
		} // catch
	} // setFileMode()

	/**
	 * Check for file siz limit
	 * 
	 * @param logFile -
	 *            log file
	 * @param sizeLimit -
	 *            file size limit
	 * @throws Exception
	 */
	private void handleFileSizeLimit(File logFile, long sizeLimit)
			throws Exception {
		File parent = logFile.getParentFile();
		File prevFile = new File(logFile.getCanonicalPath() + FileHandlerExt.PREV_SUFIX);
		File prevTempFile = new File(logFile.getCanonicalPath() + FileHandlerExt.ADD2ZIP_SUFFIX);
		// The zip goes into a history folder beside the log, or next to the log when it has no
		// parent folder.
		File zipFile;
		if (parent == null) {
			zipFile = new File(logFile.getCanonicalPath() + ZIP_SUFIX);
		} // if
		else {
			zipFile = new File(parent.getCanonicalPath() + File.separatorChar
					+ HISTORY + File.separatorChar + logFile.getName() + ZIP_SUFIX);
		} // else

		// The .prev left by the last rotation is archived before the current log takes its name,
		// so the zip always holds the generation before the one in .prev.
		addPrevToZip(prevFile, prevTempFile, zipFile);

		// If the log cannot be renamed, it is deleted so writing restarts from an empty file, and
		// the error is still raised.
		if (!logFile.renameTo(prevFile)) {
			logFile.delete();
			throw new InfraException(null, "Cannot delete previous log file  "
					+ logFile.getAbsoluteFile());
		} // if
	} // handleFileSizeLimit()

	/**
	 * addPrevToZip
	 * 
	 * @param prevFile
	 * @param prevTempFile
	 * @param zipFile
	 * @throws InfraException
	 */
	private void addPrevToZip(File prevFile, File prevTempFile, File zipFile)
			throws InfraException {
		try {
			if (prevFile.exists()) {
				// A stale .add2zip from an earlier failed attempt is deleted here, and its content
				// is lost.
				prevTempFile.delete();
				// Renaming first frees the .prev name for the current log before zipping starts.
				if (!prevFile.renameTo(prevTempFile)) {
					throw new InfraException(null, "Cannot remove log file "
							+ prevFile.getAbsolutePath() + "  to "
							+ prevTempFile.getAbsolutePath());
				} // if

				addFileToZip(prevTempFile, zipFile);
				prevTempFile.delete();
			} // if
		} // try
		catch (Throwable e) {
			throw new InfraException(e, "error adding log file("
					+ prevTempFile.getAbsolutePath() + ") to zip file("
					+ zipFile.getAbsolutePath() + ").");
		} // catch
	} // addPrevToZip()

	/**
	 * handleCloseOnError()
	 * 
	 * @param out
	 */
	private void handleCloseOnError(ZipOutputStream out) {
		try {
			if (out != null)
				out.close();
		} // try
		catch (Exception e) {
		} // catch
	} // handleCloseOnError()

	/**
	 * handleCloseOnError()
	 * 
	 * @param in
	 */
	private void handleCloseOnError(FileInputStream in) {
		try {
			if (in != null)
				in.close();
		} // try
		catch (Exception e) {
		} // catch
	} // handleCloseOnError()

	/**
	 * addEntryToZip
	 * 
	 * @param addEntry
	 * @param newZip
	 * @param in
	 * @return
	 * @throws Exception
	 */
	private boolean addEntryToZip(ZipEntry addEntry, ZipOutputStream newZip,
			InputStream in) throws Exception {
		newZip.putNextEntry(addEntry);
		byte[] buffer = new byte[4096];
		int n;
		// Transfer bytes from in to out
		while ((n = in.read(buffer)) != -1) {
			newZip.write(buffer, 0, n);
		} // while

		newZip.closeEntry();
		// The input stream is closed here, so callers must not read it again.
		in.close();

		return true;
	} // addEntryToZip()

	/**
	 * Override the method of parent class by adding a loggable status checking
	 * before the logging is happening.
	 */
	public void publish(LogRecord logRecord) {

		if (!isLoggable(logRecord))
			return;
		super.publish(logRecord);
	} // publish()

	/**
	 * This function adds the file to the zip file as a new entry named with
	 * the current date and time.
	 * 
	 * @param addFile -
	 *            file to add
	 * @param zipFile -
	 *            target zip file
	 * @throws Exception
	 */
	private void addFileToZip(File addFile, File zipFile) throws Exception {

		ZipOutputStream zipOutputStream = null;
		FileInputStream addFileInputStream = null;
		try {
			zipOutputStream = getZipOutputStream(zipFile);
			// The entry name is the timestamp prefix plus the log name without .add2zip, for
			// example yyyy_MM_dd_HH_mm_ss_SSS_app.log.
			String niceName = niceDateTime() + addFile.getName();
			if (niceName.endsWith(ADD2ZIP_SUFFIX)) {
				niceName = niceName.substring(0, niceName.length()
						- FileHandlerExt.ADD2ZIP_SUFFIX.length());
			} // if

			ZipEntry entry = new ZipEntry(niceName);
			entry.setSize(addFile.length());
			entry.setTime(System.currentTimeMillis());
			addFileInputStream = new FileInputStream(addFile);
			addEntryToZip(entry, zipOutputStream, addFileInputStream);

			zipOutputStream.close();
			// When the zip did not exist, the stream wrote straight into it, zip.new does not
			// exist, and this rename does nothing.
			new File(getNewZipFileName(zipFile)).renameTo(zipFile);
			zipOutputStream = null;

		} // try
		catch (FileNotFoundException fe) {
			handleCloseOnError(zipOutputStream);
			handleCloseOnError(addFileInputStream);
			throw fe;
		} // catch
		catch (Exception e) {
			handleCloseOnError(zipOutputStream);
			handleCloseOnError(addFileInputStream);
			throw e;
		} // catch

	} // addFileToZip()

	/**
	 * getZipOutputStream
	 * 
	 * @param zipFile
	 * @return
	 * @throws Exception
	 */
	private ZipOutputStream getZipOutputStream(File zipFile) throws Exception {
		if (!zipFile.exists()) {
			return new ZipOutputStream(new FileOutputStream(zipFile));
		} // if

		// An existing zip is first trimmed, then copied into zip.new. The returned stream is still
		// open on zip.new so the caller can add one more entry.
		deleteEntriesFromZipFile(zipFile);
		return getLastEntryInZip(zipFile);
	} // getZipOutputStream()

	/**
	 * getNewZipFileName
	 * 
	 * @param zipFile
	 * @return
	 */
	private String getNewZipFileName(File zipFile) {
		return zipFile.getAbsolutePath() + ".new";
	} // getNewZipFileName()

	/**
	 * getLastEntryInZip 1. rename .zip to .tmp 2. open new .new zip stream for
	 * writing 3. open the .tmp zip for reading 4. copy all entries into the
	 * new zip 5. delete the .tmp file
	 * 
	 * @param zipFile
	 * @return
	 * @throws Exception
	 */
	private ZipOutputStream getLastEntryInZip(File zipFile) throws Exception {
		File tempFile = getTmpFile(zipFile);

		// The zip is renamed to .tmp before copying, so a failure leaves either the .tmp or the
		// damaged copy rather than a half-written zip.
		if (!zipFile.renameTo(tempFile)) {
			throw new InfraException(null,
					"cannot rename log history file ("
							+ zipFile.getAbsolutePath() + ") to ("
							+ tempFile.getAbsolutePath() + ")");
		} // if

		try {
			String newZipFileName = getNewZipFileName(zipFile);
			ZipFile oldZipFile = openZipFile(tempFile);
			ZipOutputStream newZipOutputStream = new ZipOutputStream(
					new FileOutputStream(newZipFileName));

			Enumeration myenum = oldZipFile.entries();
			ZipEntry entry;
			while (myenum.hasMoreElements()) {
				entry = (ZipEntry) myenum.nextElement();
				addEntryToZip(entry, newZipOutputStream, oldZipFile
						.getInputStream(entry));
			} // while
			oldZipFile.close();
			tempFile.delete();
			return newZipOutputStream;
		} // try
		catch (ZipException ex) {
			System.err.println("Zip file problem:");
			ex.printStackTrace();
			// On a ZipException the .tmp is deleted, so the existing history is lost.
			tempFile.delete();
			throw ex;
		} // catch
	} // getLastEntryInZip()

	/**
	 * deleteEntriesFromZipFile while the zip file size is greater than "limit"
	 * delete one entry.
	 * 
	 * @param zipFile
	 * @throws Exception
	 */
	private void deleteEntriesFromZipFile(File zipFile) throws Exception {
		int tries = 0;
		// The zip size is compared with the same limit as the log. At most 10 oldest entries are
		// dropped per rotation. For example, with limit 1000000 and a zip of 1300000 bytes, first
		// entries are removed until the size is at most 1000000 or 10 are gone.
		while (zipFile.length() > limit && tries < 10) {
			if (!deleteEntryFromZipFile(zipFile))
				return;
			tries++;
		} // while
	} // deleteEntriesFromZipFile()

	/**
	 * deleteEntryFromZipFile - the algoritm is the same as in
	 * getLastEntryInZip but all entries except fist one will be copied to
	 * .new zip file before old file deletion.
	 * 
	 * @param zipFile
	 * @return - false if this is the last entry remained in the archive
	 * @throws Exception
	 */
	private boolean deleteEntryFromZipFile(File zipFile) throws Exception {
		File tempFile = getTmpFile(zipFile);
		if (!zipFile.renameTo(tempFile)) {
			throw new InfraException(null,
					"cannot rename log history file ("
							+ zipFile.getAbsolutePath() + ") to ("
							+ tempFile.getAbsolutePath() + ")");
		} // if

		try {
			String newZipFileName = getNewZipFileName(zipFile);
			ZipFile oldZipFile = openZipFile(tempFile);
			ZipOutputStream newZipOutputStream = new ZipOutputStream(
					new FileOutputStream(newZipFileName));

			Enumeration myenum = oldZipFile.entries();
			ZipEntry entry = null;
			boolean first = true;
			boolean write = false;
			while (myenum.hasMoreElements()) {
				entry = (ZipEntry) myenum.nextElement();
				if (first) {
					first = false;
					continue;
				} // if

				write = true;

				addEntryToZip(entry, newZipOutputStream, oldZipFile
						.getInputStream(entry));
			} // while

			// If the archive held a single entry, it is written back unchanged and false stops
			// further trimming. An archive with no entries is rewritten empty and true is
			// returned.
			if (!write && entry != null) {
				addEntryToZip(entry, newZipOutputStream, oldZipFile
						.getInputStream(entry));
				oldZipFile.close();
				tempFile.delete();
				newZipOutputStream.close();
				new File(newZipFileName).renameTo(zipFile);
				return false;
			} // if

			oldZipFile.close();
			tempFile.delete();
			newZipOutputStream.close();
			new File(newZipFileName).renameTo(zipFile);
			return true;
		} // try
		catch (Exception ex) {
			System.err.println("Zip file problem:");
			ex.printStackTrace();
			tempFile.delete();
			throw ex;
		} // catch

	} // deleteEntryFromZipFile()

	/**
	 * Nice date-time format
	 * 
	 * @return-
	 */
	private String niceDateTime() {
		return stDformat.format(new Date());
	} // niceDateTime()

	private ZipFile openZipFile(File zipFile) throws Exception {
		ZipFile zipFileObject;
		try {
			zipFileObject = new ZipFile(zipFile);
			return zipFileObject;
		} // try
		catch (Exception e) {
			// The unreadable file is moved aside as <path>_damaged.zip, so the caller's
			// tempFile.delete() no longer removes it.
			File badZipFile = new File(zipFile.getAbsolutePath()
					+ "_damaged.zip");
			zipFile.renameTo(badZipFile);
			throw new InfraException(e, "error opening file ("
					+ zipFile.getAbsolutePath() + ")");
		} // catch
	} // openZipFile()

	/**
	 * <p>
	 * Constructs a new OutputStream to the specified file, appending to it if
	 * it already exists.
	 * 
	 * @param file
	 *            The file to output to.
	 * @throws Exception
	 */
	protected static OutputStream newOutputStream(File file) throws Exception {
		if (file == null)
			throw new IllegalArgumentException("File does not exist.");
		if (file.exists()) {
			try {
				return new FileOutputStream(file.getPath(), true);
			} // try
			catch (java.io.FileNotFoundException ex) {
				// If the file still exists by its absolute path, output falls back to System.out.
				// Otherwise a new file is created at that path.
				file = file.getAbsoluteFile();
				// check again using the full path
				if (file.exists()) {
					// give up, shunt output to System.out
					return new NoClosingOutputStream(System.out);
				} // if
				else {
					// strange but path not found
					System.out.println("\n File problem "
							+ System.currentTimeMillis() + " /n File is:"
							+ file.getPath());
					return new FileOutputStream(file.getPath());
				} // else
			} // catch
		} // if its a new file
		else {
			return new FileOutputStream(file.getPath());
		} // else
	} // newOutputStream()

	/**
	 * 
	 * @param fileSrc -
	 *            return tmp file for src file
	 * @return -
	 */
	private File getTmpFile(File fileSrc) throws PssInternalException {
		File tempFile = new File(fileSrc.getPath() + ".tmp");
		// A leftover .tmp must go, or the later rename onto it would fail; if it cannot be
		// deleted, an exception is thrown.
		if (tempFile.exists()) {
			if (!tempFile.delete()) {
				throw new InfraException(null, "Cannot delete file "
						+ tempFile.getAbsolutePath());
			} // if
		} // if

		return tempFile;
	} // getTmpFile()

	public String getFileName() throws Exception {
		if (fileName != null) {
			return fileName;
		}
		else {
			// Allocating a name advances countIndex, so each call without a set fileName can
			// return a different name.
			return allocateFileName();
		}
	}
} // class FileHandlerExt
