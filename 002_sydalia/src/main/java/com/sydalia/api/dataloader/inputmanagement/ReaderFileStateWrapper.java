/*
 * Opens the data file paired with the managed file as a buffered character reader and feeds it to
 * the RecordProcessor. manage lets the superclass pick the file, opens the reader, and calls
 * stepToRecord only if opening worked; hasNext, process and close then share that reader. Failure
 * to open is kept in the isOK flag, which fileOK reports.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReaderFileStateWrapper extends AbstractFileStateWrapper {
	protected BufferedReader reader;
	/**
	 * Set to false only by getReader and its overrides; an instance made by createNew starts true
	 * again.
	 */
	protected boolean isOK = true;

	public ReaderFileStateWrapper() {
	}

	public ReaderFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
		String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
		boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
		long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn, String debugFileExtIn, String debugFilesDirIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn,
			inputEncodingIn, deleteFilesIn, deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn,
			outputMaxDirSizeIn, errorFilesDirIn, debugFileExtIn, debugFilesDirIn, deleteDebugFilesIn);
	}

	/**
	 * Copies the configuration fields into a new instance, so the copy has no reader and isOK is
	 * true.
	 */
	public AbstractFileStateWrapper createNew() {
		return new ReaderFileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt,
			inputEncoding, deleteFiles, deleteErrorFiles, fileDirPath, recordProcessor,
			outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFileExt, debugFilesDir,deleteDebugFiles);
	}

	public void init(Conf conf) {
		super.init(conf);
	}

	public void manage(java.io.File f) throws java.lang.Exception {
		super.manage(f);
		if (managedFile != null) {
			reader = getReader();
			if (fileOK()){
				stepToRecord();
			}
		}
	}

	public boolean hasNext() throws Exception {
		return recordProcessor.hasNext(reader);
	}

	public Record process() throws Exception {
		// The counter goes up before the processor runs, so a record whose processing throws is
		// still counted.
		recordNumber++;
		return recordProcessor.process(reader);
	}

	protected BufferedReader getReader() {
		File dataFile;
		BufferedReader fileReader;
		dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		fileReader = null;
		try {
			//Open input file for reading
			if (dataFile.exists()) {
				// inputEncoding is passed as a charset name; an unsupported name throws
				// UnsupportedEncodingException, an IOException, which ends in the catch below.
				fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), inputEncoding));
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

	public void close() {
		// The reader is set to null even when its close throws, so a second close does nothing.
		super.close();
		try {
			if (reader != null) {
				reader.close();
			}
			reader = null;
		}
		catch (Exception e) {
			reader = null;
		}
	}

	public boolean fileOK() {
		return isOK;
	}

}
