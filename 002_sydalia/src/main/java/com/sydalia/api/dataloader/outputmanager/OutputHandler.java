package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.IOException;
import java.util.Collection;

/**
 * Where the records of a branch go: written records are prepared, then signed (committed) or
 * deleted (rolled back).
 */
public interface OutputHandler extends Configurable
{
	void writeRecord(Record record) throws OutputterException;

	void writeRecord(Collection<Record> records) throws OutputterException;

	/**
	 * Ends the writing of the prepare phase. Then signRecords commits the written records, or
	 * deleteRecords rolls them back.
	 */
	void finalizeWriting() throws OutputterException;

	void signRecords() throws OutputterException;

	void deleteRecords() throws IOException;
}
