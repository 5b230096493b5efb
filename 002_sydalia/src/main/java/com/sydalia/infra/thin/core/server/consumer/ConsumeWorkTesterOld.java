/*
 * Test consumer for old-format packages that fills a two-column test table with generated rows
 * through StsDataManager. handle registers the table, adds 500 activity rows and one pass of 500
 * dictionary rows, then sends them all in one call.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerOld;
import com.sydalia.shared.util.thin.InterfaceThinPackageOld;
import com.sydalia.shared.util.time.I3Time;

import java.util.Random;

public class ConsumeWorkTesterOld implements InterfaceConsumerWorkerOld
{
	public static final String TABLE = "PW_TEST_IN_STS_S";
	public static final String[] COLUMNS = new String[] { 
			"TEST_TIMESTAMP", "TEST_PWII_INSTANCE_ID" 
	};
	
	public ConsumeWorkTesterOld()
	{
		ThinServerLogger.getLogger().fine(" new consumer instance created");
	}

	public void handle(InterfaceThinPackageOld data) throws PssInternalException
	{
		StsDataManager dataManager = new StsDataManager();
		dataManager.addDictionaryTable(TABLE, COLUMNS);
		doInjectLogic(dataManager, 500, 1, TABLE, data.getInstanceId(), data.getSliceTime());
		dataManager.sendData();
	}

	/**
	 * Adds recordsAmount activity rows, then dictionaryAmount passes of recordsAmount dictionary
	 * rows each. With 500 and 1 that is 500 + 500 = 1000 rows.
	 */
	public static void doInjectLogic(StsDataManager dataManager, int recordsAmount, int dictionaryAmount, String table, int instanceId, long sliceTime)
		throws PssInternalException
	{
		for (int i = 0; i < recordsAmount; i++)
		{
			dataManager.addActivityRecord(table, instanceId, sliceTime, getRecord(instanceId));
		}

		injectDictionaryRecords(dataManager, recordsAmount, dictionaryAmount, table, instanceId);
	}
	private static void injectDictionaryRecords(StsDataManager dataManager, int recordsAmount, int dictionaryAmount, String table, int instanceId)
		throws PssInternalException
	{
		for (int dictionary=0; dictionary<dictionaryAmount; dictionary++)
		{
			// One random hash per pass, shared by every record in that pass.
			long hash = new Random().nextLong();			
			for (int record = 0; record < recordsAmount; record++)
			{
				dataManager.addDictionaryRecord(table, I3Time.getTime(), getRecord(instanceId), hash); 
			}						
		}
	}

	/**
	 * Values follow the COLUMNS order: the current time formatted by DbField.toTime, then the
	 * instance id.
	 */
	public static String[] getRecord(int instanceId)
	{
		return new String[] {
							DbField.toTime(I3Time.getTime()),
							String.valueOf(instanceId)
							};
	} 
}
