/*
 * Opens the data file paired with the managed file as a raw byte stream and feeds it to the
 * RecordProcessor. manage lets the superclass pick the file, opens the stream through getStream,
 * and calls stepToRecord only when a stream was opened. hasNext, process and close then share that
 * stream. Unlike the reader variants, there is no status flag: fileOK only checks whether the
 * stream is non-null.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamFileStateWrapper extends AbstractFileStateWrapper {
	/**
	 * Null before manage, after close, or when opening the data file failed.
	 */
	protected InputStream inputStream;

	public StreamFileStateWrapper() {
	}

	public StreamFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
		String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
		boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
		long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn, String debugFilesDirIn, String debugFileExtIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn,
			inputEncodingIn, deleteFilesIn, deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn,
			outputMaxDirSizeIn, errorFilesDirIn, debugFilesDirIn, debugFileExtIn, deleteDebugFilesIn);
	}

	public AbstractFileStateWrapper createNew() {
		return new StreamFileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt,
			inputEncoding, deleteFiles, deleteErrorFiles, fileDirPath, recordProcessor,
			outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFilesDir, debugFileExt, deleteDebugFiles);
	}

	public void init(Conf conf) {
		super.init(conf);
	}

	public void manage(java.io.File f) throws java.lang.Exception {
		super.manage(f);
		if (managedFile != null) {
			inputStream = getStream();
			// A missing or unreadable data file leaves the stream null; fileOK then reports the
			// file as bad and stepToRecord is skipped.
			if (fileOK()) {
				stepToRecord();
			}
		}
	}

	public boolean fileOK() {
		return inputStream != null;
	}

	public boolean hasNext() throws Exception {
		return recordProcessor.hasNext(inputStream);
	}

	public Record process() throws Exception {
		// The counter goes up before the processor runs, so a record whose processing throws is
		// still counted.
		recordNumber++;
		return recordProcessor.process(inputStream);
	}

	protected InputStream getStream() {
		File dataFile;
		InputStream fileStream;
		dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		fileStream = null;
		try {
			//Open input file for reading
			if (!dataFile.exists()) {
				// A missing file gives null with nothing logged; only an IOException on open is
				// logged.
				return null;
			}
			fileStream = new FileInputStream(dataFile);
		}
		catch (IOException ioe) {
			Logger.severe("9010029", dataFile.getAbsolutePath(), ioe);
			fileStream = null;
		}
		return fileStream;
	}

	public void close() {
		// The stream is set to null even when its close throws, so fileOK becomes false and a
		// second close does nothing.
		super.close();
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		}
		catch (Exception e) {
			inputStream = null;
		}
	}

}
