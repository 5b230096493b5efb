/*
 * Implements the file handler contract with no effect: records are discarded, and no file is
 * created, signed, deleted or cleaned. getFileName returns an empty string. It can sit wherever a
 * handler is configured but no output is wanted.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.IOException;
import java.util.Collection;

public class EmptyFileHandler implements FileHandler {

	public EmptyFileHandler() {
	}

	/**
	 * Holds no state, so the copy is just a new instance.
	 */
	protected EmptyFileHandler(EmptyFileHandler other) {

	}

	public void init(Conf config) throws Exception {
	}

	public OutputHandler createNew() {
		return new EmptyFileHandler(this);
	}

	public void writeRecord(Collection<Record> records) throws OutputterException {
	}

	public void writeRecordAndClose(Collection<Record> records) throws OutputterException {
	}

	public void writeRecord(Record rec) throws OutputterException {
	}

	public void closeFile() throws IOException {
	}

	public void signFile() throws OutputterException {
	}

	public void deleteFile() throws IOException {
	}

	/**
	 * Forwards like the real handlers, so the call ends in the same no-op.
	 */
	public void signRecords() throws OutputterException {
		signFile();
	}

	public void deleteRecords() throws IOException {
		deleteFile();
	}

	public String getFileName(Record rec) {
		return "";
	}

	public void fileCleanUp(Object handler) {
	}

	public void finalizeWriting() {
	}
}
