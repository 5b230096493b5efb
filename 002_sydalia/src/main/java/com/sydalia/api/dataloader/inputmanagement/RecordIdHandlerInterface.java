package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Gives the records of a hierarchy (e.g. nested XML elements) their own, parent and root ids.
 */
public interface RecordIdHandlerInterface extends Configurable
{
	/**
	 * Sets the ids of record from those of its parent and root records in the hierarchy.
	 */
	Object setIdFields(Record record, Object parentId, Object rootId);

	Object getDefaultId();

	void initBeforeFileProcess();
}
