/*
 * Reads gzip-compressed data files through the parent's byte-stream record flow by overriding only
 * getStream. The parent's manage calls this override, and the decompressing stream it returns
 * becomes the inputStream that hasNext, process and close use.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamGzipFileStateWrapper extends StreamFileStateWrapper {

	public StreamGzipFileStateWrapper() {
	}

	public StreamGzipFileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn,
		String errorFileExtIn, String oldFileExtIn, String inputEncodingIn,
		boolean deleteFilesIn, boolean deleteErrorFilesIn, String fileDirPathIn,
		RecordProcessor recordProcessorIn, long outputMaxFilesIn, long outputMaxDirSizeIn,
		String errorFilesDirIn, String debugFileExtIn, String debugFilesDirIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn,
			inputEncodingIn, deleteFilesIn, deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn,
			outputMaxDirSizeIn, errorFilesDirIn, debugFileExtIn, debugFilesDirIn, deleteDebugFilesIn);
	}

	public AbstractFileStateWrapper createNew() {
		// The copy is of this gzip class, so a wrapper made from it also decompresses.
		return new StreamGzipFileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt,
			inputEncoding, deleteFiles, deleteErrorFiles, fileDirPath, recordProcessor,
			outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFileExt, debugFilesDir,deleteDebugFiles);
	}

	protected InputStream getStream() {
		File dataFile;
		InputStream fileStream;
		dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		fileStream = null;
		try {
			//Open input file for reading
			if (!dataFile.exists()) {
				// A missing file gives null without logging, which the parent's fileOK reports as
				// a bad file.
				return null;
			}

			// The gzip header is read when the stream is built, so a file that is not gzip throws
			// an IOException here.
			fileStream = new GZIPInputStream(new FileInputStream(dataFile));
		}
		catch (IOException ioe) {
			Logger.severe("9010029", dataFile.getAbsolutePath(), ioe);
			fileStream = null;
		}
		return fileStream;
	}

}
