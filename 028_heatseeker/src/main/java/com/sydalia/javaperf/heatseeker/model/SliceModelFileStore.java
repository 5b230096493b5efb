/*
 * Reads and writes a SliceModel through Java object serialization at one Path. Loading peeks at
 * the first two bytes to choose between a plain object stream and a gzip-wrapped one, then lets
 * the model read itself. Saving always writes an uncompressed object stream, which loading also
 * accepts.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public final class SliceModelFileStore implements SliceModelStore {

	public SliceModelFileStore(Path path) {
		this.path = path;
	}

	public SliceModel loadSliceModel(boolean retainData) throws Exception {
		InputStream fileIn = null;
		BufferedInputStream bufferedIn = null;
		GZIPInputStream zipIn = null;
		ObjectInputStream objectIn = null;
		try {
			fileIn = path.createInputStream();
			bufferedIn = new BufferedInputStream(fileIn, BUFFER_SIZE);
			byte header[] = new byte[2];
			// Mark and reset let the two header bytes be inspected and then replayed, so the
			// chosen ObjectInputStream still sees the whole stream header. A file shorter than two
			// bytes leaves zeros in header and takes the gzip branch.
			bufferedIn.mark(2);
			bufferedIn.read(header);
			bufferedIn.reset();
			// Plain serialization stream magic; anything else is read as gzip
			if (((header[0] & 0xff) == 0xac) &&
				((header[1] & 0xff) == 0xed)) {
				objectIn = new ObjectInputStream(bufferedIn);
			} else {
				zipIn = new GZIPInputStream(bufferedIn);
				objectIn = new ObjectInputStream(zipIn);
			}
			SliceModel surveyModel = new SliceModel();
			surveyModel.readObject(objectIn, retainData);
			return surveyModel;
		} finally {
			close(objectIn);
			close(zipIn);
			close(bufferedIn);
			close(fileIn);
		}
	}

	public void saveSliceModel(SliceModel surveyModel) throws Exception {
		OutputStream fileOut = null;
		ObjectOutputStream objectOut = null;
		try {
			fileOut = path.createOutputStream();
			objectOut = new ObjectOutputStream(fileOut);
			surveyModel.writeObject(objectOut);
			// Closing here lets a failure while flushing propagate; the second close in finally
			// repeats it and ignores any error.
			objectOut.close();
		} finally {
			close(objectOut);
			close(fileOut);
		}
	}

	private void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * 32 * 1048576 = 33,554,432 bytes of read buffer.
	 */
	private static final int BUFFER_SIZE = 32 * 1048576;
	private Path path;

}
