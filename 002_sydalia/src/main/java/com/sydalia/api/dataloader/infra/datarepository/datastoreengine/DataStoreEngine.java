package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Where a data repository keeps its records (e.g. a database table): it inserts, updates,
 * deletes and finds records, loads them all one by one, and syncs the pending changes.
 */
public interface DataStoreEngine extends Configurable
{
	int insert(Record rec) throws DataRepositoryException;

	int update(Record rec) throws DataRepositoryException;

	int delete(Record rec) throws DataRepositoryException;

	/**
	 * byFields names the fields of record that the found record must match.
	 */
	Record find(ReadOnlyRecord record, String[] byFields) throws DataRepositoryException;

	void startLoading() throws DataRepositoryException;

	Record getNextLoadedRecord() throws DataRepositoryException;

	/**
	 * endLoading throws no checked exception, so it can run in a finally block after startLoading.
	 */
	void endLoading();

	void sync() throws DataRepositoryException;
}
