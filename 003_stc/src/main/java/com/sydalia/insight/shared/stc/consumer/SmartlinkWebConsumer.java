/*
 * Turns each row of an incoming table into a WebRecord and pushes it through a single collector.
 * That collector is created on the first sendData call and reused afterwards.
 */
package com.sydalia.insight.shared.stc.consumer;

import com.sydalia.end2end.shared.E2EUtils;
import com.sydalia.insight.shared.stc.CollectorUtils;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.insight.shared.stc.SmartlinkSummaryWebRecord;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.hash.ConsistentHashValue;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;
import com.sydalia.shared.util.thin.InterfaceThinTable;

import java.util.List;

public class SmartlinkWebConsumer extends AbstractSmarlinkConsumer 
{
	public SmartlinkWebConsumer()
	{
		super("WW", "products/www/data/sts");
	}

	/**
	 * The colour fields carry the instance name's consistent hash in the text form
	 * E2EUtils.bigIntToString gives. Each "-" followed by that hash becomes "-" followed by the
	 * numeric instance id.
	 */
	protected SmartlinkSummaryWebRecord createRecord(String[] row, InterfaceThinPackageNew data) throws PssInternalException {
		WebRecord record = new WebRecord(row);
		long localInstanceId = ConsistentHashValue.getHashValue(data.getInstanceName());
		record.replaceInstanceId(E2EUtils.bigIntToString(localInstanceId), String.valueOf(data.getInstanceId()));
		return record;
	}
	
	protected void sendData(InterfaceThinPackageNew data, InterfaceThinTable table) throws PssInternalException
	{
		if(smartlinkCollectorObj == null)
		{
			smartlinkCollectorObj = SmartlinkCollectors.newOnlineCollector(technology, String.valueOf(data.getInstanceId()), filesPath, CollectorUtils.CONSUMER_LOGGER);
		}
		
		// Slice time is divided by 1000, so 90000 becomes 90. initSlice runs even for an empty
		// table, which returns before finish, so finish runs only after at least one row was
		// added.
		smartlinkCollectorObj.initSlice(technology, data.getInstanceId(), data.getSliceTime() / 1000, 30);		
		
		List rows = table.getRows();
		
		if (rows.size() == 0)
		{
			return;
		}
				
		for (int i = 0; i < rows.size(); i++)
		{    
			smartlinkCollectorObj.addRecord(createRecord((String[])rows.get(i),data));
		}
		
		smartlinkCollectorObj.finish();		
	}
}
