package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

/**
 * Writes SDK records into data files (.prf), and marks each completed file
 * with a signature file (.pok).
 */

public abstract class SdkHandler {
	private SdkConfiguration m_configuration;
	private PrintStream m_file;
	private FileOutputStream m_fileHandler;
	private String m_currentFileName;
	private boolean m_fileErrorOccured;
	private long m_lastFileErrorTime;
	private int m_fileRecordsAmount;
	private long m_lastDumpTime;
	private Random m_random;

	/* implemented by the specific SDK handler */
	protected abstract String getProductCode();

	protected abstract String getSdkCode();

	protected abstract String getInstanceName() throws PssInternalException;

	public SdkHandler() // called by the specific SDK handler
	{
		// The abstract code getters are called while the superclass constructor runs. A subclass
		// therefore must return them without relying on its own instance fields.
		m_configuration = new SdkConfiguration(getProductCode(), getSdkCode());
		m_file = null;
		m_fileErrorOccured = false;
		m_lastDumpTime = System.currentTimeMillis();
		m_random = new Random();
	}

	public String getId() {
		return getProductCode() + "_" + getSdkCode();
	}

	public boolean use() {
		return m_configuration.isEnabled();
	}

	public synchronized void report(SdkRecord record) {
		if (!handleFile()) {
			return;
		}

		// write the record into the current file
		record.dump(m_file);
		m_fileRecordsAmount++;

		// if a file should be closed, close it
		dumpDataIfRequired();
	}

	/**
	 * Blocks file creation during the retry period after a failure. For example, with a 60000 ms
	 * period and an error at t=1000, a call at t=30000 is refused and one at t=61000 passes. The
	 * flag is cleared only after a successful createFile.
	 */
	private boolean timePassedSinceError() {
		if (m_fileErrorOccured) {
			if (System.currentTimeMillis() - m_lastFileErrorTime < m_configuration
					.getFileErrorRetryPeriod()) {
				return false;
			}
		}

		return true;
	}

	private boolean enoughFreeSpace() {
		final String folder_name = getDataFolder();
		File folder = new File(folder_name);
		// Creates the folder before asking for free space. Because allowedToCreateFile runs this
		// check first, the folder also exists for the listFiles call in filesAmountOk.
		folder.mkdirs();

		long free_space;
		try {
			FilesHandler file_handler = new FilesHandler(
					SiteConfigParms.getLocalBindAddress(),
					(new ListenerPortsData())
							.getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE
									.getCode()));
			free_space = file_handler.freeSpaceKilobytes(folder_name);
		} catch (PssInternalException ex) {
			SdkLogger.getLogger().warning(
					"1002102",
					"failed creating data file", null,
					ex);
			return false;
		}

		long required_space = m_configuration.getRequireDiskSpaceKb();
		// For example, 800 KB free against 1024 KB required refuses the file.
		if (free_space < required_space) {
			SdkLogger.getLogger().warning(
					"1002104",
					"not enough space",
					new Object[] { folder_name, new Long(required_space),
							new Long(free_space), });
			return false;
		}
		return true;
	}

	private boolean filesAmountOk() {
		final String folder_name = getDataFolder();
		File folder = new File(folder_name);

		// Counts every entry in the folder, both .prf and .pok files. The strict comparison means
		// a limit of 10 still allows creation with exactly 10 entries present.
		int files_amount = folder.listFiles().length;
		int max_allowed_files = m_configuration.getMaxFilesAllowed();
		if (files_amount > max_allowed_files) {
			SdkLogger.getLogger().warning(
					"1002105",
					"not enough space",
					new Object[] { folder_name, new Integer(files_amount),
							new Integer(max_allowed_files), });
			return false;
		}

		return true;
	}

	private boolean allowedToCreateFile() {
		// A refusal here does not call reportFileError, so the retry window keeps its original
		// start time. The space and count failures below restart the window.
		if (!timePassedSinceError()) {
			return false;
		}

		if (!enoughFreeSpace()) {
			reportFileError();
			return false;
		}

		if (!filesAmountOk()) {
			reportFileError();
			return false;
		}

		return true;
	}

	private boolean handleFile() {
		// if we have a file opened , use it
		if (m_file != null) {
			return true;
		}

		// check if we are allowed to create a file
		if (!allowedToCreateFile()) {
			return false;
		}

		// create the new file
		try {
			createFile();
			m_fileErrorOccured = false;
			return true;
		} catch (Exception ex) {
			SdkLogger.getLogger().warning(
					"1002102",
					"failed creating data file", null,
					ex);
		}
		reportFileError();
		return false;
	}

	private void reportFileError() {
		m_fileErrorOccured = true;
		m_lastFileErrorTime = System.currentTimeMillis();
	}

	/**
	 * A configured folder is used as given, and createFile appends the file name directly to it.
	 * The value therefore needs a trailing separator, as the default path has.
	 */
	public String getDataFolder() {
		if (m_configuration.getFilesFolder() == null) {
			return CommunicationRootFolder.getFullPath("./products"
					+ File.separator
					+ "sdk"
					+ File.separator
					+ getSdkCode() + File.separator);
		}

		return m_configuration.getFilesFolder();
	}

	private void createFile() throws Exception {
		final String folder_name = getDataFolder();
		File folder = new File(folder_name);
		folder.mkdirs();

		String server = (new SiteConfigParms()).getLocalName();

		// Builds a unique base name from the SDK code, server, instance, product, current millis
		// and a random number. For example, it might give <folder>XX_srv_None_IN_1700000000000_42,
		// and ".prf" and ".pok" are added to it.
		m_currentFileName = folder_name + getSdkCode() + "_" + server + "_"
				+ getInstanceName() + "_" + getProductCode() + "_"
				+ System.currentTimeMillis() + "_"
				+ Math.abs(m_random.nextLong());

		m_fileHandler = new FileOutputStream(m_currentFileName + ".prf");
		m_file = new EnhancedOutputStream(m_fileHandler).getUtf8PrintStream();
		m_file.println("<rowset savvy='" + getSdkCode() + "' instance='"
				+ getInstanceName() + "' server='" + server + "' >");

		// The record count restarts per file, so the per-file limit in dumpDataIfRequired applies
		// to each new file.
		m_fileRecordsAmount = 0;
	}

	public void dumpDataIfRequired() {
		// The file closes when the configured period has passed since the last dump, or when the
		// record count reaches the per-file maximum. For example, with 60000 ms and 500 records,
		// the 500th record closes it. Time is only checked when this runs, so an idle file stays
		// open until the next report.
		if ((System.currentTimeMillis() - m_lastDumpTime) >= m_configuration
				.getFileCreatePeriod()
				|| m_fileRecordsAmount >= m_configuration
						.getMaxRecordsPerFile()) {
			dumpData();
			// The timer restarts even when no file was open, since dumpData then does nothing.
			m_lastDumpTime = System.currentTimeMillis();
		}
	}

	public synchronized void dumpData() {
		if (m_file == null) {
			return;
		}

		// if we have a file opened - close it and create its .pok signature file
		m_file.println("</rowset>");
		m_file.flush();
		m_file.close();

		// Cleared before the .pok step, so the next report opens a new file even if writing the
		// signature file fails.
		m_file = null;
		try {
			m_fileHandler.close();
			// The empty .pok file is created only after the .prf file is closed, so its presence
			// marks the data file as complete.
			FileOutputStream f = new FileOutputStream(m_currentFileName
					+ ".pok");
			f.close();
		} catch (IOException ex) {
			SdkLogger.getLogger().warning(
					"1002102",
					"failed creating data file", null,
					ex);
		}
	}
}
