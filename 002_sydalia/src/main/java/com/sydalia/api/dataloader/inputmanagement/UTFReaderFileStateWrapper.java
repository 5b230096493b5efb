/*
 * Opens data files through UTFInputStreamReader and passes it whether illegal-character errors
 * should be printed; the rest of the record flow comes from the parent.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.UTFInputStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UTFReaderFileStateWrapper extends ReaderFileStateWrapper {
	/**
	 * Set by the full constructor or by init, and carried over to copies by createNew.
	 */
	protected boolean printIllegalCharErr;

	public UTFReaderFileStateWrapper() {
	}

	public UTFReaderFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
		String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
		boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
		boolean printIllegalCharErrIn, long outputMaxFilesIn, long outputMaxDirSizeIn,
		String errorFilesDirIn, String debugFileExtIn, String debugFilesDirIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn,
			inputEncodingIn, deleteFilesIn, deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn,
			outputMaxDirSizeIn, errorFilesDirIn, debugFileExtIn, debugFilesDirIn, deleteDebugFilesIn);
		printIllegalCharErr = printIllegalCharErrIn;
	}

	public AbstractFileStateWrapper createNew() {
		return new UTFReaderFileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt,
			inputEncoding, deleteFiles, deleteErrorFiles, fileDirPath, recordProcessor,
			printIllegalCharErr, outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFileExt, debugFilesDir, deleteDebugFiles);
	}

	public void init(Conf conf) {
		super.init(conf);
		// Defaults to true when print-illegal-char is not configured.
		printIllegalCharErr = conf.getBoolean("print-illegal-char", true);
	}

	protected BufferedReader getReader() {
		File dataFile;
		BufferedReader fileReader;
		dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		fileReader = null;
		try {

			//Open input file for reading
			if (dataFile.exists()) {
				// The encoding and the print flag both go to UTFInputStreamReader; an IOException
				// when opening clears isOK and is logged with code 9010021, as in the parent.
				fileReader = new BufferedReader(new UTFInputStreamReader(new FileInputStream(dataFile), inputEncoding, printIllegalCharErr));
			}
			else
				isOK = false;
		}
		catch (IOException ioe) {
			isOK = false;
			Logger.severe("9010021", dataFile.getAbsolutePath(), ioe);
		}
		return fileReader;
	}

}
