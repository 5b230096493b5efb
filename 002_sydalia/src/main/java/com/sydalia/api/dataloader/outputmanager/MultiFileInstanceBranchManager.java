/*
 * Adds an instance check to the multi-file branch manager. A branch's key record is tested by
 * looking up its instance id in the configured instance configuration.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class MultiFileInstanceBranchManager extends MultiFileBranchManager
{
	protected transient String fieldInstanceID = null;
	protected transient InstanceConf instanceConf = null;
	
	public void init(Conf conf)
	{
		super.init(conf);
		fieldInstanceID = conf.getString("field-instance-id");
		instanceConf = (InstanceConf)InstanceFactory.newInstance(conf.getConf("instance-conf"));
	}
	
	protected boolean filterBranch(Record keyRecord)
	{
		// A key record whose instance id has no entry in the instance configuration gives true,
		// and a configured instance gives false.
		long instanceID = keyRecord.getLongValue(fieldInstanceID);
		ReadOnlyRecord orRecord = instanceConf.getRecord(new Long(instanceID));
		if (orRecord == null)
		{
			return true;
		}
		return false;
	}
	
    public void setPersistent(Object obj)
    {
		// The transient instance settings are copied first. The superclass then hands over the
		// output handler manager and restores the base state.
		PersistentObject spo = (PersistentObject)obj;
		MultiFileInstanceBranchManager sbm = (MultiFileInstanceBranchManager)spo.getBranchManager();
		fieldInstanceID = sbm.fieldInstanceID;
		instanceConf = sbm.instanceConf;		
        super.setPersistent(obj);
    }
}
