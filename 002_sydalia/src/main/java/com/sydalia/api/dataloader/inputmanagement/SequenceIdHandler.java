/*
 * Gives each record an id taken from a configured sequence manager, ignoring the record and its
 * parent and root ids. init must run first to build the manager and read the sequence name.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.datarepository.SequenceMgr;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class SequenceIdHandler extends AbstractRecordIdHandler {
	private SequenceMgr sequenceMgr;
	private String resourceName;

	public void init(Conf configuration) {
		super.init(configuration);
		// The manager class comes from the "sequence-manager" sub-configuration through
		// InstanceFactory.
		sequenceMgr = (SequenceMgr)InstanceFactory.newInstance(configuration.getConf("sequence-manager"));
		resourceName = configuration.getString("sequence-name");
	}

	public Object computeRecordId(Record record, Object parentId, Object rootId) {
		try {
			return new Long(sequenceMgr.getSequence(resourceName));
		}
		catch(DataRepositoryException dre) {
			// The repository error is wrapped in the unchecked ApiRTException, since this method
			// declares no checked exceptions.
			throw new ApiRTException(dre);
		}
	}
}
