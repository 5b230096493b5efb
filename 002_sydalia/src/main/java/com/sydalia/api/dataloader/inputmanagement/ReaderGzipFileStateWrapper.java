/*
 * Reads gzip-compressed data files through the same reader-based record flow as its parent, and
 * changes only how the reader is opened. manage in the parent calls this getReader, so the reader
 * it returns is the one that hasNext, process and close use afterwards.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class ReaderGzipFileStateWrapper extends ReaderFileStateWrapper {

	public ReaderGzipFileStateWrapper() {
	}

	public ReaderGzipFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
		String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
		boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
		long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn, String debugFileExtIn, String debugFilesDirIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn,
			inputEncodingIn, deleteFilesIn, deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn,
			outputMaxDirSizeIn, errorFilesDirIn, debugFileExtIn, debugFilesDirIn, deleteDebugFilesIn);
	}

	public AbstractFileStateWrapper createNew() {
		// The copy is of this gzip class, so a wrapper made from it opens files through the gzip
		// reader as well.
		return new ReaderGzipFileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt,
			inputEncoding, deleteFiles, deleteErrorFiles, fileDirPath, recordProcessor,
			outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFileExt, debugFilesDir,deleteDebugFiles);
	}

	/**
	 * Like the base reader, this version clears isOK when the gzip file is missing or cannot be
	 * opened.
	 */
	protected BufferedReader getReader() {
		File dataFile;
		BufferedReader fileReader;
		dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		fileReader = null;
		try {
			//Open input file for reading
			if (!dataFile.exists()) {
				isOK = false;
				// Returns here without logging, so a missing file only clears isOK.
				return null;
			}

			// The reader is built with inputEncoding when it is set, else with the platform
			// default charset.
			GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(dataFile));
			fileReader = new BufferedReader(inputEncoding == null ? new InputStreamReader(gzipStream)
				: new InputStreamReader(gzipStream, inputEncoding));
		}
		catch (IOException ioe) {
			Logger.severe("9010029", dataFile.getAbsolutePath(), ioe);
			// A null reader together with isOK false makes the parent's manage skip stepToRecord.
			fileReader = null;
			isOK = false;
		}
		return fileReader;
	}
}
