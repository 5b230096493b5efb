/*
 * Reads an instance id from each key record and looks it up in a configured instance configuration
 * so that branches can be filtered. Both settings come from configuration in init and are copied
 * back from the persistent branch manager on restore.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class InstanceBranchManager extends BranchManager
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
		// The id is boxed to look up the instance configuration. A key record whose instance has
		// no entry gives true, and any configured instance gives false.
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
		// Both fields are transient, so they are taken from the branch manager held by the
		// persistent object before the base class restores its own state.
		PersistentObject spo = (PersistentObject)obj;
		InstanceBranchManager sbm = (InstanceBranchManager)spo.getBranchManager();
		fieldInstanceID = sbm.fieldInstanceID;
		instanceConf = sbm.instanceConf;		
        super.setPersistent(obj);
    }
}
